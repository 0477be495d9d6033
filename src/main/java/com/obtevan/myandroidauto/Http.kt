package com.obtevan.myandroidauto

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Plain GET requests; both OpenStreetMap services ask for a User-Agent that names the app. */
object Http {
    fun bytes(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.setRequestProperty("User-Agent", "MyAndroidAuto/1.0")
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} for $url")
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    fun get(url: String) = String(bytes(url))
}
