package expo.modules.ekwenative

import com.sun.net.httpserver.HttpServer
import expo.modules.ekwenative.example.Host
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** Update pushes as the app's push handler passes them on; the APKs come from a loopback server. */
@RunWith(RobolectricTestRunner::class)
class UpdateNotifierTest {
    private val lines = mutableListOf<String>()
    private lateinit var host: Host
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val apks = mapOf("/arm64.apk" to "arm64 build", "/v7a.apk" to "v7a build", "/any.apk" to "universal build")

    @Before
    fun setUp() {
        for ((path, body) in apks) {
            server.createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
        }
        server.start()
        host = Host { lines += it }
    }

    @After
    fun tearDown() {
        host.close()
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Pushes the data, taps what was posted, and returns the two printed lines. */
    private fun pushAndTap(data: String): List<String> {
        host.step("push $data")
        host.step("tap")
        return lines.takeLast(2)
    }

    @Test
    fun newerVersionCodeIsDownloadedCheckedAndInstalled() {
        val body = apks.getValue("/any.apk")
        assertEquals(
            listOf("notification EKWE update available | Version 1.2.0 is ready — tap to install", "install ${body.length} ${sha256(body)}"),
            pushAndTap("""{"version": "1.2.0", "versionCode": "2", "downloadUrl": "${url("/any.apk")}", "checksumSha256": "${sha256(body).uppercase()}"}""")
        )
    }

    @Test
    fun versionsNotNewerPostNothing() {
        host.step("""push {"version": "1.2.0", "versionCode": "1", "downloadUrl": "${url("/any.apk")}"}""")
        host.step("""push {"version": "1.0.0", "downloadUrl": "${url("/any.apk")}"}""")
        assertEquals(listOf("notification none", "notification none"), lines)
        host.step("""push {"version": "1.0.1", "downloadUrl": "${url("/any.apk")}"}""")
        assertTrue(lines.last().startsWith("notification EKWE update available"))
    }

    @Test
    fun urlAndChecksumFollowTheDeviceAbi() {
        val body = apks.getValue("/any.apk")
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        assertEquals("install ${body.length} ${sha256(body)}", pushAndTap("""{"version": "2.0", "versionCode": "5", "downloadUrls": "{}", "downloadUrl": "${url("/any.apk")}"}""")[1])

        val urls = """{\"arm64-v8a\": \"${url("/arm64.apk")}\", \"armeabi-v7a\": \"${url("/v7a.apk")}\"}"""
        val sums = """{\"arm64-v8a\": \"${sha256("arm64 build")}\", \"armeabi-v7a\": \"${sha256("v7a build")}\"}"""
        assertEquals("install 11 ${sha256("arm64 build")}", pushAndTap("""{"version": "2.0", "versionCode": "5", "downloadUrls": "$urls", "checksums": "$sums"}""")[1])
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        assertEquals("install 9 ${sha256("v7a build")}", pushAndTap("""{"version": "2.0", "versionCode": "5", "downloadUrls": "$urls", "checksums": "$sums"}""")[1])
    }

    @Test
    fun checksumMismatchInstallsNothingAndLeavesNoFile() {
        assertEquals("install none", pushAndTap("""{"version": "1.2.0", "versionCode": "2", "downloadUrl": "${url("/any.apk")}", "checksumSha256": "${sha256("other")}"}""")[1])
        assertTrue(host.app.filesDir.listFiles().orEmpty().none { it.name.endsWith(".apk") })
    }

    @Test
    fun comparesVersionsNumerically() {
        assertTrue(UpdateNotifier.compareVersions("1.10", "1.9") > 0)
        assertEquals(0, UpdateNotifier.compareVersions("1.2", "1.2.0"))
        assertFalse(UpdateNotifier.compareVersions("1.2.3", "1.3") > 0)
    }
}
