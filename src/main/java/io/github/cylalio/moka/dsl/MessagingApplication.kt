package io.github.cylalio.moka.dsl

import java.io.Closeable

/**
 * A running set of messaging components; [close] shuts them down.
 *
 * @see messagingApplication
 */
public interface MessagingApplication : Closeable {

    /** Starts every component; with [wait], blocks until the application stops. */
    public fun start(wait: Boolean = false)
}
