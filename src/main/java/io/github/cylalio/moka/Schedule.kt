package io.github.cylalio.moka

import java.time.Instant

/**
 * Tells when a [Publisher] runs next; [previousExecutionTime] is null before the first run.
 */
public fun interface Schedule {
  public fun nextExecutionTime(currentTime: Instant, previousExecutionTime: Instant?): Instant
}
