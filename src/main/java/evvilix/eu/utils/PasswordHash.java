package evvilix.eu.utils;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a password before it leaves the view
 */

public class PasswordHash {

	/**
	 * Returns the hex SHA-256 of the password's UTF-8 bytes, or null when the JVM cannot hash.
	 */
	public static String getHashString(char[] password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Encoded straight from the characters, so no String copy of the password is made
			digest.update(StandardCharsets.UTF_8.encode(CharBuffer.wrap(password)));
			byte[] hash = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
