package io.github.cylalio.moka

import java.io.Closeable
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

fun Closeable.closeOnShutdown() {
  Runtime.getRuntime().addShutdownHook(
    thread(start = false) {
      // Exceptions from close or the timeout are swallowed, not thrown from the hook.
      runCatching {
        runBlocking {
          withTimeout(Duration.ofSeconds(30).toMillis()) {
            close()
          }
        }
      }
    }
  )
}
