/*
 * Carries a pairing code with platform and OS version strings.
 */
package com.caltenor.agent

data class PairWithCodeRequest(
    val pairing_code: String,
    val platform: String,
    val os_version: String
)
