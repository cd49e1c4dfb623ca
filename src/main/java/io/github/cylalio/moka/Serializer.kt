/*
 * Single-method interface turning a message of type T into bytes.
 */
package io.github.cylalio.moka

fun interface Serializer<in T> {
  fun serialize(message: T): ByteArray
}
