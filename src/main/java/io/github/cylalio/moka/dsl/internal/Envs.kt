/*
 * Every property access re-reads a required MOKA_* environment variable, and checkNotNull throws
 * IllegalStateException when it is unset.
 */
package io.github.cylalio.moka.dsl.internal

internal object Envs {
  val name: String
    get() = checkNotNull(System.getenv("MOKA_NAME"))
  val username: String
    get() = checkNotNull(System.getenv("MOKA_USERNAME"))
  val password: String
    get() = checkNotNull(System.getenv("MOKA_PASSWORD"))
  val messagingToken: String
    get() = checkNotNull(System.getenv("MOKA_MESSAGING_TOKEN"))
}
