/*
 * Runs a subscription as a coroutine that feeds each message from the flow returned by subscribe()
 * to messageHandler. start launches that flow in the caller's scope and stores its Job; shutdown
 * cancels the Job and then runs onClose. An atomic running flag guards both calls, so a second
 * start or a shutdown while stopped only logs a warning.
 */
package io.github.cylalio.moka

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

public open class Subscriber<T: Any> internal constructor(
    override val name: String,
    private val onClose: () -> Unit,
    private val messageHandler: MessageHandler<T>,
    internal val subscribe: Subscribe<T>
): MessagingComponent {

    /**
     * Toggled with compareAndSet, so only one caller wins each start or shutdown transition.
     */
    private val running = atomic(false)
    private val processing = atomic<Job?>(null)

    @Throws(IllegalStateException::class)
    override fun CoroutineScope.start() {
        if (!running.compareAndSet(expect = false, update = true)) {
            logger.warn { "attempt to start ${this@Subscriber} which is currently running" }
            return
        }
        logger.debug { "starting ${this@Subscriber}" }
        processing.compareAndSet(null, subscribe().onEach {
            // Catching here keeps a failing handler from ending the collection, so later messages
            // are still handled.
            try {
                messageHandler.handle(it)
            } catch (e: Throwable) {
                logger.warn(e) { "${this@Subscriber} failed to handle a message" }
            }
        }.launchIn(this))
        logger.debug { "launched processing coroutine for ${this@Subscriber}" }
    }

    @Throws(IllegalStateException::class)
    override suspend fun shutdown() {
        if (!running.compareAndSet(expect = true, update = false)) {
            logger.warn { "attempted to shutdown $this but it is not currently running" }
            return
        }
        logger.debug { "closing $this" }
        try {
            // Clearing the slot lets a later start store a new Job; ensureActive throws if the Job
            // is no longer active, which skips cancel and is logged below.
            processing.getAndSet(null)
                ?.apply { ensureActive() }
                ?.cancel()
        } catch (t: Throwable) {
            logger.warn(t) { "exception occurred while closing message receiver" }
        }
        // onClose runs even if cancelling failed, and its exception is logged, not rethrown.
        runCatching(onClose).exceptionOrNull()
            ?.let { logger.error(it) { "exception occurred during close" } }
        logger.debug { "$this closed" }
    }

    override fun toString(): String = name
}
