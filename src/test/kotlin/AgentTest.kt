/*
 * Robolectric tests that run the app's activities, heartbeat service and boot receiver against a
 * MockWebServer that plays the device API. Tests that use the network call serve() first, which
 * stores the mock server's URL in the encrypted prefs and reruns the application's onCreate.
 * Responses queued with reply() are then handed out in order. Launches are checked by taking
 * intents off Robolectric's queue of started activities and services, and heartbeat timing is
 * measured from when requests reach the server.
 */
package com.caltenor.agent

import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication() as CalteNorApp
    private var service: ServiceController<HeartbeatService>? = null

    private fun serve() = pointAppAt(app, server.url("/api/v1/").toString())

    @After
    fun stop() {
        service?.destroy()
        server.shutdown()
    }

    /**
     * Takes the next started-service intent off the queue, so each call sees only starts not yet
     * read; null when none is pending.
     */
    private fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

    private fun startHeartbeat(): HeartbeatService {
        service = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        return service!!.get()
    }

    private fun awaitStop(service: HeartbeatService) {
        // Polls every 20 ms for up to 5 s, since the stop may follow a network reply; the final
        // assert fails the test if stopSelf never came.
        val deadline = System.currentTimeMillis() + 5000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun reply(code: Int, body: String = "{}") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun appStartCreatesHeartbeatChannel() {
        // No activity or service has run here, so the channel is created while the application
        // starts.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("heartbeat_channel"))
    }

    @Test
    fun credentialsAreStoredEncryptedAndCleared() {
        assertEquals("https://agent-api.example/api/v1/", app.deviceRepository.getApiUrl())
        app.deviceRepository.saveCredentials("uuid-1", "token-1")
        // A new DeviceRepository reads the pair back, so it was persisted, not just held in the
        // first instance.
        assertEquals(DeviceCredentials("uuid-1", "token-1"), DeviceRepository(app).getCredentials())
        val stored = File(app.dataDir, "shared_prefs/secret_shared_prefs.xml").readText()
        // Neither the token nor the key name shows in the prefs file on disk, so keys and values
        // are both encrypted.
        assertFalse(stored.contains("token-1") || stored.contains("device_token"))
        app.deviceRepository.clearCredentials()
        assertFalse(app.deviceRepository.isPaired())
    }

    @Test
    fun launchSendsUnpairedDeviceToPairingAndStartsServiceWhenPaired() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(PairingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(startedService())

        app.deviceRepository.saveCredentials("uuid-1", "token-1")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(HeartbeatService::class.java.name, startedService())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pairingSendsCodeStoresCredentialsAndStartsService() {
        serve()
        reply(200, """{"device_uuid":"uuid-1","device_token":"token-1",
            "heartbeat_config":{"interval_seconds":30,"offline_threshold_seconds":90}}""")
        val activity = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        // The code is typed padded and in lower case; the request below shows it sent trimmed and
        // upper-cased as ABC123.
        assertEquals("Paired Successfully!", pair(activity, " abc123 ").text)

        val request = server.takeRequest()
        assertEquals("/api/v1/device/pair-with-code", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("ABC123", body.getString("pairing_code"))
        assertEquals("FireOS", body.getString("platform"))
        assertEquals(DeviceCredentials("uuid-1", "token-1"), app.deviceRepository.getCredentials())
        assertEquals(HeartbeatService::class.java.name, startedService())
    }

    @Test
    fun pairingFailuresShowTheirTextAndReenableTheButton() {
        serve()
        val activity = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        // A 5-character code is rejected on the device, so no request is made.
        assertEquals("Error: Please enter a 6-character code", pair(activity, "ABC12").text)
        assertEquals(0, server.requestCount)

        // Each status gets its own text: 400 an expired or used code, 404 an invalid one, and 500
        // a generic failure that includes the status.
        for ((code, text) in listOf(400 to "Code expired or already used", 404 to "Invalid code", 500 to "Pairing failed (500)")) {
            reply(code)
            assertEquals("Error: $text", pair(activity, "ABC123").text)
            assertTrue(activity.findViewById<Button>(R.id.btnPair).isEnabled)
        }
        // Once the server is shut down the connection fails, giving the network-error text;
        // credentials stay unset after every failure.
        server.shutdown()
        assertTrue(pair(activity, "ABC123").text.startsWith("Error: Network error: "))
        assertTrue(activity.findViewById<Button>(R.id.btnPair).isEnabled)
        assertNull(app.deviceRepository.getCredentials())
    }

    @Test
    fun pairedDeviceSkipsPairingForm() {
        app.deviceRepository.saveCredentials("uuid-1", "token-1")
        val activity = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        // Stored credentials make PairingActivity finish at once and start the heartbeat service
        // without showing the form.
        assertTrue(activity.isFinishing)
        assertEquals(HeartbeatService::class.java.name, startedService())
    }

    @Test
    fun heartbeatPostsWithTokenAndFollowsServerInterval() {
        serve()
        app.deviceRepository.saveCredentials("uuid-1", "token-1")
        // The first reply sets the interval to 1 s, which decides when the second heartbeat goes
        // out.
        reply(200, """{"success":true,"status":"online","heartbeat_config":{"interval_seconds":1,"offline_threshold_seconds":3}}""")
        reply(200, """{"success":true,"status":"online"}""")
        startHeartbeat()

        val first = server.takeRequest(5, SECONDS)!!
        val firstAt = System.nanoTime()
        assertEquals("/api/v1/heartbeat", first.path)
        assertEquals("Bearer token-1", first.getHeader("Authorization"))
        val body = JSONObject(first.body.readUtf8())
        assertEquals("uuid-1", body.getString("device_uuid"))
        assertEquals(
            setOf("device_uuid", "timestamp", "app_version", "fire_os_version", "uptime_seconds", "network_status"),
            body.keys().asSequence().toSet()
        )
        assertNotNull(server.takeRequest(5, SECONDS))
        // Milliseconds from the first request to the second; the lower bound of 900 leaves slack
        // because firstAt is read only after takeRequest returns, which shortens the measured gap.
        assertTrue((System.nanoTime() - firstAt) / 1_000_000 in 900..5000)
    }

    @Test
    fun heartbeatBacksOffAfterAnError() {
        serve()
        app.deviceRepository.saveCredentials("uuid-1", "token-1")
        reply(500)
        startHeartbeat()
        assertNotNull(server.takeRequest(5, SECONDS))
        val failedAt = System.nanoTime()
        assertNotNull(server.takeRequest(5, SECONDS))
        // The next attempt after the 500 must come at least about 2 s later, with 100 ms slack.
        assertTrue((System.nanoTime() - failedAt) / 1_000_000 >= 1900)
    }

    @Test
    fun heartbeatStopsOn403() {
        serve()
        app.deviceRepository.saveCredentials("uuid-1", "token-1")
        reply(403)
        awaitStop(startHeartbeat())
        // Consumes the 403 request, so the next wait is for a further heartbeat, which must not
        // come within 3 s.
        server.takeRequest()
        assertNull(server.takeRequest(3, SECONDS))
    }

    @Test
    fun unpairedHeartbeatStopsAtOnce() {
        serve()
        awaitStop(startHeartbeat())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun bootActionsStartHeartbeatAndOthersDoNot() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, BootReceiver.ACTION_QUICKBOOT_POWERON)) {
            app.sendBroadcast(Intent(action))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(HeartbeatService::class.java.name, startedService())
        }
        // Called on the receiver directly, so the result does not depend on which actions the
        // manifest registers it for.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(startedService())
    }
}
