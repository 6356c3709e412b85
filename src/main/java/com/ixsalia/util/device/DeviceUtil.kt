/*
 * Produces a device identifier string and caches it in memory after the first non-blank result.
 * Below API 18 it uses the telephony ID plus the build serial. One pushToken and model pair uses
 * the settings-ID path. All other devices hash the Widevine DRM unique ID with SHA-256, hex-encode
 * the digest and pass it through EncryptUtil. Any DRM failure falls back to the settings ID
 * combined with the "Serial" entry parsed from /proc/cpuinfo. getTelephonyDeviceId and
 * getSecureDeviceId are separate public variants that skip the cache.
 */
package com.ixsalia.util.device

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.ixsalia.track.util.DebugUtil
import com.ixsalia.util.GlobalConfig
import com.ixsalia.util.common.StringUtil
import com.ixsalia.util.encrypt.EncryptUtil
import okio.buffer
import okio.source
import java.io.File
import java.security.MessageDigest
import java.util.HashMap
import java.util.UUID

object DeviceUtil {

    /**
     * An empty value means nothing has been computed yet. A blank result, such as the "" that
     * getSettingsIdSerial returns on failure, is recomputed on the next call.
     */
    private var cachedId = ""

    @SuppressLint("MissingPermission")
    fun getDeviceId(mContext: Context): String {
        if (StringUtil.isBlankOrNull(cachedId)) {
            cachedId = computeDeviceId(mContext)
        }
        return cachedId
    }

    private fun computeDeviceId(context: Context): String {
        // MediaDrm is only available from API 18.
        if (Build.VERSION.SDK_INT < 18) {
            return getTelephonyDeviceId(context)
        }
        // For this exact pushToken and model pair, the DRM lookup is skipped.
        if (GlobalConfig.instance.pushToken == "chinamobile" && Build.MODEL == "LB2002") {
            return getSettingsIdSerial()
        }
        // Widevine DRM scheme UUID
        val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
        var wvDrm: MediaDrm? = null
        return try {
            wvDrm = MediaDrm(WIDEVINE_UUID)
            val wvDrmId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
            digest.update(wvDrmId)
            // A 32-byte digest becomes 64 hex characters before encryption.
            val digestBytes = digest.digest()
            EncryptUtil.encrypt(digestBytes.toHexString())
        } catch (e: Exception) {
            // Any failure, such as an unsupported scheme or a missing property, uses the
            // settings-ID path instead.
            getSettingsIdSerial()
        } finally {
            // close() exists from API 28 onward, and release() is used before that. wvDrm is null
            // when the constructor threw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                wvDrm?.close()
            } else {
                wvDrm?.release()
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun getTelephonyDeviceId(mContext: Context): String {
        val telephonyManager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val id = try {
            telephonyManager.deviceId
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // A failed lookup interpolates as "null", so with serial "abc" the result is "null,abc".
        return "$id,${Build.SERIAL}"
    }

    @SuppressLint("MissingPermission")
    fun getSecureDeviceId(mContext: Context): String {
        val telephonyManager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val id = try {
            // From API 27 this reads ANDROID_ID; earlier versions read the telephony device ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ANDROID_ID)
            }else{
                telephonyManager.deviceId
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        return "$id,${Build.SERIAL}"
    }

    private fun getSettingsIdSerial(): String {
        try {
            // A missing application throws here, and the outer catch turns that into "".
            val context = GlobalConfig.instance.application ?: throw NullPointerException()
            val androidID = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // The inner try keeps a CPU-serial failure from discarding the android ID.
            val cpuSerial = try {
                getCpuSerial() ?: ""
            } catch (e: Exception) {
                DebugUtil.logException(e)
                ""
            }
            // The two parts are joined without a separator, and a null androidID becomes the text
            // "null".
            return EncryptUtil.encrypt("${androidID}$cpuSerial")
        } catch (e: Exception) {
            DebugUtil.logException(e)
            return ""
        }
    }

    private fun getCpuSerial(): String? {
        val cpuInfo = readCpuInfo()
        return cpuInfo["Serial"]
    }

    private fun readCpuInfo(): Map<String, String> {
        val result = HashMap<String, String>()
        val source = File("/proc", "cpuinfo").source().buffer()

        while (!source.exhausted()) {  // while you have lines to read
            val input = source.readUtf8Line() ?: throw NullPointerException()

            val vals = input.split(":")
            if (vals.size == 2) {
                // Only lines with exactly one colon are kept. Tabs, spaces and control characters
                // are trimmed, so "Serial\t: 00ab" becomes key "Serial" with value "00ab". A
                // repeated key keeps its last value.
                result[vals[0].trim { it <= ' ' }] = vals[1].trim { it <= ' ' }
            }
        }
        source.close()
        return result
    }

    fun ByteArray.toHexString(): String {
        // Each byte becomes two lowercase hex digits, and a negative byte wraps to its unsigned
        // value, so [10, -1] gives "0aff".
        return joinToString("") { "%02x".format(it) }
    }
}
