/*
 * Heartbeat reply; heartbeat_config is nullable, so the server may omit it.
 */
package com.caltenor.agent

data class HeartbeatResponse(
    val success: Boolean,
    val status: String,
    val heartbeat_config: HeartbeatConfig?
)
