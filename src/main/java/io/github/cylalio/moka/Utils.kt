/*
 * Registers a JVM shutdown hook that closes the receiver on the IO dispatcher and waits at most 30
 * seconds for it.
 */
package io.github.cylalio.moka

import java.io.Closeable
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@OptIn(DelicateCoroutinesApi::class)
fun Closeable.closeOnShutdown() {
  // The thread must not be started yet, because `addShutdownHook` rejects a started thread.
  Runtime.getRuntime().addShutdownHook(
    thread(start = false) {
      // Exceptions from close or the timeout are swallowed, not thrown from the hook.
      runCatching {
        runBlocking {
          withTimeout(Duration.ofSeconds(30).toMillis()) {
            GlobalScope.async(Dispatchers.IO) { close() }.await()
          }
        }
      }
    }
  )
}
