/*
 * Checks that a string was signed with the private key matching a Base64-encoded RSA public key,
 * using SHA1withRSA. verifySignedData rejects empty input, decodes the key through decodePublicKey
 * and then calls verify. A badly encoded signature, an unusable key or a failed check gives false.
 * A malformed key spec raises IOException, and a missing algorithm raises RuntimeException.
 */
package com.telvavan.dialogokoreng;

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

public class SignatureVerifier {

    public static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure for generatePublic
            // to accept them.
            byte decodedKey[] = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is a standard JCA algorithm, so its absence is treated as unrecoverable rather
            // than as a bad key.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signer must have encoded the same
            // text the same way.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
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

    public static boolean verifySignedData(String base64PublicKey, String signedData, String signature) throws IOException {
        // If any argument is null or empty, the method returns false before any decoding happens.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = SignatureVerifier.decodePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }
}
