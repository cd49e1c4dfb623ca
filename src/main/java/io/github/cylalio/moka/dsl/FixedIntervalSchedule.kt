package io.github.cylalio.moka.dsl

import io.github.cylalio.moka.Schedule
import java.time.Duration
import java.time.Instant

/**
 * A [FixedIntervalSchedule] triggers messages to be emitted periodically based on a [interval]
 * rate.
 * @see MessagingApplicationBuilder.poll
 */
internal class FixedIntervalSchedule(private val interval: Duration) : Schedule {

    /**
     * The first run is one interval after currentTime. Later runs follow the previous run, not
     * now: previous 10s, interval 5s, now 12s gives 15s.
     */
    override fun nextExecutionTime(currentTime: Instant, previousExecutionTime: Instant?) =
        (previousExecutionTime ?: currentTime).plus(interval)

    override fun toString() = FixedIntervalSchedule::class.simpleName + "($interval)"
}
