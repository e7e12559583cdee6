/*
 * Carries the device uuid, token and heartbeat settings returned by pairing.
 */
package com.caltenor.agent

data class PairWithCodeResponse(
    val device_uuid: String,
    val device_token: String,
    val heartbeat_config: HeartbeatConfig
)
