package io.github.cylalio.moka

/**
 * Covariant in T, so a deserializer for a subtype can serve a supertype.
 */
public fun interface Deserializer<out T> {
  public fun deserialize(bytes: ByteArray): T
}
