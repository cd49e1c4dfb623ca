/*
 * Reads Typesafe Config values where a missing path gives null instead of throwing.
 */
package io.github.cylalio.moka.dsl

import com.typesafe.config.ConfigFactory

/**
 * Reads application.conf and system properties through Typesafe Config.
 */
internal object ConfigImpl : Config {

    /**
     * Loaded once, when the object is first used.
     */
    private val config = ConfigFactory.load()

    /**
     * `hasPath` is false for missing or null-valued paths; a value of the wrong type still throws
     * from `get`.
     */
    private fun <T> getOrNull(path: String, get: (String) -> T): T? =
        if (config.hasPath(path)) get(path) else null

    override fun getStringOrNull(path: String) = getOrNull(path, config::getString)

    override fun getStringListOrNull(path: String): List<String>? = getOrNull(path, config::getStringList)

    override fun getBooleanOrNull(path: String) = getOrNull(path, config::getBoolean)

    override fun getIntOrNull(path: String) = getOrNull(path, config::getInt)

    override fun getLongOrNull(path: String) = getOrNull(path, config::getLong)
}
