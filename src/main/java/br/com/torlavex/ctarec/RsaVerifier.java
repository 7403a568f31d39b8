package br.com.torlavex.ctarec;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks SHA1withRSA signatures against a Base64-encoded X.509 RSA public key.
 */
public class RsaVerifier {

    /**
     * Key-spec errors become IOException. A missing RSA algorithm is rethrown unchecked. Malformed
     * Base64 throws IllegalArgumentException from Base64.decode, which is not caught here.
     */
    public static PublicKey decodePublicKey(String base64BinaryKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64BinaryKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey      public key used in verification
     * @param signedData     signed data
     * @param signatureBinaryString Base64-encoded signature
     * @return true if the data and signature match
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signatureBinaryString) {
        byte[] signature;
        try {
            // A signature that is not valid Base64 counts as a failed check rather than an error.
            signature = Base64.decode(signatureBinaryString, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android, so the signer
            // must sign the same bytes.
            sig.update(signedData.getBytes());
            if (!sig.verify(signature)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }

    /**
     * Verifies the signature of the specified data with the specified key.
     *
     * @param base64PublicKey  the public key to use in verification
     * @param signedData       the data to verify
     * @param signatureBaseString the Base64-encoded signature
     * @return true if the signature was valid; false otherwise.
     * @throws IOException if the public key is invalid
     */

    public static boolean verifyData(String base64PublicKey, String signedData, String signatureBaseString) throws IOException {
        // Null or empty inputs return false before any key decoding, so they never throw.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signatureBaseString)) {
            //missing data
            return false;
        }
        // An invalid key reaches the caller as an IOException, not as false.
        PublicKey key = RsaVerifier.decodePublicKey(base64PublicKey);
        return RsaVerifier.verifySignature(key, signedData, signatureBaseString);
    }

}
