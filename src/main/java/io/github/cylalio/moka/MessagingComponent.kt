package io.github.cylalio.moka

import kotlinx.coroutines.CoroutineScope

/**
 * A part of a messaging application that is started in a coroutine scope and shut down with it.
 */
public interface MessagingComponent {

  public val name: String

  public fun CoroutineScope.start()

  public suspend fun shutdown()
}
