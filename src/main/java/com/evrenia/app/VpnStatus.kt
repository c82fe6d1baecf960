/*
 * Holds one process-wide VPN state plus a bounded in-memory log. setState notifies listeners
 * synchronously on the calling thread, only when the state actually changes. Log lines are
 * appended under a lock and read back joined by newlines.
 */
package com.evrenia.app

import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 进程内共享的 VPN 状态与日志缓冲。
 *
 * 状态变化通过 [setState] 写入，并通知经 [addStateListener] 注册的监听器。
 * [log] 把日志行推入有界缓冲区，可通过 [logsText] 读取。
 */
object VpnStatus {

    enum class State { IDLE, CONNECTING, CONNECTED, STOPPING, ERROR }

    /**
     * Volatile so a state written on one thread is seen by readers on any other.
     */
    @Volatile private var currentState: State = State.IDLE
    val state: State get() = currentState

    private val logBuffer = ArrayDeque<String>()
    private val bufferLock = Object()
    private const val MAX_LOG_LINES = 1000

    /**
     * Copy-on-write iteration uses a snapshot, so a listener may add or remove listeners while
     * setState is notifying.
     */
    private val stateListeners = CopyOnWriteArrayList<(State) -> Unit>()

    /** 注册监听器；当状态发生变化时，新状态会被回调。 */
    fun addStateListener(listener: (State) -> Unit): Boolean {
        return stateListeners.add(listener)
    }

    /** 取消注册监听器。 */
    fun removeStateListener(listener: (State) -> Unit): Boolean {
        return stateListeners.remove(listener)
    }

    /** 更新当前状态，并通知所有已注册的监听器。 */
    fun setState(newState: State) {
        if (currentState == newState) return
        currentState = newState
        for (listener in stateListeners) listener(newState)
    }

    /** 附加一行日志，必要时截断，使缓冲区保持在 MAX_LOG_LINES 以内。 */
    fun log(message: String) {
        synchronized(bufferLock) {
            logBuffer.addLast(message)
            while (logBuffer.size > MAX_LOG_LINES) logBuffer.removeFirst()
        }
    }

    /** 以单个字符串返回当前缓冲的日志（换行符分隔）。 */
    fun logsText(): String {
        synchronized(bufferLock) {
            return logBuffer.joinToString("\n")
        }
    }

    /** 清空缓冲的日志行。 */
    fun clearLogs() {
        synchronized(bufferLock) { logBuffer.clear() }
    }
}
