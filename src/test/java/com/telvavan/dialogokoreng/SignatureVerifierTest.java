/*
 * Checks that the purchase signature check accepts only data signed with the matching RSA key.
 * Each test makes its own key pair, encodes the public key and the signatures in Base64, and
 * passes them to `SignatureVerifier.verifySignedData` with the signed text.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

/** The purchase signature check, with a key pair made by the test itself (none is made for the app). */
public class SignatureVerifierTest extends AppTest {

    private static final String DATA = "{\"orderId\":\"test-order\",\"productId\":\"perm\"}";

    private static KeyPair newKeyPair() throws Exception {
        // A fresh 2048-bit RSA key pair is made per call, so two calls give unrelated keys, which
        // the "another key" case relies on.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private static String sign(PrivateKey key, String text) throws Exception {
        // SHA1withRSA is the algorithm the verifier must accept. A signature made with any other
        // algorithm would fail the first test.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        // The signature is made over the text's bytes in the platform's default charset.
        signer.update(text.getBytes());
        return encode(signer.sign());
    }

    @Test
    public void aTrueSignatureVerifies() throws Exception {
        KeyPair keys = newKeyPair();
        String publicKey = encode(keys.getPublic().getEncoded());

        assertTrue(SignatureVerifier.verifySignedData(publicKey, DATA, sign(keys.getPrivate(), DATA)));
    }

    @Test
    public void changedTextBadSignatureEmptyInputAndBadKeyDoNotVerify() throws Exception {
        KeyPair keys = newKeyPair();
        String publicKey = encode(keys.getPublic().getEncoded());
        String signature = sign(keys.getPrivate(), DATA);

        // Each of these cases must return false rather than throw, including an empty text, an
        // empty signature and a null key.
        assertFalse("changed text", SignatureVerifier.verifySignedData(publicKey, DATA.replace("perm", "perm50"), signature));
        assertFalse("signature of another text", SignatureVerifier.verifySignedData(publicKey, DATA, sign(keys.getPrivate(), "other")));
        assertFalse("malformed signature bytes", SignatureVerifier.verifySignedData(publicKey, DATA, encode(new byte[]{1, 2, 3})));
        assertFalse("empty text", SignatureVerifier.verifySignedData(publicKey, "", signature));
        assertFalse("empty signature", SignatureVerifier.verifySignedData(publicKey, DATA, ""));
        assertFalse("null key", SignatureVerifier.verifySignedData(null, DATA, signature));
        assertFalse("another key", SignatureVerifier.verifySignedData(encode(newKeyPair().getPublic().getEncoded()), DATA, signature));
        // Key bytes that can't be decoded as an X.509 RSA key are expected to raise IOException
        // instead of returning false.
        try {
            SignatureVerifier.verifySignedData(encode(new byte[]{1, 2, 3, 4}), DATA, signature);
            fail("a key that is no X.509 RSA key must be refused");
        } catch (IOException expected) {
        }
    }
}
