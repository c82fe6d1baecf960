package com.evrenia.app

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun firstStartAsksForDisclaimerThenShowsTheScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = latestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(app.getString(R.string.disclaimer_title), dialog.findViewById<android.widget.TextView>(R.id.dlg_title).text)
        dialog.press(R.id.dlg_buttons, app.getString(R.string.disclaimer_agree))
        assertTrue(AppPrefs.disclaimerAccepted)
        assertFalse(dialog.isShowing)

        assertEquals("App 版本: 1.0.0", activity.text(R.id.tv_app_version))
        assertEquals(app.getString(R.string.core_version), activity.text(R.id.tv_core_version))
        assertEquals(app.getString(R.string.status_idle), activity.text(R.id.tv_status))
        assertEquals(app.getString(R.string.no_profile), activity.text(R.id.tv_profile))

        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun disagreeingFinishesTheActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        latestDialog().press(R.id.dlg_buttons, app.getString(R.string.disclaimer_disagree))
        assertTrue(activity.isFinishing)
        assertFalse(AppPrefs.disclaimerAccepted)
    }

    @Test
    fun layoutChoiceIsAppliedAndKept() {
        val activity = startMain()
        val root = activity.findViewById<LinearLayout>(R.id.root_content)
        val before = root.paddingLeft
        activity.click(R.id.btn_layout)
        val dialog = latestDialog() as AlertDialog
        val list = dialog.listView
        assertEquals(app.resources.getStringArray(R.array.layout_modes).toList(),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(list.getChildAt(2), 2, 2)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("round", AppPrefs.layoutMode)
        assertEquals("界面布局: 圆屏手表", activity.text(R.id.btn_layout))
        assertTrue(activity.text(R.id.tv_screen_shape).contains("圆屏手表"))
        assertTrue(root.paddingLeft != before)

        val again = startMain()
        assertEquals("界面布局: 圆屏手表", again.text(R.id.btn_layout))

        // a closed screen lets its buttons go, once its silent update check is done
        System.setProperty("evrenia.versionUrl", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/version.json")
        val oldButton = closedScreensButton()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        idleUntil(what = "the old button to be collected") { System.gc(); oldButton.get() == null }
        System.clearProperty("evrenia.versionUrl")
    }

    private fun closedScreensButton(): WeakReference<android.widget.Button> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val button = WeakReference(controller.get().findViewById<android.widget.Button>(R.id.btn_toggle))
        controller.pause().stop().destroy()
        return button
    }

    @Test
    fun homepageCompatAndFeedbackOpenTheirTargets() {
        val activity = startMain()
        activity.click(R.id.btn_homepage)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(UpdateChecker.HOME_URL, view.dataString)

        activity.click(R.id.btn_compat)
        var dialog = latestDialog()
        assertEquals(app.getString(R.string.compat_content), dialog.findViewById<android.widget.TextView>(R.id.dlg_message).text)
        assertEquals(listOf(R.string.compat_open_site, R.string.compat_ok).map { app.getString(it) },
            dialog.buttons(R.id.dlg_buttons).map { it.text.toString() })
        dialog.press(R.id.dlg_buttons, app.getString(R.string.compat_open_site))
        assertEquals(UpdateChecker.HOME_URL, shadowOf(activity).nextStartedActivity.dataString)

        ShadowBuild.setFingerprint("HUAWEI/ALN-AL00/HWALN:5.0.0/HarmonyOS NEXT/104:user/release-keys")
        activity.click(R.id.btn_compat)
        dialog = latestDialog()
        assertTrue(dialog.findViewById<android.widget.TextView>(R.id.dlg_message).text.startsWith("⚠ 检测到疑似纯血鸿蒙环境"))

        activity.click(R.id.tv_feedback)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.dataString)
    }

    @Test
    fun everyFieldOfRNamesItsResource() {
        for (cls in R::class.java.declaredClasses) {
            for (field in cls.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                val id = field.getInt(null)
                val name = if (cls.simpleName == "style") field.name.replace('_', '.') else field.name
                assertEquals("R.${cls.simpleName}.${field.name}", name, app.resources.getResourceEntryName(id))
                assertEquals(cls.simpleName, app.resources.getResourceTypeName(id))
            }
        }
    }
}
