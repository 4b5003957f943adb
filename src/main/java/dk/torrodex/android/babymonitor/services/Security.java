package dk.torrodex.android.babymonitor.services;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks in-app purchase data against its signature: the signed JSON must carry a valid
 * SHA1withRSA signature made with the private key matching the app's base64-encoded X.509 public
 * key. Any missing argument, malformed key or signature, or mismatch counts as not verified.
 */
public class Security {

    private static final String TAG = Security.class.getSimpleName();

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns true only if signature is a valid signature of signedData for the given key.
     *
     * @throws IOException if the platform offers no RSA support, so that nothing can be checked
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // TextUtils.isEmpty treats null and "" alike, so a null argument never reaches decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data");
            return false;
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        if (key == null) {
            return false;
        }
        return verify(key, signedData, signature);
    }

    /**
     * Decodes the X.509 public key, or returns null when it is not a valid base64 RSA key.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Bad base64 throws IllegalArgumentException, which is handled below as an invalid
            // key, not as an error.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA provider is a platform fault, not a bad purchase, so it is raised
            // instead of returning false.
            throw new IOException("RSA is not available", e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            Log.w(TAG, "Invalid public key", e);
            return null;
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature)
            throws IOException {
        byte[] signatureBytes;
        try {
            // A signature that is not base64 counts as a mismatch.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Signature is not valid base64");
            return false;
        }

        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The signature covers the exact UTF-8 bytes of the JSON, so any change, even in
            // whitespace, fails verification.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // As with the key factory, a missing algorithm is raised rather than read as an
            // invalid purchase.
            throw new IOException(SIGNATURE_ALGORITHM + " is not available", e);
        } catch (InvalidKeyException | SignatureException e) {
            Log.w(TAG, "Signature verification failed", e);
            return false;
        }
    }
}
