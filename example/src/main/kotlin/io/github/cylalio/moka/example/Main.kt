/*
 * Publishes an increasing count, turns each number into a sentence about its square on a second
 * topic, and prints those sentences. The numbers travel as decimal text bytes, and the sentences
 * as raw string bytes. `start(wait = true)` blocks `main` until the application stops.
 */
package io.github.cylalio.moka.example

import io.github.cylalio.moka.dsl.forwardingSubscriber
import io.github.cylalio.moka.dsl.messagingApplication
import io.github.cylalio.moka.dsl.publisher
import io.github.cylalio.moka.dsl.subscriber
import java.time.Duration
import kotlinx.coroutines.flow.flowOf

/**
 * Publishes 1, 2, 3, ... to "numbers"; a forwarding subscriber squares each into "squares", and a
 * subscriber prints what it receives. GET /metrics on port 8090 shows the metrics.
 */
fun main() {
    messagingApplication {
        // A missing key gives null, so the default of 1000 ms applies.
        val interval = config.getLongOrNull("example.interval-millis") ?: 1000
        // Shared by every publish run; the prefix increment makes the first message 1.
        var next = 0

        messagingComponents += publisher<Int> {
            name = "numbers-publisher"
            publishTo = "numbers"
            schedule = poll(Duration.ofMillis(interval))
            publish { flowOf(++next) }
            serialize { it.toString().toByteArray() }
        }
        messagingComponents += forwardingSubscriber<Int, String> {
            name = "squares-forwarder"
            subscribeTo = "numbers"
            publishTo = "squares"
            // Reverses the publisher's `serialize`, so the bytes of "3" become 3.
            deserialize { String(it).toInt() }
            // For example, 3 becomes "3 squared is 9".
            onMessage { number -> flowOf("$number squared is ${number * number}") }
            serialize { it.toByteArray() }
        }
        messagingComponents += subscriber<String> {
            name = "squares-printer"
            subscribeTo = "squares"
            deserialize { String(it) }
            onMessage { println("received: $it") }
        }
    }.start(wait = true)
}
