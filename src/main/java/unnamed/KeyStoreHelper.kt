/*
 * Stores string values in private shared preferences, encrypted with an RSA key pair kept in the
 * Android keystore under one alias. init must create the pair before save or get can work. save
 * encrypts with the public key and stores Base64 text, and get decodes and decrypts with the
 * private key. Each call reloads the pair from the keystore instead of caching it.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey

import javax.crypto.Cipher

object KeyStoreHelper {

    private const val KEY_ALIAS = "SDK_V5_KEYSTORE"
    private const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val PREFS_NAME = "SDK_V5_PREFS"

    /**
     * Creates the pair only when lookup fails, so repeated calls keep the existing key and earlier
     * saved values stay readable.
     */
    fun init() {
        if (loadKeyPair() == null) {
            generateKeyPair()
        }
    }


    fun generateKeyPair() {
        // Below API 23 nothing is generated, so loadKeyPair keeps returning null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val keyPairGenerator = KeyPairGenerator.getInstance(
                "RSA", ANDROID_KEYSTORE_PROVIDER
            )
            val builder = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setKeySize(2048)
                .setUserAuthenticationRequired(false)
            val params = builder.build()

            keyPairGenerator.initialize(params)
            keyPairGenerator.generateKeyPair()
            loadKeyPair()
        }
    }

    fun loadKeyPair(): KeyPair? {
        val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER)
        keyStore.load(null)
        return try {
            // For a missing alias getKey returns null and the cast throws; the catch turns that
            // into a null result.
            val privateKey = keyStore.getKey(KEY_ALIAS, null) as PrivateKey
            val publicKey = keyStore.getCertificate(KEY_ALIAS).publicKey
            KeyPair(publicKey, privateKey)
        } catch (e: Exception) {
            null
        }
    }


    fun save(context: Context, keyString: String, token: String) {
        val keyPair = loadKeyPair()
        val inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        inputCipher.init(Cipher.ENCRYPT_MODE, keyPair?.public)

        // A 2048-bit key with PKCS1 padding fits at most 245 bytes (256 minus 11), so a longer
        // UTF-8 token makes doFinal throw; the ciphertext is 256 bytes.
        val outputData: ByteArray = inputCipher.doFinal(token
            .toByteArray(charset = Charsets.UTF_8))

        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(keyString, Base64.encodeToString(outputData, Base64.DEFAULT))
        editor.apply()
    }

    fun get(context: Context, keyString: String): String? {
        val keyPair = loadKeyPair()
        val outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        // The cipher is set up before the preference lookup, so a missing key pair throws even
        // when nothing is stored.
        outputCipher.init(Cipher.DECRYPT_MODE, keyPair?.private)
        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encryptedData: String = pref.getString(keyString, null) ?: return null
        return String(
            outputCipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT)),
            Charsets.UTF_8
        )
    }

    /**
     * Only the stored ciphertext is removed; the keystore pair stays.
     */
    fun delete(context: Context, keyString: String) {
        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.remove(keyString)
        editor.apply()
    }
}
