/*
 * Helpers shared with AgentTest, plus a manual run that plays device and user against the server
 * named by api.url. pointAppAt redirects the app before it starts work, and pair drives the
 * pairing form. RunApp pairs if needed and lets the started heartbeat service run for a while. It
 * then broadcasts boot completion and runs the service that the broadcast starts.
 */
package com.caltenor.agent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Stores api_url in the app's encrypted prefs and starts the app again, as a new process would. */
fun pointAppAt(app: CalteNorApp, url: String) {
    // The file name and schemes match those the app reads its prefs with, so the app can decrypt
    // the value.
    val masterKey = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    EncryptedSharedPreferences.create(
        app, "secret_shared_prefs", masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    ).edit().putString("api_url", url).commit()
    // commit() writes synchronously, so the rerun onCreate sees the new URL.
    app.onCreate()
}

/** Types the code, taps Pair and runs the main looper until the status leaves "Pairing...". */
fun pair(activity: Activity, code: String): TextView {
    activity.findViewById<EditText>(R.id.etPairingCode).setText(code)
    activity.findViewById<Button>(R.id.btnPair).performClick()
    val status = activity.findViewById<TextView>(R.id.tvStatus)
    val deadline = System.currentTimeMillis() + 10_000
    // The do-while runs the looper at least once, so a status that is set at once, such as a
    // validation error, is returned without waiting.
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    } while (status.text == "Pairing..." && System.currentTimeMillis() < deadline)
    return status
}

/**
 * Plays the device and its user: run with
 * mvn -q test -Dtest=RunApp -Dapi.url=http://localhost:PORT/api/v1/ -Dpairing.code=CODE
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val seconds = System.getProperty("run.seconds", "15").toLong()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as CalteNorApp
        pointAppAt(app, System.getProperty("api.url"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // An unpaired app opens PairingActivity; it is built from that same intent and paired with
        // the code from pairing.code.
        shadowOf(app).nextStartedActivity?.let {
            val pairing = Robolectric.buildActivity(PairingActivity::class.java, it).setup().get()
            println("Pairing status: " + pair(pairing, System.getProperty("pairing.code")).text)
        }
        runStartedService(app)
        println("Rebooting")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        runStartedService(app)
    }

    private fun runStartedService(app: CalteNorApp) {
        // Takes the intent of the service the app asked to start; that service then runs for
        // run.seconds (15 by default) with its log printed to stdout.
        val intent = shadowOf(app).nextStartedService ?: return println("No service was started")
        ShadowLog.stream = System.out
        val service = Robolectric.buildService(HeartbeatService::class.java, intent).create().startCommand(0, 1)
        Thread.sleep(seconds * 1000)
        service.destroy()
        ShadowLog.stream = null
    }
}
