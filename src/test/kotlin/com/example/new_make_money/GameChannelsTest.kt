/*
 * Drives the game's method channels through send, as the Dart side would, and checks their replies
 * and side effects: state storage, the recovery share intent, sound playback, the ranking table,
 * and the two ad bridges with their separate consents. JUnit makes a new instance per test, so the
 * field initializers give each test its own MainActivity and engine.
 */
package com.example.new_make_money

import android.content.Intent
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameChannelsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val engine = activity.flutterEngine!!
    private val messenger = engine.dartExecutor.binaryMessenger

    @Test
    fun stateIsStoredReadBackAndRemoved() {
        // Trace: setting coins to "10" reads back "10", setting it to null removes it so it reads
        // back null, and a blank key is refused with false.
        assertEquals(true, send(messenger, "big_money/state", "setState", mapOf("key" to "coins", "value" to "10")))
        assertEquals("10", send(messenger, "big_money/state", "getState", mapOf("key" to "coins")))
        assertEquals(true, send(messenger, "big_money/state", "setState", mapOf("key" to "coins", "value" to null)))
        assertNull(send(messenger, "big_money/state", "getState", mapOf("key" to "coins")))
        assertEquals(false, send(messenger, "big_money/state", "setState", mapOf("key" to " ", "value" to "1")))
    }

    @Test
    fun shareRecoveryDataOpensAChooserUntilTheActivityIsDestroyed() {
        // The test expects deviceCode to be this ANDROID_ID and the seeds to hold the coins value
        // stored on the next line.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        send(messenger, "big_money/state", "setState", mapOf("key" to "coins", "value" to "10"))
        assertEquals(true, send(messenger, "big_money/save_recovery", "shareRecoveryData"))
        // The bridge starts a chooser that wraps the ACTION_SEND intent, so the shared intent is
        // read from EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", shared.type)
        val text = JSONObject(shared.getStringExtra(Intent.EXTRA_TEXT)!!)
        assertEquals("a1b2c3", text.getString("deviceCode"))
        assertEquals("10", text.getJSONObject("seeds").getString("coins"))
        // Destroying the activity is expected to unhook the save recovery channel, so the
        // messenger then replies notImplemented.
        controller.destroy()
        assertEquals("notImplemented", send(messenger, "big_money/save_recovery", "shareRecoveryData"))
    }

    @Test
    fun playSoundNeedsAnExistingFile() {
        // 44 zero bytes are not a valid WAV, yet playSound replies true, because its reply only
        // checks that the file exists; the second call takes the remembered-id path.
        val sound = File(activity.cacheDir, "tap.wav").apply { writeBytes(ByteArray(44)) }
        assertEquals(true, send(messenger, "big_money/sound", "playSound", mapOf("path" to sound.path)))
        assertEquals(true, send(messenger, "big_money/sound", "playSound", mapOf("path" to sound.path)))
        assertEquals(false, send(messenger, "big_money/sound", "playSound", mapOf("path" to "")))
        assertEquals(false, send(messenger, "big_money/sound", "playSound", mapOf("path" to "${sound.path}.missing")))
    }

    @Test
    fun rankingKeepsEachNamesBestScore() {
        fun submit(name: String, score: Any?) =
            send(messenger, "big_money/ranking", "submitScore", mapOf("name" to name, "score" to score))
        // Trace: Ann 900 is alone at rank 1, Bo 1500 takes rank 1, Ann 500 keeps 900 at rank 2,
        // and Al 900 ties Ann but sorts first by name, so Al is rank 2.
        assertEquals(1, submit("Ann", 900))
        assertEquals(1, submit("Bo", 1500))
        assertEquals(2, submit("Ann", 500))
        assertEquals(2, submit("Al", 900))
        assertNull(submit(" ", 1))
        assertNull(submit("Cy", null))
        // Scores come back as Long, as stored, and ranks as Int from index + 1; the blank name and
        // the null score above stored nothing.
        assertEquals(
            listOf(
                mapOf("name" to "Bo", "score" to 1500L, "rank" to 1),
                mapOf("name" to "Al", "score" to 900L, "rank" to 2),
                mapOf("name" to "Ann", "score" to 900L, "rank" to 3),
            ),
            send(messenger, "big_money/ranking", "getRanking"),
        )
        assertEquals(1, (send(messenger, "big_money/ranking", "getRanking", mapOf("limit" to 1)) as List<*>).size)
    }

    @Test
    fun pangleAdWaitsForSystemConsentAndPausesTheGame() {
        val ad = mapOf("codeId" to "reward-1")
        // Dirichlet's own consent does not open Pangle ads; the test expects Pangle to follow only
        // the consent sent on the system channel.
        send(messenger, "big_money/dirichlet_ad", "setPrivacyConsent", mapOf("agreed" to true))
        assertEquals(false, send(messenger, "big_money/pangle_ad", "showRewardedAd", ad))
        send(messenger, "big_money/system", "setPrivacyConsent", mapOf("agreed" to true))
        assertEquals(false, send(messenger, "big_money/pangle_ad", "showRewardedAd", mapOf("codeId" to "")))
        assertEquals(listOf<String>(), engine.lifecycleChannel.states)
        // The ad closes with a reward on the main looper, which send idles, so the recorded states
        // are inactive then resumed, and the refused calls added none.
        assertEquals(true, send(messenger, "big_money/pangle_ad", "showRewardedAd", ad))
        assertEquals(listOf("inactive", "resumed"), engine.lifecycleChannel.states)
    }

    @Test
    fun dirichletAdWaitsForItsOwnConsent() {
        val ad = mapOf("slotId" to "slot-1")
        // The mirror case: system consent alone does not let Dirichlet show, and a blank slotId is
        // refused even after its own consent.
        send(messenger, "big_money/system", "setPrivacyConsent", mapOf("agreed" to true))
        assertEquals(false, send(messenger, "big_money/dirichlet_ad", "showRewardedAd", ad))
        send(messenger, "big_money/dirichlet_ad", "setPrivacyConsent", mapOf("agreed" to true))
        assertEquals(false, send(messenger, "big_money/dirichlet_ad", "showRewardedAd", mapOf("slotId" to " ")))
        assertEquals(true, send(messenger, "big_money/dirichlet_ad", "showRewardedAd", ad))
    }
}
