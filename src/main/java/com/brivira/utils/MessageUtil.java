/*
 * Looks up error and info texts by key in two resource bundles reached through a source map,
 * optionally filling {n} placeholders with MessageFormat. It also writes hex dumps of byte arrays
 * to the debug log or raw bytes to a file.
 */
package com.brivira.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Error and info texts come from the resource bundles BriviraErrors and BriviraInfo. If either is
 * missing, class initialization fails and every call here fails with it.
 */
public class MessageUtil {
	private static ResourceBundle errorBundle;
	private static ResourceBundle infoBundle;
	private static HashMap<String, ResourceBundle> bundleMap;
	public static final String ERROR = "ERROR";
	public static final String INFO = "INFO";
	private static final Logger logger = LogManager.getLogger("MessageUtil");


	static {
		errorBundle = ResourceBundle.getBundle("BriviraErrors");
		infoBundle = ResourceBundle.getBundle("BriviraInfo");
		
		bundleMap =  new HashMap<>();
		bundleMap.put(ERROR, errorBundle);
		bundleMap.put(INFO, infoBundle);
	}

	public static String getInfo(String key) {
		return getLocalizedMessage(INFO, key);
	}

	/**
	 * MessageFormat fills {0}, {1}… from args. The one-argument getters skip formatting, so the
	 * text comes back exactly as stored.
	 */
	public static String getInfo(String key, Object... args) {
		return MessageFormat.format(getLocalizedMessage(INFO, key), args);
	}

	public static String getError(String key) {
		return getLocalizedMessage(ERROR, key);
	}

	public static String getError(String key, Object... args) {
		return MessageFormat.format(getLocalizedMessage(ERROR, key), args);
	}

	/**
	 * An unknown source or key becomes an IllegalArgumentException naming it, instead of the
	 * bundle's own MissingResourceException.
	 */
	private static String getLocalizedMessage(String source, String key){
		if(!bundleMap.containsKey(source)){
			throw new IllegalArgumentException("BUG: unknown source: "+ source);
		}

		ResourceBundle bundle = bundleMap.get(source);
		if(bundle == null){
			throw new IllegalArgumentException("BUG: no bundle for source: "+ source);
		}

		if(!bundle.containsKey(key)){
			throw new IllegalArgumentException("BUG: key: "+ key + " not found in source: "+ source);
		}

		return bundle.getString(key);
	}

	public static void dumpBytes(String message, byte[] data) {
		if (message == null || message.isEmpty()) {
			message = "Empty";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(message + ":");
		if (data == null) {
			sb.append("NULL");
			logger.debug(sb.toString());
		} else {
			// Same output as the ranged overload, applied to the whole array.
			dumpBytes(message, data, 0, data.length);	
		}
	}

	public static void dumpBytes(String message, byte[] data, int offset, int length) {

		if (message == null || message.isEmpty()) {
			message = "Empty";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(message + ":");
		if (data == null) {
			sb.append("NULL");
			logger.debug(sb.toString());
		} 
		else {
			for(int i = offset; i < offset + length; i++) {
				// Rows break on absolute array indices, not on the offset. For example, offset 10
				// puts the first line break before index 16.
				if (i % 16 == 0) {
					sb.append('\n');
				}
				sb.append(String.format("%02x ", data[i]));
			}

			logger.debug(sb.toString());
		}

	}

	/**
	 * The file is created or overwritten. IO failures are only logged, so the caller cannot tell
	 * if the write succeeded.
	 */
	public static void dumpBytesToFile(String fileName, byte[] data) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(data);
		} catch (IOException e) {
			logger.catching(e);
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.catching(e);
				}
			}
		}
	}
}
