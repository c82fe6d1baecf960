/*
 * Handles the result of an update check for MainActivity. For a manual check (auto false) it
 * re-enables the check button and reports failure or no update by toast; an automatic check stays
 * silent in those cases. When an update exists it shows a scrolling dialog offering download, a
 * site visit or cancel.
 */
package com.evrenia.app

/** 检查更新回调: 恢复按钮状态, 提示结果或弹出更新对话框. */

internal class CheckUpdateCallback(
    private val auto: Boolean,
    private val activity: MainActivity,
) : (Result<UpdateChecker.UpdateInfo?>) -> Unit {
    override fun invoke(result: Result<UpdateChecker.UpdateInfo?>) {
        if (!auto) { activity.btnCheckUpdate.isEnabled = true; activity.btnCheckUpdate.text = activity.getString(R.string.btn_check_update) }
        if (result.isFailure) {
            if (!auto) activity.toast(activity.getString(R.string.update_check_failed))
            return
        }
        // A success carrying null info means no newer version was found, so nothing more is shown.
        val info = result.getOrNull() ?: run {
            if (!auto) activity.toast(activity.getString(R.string.update_latest))
            return
        }
        val msg = buildString {
            append("")
            append(activity.currentVersionName()); append(""); append(info.versionName); append("\n\n")
            // Blank release notes are left out, leaving only the version line.
            if (info.notes.isNotBlank()) append(info.notes)
        }
        activity.showScrollDialog(activity.getString(R.string.update_dialog_title), msg,
            buttons = *arrayOf(
                activity.getString(R.string.update_download) to DownloadAction(info, activity),
                activity.getString(R.string.update_visit_site) to VisitSiteAction(activity),
                activity.getString(R.string.dialog_cancel) to CancelAction))
    }
}
