package chemical.applications.pressures.vapour

import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's data was signed with the private key that belongs to the app's public
 * key (RSA, SHA1withRSA), so a purchase made up on the device is refused.
 */
object Security {

    /**
     * False for empty input or a signature that does not verify; IOException when the key text
     * can't be read as a base64 X.509 RSA key.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty key, data or signature counts as not verified, not as an error.
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) return false
        val key = try {
            // A key that can't be decoded is reported as IOException, unlike a bad signature,
            // which only yields false.
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
        } catch (e: Exception) {
            throw IOException("Invalid public key", e)
        }
        return try {
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
