/*
 * Suspends for delayMs without blocking a thread, then calls connectInternal.
 */
package dev.fenvomex.antimatter.core.network

import kotlinx.coroutines.delay

internal suspend fun BridgeWebSocket.scheduleReconnectDelay(delayMs: Long) {
    delay(delayMs)
    connectInternal()
}
