package io.github.cylalio.moka

import java.io.Closeable
import kotlinx.coroutines.flow.Flow

/**
 * Publishes a data stream to a topic.
 */
public interface Publish<T> : Closeable {

  public val topic: String

  public suspend operator fun invoke(messages: Flow<T>)
}
