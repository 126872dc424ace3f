package quabedex.base.misc;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encryption: password hashes, AES-CBC (random IV in front of the
 * cipher text) and RSA with a given public key.
 */
public final class AesCipher {

	private static final String AES_CBC = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	private AesCipher() {
	}

	/**
	 * @return the SHA-256 hash of the password as hex string
	 */
	public static String hashPassword(String password) {
		StringBuilder sb = new StringBuilder();
		for (byte b : sha256(password)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the text with AES-CBC.
	 *
	 * @param key the AES key (16, 24 or 32 bytes)
	 * @return Base64 of IV and cipher text
	 */
	public static String encryptCbc(String plainText, byte[] key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(AES_CBC);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * Decrypts data written by {@link #encryptCbc(String, byte[])}.
	 *
	 * @param key  the AES key, Base64 encoded
	 * @param data IV and cipher text
	 * @return the plain text
	 */
	public static String decryptCbc(String key, byte[] data) throws GeneralSecurityException {
		if (data == null || data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("data too short");
		}
		Cipher cipher = Cipher.getInstance(AES_CBC);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"),
				new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
		byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	/**
	 * Encrypts a value with a key derived from <code>secret</code>; the same pair
	 * always gives the same url-safe token.
	 */
	public static String encryptPair(String value, String secret) {
		try {
			byte[] hash = sha256(secret == null ? "" : secret);
			Cipher cipher = Cipher.getInstance(AES_CBC);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
					new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the text with the RSA public key (exponent, modulus), PKCS#1 padding.
	 *
	 * @return Base64 of the cipher text
	 */
	public static String encryptRsa(String plainText, BigInteger exponent, BigInteger modulus) throws GeneralSecurityException {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}
}
