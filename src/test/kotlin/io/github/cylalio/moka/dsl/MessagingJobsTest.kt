/*
 * Runs the messaging jobs end to end over RSocket, with each test building an application from
 * publisher and subscriber components and starting it. The test then awaits what the subscribers
 * push into the shared received channel, giving up after 30 seconds. Publishers count up on a 100
 * ms poll, so order and forwarding can be checked by message text. Other tests drive pieces by
 * hand in the shared scope: a Publisher with its own RSocketPublish, a raw RSocket server on port
 * 8788 with a fixed resolver, and a subscriber built outside the DSL.
 */
package io.github.cylalio.moka.dsl

import io.github.cylalio.moka.MessageGenerator
import io.github.cylalio.moka.Publisher
import io.github.cylalio.moka.Serializer
import io.github.cylalio.moka.Subscriber
import io.github.cylalio.moka.dsl.internal.rsocket.HostnameResolver
import io.github.cylalio.moka.dsl.internal.rsocket.RSocketPublish
import io.github.cylalio.moka.rsocket.RSocketSubscriberBuilder
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.core.RSocketServer
import io.rsocket.transport.netty.client.TcpClientTransport
import io.rsocket.transport.netty.server.TcpServerTransport
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import reactor.core.publisher.Mono

/** The messaging jobs end to end; they need the operator stand-in (stubs/with-operator.sh). */
class MessagingJobsTest {

    /**
     * Unlimited capacity lets onMessage send without suspending while a test is not yet receiving;
     * messages from every subscriber of a test land here in arrival order.
     */
    private val received = Channel<String>(Channel.UNLIMITED)
    /**
     * SupervisorJob keeps one failing job from cancelling the others started in this scope, and
     * cancelScope stops them all after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun cancelScope() = scope.cancel()

    /**
     * Closes the application in finally, so components stop even when an assertion or the
     * 30-second timeout throws.
     */
    private fun running(init: MessagingApplicationBuilder.() -> Unit, job: suspend () -> Unit) {
        val application = messagingApplication(init)
        application.start()
        try {
            runBlocking { withTimeout(30_000) { job() } }
        } finally {
            application.close()
        }
    }

    private fun MessagingApplicationBuilder.counting(topic: String) = publisher<String> {
        // One counter per publisher component, captured by the publish lambda, so successive polls
        // send message 1, message 2 and so on.
        var sent = 0
        name = "$topic-publisher"
        publishTo = topic
        schedule = poll(Duration.ofMillis(100))
        publish { flowOf("message ${++sent}") }
        serialize { it.toByteArray() }
    }

    private fun MessagingApplicationBuilder.receiving(topic: String) = subscriber<String> {
        name = "$topic-subscriber"
        subscribeTo = topic
        deserialize { String(it) }
        onMessage { received.send(it) }
    }

    @Test
    fun `messages published on a poll schedule reach the subscriber in order`() = running({
        messagingComponents += counting("it-ordered")
        messagingComponents += receiving("it-ordered")
    }) {
        // Five receives in a row must give message 1 through message 5; a lost or reordered
        // message fails the equality.
        assertEquals((1..5).map { "message $it" }, List(5) { received.receive() })
    }

    @Test
    fun `a forwarding subscriber publishes what its onMessage makes of each message`() = running({
        messagingComponents += counting("it-forward-in")
        messagingComponents += forwardingSubscriber<String, String> {
            name = "forwarder"
            subscribeTo = "it-forward-in"
            publishTo = "it-forward-out"
            deserialize { String(it) }
            onMessage { flowOf("forwarded $it") }
            serialize { it.toByteArray() }
        }
        messagingComponents += receiving("it-forward-out")
    }) {
        // The forwarder's first input is message 1, so the first thing on it-forward-out must be
        // its mapped form.
        assertEquals("forwarded message 1", received.receive())
    }

    @Test
    fun `metrics show the requester metrics of every topic and each subscriber's received payloads`() = running({
        messagingComponents += counting("it-metrics-a")
        messagingComponents += counting("it-metrics-b")
        messagingComponents += receiving("it-metrics-a")
        messagingComponents += receiving("it-metrics-b")
    }) {
        // Drains received until some subscriber has seen message 2, so publishing has run at least
        // twice before the metrics are read.
        while (received.receive() != "message 2") continue
        val metrics = URL("http://localhost:8081/metrics").readText()

        for (topic in listOf("it-metrics-a", "it-metrics-b")) {
            // Each topic must show up both as a requester metric tag and in the
            // received_payloads_total counter labelled with its subscriber's name.
            assertTrue(metrics.contains("topic=\"$topic\""), "requester metrics of $topic")
            assertTrue(metrics.contains("received_payloads_total{rsocket_subscribe=\"$topic-subscriber\""))
        }
    }

    @Test
    fun `a publisher with another messaging token is refused at setup`() = running({
        messagingComponents += receiving("it-token")
    }) {
        // Builds a Publisher by hand so the RSocketPublish, and with it the token, can be chosen
        // per call.
        fun publisher(message: String, publish: RSocketPublish<String>) =
            Publisher("it-token-publisher", {}, FixedIntervalSchedule(Duration.ofMillis(100)), MessageGenerator { flowOf(message) }, publish)
        val serializer = Serializer<String> { it.toByteArray() }
        // another-token differs from the token the subscriber expects, so its setup is refused and
        // its message must never reach received.
        val refused = publisher("refused", RSocketPublish(serializer, "it-token", token = "another-token"))
        with(refused) { scope.start() }
        // Two seconds give the refused publisher time to try; the later assertion fails if refused
        // arrived first.
        delay(2_000)
        refused.shutdown()

        // Without the token argument the publish is accepted, and its message must be the first
        // one in received.
        with(publisher("accepted", RSocketPublish(serializer, "it-token"))) { scope.start() }
        assertEquals("accepted", received.receive())
    }

    @Test
    fun `a publish connects again once its connection to a subscriber drops`() = runBlocking {
        val connections = Channel<RSocket>(Channel.UNLIMITED)
        // Queues each connection's sending socket so the test can drop it later; the responder
        // handles only fire-and-forget and passes each payload's text to received.
        val server = RSocketServer.create { _, sendingSocket ->
            connections.trySend(sendingSocket)
            Mono.just(object : RSocket {
                override fun fireAndForget(payload: Payload): Mono<Void> = mono { received.send(payload.dataUtf8) }.then()
            })
        }.bindNow(TcpServerTransport.create("localhost", 8788))
        // Resolves every topic to localhost so the publish reaches this server without asking the
        // operator.
        val localhost = object : HostnameResolver {
            override suspend fun resolve(topic: String) = setOf("localhost")
            override fun close() = Unit
        }
        val publish = RSocketPublish(Serializer<String> { it.toByteArray() }, "it-reconnect", { TcpClientTransport.create(it, 8788) }, localhost)
        try {
            publish(flowOf("first"))
            assertEquals("first", withTimeout(5_000) { received.receive() })
            // Disposing the server's side of the first connection drops it; the one-second delay
            // gives the publish time to notice before sending again.
            connections.receive().dispose()
            delay(1_000)

            publish(flowOf("second"))
            // second arriving shows the publish opened a new connection instead of failing on the
            // dropped one.
            assertEquals("second", withTimeout(5_000) { received.receive() })
        } finally {
            publish.close()
            server.dispose()
        }
    }

    @Test
    fun `a message that the deserializer rejects is counted as failed and the next one arrives`() {
        val subscriber = subscriber<String> {
            name = "it-rejected-subscriber"
            subscribeTo = "it-rejected"
            // check throws IllegalStateException for rejected, so that message fails
            // deserialization while accepted passes.
            deserialize { bytes -> String(bytes).also { check(it != "rejected") } }
            onMessage { received.send(it) }
        }
        running({
            messagingComponents += publisher<String> {
                name = "it-rejected-publisher"
                publishTo = "it-rejected"
                schedule = poll(Duration.ofMillis(100))
                publish { flowOf("rejected", "accepted") }
                serialize { it.toByteArray() }
            }
            messagingComponents += subscriber
        }) {
            assertEquals("accepted", received.receive())
            // Reads the subscriber's counters; at least one message must be counted as received
            // but not deserialized.
            val data = (subscriber as Subscriber<*>).subscribe.data()
            assertTrue(data.receivedButNotDeserializedMessages!! >= 1.0, "$data")
        }
    }

    @Test
    fun `RSocketSubscriberBuilder builds a subscriber that runs outside the DSL`() = running({
        messagingComponents += counting("it-plain")
    }) {
        val subscriber = RSocketSubscriberBuilder<String>().apply {
            name = "it-plain-subscriber"
            subscribeTo = "it-plain"
            deserialize { String(it) }
            onMessage { received.send(it) }
        }.build()
        // Started directly in the test scope, with no application around it.
        with(subscriber) { scope.start() }

        assertTrue(received.receive().startsWith("message "))
        // Shut down by hand, since no application owns it to close it.
        subscriber.shutdown()
    }
}
