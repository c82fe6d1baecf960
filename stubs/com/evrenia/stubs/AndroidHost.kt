/*
 * Plays Android's part for the app under Robolectric, which starts no service and ships no native
 * library: installs the core stand-in where applicationInfo.nativeLibraryDir points (a script named
 * libmihomo.so that runs MihomoStandIn on this JVM's class path), lets HttpURLConnection send PATCH
 * as Android's does (ModeManager.setMode; the JVM's refuses it), and builds, starts and destroys the
 * services that the app asked for.
 */
package com.evrenia.stubs

import android.app.Application
import android.app.Service
import java.io.File
import java.net.HttpURLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AndroidHost {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    fun installCore(app: Application) {
        val dir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        File(dir, "libmihomo.so").apply {
            writeText("#!/bin/sh\nexec '$java' -cp '${System.getProperty("java.class.path")}' " +
                "com.evrenia.stubs.MihomoStandInKt \"$@\"\n")
            setExecutable(true)
        }
        app.applicationInfo.nativeLibraryDir = dir.path
        @Suppress("UNCHECKED_CAST")
        val methods = HttpURLConnection::class.java.getDeclaredField("methods")
            .apply { isAccessible = true }.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    /** Delivers each startService/startForegroundService intent the app recorded, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun deliverServiceIntents(app: Application) {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            destroyStopped()
            val name = intent.component!!.className
            val controller = services[name]
            if (controller == null) {
                val cls = Class.forName(name) as Class<Service>
                services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            } else {
                controller.withIntent(intent).startCommand(0, 1)
            }
        }
    }

    /** Destroys the services that stopped themselves. */
    private fun destroyStopped() {
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    fun service(name: String): Service? = services[name]?.get()

    fun reset() {
        services.values.forEach { it.destroy() }
        services.clear()
    }
}
