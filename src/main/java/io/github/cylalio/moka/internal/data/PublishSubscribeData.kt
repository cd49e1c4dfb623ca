package io.github.cylalio.moka.internal.data

/**
 * Message counts of one publish or subscribe; a count that does not apply is null.
 */
public data class PublishSubscribeData(
  val messagingApplication: String? = null,
  val topic: String,
  val messagingComponent: String? = null,
  val receivedOrSentMessages: Double,
  val serializedButNotSentMessages: Double? = null,
  val receivedButNotDeserializedMessages: Double? = null,
)
