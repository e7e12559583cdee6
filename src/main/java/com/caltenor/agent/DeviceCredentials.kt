/*
 * Pairs the device UUID with its token; both are required together.
 */
package com.caltenor.agent

data class DeviceCredentials(val uuid: String, val token: String)
