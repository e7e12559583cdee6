/*
 * Stores the device's pairing credentials and API base URL in EncryptedSharedPreferences, with
 * keys and values encrypted under a Keystore master key. Writes go through apply, so they reach
 * disk asynchronously, while reads in the same process see them at once.
 */
package com.caltenor.agent

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class DeviceRepository(private val context: Context) {

    /**
     * First access creates or loads the Keystore master key and opens the encrypted file.
     * getApiUrl in CalteNorApp.onCreate triggers this at startup.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "secret_shared_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun getCredentials(): DeviceCredentials? {
        val uuid = sharedPreferences.getString("device_uuid", null)
        val token = sharedPreferences.getString("device_token", null)
        // A half-saved pair counts as unpaired: if either value is missing, the result is null.
        return if (uuid != null && token != null) {
            DeviceCredentials(uuid, token)
        } else {
            null
        }
    }

    /**
     * Both values go in one edit, so they are applied together.
     */
    fun saveCredentials(uuid: String, token: String) {
        sharedPreferences.edit()
            .putString("device_uuid", uuid)
            .putString("device_token", token)
            .apply()
    }

    fun clearCredentials() {
        sharedPreferences.edit()
            .remove("device_uuid")
            .remove("device_token")
            .apply()
    }

    fun isPaired(): Boolean {
        return getCredentials() != null
    }

    /**
     * Falls back to the built-in URL when no api_url is stored; the trailing slash matters because
     * Retrofit rejects a base URL whose path lacks it.
     */
    fun getApiUrl(): String {
        return sharedPreferences.getString("api_url", "https://agent-api.example/api/v1/")
            ?: "https://agent-api.example/api/v1/"
    }
}
