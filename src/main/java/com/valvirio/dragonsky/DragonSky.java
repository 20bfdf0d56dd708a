package com.valvirio.dragonsky;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The launcher activity, also opened by the alarm and push notifications. The game engine it
 * hosted is not rebuilt here: this is a plain Activity.
 */
public class DragonSky extends Activity {

	/**
	 * Returns the header that MigrationService sends with each request, as "name:value": the hex
	 * SHA-256 of path + body.
	 */
	public static String apiLog(String path, String body) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((path + body).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder("X-Signature:");
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
