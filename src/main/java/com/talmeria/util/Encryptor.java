/*
 * Each call of encrypt uses a new random IV, so the same text encrypted twice gives different
 * bytes. To decrypt, read the first 16 bytes as the IV and the rest as ciphertext under the same
 * derived key.
 */
package com.talmeria.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES (CBC, PKCS#5 padding) under a 128-bit key taken from the SHA-256 digest of
 * the given key text. The random 16-byte IV comes first in the result.
 */
public final class Encryptor {

	private final SecretKeySpec key;

	public Encryptor(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			byte[] keyBytes = new byte[16];
			// Keeps the first 16 of the 32 digest bytes, which gives an AES-128 key.
			System.arraycopy(digest, 0, keyBytes, 0, 16);
			this.key = new SecretKeySpec(keyBytes, "AES");
		} catch (Exception e) {
			// A missing SHA-256 or UTF-8 support becomes an unchecked exception, so construction
			// never returns an object without a key.
			throw new IllegalStateException("Encryptor: no key", e);
		}
	}

	public byte[] encrypt(String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// PKCS#5 padding rounds the data up to whole 16-byte blocks. Five bytes of text become 16
		// bytes, so the result is 32 bytes including the IV.
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}
}
