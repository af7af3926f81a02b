package com.solrito.androidtv

import com.solrito.androidtv.data.store.appSettingsDataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.RuntimeEnvironment
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The media service and update host for the tests: MockWebServer on 127.0.0.1:443 with the
 * stand-in's certificate (stubs/tls), reached through the hosts file and trust store that surefire
 * gives the test JVM. A route "METHOD /path" answers every request whose path starts with it.
 */
object TestServer {
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    private val received = CopyOnWriteArrayList<RecordedRequest>()
    private val server by lazy {
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream("stubs/tls/server.p12").use { load(it, "changeit".toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "changeit".toCharArray()) }.keyManagers
        MockWebServer().apply {
            useHttps(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    received += request
                    val key = "${request.method} ${request.requestUrl!!.encodedPath}"
                    val route = routes.keys.filter { key.startsWith(it) }.maxByOrNull { it.length }
                    return route?.let { routes.getValue(it)(request) } ?: json(404, """{"message":"Not found."}""")
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Forgets the routes, the requests and the app's saved settings, for a new TV. */
    fun reset() {
        server.port
        routes.clear()
        received.clear()
        runBlocking { withTimeout(10_000) { RuntimeEnvironment.getApplication().appSettingsDataStore.edit { it.clear() } } }
    }

    fun on(route: String, answer: (RecordedRequest) -> MockResponse) {
        routes[route] = answer
    }

    fun requests(route: String): List<RecordedRequest> =
        received.filter { "${it.method} ${it.requestUrl!!.encodedPath}".startsWith(route) }

    fun json(status: Int, body: String): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)

    /** A TV whose activation the service knows, with this playlist. */
    fun registeredTv(playlist: String = """{"items":[]}""") {
        on("GET /api/devices/") { json(200, """{"device":{"id":7,"name":"tv"}}""") }
        on("GET /api/playlist") { json(200, playlist) }
        on("POST /api/track-usage") { json(201, """{"message":"ok","id":1}""") }
    }

    /** A quiet PCM WAV file that ExoPlayer plays under Robolectric. */
    fun wav(): MockResponse {
        val samples = 8000
        val header = Buffer().writeUtf8("RIFF").writeIntLe(36 + samples * 2).writeUtf8("WAVEfmt ")
            .writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000)
            .writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(samples * 2)
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(header.write(ByteArray(samples * 2)))
    }
}
