/*
 * Gives every test a freshly launched MainActivity, a local HTTP server and a WorkManager set up
 * for tests, all prepared in launch and torn down in stop. Tests fill served before they start a
 * check. They then drive plugin methods through call, which posts a bridge message and waits in
 * awaitMain for the matching reply while background work goes on. The helpers url, sha256 and
 * serveManifest build the URLs, digests and manifests that the update code reads.
 */
package com.obmevex.shoppulse

import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.MessageHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Launches MainActivity with its Capacitor bridge and plays the web layer: posts the JSON message
 * that Capacitor's JS posts to "androidBridge" and reads the reply the bridge evaluates. A server on
 * 127.0.0.1 serves what a test puts in [served]; [hits] counts the requests per path; a path in
 * [cut] is sent chunked and its connection drops before the last chunk, mid-transfer.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val served = mutableMapOf<String, ByteArray>()
    val hits = mutableMapOf<String, Int>()
    val cut = mutableSetOf<String>()
    /**
     * Port 0 lets the system pick a free port, and url reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    lateinit var activity: MainActivity
    val apk = "apk bytes".toByteArray()
    val apkFile get() = File(app.filesDir, "updates/update.apk")
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Counts calls so each bridge callback id is unique, as cb1, cb2 and so on.
     */
    private var callbacks = 0

    @Before
    fun launch() {
        // A synchronous executor runs work right where the test driver releases it, not on a
        // thread pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Sets the WebView package and version name before the activity, and so the bridge, is
        // built.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.0.0"
        })
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits[path] = (hits[path] ?: 0) + 1
            val body = served[path]
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                // A length of 0 makes HttpServer send the body chunked, while -1 above means no
                // body at all.
                exchange.sendResponseHeaders(200, if (path in cut) 0 else body.size.toLong())
                exchange.responseBody.write(body)
                if (path in cut) {
                    exchange.responseBody.flush()
                    // Throwing skips exchange.close, so the connection ends before the closing
                    // chunk and the client sees the transfer stop mid-stream.
                    error("cut")
                }
            }
            exchange.close()
        }
        server.start()
        // Robolectric keeps this host flag across tests; installs start out not allowed.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // FileProvider caches its roots, and each test has a data folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup drives the activity through create, start and resume, so the bridge and its
        // plugins exist when a test begins.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        server.stop(0)
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Lowercase hex digest; for example, the bytes 0x0a, 0xff, 0x01 give "0aff01".
     */
    fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Serves a manifest at /manifest.json (and [apk] at /update.apk) and returns its URL. */
    fun serveManifest(versionCode: Long, apk: ByteArray? = null, sha: String? = apk?.let(::sha256), force: Boolean = false): String {
        // The manifest always carries versionCode, versionName "2.0" and forceUpdate. It has
        // apkUrl and sha256 only when an apk is given, and sha256 defaults to the real digest, so
        // a test passes "00" to force a mismatch.
        val manifest = JSONObject().put("versionCode", versionCode).put("versionName", "2.0").put("forceUpdate", force)
        if (apk != null) {
            served["/update.apk"] = apk
            manifest.put("apkUrl", url("/update.apk")).put("sha256", sha)
        }
        served["/manifest.json"] = manifest.toString().toByteArray()
        return url("/manifest.json")
    }

    /** Calls an Updates method as the web layer does and returns the bridge's reply. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject {
        // A fresh id lets the reply be told apart from earlier replies still left in
        // lastEvaluatedJavascript.
        val id = "cb${++callbacks}"
        val webView = shadowOf(activity.bridge.webView)
        val handler = webView.getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", "Updates")
                .put("methodName", method).put("options", options).toString()
        )
        return awaitMain("no reply to $method") {
            // Only the last evaluated script is looked at, and the reply JSON is what sits inside
            // fromNative( ... ).
            webView.lastEvaluatedJavascript?.takeIf { it.contains("\"callbackId\":\"$id\"") }
                ?.let { JSONObject(it.substringAfter("fromNative(").removeSuffix(")")) }
        }
    }

    /** Idles the main looper until [value] gives a result; background threads go on meanwhile. */
    fun <T : Any> awaitMain(what: String, value: () -> T?): T {
        // Twenty seconds of wall time, because background threads keep running between polls.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            // Fails with what as its message once the deadline passes.
            check(System.currentTimeMillis() < deadline) { what }
            Thread.sleep(5)
        }
    }
}
