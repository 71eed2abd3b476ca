/*
 * Plays sound files named by path on the big_money/sound channel through one SoundPool of four
 * streams. A path's first call only starts loading it and records the returned id. The load
 * listener marks that id loaded and plays it, and later calls for the path play it directly once
 * it is marked. The reply reports only that the path names an existing file, not that a sound
 * played.
 */
package com.example.new_make_money

import android.content.Context
import android.media.SoundPool
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

internal class BigMoneySoundBridge(
    private val context: Context,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "big_money/sound")
    private val soundPool = SoundPool.Builder().setMaxStreams(maxStreams).build()
    private val soundIds = HashMap<String, Int>()
    /**
     * Holds only ids whose load finished with status 0, so a call for a path that is still loading
     * plays nothing.
     */
    private val loadedSoundIds = HashSet<Int>()

    init {
        // A sound plays as soon as its first load completes.
        soundPool.setOnLoadCompleteListener { _, soundId, status ->
            if (status == 0) {
                loadedSoundIds.add(soundId)
                play(soundId)
            }
        }
        channel.setMethodCallHandler(::handle)
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "playSound" -> {
                val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val path = arguments["path"] as? String
                if (path.isNullOrBlank() || !File(path).isFile) {
                    result.success(false)
                    return
                }
                // Each path is loaded once; later calls play the remembered sound id.
                val soundId = soundIds[path]
                if (soundId == null) {
                    soundIds[path] = soundPool.load(path, 1)
                } else if (soundId in loadedSoundIds) {
                    play(soundId)
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun play(soundId: Int) {
        // Plays at full volume on both sides, with priority 1, no loop and normal rate.
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    private companion object {
        const val maxStreams = 4
    }
}
