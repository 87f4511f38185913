/*
 * Blocking HTTP and file helpers for the update flow: fetching a JSON document, streaming a
 * response to a file, and hashing a file with SHA-256. None of them catch errors, so IO, HTTP and
 * JSON failures reach the caller. The network calls must run off the main thread.
 */
package com.obmevex.shoppulse.updates

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

object UpdateNet {

    fun fetchJson(url: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            // The read timeout bounds each wait for data, not the whole response.
            readTimeout = 20_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }

        // getInputStream throws an IOException for HTTP error statuses of 400 and above, so the
        // caller gets a failure instead of parsing an error body.
        conn.inputStream.use { input ->
            val text = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
                .readText()
            return JSONObject(text)
        }
    }

    fun downloadToFile(url: String, dest: File) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            // The longer read timeout allows for slow APK transfers; it also applies to each read
            // rather than to the total time.
            readTimeout = 120_000
            requestMethod = "GET"
        }

        // The body goes to a ".part" file that replaces the destination only once the copy is
        // complete. If the copy throws, the destination is untouched and the exception propagates.
        val part = File(dest.path + ".part")
        conn.inputStream.use { input ->
            FileOutputStream(part).use { output ->
                input.copyTo(output)
            }
        }
        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters. Formatter treats a
        // negative byte as unsigned, so -1 gives ff.
        return md.digest().joinToString(separator = "") { b -> "%02x".format(b) }
    }
}
