/*
 * Checks purchase signatures for IabHelper. verifyPurchase rejects empty inputs and turns the
 * base64 key into an RSA public key with generatePublicKey. verify then decodes the signature and
 * checks it with SHA1withRSA over the data's bytes. A malformed key throws, while a malformed or
 * wrong signature only returns false.
 */
package com.zalrivel.topviewer.iabutil;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies that purchase data was signed by Google Play with the key whose public half is the
 * app's base64 public key (SHA1withRSA). Missing data, key or signature never verifies.
 */
class Security {
	private static final String TAG = "IABUtil/Security";

	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Checked before the key is parsed, so an empty key returns false instead of throwing.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}

		PublicKey key = generatePublicKey(base64PublicKey);
		return verify(key, signedData, signature);
	}

	/** Throws IllegalArgumentException when the key is not a base64 X.509 RSA public key. */
	static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			// A string that is not base64 makes decode throw IllegalArgumentException, which
			// leaves this method uncaught.
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// A missing RSA algorithm is rethrown unchecked rather than turned into a false
			// result.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.e(TAG, "Invalid key specification.");
			throw new IllegalArgumentException(e);
		}
	}

	static boolean verify(PublicKey publicKey, String signedData, String signature) {
		byte[] signatureBytes;
		try {
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// An undecodable signature counts as a failed verification, not an error.
			Log.e(TAG, "Base64 decoding failed.");
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// The data is encoded with the platform default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());
			if (!sig.verify(signatureBytes)) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			// Each of these exceptions is logged and ends at the false below.
			Log.e(TAG, "NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			Log.e(TAG, "Signature exception.");
		}
		return false;
	}
}
