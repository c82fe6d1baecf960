/*
 * Chooses a layout mode from the saved preference or, on auto, from the screen's round flag, then
 * reshapes the root_content container: its padding, the enclosing scroll view's background, and
 * the heights of its direct Button children. apply wraps the work so any failure is only logged.
 * scaleTouchTargets records each button's first height, so repeated calls scale from that height
 * instead of compounding.
 */
package com.evrenia.app

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.WeakHashMap
import kotlin.math.min

/**
 * 屏幕与布局自适配器，面向手机、方屏手表与圆屏手表。
 *
 * 调整 `root_content` 的内边距、外层 ScrollView 的背景以及按钮高度：
 *  - phone：16dp 内边距，按钮高度不变；
 *  - round：按屏幕短边比例留出内边距（水平约 14%，垂直约 8%），背景为圆形，按钮放大 1.05×；
 *  - square：10dp 内边距，按钮放大 1.05×。
 *
 * 模式由 [AppPrefs] 中保存的布局设置决定。
 */
object WatchLayout {

    enum class Mode(val pref: String, val label: String) {
        AUTO("auto", "自动识别"),
        PHONE("phone", "手机布局"),
        ROUND("round", "圆屏手表"),
        SQUARE("square", "方屏手表");

        companion object {
            /**
             * A null or unknown preference value resolves to AUTO.
             */
            fun from(pref: String?): Mode = values().firstOrNull { it.pref == pref } ?: AUTO
        }
    }

    /** activity 当前应使用的实际模式。AUTO 根据屏幕是否为圆屏判断。 */
    fun resolve(activity: Activity): Mode {
        val configured = Mode.from(AppPrefs.layoutMode)
        if (configured != Mode.AUTO) return configured
        // Only an explicit round flag gives ROUND; any other value, or an exception while reading
        // the configuration, gives SQUARE.
        return try {
            val screenLayout = activity.resources.configuration.screenLayout
            // 圆形屏幕上 screenLayout 的圆屏位为 SCREENLAYOUT_ROUND_YES。
            // 无法判定时视为方屏。
            if ((screenLayout and Configuration.SCREENLAYOUT_ROUND_MASK) ==
                Configuration.SCREENLAYOUT_ROUND_YES
            ) Mode.ROUND else Mode.SQUARE
        } catch (_: Exception) {
            Mode.SQUARE
        }
    }

    /**
     * 将 root_content 布局适配到当前模式；出错时记录日志并忽略。
     */
    fun apply(activity: Activity) {
        try {
            applyInternal(activity)
        } catch (e: Exception) {
            Log.e("WatchLayout", "布局适配失败，已忽略: ${e.message}")
        }
    }

    private fun applyInternal(activity: Activity) {
        val mode = resolve(activity)
        // Without root_content in this activity, nothing is changed.
        val root = activity.findViewById<LinearLayout>(R.id.root_content) ?: return
        val scroll = root.parent as? ScrollView
        val metrics = activity.resources.displayMetrics
        // Round-screen padding is a fraction of the shorter display side, so it is the same in
        // either orientation.
        val m = min(metrics.widthPixels, metrics.heightPixels)

        when (mode) {
            Mode.PHONE -> {
                scroll?.setBackgroundColor(Color.parseColor("#F5F6F8"))
                root.setPadding(dp(metrics, 16f), dp(metrics, 16f), dp(metrics, 16f), dp(metrics, 16f))
                scaleTouchTargets(root, 1.0f)
            }
            Mode.SQUARE -> {
                scroll?.setBackgroundColor(Color.parseColor("#F5F6F8"))
                root.setPadding(dp(metrics, 10f), dp(metrics, 10f), dp(metrics, 10f), dp(metrics, 10f))
                scaleTouchTargets(root, 1.05f)
            }
            Mode.ROUND -> {
                // For a 454 px short side, the horizontal padding is 63 px and the vertical
                // padding 36 px, unless 10dp or 8dp converts to more.
                val safeH = (m * 0.14f).toInt().coerceAtLeast(dp(metrics, 10f))
                val safeV = (m * 0.08f).toInt().coerceAtLeast(dp(metrics, 8f))
                root.setPadding(safeH, safeV, safeH, safeV)
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#F5F6F8"))
                }
                // An oval drawable replaces the background; the other modes set a flat colour
                // instead.
                scroll?.background = bg
                scaleTouchTargets(root, 1.05f)
            }
            // resolve never returns AUTO, so this branch does nothing.
            Mode.AUTO -> { /* 已在 resolve() 中消解为 ROUND|SQUARE */ }
        }
    }

    // 记录每个按钮缩放前的原始高度，使重复调用 apply() 时总是基于原始值缩放，
    // 而不会累积放大。
    // 弱引用按钮，活动重建后旧界面的按钮可被回收。
    private val originalHeights = WeakHashMap<Button, Int>()

    /**
     * Converts dp to pixels for these metrics, truncating toward zero.
     */
    private fun dp(metrics: DisplayMetrics, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics).toInt()

    private fun scaleTouchTargets(root: ViewGroup, factor: Float) {
        for (i in 0 until root.childCount) {
            val v = root.getChildAt(i)
            if (v is Button) {
                val lp = v.layoutParams
                // Only fixed positive heights are scaled; MATCH_PARENT and WRAP_CONTENT are
                // negative and left as they are.
                if (lp != null && lp.height > 0) {
                    // 始终从原始尺寸缩放，重复应用不会累积放大。
                    val base = originalHeights.getOrPut(v) { lp.height }
                    // A base of 48 px at 1.05 gives 50 px; switching back to phone mode uses
                    // factor 1.0 on the same base and restores 48 px.
                    lp.height = (base * factor).toInt()
                    // Assigning layoutParams again is what makes the new height take effect.
                    v.layoutParams = lp
                }
            }
            // 只处理直接子级中的按钮，不递归。
        }
    }
}
