package io.github.cylalio.moka.dsl.internal

import java.io.Closeable
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Closes this on JVM exit within 30 seconds; failures and timeouts are swallowed so shutdown
 * proceeds.
 */
internal fun Closeable.closeOnShutdown() =
    Runtime.getRuntime().addShutdownHook(
        thread(start = false) {
            runCatching {
                runBlocking {
                    withTimeout(Duration.ofSeconds(30).toMillis()) {
                        close()
                    }
                }
            }
        }
    )
