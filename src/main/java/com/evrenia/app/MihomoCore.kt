/*
 * Starts the mihomo binary, shipped as a native library, as a child process and stops it again.
 * `start` always calls `stop` first, so at most one process is held in `process`. It then resolves
 * the binary, prepares the private `files/core` working directory with geodata copied from assets,
 * and launches the binary with the config path and that directory. A background thread passes the
 * process output into `VpnStatus`. `running` and `process` are shared state: `start` sets them on
 * success and clears them on failure, and `stop` clears them. The port constants are read by other
 * code, such as `ModeManager`'s API address.
 */
package com.evrenia.app

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * mihomo `libmihomo.so` 内核的启动/停止 + ABI 日志。
 *
 * 二进制从 ApplicationInfo.nativeLibraryDir 启动；配置/工作目录用私有 files 目录。
 *   - mixed-port 7890
 *   - external-controller 127.0.0.1:9090
 */
object MihomoCore {

    const val MIXED_PORT = 7890
    const val API_PORT = 9090

    /**
     * The flag is atomic, but `process` is a plain field with no synchronization.
     */
    private val running = AtomicBoolean(false)
    private var process: Process? = null

    /**
     * Reads only the flag set by `start` and `stop`; it never queries the process itself.
     */
    val isRunning: Boolean get() = running.get()

    /**
     * 解析内核二进制：来自 APK native 库目录下的 libmihomo.so。
     * 不存在则抛 IOException；不可执行时尝试加上执行权限。
     */
    fun binaryPath(context: Context): String {
        val libName = "libmihomo.so"
        val libDir = context.applicationInfo.nativeLibraryDir
        val binary = File(libDir, libName)
        if (!binary.exists()) {
            throw IOException("内核文件不存在: ${binary.absolutePath}")
        }
        // `setExecutable(true, false)` grants execute permission to every user, not just the
        // owner. A failure is ignored, and the path is returned anyway.
        if (!binary.canExecute()) {
            try { binary.setExecutable(true, false) } catch (_: Exception) {}
        }
        return binary.absolutePath
    }

    fun start(context: Context, configPath: String): Result<Unit> {
        stop()

        return try {
            // If reading `SUPPORTED_ABIS` throws, the single deprecated `CPU_ABI` value is logged
            // instead.
            val abis = try {
                Build.SUPPORTED_ABIS
            } catch (_: Exception) {
                @Suppress("DEPRECATION") arrayOf(Build.CPU_ABI)
            }
            VpnStatus.log("设备 ABI: ${abis.joinToString(", ")}")

            val binPath = binaryPath(context)

            // 工作目录：私有 files/core
            val workDir = File(context.filesDir, "core").apply { if (!exists()) mkdirs() }
            ensureGeodata(context, workDir)

            // The command is the binary, then `-f <config>`, then `-d <work dir>`.
            val pb = ProcessBuilder(binPath, "-f", configPath, "-d", workDir.absolutePath)
            // Merging stderr into stdout lets the one reader thread drain both streams.
            pb.redirectErrorStream(true)
            val p = pb.start()
            process = p
            // Reached only after `pb.start()` succeeds, so a launch that throws never leaves
            // `running` true.
            running.set(true)

            // 把 mihomo 的 stdout/stderr 喂进日志面板（异步，不阻塞启动）
            Thread({
                try {
                    // The loop ends when the stream closes, which happens when the process exits
                    // or `stop` destroys it.
                    p.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { VpnStatus.log(it) }
                    }
                } catch (_: Exception) {}
            }, "mihomo-log").start()
            Result.success(Unit)
        } catch (e: Exception) {
            // This branch covers every earlier failure, including a missing binary from
            // `binaryPath`.
            running.set(false)
            process = null
            VpnStatus.log("内核启动失败: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 从 assets/geodata 预置 geodata 辅助文件到 core/ 工作目录。
     * 只复制不存在或为空的文件。
     */
    private fun ensureGeodata(context: Context, workDir: File) {
        val files = listOf("geoip.metadb", "geosite.dat", "geoip.dat")
        for (name in files) {
            val dst = File(workDir, name)
            // Existing non-empty files are kept. A zero-length file, left by an interrupted copy
            // for example, is copied again.
            if (dst.exists() && dst.length() > 0) continue
            try {
                context.assets.open("geodata/$name").use { input ->
                    FileOutputStream(dst).use { output ->
                        input.copyTo(output)
                    }
                }
                VpnStatus.log("已预置 geodata: $name (${dst.length()} 字节)")
            } catch (e: Exception) {
                // 预置失败只记录，不中断启动；删掉写了一半的文件，下次启动重新复制
                dst.delete()
                VpnStatus.log("预置 geodata 失败: $name (${e.message})")
            }
        }
    }

    /**
     * `stop` is a no-op when no process is held. Otherwise it blocks in `waitFor` until the
     * process exits, and an interrupt ends that wait silently.
     */
    fun stop() {
        running.set(false)
        process?.destroy()
        try { process?.waitFor() } catch (_: InterruptedException) {}
        process = null
    }
}
