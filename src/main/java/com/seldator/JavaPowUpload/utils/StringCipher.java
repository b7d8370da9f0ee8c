package com.seldator.JavaPowUpload.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of short texts (stored passwords). The key comes from the passphrase;
 * each encryption draws a new salt and IV, which are stored in front of the cipher text, and the
 * whole is Base64 text.
 */
public class StringCipher {

	private static final String	ALGORITHM	= "PBEWithHmacSHA256AndAES_128";
	private static final int	ITERATIONS	= 1000;
	private static final int	SALT_LENGTH	= 8;
	private static final int	IV_LENGTH	= 16;

	private final char[]		passphrase;

	public StringCipher(String passphrase) {
		this.passphrase = passphrase.toCharArray();
	}

	/**
	 * @return the encrypted text; null or "" is returned as is
	 */
	public String encrypt(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] data = createCipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(
					text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[SALT_LENGTH + IV_LENGTH + data.length];
			System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(data, 0, out, SALT_LENGTH + IV_LENGTH, data.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the plain text; null or "" is returned as is, and null also for a text that was not
	 *         made by encrypt with this passphrase
	 */
	public String decrypt(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		try {
			byte[] in = Base64.getDecoder().decode(text);
			if (in.length <= SALT_LENGTH + IV_LENGTH) {
				return null;
			}
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(in, 0, salt, 0, SALT_LENGTH);
			System.arraycopy(in, SALT_LENGTH, iv, 0, IV_LENGTH);
			byte[] data = createCipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(in,
					SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
			return new String(data, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private Cipher createCipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(
				new PBEKeySpec(passphrase));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, key, new PBEParameterSpec(salt, ITERATIONS, new IvParameterSpec(iv)));
		return cipher;
	}
}
