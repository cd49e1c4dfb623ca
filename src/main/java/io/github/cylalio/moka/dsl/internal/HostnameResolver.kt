/*
 * A closeable resolver that maps a topic to a set of strings.
 */
package io.github.cylalio.moka.dsl.internal

import java.io.Closeable

internal interface HostnameResolver : Closeable {
    suspend fun resolve(topic: String): Set<String>
}
