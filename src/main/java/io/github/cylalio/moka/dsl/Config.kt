package io.github.cylalio.moka.dsl

/**
 * A [Config] implementation has methods to get config values from a source.
 */
public sealed interface Config {

    /**
     * Get the string value [String] at [path]. Return null if there is no value at [path].
     */
    public fun getStringOrNull(path: String): String?

    /**
     * Get the string list [List] at [path]. Return null if there is no value at [path].
     */
    public fun getStringListOrNull(path: String): List<String>?

    /**
     * Get the boolean value [Boolean] at [path]. Return null if there is no value at [path].
     */
    public fun getBooleanOrNull(path: String): Boolean?

    /**
     * Get the integer value [Int] at [path]. Return null if there is no value at [path].
     */
    public fun getIntOrNull(path: String): Int?

    /**
     * Get the long value [Long] at [path]. Return null if there is no value at [path].
     */
    public fun getLongOrNull(path: String): Long?

    companion object {

        // Returns the same ConfigImpl object on every call rather than a new instance, so all
        // callers read values from one shared source.
        internal fun initialize(): Config = ConfigImpl
    }
}
