/*
 * The start: `mvn test -Dtest=StartApp` starts the app in Robolectric as Android would (the
 * Application from the manifest, MainActivity created, started and resumed), does the host's part
 * (AndroidHost), prints the main screen's status, profile and version texts and writes a screenshot
 * to target/screen.png.
 */
package com.evrenia.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.evrenia.app.MainActivity
import com.evrenia.app.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AndroidHost.installCore(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        AndroidHost.deliverServiceIntents(app)
        for (id in listOf(R.id.tv_status, R.id.tv_profile, R.id.tv_core_version, R.id.tv_app_version)) {
            println(activity.findViewById<TextView>(id).text)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图: ${out.absolutePath}")
    }
}
