/*
 * Checks that a `Publisher` and a `Subscriber` keep running after their callbacks throw, and that
 * a publisher can be shut down and restarted. In-memory `Publish` and `Subscribe` objects forward
 * messages to channels, so each test waits on a channel with a 5-second timeout. Components run in
 * a scope that is cancelled after each test.
 */
package io.github.cylalio.moka

import io.github.cylalio.moka.dsl.FixedIntervalSchedule
import io.github.cylalio.moka.internal.data.PublishSubscribeData
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComponentsTest {

  /**
   * `SupervisorJob` keeps one failing child from cancelling the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @AfterEach
  fun cancelScope() = scope.cancel()

  /**
   * The fake publish throws on "publish fails" and sends everything else to `published`; runs are
   * scheduled every 10 ms.
   */
  private fun publisher(published: Channel<String>, generator: MessageGenerator<String>): Publisher<String> {
    val publish = object : Publish<String> {
      override val topic = "components"
      override suspend fun invoke(messages: Flow<String>) = messages.collect {
        check(it != "publish fails")
        published.send(it)
      }
      override fun close() = Unit
    }
    return Publisher("publisher", {}, FixedIntervalSchedule(Duration.ofMillis(10)), generator, publish)
  }

  @Test
  fun `publisher goes on after its generator or its publish throws`() = runBlocking {
    val published = Channel<String>(Channel.UNLIMITED)
    var runs = 0
    val generator = MessageGenerator {
      // Run 1 fails in the generator and run 2 fails in publish, so the first message received
      // must be "run 3".
      when (++runs) {
        1 -> error("generator failed")
        2 -> flowOf("publish fails")
        else -> flowOf("run $runs")
      }
    }
    val publisher = publisher(published, generator)

    with(publisher) { scope.start() }

    assertEquals("run 3", withTimeout(5_000) { published.receive() })
    publisher.shutdown()
  }

  @Test
  fun `a publisher started twice stops at shutdown and runs again when restarted`() = runBlocking {
    val published = Channel<String>(Channel.UNLIMITED)
    val publisher = publisher(published) { flowOf("message") }

    // Starting twice is part of the case under test; one shutdown must stop everything that was
    // started.
    with(publisher) { scope.start(); scope.start() }
    withTimeout(5_000) { published.receive() }
    publisher.shutdown()
    // Drains messages sent before shutdown, then waits 100 ms, about ten intervals, to show that
    // nothing publishes afterwards.
    while (published.tryReceive().isSuccess) continue
    delay(100)
    assertTrue(published.tryReceive().isFailure, "published after shutdown")

    with(publisher) { scope.start() }
    assertEquals("message", withTimeout(5_000) { published.receive() })
    publisher.shutdown()
  }

  @Test
  fun `subscriber goes on after its handler throws`() = runBlocking {
    val handled = Channel<String>(Channel.UNLIMITED)
    val subscribe = object : Subscribe<String> {
      override val topic = "components"
      override fun invoke() = flowOf("rejected", "accepted")
      override fun data() = PublishSubscribeData(topic = topic, receivedOrSentMessages = 2.0)
      override fun close() = Unit
    }
    // "rejected" makes the handler throw, so receiving "accepted" shows that the subscriber went
    // on.
    val handler = MessageHandler<String> { check(it != "rejected"); handled.send(it) }
    val subscriber = Subscriber("subscriber", {}, handler, subscribe)

    with(subscriber) { scope.start() }

    assertEquals("accepted", withTimeout(5_000) { handled.receive() })
    subscriber.shutdown()
  }
}
