/*
 * Checks UpdateMirrors.open against envelopes signed here with a fresh P-256 key. Each envelope is
 * a JSON object with the Base64 payload and a Base64 ECDSA signature over a fixed prefix line
 * followed by the signed text. open takes the envelope and the Base64 X.509 public key and returns
 * either a parsed manifest or null.
 */
package cloud.raldaza.app.data.repository

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class UpdateMirrorsTest {

    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)

    /**
     * signed defaults to payload; passing other text gives a signature that covers different bytes
     * than those shipped, which is how the tampered case is built.
     */
    private fun envelope(payload: String, signed: String = payload, key: PrivateKey = keys.private): String {
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update("updater-android-manifest-v1\n".toByteArray())
            update(signed.toByteArray())
        }.sign()
        return JSONObject()
            .put("payload", Base64.getEncoder().encodeToString(payload.toByteArray()))
            .put("sig", Base64.getEncoder().encodeToString(sig))
            .toString()
    }

    private fun payload(apk: String) =
        """{"version":"2.1.0","apk":"$apk","sha256":"ABCD","size":42,"history":[{"version":"2.0.0","notes":"n"},{"version":""}]}"""

    @Test
    fun signedManifestOpens() {
        val manifest = UpdateMirrors.open(envelope(payload("app-2.1.0.apk")), publicKey)!!
        assertEquals("2.1.0", manifest.version)
        assertEquals("app-2.1.0.apk", manifest.apk)
        // The payload's "ABCD" comes back lower-cased; below, the history entry with an empty
        // version is dropped, leaving only 2.0.0.
        assertEquals("abcd", manifest.sha256)
        assertEquals(listOf("2.0.0"), manifest.history.map { it.version })
    }

    @Test
    fun tamperedPayloadAndEscapingApkPathAreRejected() {
        assertNull(UpdateMirrors.open(envelope(payload("app.apk"), signed = payload("other.apk")), publicKey))
        // An apk path that climbs out with .. is refused even though its signature is valid.
        assertNull(UpdateMirrors.open(envelope(payload("../evil.apk")), publicKey))
    }
}
