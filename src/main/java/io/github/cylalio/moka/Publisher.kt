package io.github.cylalio.moka

import java.lang.invoke.MethodHandles
import java.lang.invoke.VarHandle
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mu.KLogger
import mu.KotlinLogging

/**
 * This is the logger the Publisher uses.
 */
private val logger: KLogger = KotlinLogging.logger {}

/**
 * Publishes [Message]s on a schedule.
 *
 * @param name The name of the publisher.
 * @param onClose The function to run on [shutdown].
 * @param schedule The [Schedule] at which to generate and publish [Message]s.
 * @param messageGenerator The [MessageGenerator] that generates the [Message]s to publish.
 * @param publish The function to publish [Message]s.
 */
public class Publisher<T> internal constructor(
  override val name: String,
  private val onClose: () -> Unit,
  private val schedule: Schedule,
  private val messageGenerator: MessageGenerator<out T>,
  internal val publish: Publish<T>,
) : MessagingComponent {

  /**
   * The VarHandle looks this field up with type Any, so it is declared Any? and cast back to Job
   * in shutdown.
   */
  @Volatile
  private var scheduledJob: Any? = null
  private var previousExecutionTime: Instant? = null

  override fun CoroutineScope.start() {
    // The job starts only if it is stored while the field is still null, so the job that runs is
    // the one shutdown cancels; any other is cancelled unstarted.
    launch(start = CoroutineStart.LAZY) {
      do {
        // A zero delay runs at once, so an overdue execution is not skipped.
        delay(nextExecution())
        try {
          // Recorded before generating, so the schedule measures from the start of this run.
          previousExecutionTime = Instant.now()
          logger.debug { "executing scheduled function for ${this@Publisher}" }
          runCatching { messageGenerator.generate() }
            .onSuccess { messages -> publish(messages) }
            .onFailure { exception -> logger.error(exception) { "${this@Publisher} failed to generate messages" } }
        } catch (exception: CancellationException) {
          // Cancellation during publishing is logged here; the loop then exits because isActive
          // is false.
          logger.warn(exception) { "${this@Publisher} cancelled" }
        } catch (exception: Exception) {
          logger.error(exception) { "${this@Publisher} failed to publish messages" }
        }
      } while (isActive)
    }.let { job ->
      if (scheduledJobHandle.compareAndSet(this@Publisher, null, job)) job.start() else job.cancel()
    }
  }

  override suspend fun shutdown() {
    try {
      @Suppress("BlockingMethodInNonBlockingContext")
      (scheduledJobHandle.getAndSet(this, null) as Job?)?.cancelAndJoin()
    } catch (ignore: CancellationException) {
      // no-op
    }
    // Runs even when cancelling the job throws, and its failure is logged rather than rethrown.
    runCatching(onClose).onFailure { exception ->
      logger.error(exception) { "exception occurred during close" }
    }
  }

  override fun toString(): String = name

  private suspend fun nextExecution(): Long {
    return withContext(Dispatchers.Default) {
      val now = Instant.now()
      val nextExecution = schedule.nextExecutionTime(now, previousExecutionTime)
      // For example, a next time 1.5 s ahead gives 1500 ms, and a past time gives 0.
      val timeToNextExecution = if (nextExecution.isAfter(now)) {
        Duration.between(now, nextExecution)
      } else Duration.ZERO
      timeToNextExecution.toMillis()
    }
  }

  private companion object {
    val scheduledJobHandle: VarHandle =
      MethodHandles
        .lookup()
        .findVarHandle(Publisher::class.java, "scheduledJob", Any::class.java)
  }
}
