/*
 * Checks that Security.verifyPurchase accepts a signature only under the public key whose private
 * half made it. The test signs a fixed purchase JSON with SHA1withRSA under a freshly generated
 * 2048-bit key, and Base64-encodes both the signature and the public key as verifyPurchase takes
 * them. It then checks that each bad input gives false instead of an exception: a different key,
 * bytes that are not a key, text that is not Base64, and a well-sized signature that was never
 * produced by signing.
 */
package com.common.android.iap.billing;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String DATA = "{\"productId\":\"noads\",\"purchaseToken\":\"t1\"}";

    @Test
    public void onlyTheMatchingKeyVerifiesAndMalformedInputIsRejected() throws Exception {
        KeyPair signer = keyPair();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        // The UTF-8 bytes signed here must be the same bytes verifyPurchase checks, so any change
        // in DATA or its charset would make the first assertion fail.
        signature.update(DATA.getBytes(UTF_8));
        String sig = Base64.getEncoder().encodeToString(signature.sign());

        assertTrue(Security.verifyPurchase(encoded(signer), DATA, sig));
        // A second generated pair has the same size and algorithm but a different modulus, so only
        // the key itself decides the result.
        assertFalse(Security.verifyPurchase(encoded(keyPair()), DATA, sig));
        assertFalse(Security.verifyPurchase(Base64.getEncoder().encodeToString("not a key".getBytes(UTF_8)), DATA, sig));
        assertFalse(Security.verifyPurchase(encoded(signer), DATA, "not*base64"));
        // A 2048-bit RSA signature is 2048 / 8 = 256 bytes, so this zero-filled array has the
        // right length and is rejected only because it does not verify.
        assertFalse(Security.verifyPurchase(encoded(signer), DATA, Base64.getEncoder().encodeToString(new byte[256])));
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * getEncoded on an RSA public key gives its X.509 SubjectPublicKeyInfo bytes, which are then
     * Base64-encoded.
     */
    private static String encoded(KeyPair keyPair) {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }
}
