/*
 * Application subclass that builds the shared DeviceRepository and the Retrofit ApiService when
 * the process starts, and registers the low-importance notification channel. Both lateinit fields
 * are set in onCreate, so other components may read them only after Application.onCreate, which
 * Android runs before any activity, service or receiver.
 */
package com.caltenor.agent

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CalteNorApp : Application() {

    lateinit var deviceRepository: DeviceRepository
    lateinit var apiService: ApiService

    override fun onCreate() {
        super.onCreate()

        // Must come before the Retrofit setup, which takes its base URL from this repository.
        deviceRepository = DeviceRepository(this)

        // Initialize Retrofit
        val retrofit = Retrofit.Builder()
            .baseUrl(deviceRepository.getApiUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit.create(ApiService::class.java)

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "heartbeat_channel",
                "Device Monitor Service",
                NotificationManager.IMPORTANCE_LOW
            )
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
