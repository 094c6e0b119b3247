package com.common.android.iap.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.common.android.utils.TLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed by Google Play with the app's licence key.
 */
public class Security {
    private static final String TAG = "SSCIAPHelper-Security";

    /**
     * @param base64PublicKey the app's Base64 (X.509) RSA public key from the Play Console
     * @param signedData      the purchase's original JSON
     * @param signature       its Base64 SHA1withRSA signature
     * @return true only when the signature of signedData verifies with that key
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            TLog.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            TLog.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
