/*
 * Registers an unstarted thread as a JVM shutdown hook, and the hook blocks until `close` finishes
 * or the timeout ends.
 */
package io.github.cylalio.moka.dsl.internal

import java.io.Closeable
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Closes this on JVM exit within 30 seconds; failures and timeouts are swallowed so shutdown
 * proceeds.
 */
@OptIn(DelicateCoroutinesApi::class)
internal fun Closeable.closeOnShutdown() =
    Runtime.getRuntime().addShutdownHook(
        thread(start = false) {
            // Catches a timeout and any exception from `close`.
            runCatching {
                runBlocking {
                    withTimeout(Duration.ofSeconds(30).toMillis()) {
                        // `withTimeout` cancels only the wait; the `GlobalScope` job is not its
                        // child, so it is not cancelled.
                        GlobalScope.async(Dispatchers.IO) { close() }.await()
                    }
                }
            }
        }
    )
