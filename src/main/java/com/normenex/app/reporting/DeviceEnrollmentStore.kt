/*
 * Keeps this installation's server identity in one private SharedPreferences file: a random
 * installation id and an EC key pair, created lazily on the first proof request, plus the device
 * id and upload token saved after enrollment. createRegistrationProof signs a newline-joined
 * message with the stored private key, and the register request carries the result. Enrollment
 * state is read from the upload token alone; save and clear change only the device id and token,
 * and both broadcast ACTION_UPDATED to this app's own package.
 */
package com.normenex.app.reporting

import android.content.Context
import android.content.Intent
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID

/**
 * The device's server identity: a stable installation id and an EC key pair kept in this app's
 * private preferences, and the upload token the server issues once the device is enrolled.
 */
object DeviceEnrollmentStore {
    /**
     * Broadcast after every save or clear; sent only to receivers in this package.
     */
    const val ACTION_UPDATED = "com.normenex.app.DEVICE_ENROLLMENT_UPDATED"

    private const val PREFS_NAME = "normenex_device_enrollment"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val KEY_PUBLIC_KEY = "public_key"
    private const val KEY_PRIVATE_KEY = "private_key"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_UPLOAD_TOKEN = "upload_token"

    /**
     * What the register request carries. The signature covers installationId, signedAt and
     * appVersion, joined by newlines; publicKey and signature are base64.
     */
    data class RegistrationProof(
        val installationId: String,
        val publicKey: String,
        val signature: String,
        val signedAt: Long,
    )

    /**
     * A device counts as enrolled exactly when a non-blank upload token is stored; the device id
     * is not checked.
     */
    fun isEnrolled(context: Context): Boolean = uploadToken(context) != null

    /**
     * A stored blank token is treated the same as a missing one.
     */
    fun uploadToken(context: Context): String? =
        prefs(context).getString(KEY_UPLOAD_TOKEN, null)?.takeIf { it.isNotBlank() }

    /**
     * Overwrites any earlier device id and token in one edit, then notifies listeners.
     */
    fun save(context: Context, deviceId: String, uploadToken: String) {
        prefs(context).edit()
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_UPLOAD_TOKEN, uploadToken)
            .apply()
        notifyUpdated(context)
    }

    /**
     * Drops the server connection only; the installation id and key pair stay, so automatic
     * enrollment registers the same identity again.
     */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_DEVICE_ID).remove(KEY_UPLOAD_TOKEN).apply()
        notifyUpdated(context)
    }

    /**
     * Locks on the object so two first-time callers cannot each generate a key pair and overwrite
     * each other's keys and id.
     */
    @Synchronized
    fun createRegistrationProof(context: Context, appVersion: String, signedAt: Long): RegistrationProof? =
        runCatching {
            val prefs = prefs(context)
            val decoder = Base64.getDecoder()
            val encoder = Base64.getEncoder()
            // A missing private key is the only trigger for creating the identity; the id and both
            // keys are written in the same edit.
            if (prefs.getString(KEY_PRIVATE_KEY, null) == null) {
                val generator = KeyPairGenerator.getInstance("EC")
                generator.initialize(ECGenParameterSpec("secp256r1"))
                val pair = generator.generateKeyPair()
                prefs.edit()
                    .putString(KEY_INSTALLATION_ID, UUID.randomUUID().toString())
                    .putString(KEY_PUBLIC_KEY, encoder.encodeToString(pair.public.encoded))
                    .putString(KEY_PRIVATE_KEY, encoder.encodeToString(pair.private.encoded))
                    .apply()
            }
            // If the id or public key is absent, the !! throws inside runCatching and the method
            // returns null instead of a proof.
            val installationId = prefs.getString(KEY_INSTALLATION_ID, null)!!
            val publicKey = prefs.getString(KEY_PUBLIC_KEY, null)!!
            // The stored key is the PKCS#8 encoding written above, decoded back from base64.
            val privateKey: PrivateKey = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(decoder.decode(prefs.getString(KEY_PRIVATE_KEY, null))))
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey)
                // For id "abc", signedAt 1 and version "test", the signed bytes are the UTF-8 of
                // "abc\n1\ntest".
                update("$installationId\n$signedAt\n$appVersion".toByteArray(Charsets.UTF_8))
                sign()
            }
            // The Java SHA256withECDSA signature is DER-encoded, then base64-encoded here.
            RegistrationProof(installationId, publicKey, encoder.encodeToString(signature), signedAt)
        }.getOrNull()

    private fun notifyUpdated(context: Context) {
        context.sendBroadcast(Intent(ACTION_UPDATED).setPackage(context.packageName))
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's user id.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
