package com.ralretia.android;

import java.security.MessageDigest;

public class PlatformUtils 
{
	public static String SHA1(String text) {

        MessageDigest md = null;

        try {

                md = MessageDigest.getInstance("SHA-1");
                // ISO-8859-1 encodes one byte per char, and one '?' for a surrogate pair; every byte
                // is hashed.
                md.update(text.getBytes("iso-8859-1"));

        } catch (Exception e) {

                // If hashing fails, md stays null and an empty string is returned.
                e.printStackTrace();
        }

        String result = "";

        if (md != null) {

                byte[] sha1hash = md.digest();
                result = convertToHex(sha1hash);
        }

        return result;
	}

	/**
	 * Converts the bytes to a lowercase hexadecimal string.
	 * @param data The bytes to convert.
	 * @return The hexadecimal string.
	 */
	private static String convertToHex(byte[] data) {

	    StringBuilder buf = new StringBuilder();

	    for (byte b : data) {

	        // The high nibble is written first, so each byte gives two lowercase hex digits.
	        // Example: 0x3F gives "3f".
	        int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;

	        // The loop body runs exactly twice: once for the high nibble, then once for the low
	        // nibble.
	        do { 

	            buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
	            halfbyte = b & 0x0F;
	        }
	        while(two_halfs++ < 1);
	    }

	    return buf.toString();
	}
	
	/**
	 * Pass the Android platform name to native.
	 * @param iPlatform The platform name.
	 */
	native public static void setAndroidPlatformNative(String iPlatform);
}
