/*
 * The app's settings in one SharedPreferences file, opened once by EvreNiaApp before anything reads
 * them. A value written is read back at once and saved in the background, so it survives the
 * activity and the process.
 */
package com.evrenia.app

import android.content.Context
import android.content.SharedPreferences

object AppPrefs {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("evrenia_prefs", Context.MODE_PRIVATE)
    }

    private fun get(key: String): String = prefs.getString(key, "") ?: ""
    private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /** 是否已同意免责声明 */
    val disclaimerAccepted: Boolean get() = prefs.getBoolean("disclaimer_accepted", false)

    fun setDisclaimerAccepted(accepted: Boolean) =
        prefs.edit().putBoolean("disclaimer_accepted", accepted).apply()

    /** 界面布局（WatchLayout.Mode.pref），空串按自动识别处理 */
    val layoutMode: String get() = get("layout_mode")

    fun setLayoutMode(mode: String) = put("layout_mode", mode)

    /** 当前配置文件名 */
    var currentProfile: String
        get() = get("current_profile")
        set(value) = put("current_profile", value)

    /** 代理模式（空串=未设置） */
    var mode: String
        get() = get("mode")
        set(value) = put("mode", value)

    /** 最近一次导入的订阅地址（空串=无） */
    var subscriptionUrl: String
        get() = get("subscription_url")
        set(value) = put("subscription_url", value)
}
