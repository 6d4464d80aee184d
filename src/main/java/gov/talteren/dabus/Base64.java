/*
 * Encodes bytes with Android's Base64 encoder and NO_WRAP, so the result has no line breaks.
 */
package gov.talteren.dabus;

/**
 * Base64 encoding for the news API's Basic credentials.
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
