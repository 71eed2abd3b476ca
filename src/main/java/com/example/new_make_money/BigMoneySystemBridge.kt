/*
 * Serves a Flutter MethodChannel with Android-side device, storage and version queries.
 * Constructing the bridge registers handle(), which dispatches on the method name and answers each
 * call through its Result. One SharedPreferences file is shared by the ban flag, the set of
 * consumed unlock code ids and the random fallback device id. That fallback id backs both the
 * channel's device-id call and recoveryDeviceCode(). Memory and cache work runs on a new thread,
 * and the reply is posted back to the main looper. Install-source classification combines
 * installer package names, app storage paths and the launching Activity's referrer data.
 */
package com.example.new_make_money

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Locale

internal class BigMoneySystemBridge(
    private val context: Context,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "big_money/system")
    /**
     * Private-mode preferences holding all persisted state here: ban flag, consumed unlock ids and
     * fallback id.
     */
    private val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Used only to generate the fallback device id, so that id is drawn from a cryptographic
     * source.
     */
    private val fallbackDeviceRandom = SecureRandom()

    init {
        channel.setMethodCallHandler(::handle)
    }

    /**
     * Every branch replies once, through success, error or notImplemented for unknown method
     * names.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getStableDeviceId" -> {
                // The consent check runs before ANDROID_ID is read, so without consent the caller
                // gets null and no id is touched.
                if (!BigMoneyPrivacyConsentGate.allowsAndroidIdAccess()) {
                    Log.d("BigMoneyPrivacy", "ANDROID_ID read skipped: privacy consent missing")
                    result.success(null)
                    return
                }
                val androidId = Settings.Secure
                    .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    ?.trim()
                    .orEmpty()
                val compact = androidId.replace("-", "").lowercase(Locale.ROOT)
                // Dashes are stripped before the zero check, so "0000-0000" compacts to "00000000"
                // and counts as unusable, falling through to the fallback id.
                val usable = compact.isNotEmpty() && compact.any { it != '0' }
                if (usable) {
                    result.success(
                        mapOf(
                            "id" to androidId,
                            "label" to "安卓设备ID",
                            "stabilityHint" to "当前展示的是 ANDROID_ID。正常更新安装包时通常保持不变；同一设备重装后大多也不变，但恢复出厂或更换签名后可能变化。"
                        )
                    )
                    return
                }

                val fallbackId = readOrCreateFallbackDeviceDebugId()
                result.success(
                    mapOf(
                        "id" to fallbackId,
                        "label" to "安卓随机设备码",
                        "stabilityHint" to "系统 ANDROID_ID 不可用，当前使用本应用持久化保存的随机设备码；清除应用数据或卸载重装后会变化。"
                    )
                )
            }
            "setPrivacyConsent" -> {
                // Non-map arguments become an empty map; only a Boolean true grants consent, so a
                // missing key or the string "true" records false.
                val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                BigMoneyPrivacyConsentGate.update(arguments["agreed"] == true)
                result.success(null)
            }
            "isPhysicalDevice" -> {
                result.success(BigMoneyDeviceEnvironment.isPhysicalDevice())
            }
            "openUrl" -> {
                val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val url = arguments["url"] as? String
                if (url.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // NEW_TASK is needed because the context may not be an Activity, and starting
                    // an activity from a non-Activity context without it throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                try {
                    context.startActivity(intent)
                    result.success(true)
                } catch (_: Exception) {
                    // A missing handler for the URI, or any other launch failure, is reported as
                    // false rather than as a channel error.
                    result.success(false)
                }
            }
            "setPersistentBanFlag" -> {
                val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                // apply() writes asynchronously, so the reply may return before the flag is on
                // disk.
                preferences.edit()
                    .putBoolean(persistentBanFlagKey, arguments["value"] == true)
                    .apply()
                result.success(null)
            }
            "getPersistentBanFlag" -> {
                result.success(preferences.getBoolean(persistentBanFlagKey, false))
            }
            "consumeBanUnlockCode" -> {
                val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val codeId = arguments["codeId"] as? String
                if (codeId.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                // The stored set is copied before modification; SharedPreferences requires that
                // the returned set instance not be mutated.
                val consumedIds = preferences
                    .getStringSet(consumedBanUnlockCodeIdsKey, emptySet())
                    ?.toMutableSet()
                    ?: mutableSetOf()
                // add() returns false for an id already in the set, so each code id can be
                // consumed once only.
                if (!consumedIds.add(codeId)) {
                    result.success(false)
                    return
                }
                // commit() writes synchronously, so true means the new id was persisted and false
                // means the write failed.
                result.success(
                    preferences.edit()
                        .putStringSet(consumedBanUnlockCodeIdsKey, consumedIds)
                        .commit()
                )
            }
            "getMemoryCacheReport" -> {
                getMemoryCacheReport(result)
            }
            "clearReclaimableCaches" -> {
                clearReclaimableCaches(result)
            }
            "getAppVersion" -> {
                try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    // From API 28 the long version code is read; older releases only expose the
                    // deprecated int field.
                    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        packageInfo.versionCode.toLong()
                    }
                    result.success(
                        mapOf(
                            "versionName" to (packageInfo.versionName ?: "0.0.0"),
                            "buildNumber" to versionCode.toString(),
                            "installerPackageName" to installerPackageName(),
                            "installSource" to installSource()
                        )
                    )
                } catch (_: Exception) {
                    // Any failure in the lookup, such as the package not being found, becomes one
                    // fixed error code.
                    result.error("APP_VERSION_UNAVAILABLE", "Unable to read app version", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun installerPackageName(): String {
        // Returns the first distinct installer name, or an empty string when none is known.
        return installerPackageNames().firstOrNull().orEmpty()
    }

    // Classifies the install origin from installer names, app storage paths and launch referrer data.
    private fun installSource(): String {
        val installers = installerPackageNames()
        val installerName = installers.joinToString(" ")
            .lowercase(Locale.ROOT)
        // The cast is null when the bridge holds a non-Activity context, and then referrerParts is
        // empty.
        val activity = context as? Activity
        val packagePaths = listOf(
            context.filesDir.absolutePath,
            context.cacheDir.absolutePath,
            context.noBackupFilesDir.absolutePath,
            context.applicationInfo.dataDir.orEmpty(),
            context.applicationInfo.sourceDir.orEmpty(),
            context.getExternalFilesDir(null)?.absolutePath.orEmpty(),
            context.externalCacheDir?.absolutePath.orEmpty()
        ).joinToString(" ").lowercase(Locale.ROOT)

        val referrerParts = listOf(
            activity?.intent?.dataString,
            activity?.intent?.getStringExtra(Intent.EXTRA_REFERRER_NAME),
            activity?.referrer?.toString()
        ).filterNotNull().joinToString(" ").lowercase(Locale.ROOT)
        // The vendor substring check comes first, so storage paths or referrer data can classify
        // an install even when no installer name is known.
        return when {
            installerName.contains("taptap") ||
                packagePaths.contains("taptap") ||
                packagePaths.contains("tap_sandbox") ||
                referrerParts.contains("taptap") ->
                "taptap"
            // No installer name and no vendor match yields "unknown".
            installerName.isEmpty() -> "unknown"
            // The exact comparison matches only when one installer name was found, while the
            // contains checks match anywhere in the joined string.
            installerName == "com.android.vending" ||
                installerName.contains("xiaomi") ||
                installerName.contains("huawei") ||
                installerName.contains("oppo") ||
                installerName.contains("vivo") ||
                installerName.contains("samsung") -> "other_store"
            else -> "system_installer"
        }
    }

    private fun installerPackageNames(): List<String> {
        val packageManager = context.packageManager
        return try {
            // API 30 and later report installing, initiating and originating packages; earlier
            // releases give only the installer name.
            val candidates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sourceInfo = packageManager.getInstallSourceInfo(context.packageName)
                listOf(
                    sourceInfo.installingPackageName,
                    sourceInfo.initiatingPackageName,
                    sourceInfo.originatingPackageName
                )
            } else {
                @Suppress("DEPRECATION")
                listOf(packageManager.getInstallerPackageName(context.packageName))
            }
            // Nulls and blank names are dropped and duplicates removed, so the same package
            // reported in two roles appears once.
            candidates
                .mapNotNull { it?.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        } catch (_: Exception) {
            // A lookup failure yields an empty list, which makes installSource() return "unknown"
            // unless the vendor check matches.
            emptyList()
        }
    }

    /**
     * Returns ANDROID_ID when it has a non-zero digit, otherwise the persisted fallback id. Unlike
     * the channel branch, it does not consult BigMoneyPrivacyConsentGate or lowercase the id. An
     * empty id also fails the any() check and uses the fallback.
     */
    fun recoveryDeviceCode(): String {
        val androidId = Settings.Secure
            .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            .orEmpty()
        val compact = androidId.replace("-", "")
        val usable = compact.any { it != '0' }
        return if (usable) {
            androidId
        } else {
            readOrCreateFallbackDeviceDebugId()
        }
    }

    // Returns the stored 16-hex-digit id, or persists a new random non-zero one.
    private fun readOrCreateFallbackDeviceDebugId(): String {
        // A stored value is reused only if it is 16 lowercase hex characters with at least one
        // non-zero digit; anything else is replaced.
        val saved = preferences.getString(fallbackDeviceDebugIdKey, null)?.trim().orEmpty().lowercase(Locale.ROOT)
        val isUsable = saved.length == 16 &&
            saved.all { it in '0'..'9' || it in 'a'..'f' } &&
            saved.any { it != '0' }
        if (isUsable) return saved

        // Eight random bytes format to sixteen hex characters, matching the check above.
        val bytes = ByteArray(8)
        while (true) {
            fallbackDeviceRandom.nextBytes(bytes)
            // An all-zero draw is retried, so the generated id always passes the non-zero check on
            // later reads.
            if (bytes.any { it != 0.toByte() }) break
        }
        // Masking with 0xff turns a negative byte into its unsigned value, so byte -1 becomes 255
        // and formats as "ff".
        val generated = bytes.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        preferences.edit().putString(fallbackDeviceDebugIdKey, generated).apply()
        return generated
    }

    private fun getMemoryCacheReport(result: MethodChannel.Result) {
        // Memory queries and directory walks run off the main thread; the result is delivered back
        // through mainHandler.
        Thread {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val debugMemoryInfo = Debug.MemoryInfo()
            Debug.getMemoryInfo(debugMemoryInfo)
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            val runtime = Runtime.getRuntime()
            val graphicsMemoryBytes =
                debugMemoryInfo.getMemoryStat("summary.graphics").toLongOrNull()?.let { it * 1024L } ?: 0L
            // Heap in use is allocated heap minus its free part.
            val javaHeapUsedBytes = runtime.totalMemory() - runtime.freeMemory()

            val appCacheBytes = directorySize(context.cacheDir)
            // External cache is skipped when it has the same path as the internal cache, so the
            // same files are not counted twice.
            val externalCacheBytes = context.externalCacheDir
                ?.takeIf { it.absolutePath != context.cacheDir.absolutePath }
                ?.let(::directorySize)
                ?: 0L
            val adDownloadCacheBytes = directorySize(adSdkDownloadCacheRoot())
            val reclaimableCacheBytes = reclaimableCacheRoots().sumOf { directorySize(it) }

            val report = mapOf(
                "processMemoryBytes" to debugMemoryInfo.totalPss * 1024L,
                "javaHeapUsedBytes" to javaHeapUsedBytes,
                "javaHeapMaxBytes" to runtime.maxMemory(),
                "nativeHeapAllocatedBytes" to Debug.getNativeHeapAllocatedSize(),
                "graphicsMemoryBytes" to graphicsMemoryBytes,
                "otherMemoryBytes" to debugMemoryInfo.otherPss * 1024L,
                "availableMemoryBytes" to memoryInfo.availMem,
                "lowMemory" to memoryInfo.lowMemory,
                "cacheBytes" to appCacheBytes,
                "externalCacheBytes" to externalCacheBytes,
                "adDownloadCacheBytes" to adDownloadCacheBytes,
                "reclaimableCacheBytes" to reclaimableCacheBytes
            )
            mainHandler.post { result.success(report) }
        }.start()
    }

    private fun clearReclaimableCaches(result: MethodChannel.Result) {
        Thread {
            val roots = reclaimableCacheRoots()
            val beforeBytes = roots.sumOf { directorySize(it) }
            // Only the contents of each root are deleted; the root directories themselves remain.
            roots.forEach(::clearDirectoryContents)
            val afterBytes = roots.sumOf { directorySize(it) }
            // Files written during clearing can make afterBytes larger than beforeBytes, so the
            // freed amount is clamped at zero.
            val freedBytes = (beforeBytes - afterBytes).coerceAtLeast(0L)
            mainHandler.post {
                result.success(mapOf("freedBytes" to freedBytes))
            }
        }.start()
    }

    private fun cacheRoots(): List<File> {
        // externalCacheDir can be null when external storage is unavailable, and listOfNotNull
        // then drops it.
        return listOfNotNull(context.cacheDir, context.externalCacheDir)
            .distinctBy { it.absolutePath }
    }

    private fun reclaimableCacheRoots(): List<File> {
        // The ad SDK download directory under dataDir is added to the cache roots, with duplicate
        // paths removed.
        return (cacheRoots() + adSdkDownloadCacheRoot())
            .distinctBy { it.absolutePath }
    }

    private fun adSdkDownloadCacheRoot(): File {
        return File(
            context.applicationInfo.dataDir,
            "app_tt_pangle_bykv_file/pangle_com.byted.pangle/next"
        )
    }

    /**
     * Walks the tree with an explicit stack rather than recursion, summing file lengths.
     * Directories add nothing themselves, and a missing root gives 0.
     */
    private fun directorySize(root: File): Long {
        if (!root.exists()) return 0L
        var total = 0L
        val stack = ArrayDeque<File>()
        stack.add(root)
        while (stack.isNotEmpty()) {
            val file = stack.removeLast()
            if (file.isFile) {
                total += file.length()
            } else {
                // listFiles() returns null for unreadable directories, which are then skipped.
                file.listFiles()?.forEach(stack::add)
            }
        }
        return total
    }

    private fun clearDirectoryContents(root: File) {
        root.listFiles()?.forEach(::deleteRecursively)
    }

    /**
     * Children are deleted first because File.delete() fails on a non-empty directory; failed
     * deletions are ignored.
     */
    private fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach(::deleteRecursively)
        }
        file.delete()
    }

    private companion object {
        /**
         * Names of the preferences file and its keys; changing any of them abandons the values
         * already stored under the old name.
         */
        const val prefsName = "big_money_security_state"
        const val persistentBanFlagKey = "persistent_ban_v1"
        const val consumedBanUnlockCodeIdsKey = "consumed_ban_unlock_code_ids_v1"
        const val fallbackDeviceDebugIdKey = "fallback_device_debug_id_v1"
    }
}
