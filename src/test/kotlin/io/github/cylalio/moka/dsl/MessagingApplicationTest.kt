/*
 * Checks the messaging application DSL without sending any messages. It covers the build-time
 * check on the component list, and the order in which close runs the component and application
 * hooks. It also covers the poll schedule's next-run arithmetic and config lookup by path.
 * Applications come from messagingApplication, while the schedule and config are read straight
 * from a new KtorMessagingApplicationBuilder.
 */
package io.github.cylalio.moka.dsl

import io.github.cylalio.moka.dsl.internal.ktor.KtorMessagingApplicationBuilder
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.flowOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MessagingApplicationTest {

    /**
     * Builds subscribers that differ only in name, so the name check is the only thing that can
     * fail; the topic is never subscribed to because building throws before any start.
     */
    private fun MessagingApplicationBuilder.subscriberNamed(name: String) = subscriber<String> {
        this.name = name
        subscribeTo = "unused"
        onMessage { }
        deserialize { String(it) }
    }

    @Test
    fun `check refuses an application without components, and one with two components of one name`() {
        // An application with no components at all is refused at build time with
        // IllegalStateException.
        assertThrows<IllegalStateException> { messagingApplication { } }

        val twins = assertThrows<IllegalStateException> {
            messagingApplication {
                messagingComponents += subscriberNamed("twin")
                messagingComponents += subscriberNamed("twin")
            }
        }
        // The message lists the repeated names in brackets, and twin appears once even though two
        // components carry it.
        assertEquals("messaging component names are not unique: [twin]", twins.message)
    }

    @Test
    fun `a started application shuts its components down and runs each close`() {
        val closed = mutableListOf<String>()
        val application = messagingApplication {
            messagingComponents += publisher<String> {
                name = "lifecycle-publisher"
                publishTo = "lifecycle"
                // With a one-hour period the first run falls an hour after start, so the publisher
                // never sends and only start and close are exercised.
                schedule = poll(Duration.ofHours(1))
                publish { flowOf("never sent") }
                serialize { it.toByteArray() }
                close = { closed += "lifecycle-publisher" }
            }
            messagingComponents += subscriber<String> {
                name = "lifecycle-subscriber"
                subscribeTo = "lifecycle"
                onMessage { }
                deserialize { String(it) }
                close = { closed += "lifecycle-subscriber" }
            }
            close = { closed += "application" }
        }

        application.start()
        application.close()

        // Component close hooks run in the order the components were added, and the application's
        // own hook runs last.
        assertEquals(listOf("lifecycle-publisher", "lifecycle-subscriber", "application"), closed)
    }

    @Test
    fun `poll measures each next run from the previous one`() {
        // With a 5-second period and no previous run, the next run is 5 seconds after now (second
        // 12 gives 17); after a run at second 10 it is 15, counted from that run rather than from
        // now.
        val schedule = KtorMessagingApplicationBuilder().poll(Duration.ofSeconds(5))
        val now = Instant.parse("2026-01-01T00:00:12Z")

        assertEquals(Instant.parse("2026-01-01T00:00:17Z"), schedule.nextExecutionTime(now, null))
        assertEquals(
            Instant.parse("2026-01-01T00:00:15Z"),
            schedule.nextExecutionTime(now, Instant.parse("2026-01-01T00:00:10Z")),
        )
    }

    @Test
    fun `config gives the value at a path, and null for an absent path`() {
        val config = KtorMessagingApplicationBuilder().config

        // Port 8081 is also the port MessagingJobsTest reads metrics from.
        assertEquals(8081, config.getIntOrNull("ktor.deployment.port"))
        assertNull(config.getStringOrNull("moka.absent"))
    }
}
