package com.magtek;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the card-payment credentials that the office stores encrypted in the local config rows
 * (rmteaccssqry). A stored value is Base64 of a 16-byte IV followed by the AES-128/CBC/PKCS5
 * ciphertext of the UTF-8 text, under the key the app holds.
 */
public class Cipher {

	private static final byte[] KEY = "LorriLiaPayAuth1".getBytes(StandardCharsets.UTF_8);

	/** Returns the plain text, or "" when the value can't be decrypted. */
	public static String decrypt(String encrypted) {
		try {
			byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
