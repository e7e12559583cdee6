/*
 * Declares suspending Retrofit endpoints for code pairing and heartbeats; each returns a raw
 * Response, so callers must check the HTTP status themselves.
 */
package com.caltenor.agent

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    @POST("device/pair-with-code")
    suspend fun pairWithCode(@Body request: PairWithCodeRequest): Response<PairWithCodeResponse>

    @POST("heartbeat")
    suspend fun sendHeartbeat(
        @Header("Authorization") authHeader: String,
        @Body request: HeartbeatRequest
    ): Response<HeartbeatResponse>
}
