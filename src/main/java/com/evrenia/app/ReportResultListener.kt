/*
 * Shows on the UI thread whether sending the test report succeeded or failed.
 */
package com.evrenia.app

internal class ReportResultListener(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) = activity.runOnUiThread {
        activity.toast(if (ok) "测试报告已发送，请查收邮箱" else "发送失败，请检查网络后重试")
    }
}
