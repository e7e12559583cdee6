/*
 * Empty internal object that holds no state or behaviour.
 */
package com.caltenor.agent

internal object HeartbeatRequestExternalSyntheticBackport0 {
    // Intentionally empty
}
