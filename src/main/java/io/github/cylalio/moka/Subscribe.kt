/*
 * Exposes a topic's values as a Flow through invoke, plus a data() descriptor, and is Closeable.
 */
package io.github.cylalio.moka

import io.github.cylalio.moka.internal.data.PublishSubscribeData
import java.io.Closeable
import kotlinx.coroutines.flow.Flow

/**
 * A published data stream.
 */
public interface Subscribe<T> : Closeable {

  public val topic: String

  public operator fun invoke(): Flow<T>

  public fun data(): PublishSubscribeData
}
