/*
 * Heartbeat payload serialized by Gson, field names matching the JSON keys.
 */
package com.caltenor.agent

data class HeartbeatRequest(
    val device_uuid: String,
    val timestamp: String,
    val app_version: String,
    val fire_os_version: String,
    val uptime_seconds: Long,
    val network_status: String
)
