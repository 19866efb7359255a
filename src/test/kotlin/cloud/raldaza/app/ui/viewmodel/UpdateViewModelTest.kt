/*
 * Checks UpdateViewModel against loopback HTTP servers and the Robolectric application in three
 * cases: a manifest signed with a foreign key, an APK download that fails its digest check, and
 * the install intent for a finished download. Each test seeds the shared UpdateProgress state or a
 * mirror, calls one view model action, then polls checkMessage, which the view model fills
 * asynchronously. UpdateProgress is reset after every test, so one test's status cannot leak into
 * the next view model.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.UpdateInfo
import cloud.raldaza.app.data.model.UpdateProgress
import cloud.raldaza.app.vpn.Loopback
import cloud.raldaza.app.vpn.Loopback.url
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateViewModelTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() = UpdateProgress.reset()

    /**
     * Polls every 20 ms for up to 15 s and returns whatever is there at the deadline, so a silent
     * view model fails the assertion with null instead of hanging the run.
     */
    private fun waitForMessage(vm: UpdateViewModel): String? {
        val deadline = System.currentTimeMillis() + 15_000
        while (vm.checkMessage.value == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return vm.checkMessage.value
    }

    @Test
    fun checkNowRejectsManifestSignedWithAnotherKey() {
        val payload = """{"version":"99.0.0","apk":"app.apk","sha256":"00"}""".toByteArray()
        // A fresh P-256 key pair that the view model has no way of knowing.
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(otherKey.private)
            // The signature covers this prefix line followed by the payload bytes, and the
            // envelope carries both, base64-encoded, under "payload" and "sig".
            update("updater-android-manifest-v1\n".toByteArray())
            update(payload)
        }.sign()
        val envelope = JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
            .put("sig", Base64.getEncoder().encodeToString(sig)).toString().toByteArray()
        val asked = mutableListOf<String>()
        val mirror = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                asked += ex.requestURI.path
                ex.sendResponseHeaders(200, envelope.size.toLong())
                ex.responseBody.use { it.write(envelope) }
            }
            start()
        }
        val vm = UpdateViewModel(app, listOf(mirror.url("/android")))

        vm.checkNow()

        assertEquals("Не удалось проверить обновления", waitForMessage(vm))
        // Exactly one request, for latest.json under the mirror's /android base: after rejecting
        // the manifest the view model asks for nothing else.
        assertEquals(listOf("/android/latest.json"), asked)
        assertEquals(UpdateInfo.Status.IDLE, vm.state.value.status)
        mirror.stop(0)
    }

    @Test
    fun downloadWithWrongSha256IsDiscarded() {
        val mirror = Loopback.http("не тот APK")
        // Seeds the shared progress with an available update whose download URL points at the
        // mirror, and the view model reads it on construction.
        UpdateProgress.update(
            UpdateInfo(UpdateInfo.Status.AVAILABLE, version = "99.0.0", downloadUrl = mirror.url("/app.apk"), sha256 = "00".repeat(32)),
        )
        val vm = UpdateViewModel(app)

        vm.startDownload()

        assertEquals("Не удалось загрузить обновление", waitForMessage(vm))
        assertEquals(UpdateInfo.Status.AVAILABLE, vm.state.value.status)
        // The rejected download must leave no updates/update.apk in the cache.
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())
        mirror.stop(0)
    }

    @Test
    fun installApkOpensTheDownloadedFileThroughFileProvider() {
        val apk = File(app.cacheDir, "updates/update.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        UpdateProgress.update(UpdateInfo(UpdateInfo.Status.DOWNLOADED, apkPath = apk.absolutePath))
        val vm = UpdateViewModel(app)

        vm.installApk()

        val intent = shadowOf(app).nextStartedActivity
        // The file under cacheDir/updates is exposed through the app's FileProvider authority, and
        // the intent carries the package-archive MIME type.
        assertEquals("content://cloud.raldaza.app.fileprovider/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertNull(vm.checkMessage.value)
    }
}
