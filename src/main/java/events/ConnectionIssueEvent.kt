package events

/**
 * Posted on the EventBus after each connection-status refresh of a watched live session.
 */
data class ConnectionIssueEvent(val sessionId: String, val hasIssue: Boolean)
