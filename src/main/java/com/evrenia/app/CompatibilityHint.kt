/*
 * Reads what the device says about its system to tell whether this APK is likely running on a
 * HarmonyOS build that no longer carries Android (HarmonyOS NEXT / OpenHarmony, through a
 * compatibility layer). HarmonyOS 2 to 4 are Android inside and are not flagged.
 */
package com.evrenia.app

import android.content.Context
import android.os.Build

object CompatibilityHint {

    @Suppress("UNUSED_PARAMETER")
    fun looksLikePureHarmony(context: Context): Boolean {
        // 华为机型上 BuildEx.getOsBrand() 报出系统品牌；其他机型没有这个类
        val osBrand = try {
            Class.forName("com.huawei.system.BuildEx").getMethod("getOsBrand").invoke(null)?.toString()
        } catch (_: Throwable) { null }
        val reported = listOf(osBrand, Build.DISPLAY, Build.FINGERPRINT, Build.VERSION.RELEASE)
            .joinToString(" ").lowercase()
        return reported.contains("harmonyos next") || reported.contains("openharmony")
    }
}
