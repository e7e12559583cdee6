/*
 * Server-sent heartbeat timing; Gson maps the snake_case fields by name.
 */
package com.caltenor.agent

data class HeartbeatConfig(
    val interval_seconds: Int,
    val offline_threshold_seconds: Int
)
