package io.github.cylalio.moka

import java.io.Closeable
import kotlin.properties.Delegates

/**
 * Builds a [MessagingComponent]; [close] runs when the component shuts down.
 */
public abstract class MessagingComponentBuilder {

  public var name: String by Delegates.notNull()

  public var close: () -> Unit = {}

  public abstract fun build(): MessagingComponent

  /** Runs this function, then closes [closeable]. */
  protected operator fun (() -> Unit).plus(closeable: Closeable): () -> Unit = {
    this()
    closeable.close()
  }
}
