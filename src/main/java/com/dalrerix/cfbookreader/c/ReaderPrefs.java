/*
 * Stores reader state in one private SharedPreferences file through a single shared instance: a
 * download flag, two last-updated strings, password, user id and a zipped description, plus a
 * SHA-1 hex helper. Getters return an empty string or false when a key was never set. Setters
 * write with commit, so the value is on disk when they return, and the synchronized methods keep
 * reads and writes on the one instance from interleaving.
 */
package com.dalrerix.cfbookreader.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReaderPrefs {

	SharedPreferences prefs;
	private static ReaderPrefs instance = null;

	private ReaderPrefs(Context context) {
		// MODE_PRIVATE restricts the file to this app.
		prefs = context.getSharedPreferences("CFBOOKREADER.PREF", Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call's context is used; later contexts are ignored while the instance exists.
	 */
	public static ReaderPrefs getInstance(Context context) {
		if(instance == null) {
			instance = new ReaderPrefs(context);
		}
		return instance;
	}

	/**
	 * Returns 40 uppercase hex chars, two per digest byte, or null if SHA-1 or UTF-8 is
	 * unavailable.
	 */
	public String sha1(String text) {
		String sha1 = null;
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			byte[] buffer = text.getBytes("UTF-8");
			crypt.update(buffer, 0, buffer.length);
			byte[] digest = crypt.digest();
			
			StringBuilder hexString = new StringBuilder();
			for (byte b : digest) {
				// %02X pads and treats the byte as unsigned, so byte 10 gives "0A" and byte -1
				// gives "FF".
				hexString.append(String.format("%02X", b));
			}
			sha1 = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return sha1;
	}

	public synchronized void setDataDownloaded(boolean val) {
    	Editor editor = prefs.edit();
    	editor.putBoolean("BookReader_isDataDownloaded", val).commit();
	}
	
	public synchronized boolean isDataDownloaded() {
    	return prefs.getBoolean("BookReader_isDataDownloaded", false);
	}

	public synchronized String getLastUpdatedAt() {
    	return prefs.getString("BookReader_LastUpdatedAt", "");
	}

	public synchronized void setLastUpdatedAt(String val) {
    	Editor editor = prefs.edit();
    	editor.putString("BookReader_LastUpdatedAt", val).commit();
	}

	public synchronized String getLastUpdatedAtDevice() {
    	return prefs.getString("BookReader_LastUpdatedAtDevice", "");
	}

	public synchronized void setLastUpdatedAtDevice(String val) {
    	Editor editor = prefs.edit();
    	editor.putString("BookReader_LastUpdatedAtDevice", val).commit();
	}

	public synchronized String getPassword() {
    	return prefs.getString("BookReader_Password", "");
	}

	public synchronized void setPassword(String val) {
    	Editor editor = prefs.edit();
    	editor.putString("BookReader_Password", val).commit();
	}

	public synchronized String getUserid() {
    	return prefs.getString("BookReader_Userid", "");
	}

	public synchronized void setUserid(String val) {
    	Editor editor = prefs.edit();
    	editor.putString("BookReader_Userid", val).commit();
	}

	public synchronized String getZippedDescription() {
    	return prefs.getString("BookReader_Zipped_description", "");
	}

	public synchronized void setZippedDescription(String val) {
    	Editor editor = prefs.edit();
    	editor.putString("BookReader_Zipped_description", val).commit();
	}
}
