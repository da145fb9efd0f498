package com.jalrator.apiclient.utils;

/**
 * Class to define constants for ApiClient lib.
 */
public class Constants {

	public static final String XXXX = "XXXX";
	/**
	 * Separators and extension used by Utils.testJsonUrl to rewrite the file part of a URL.
	 */
	public static final String INTERROGACION = "?";
	public static final String PUNTO = ".";
	public static final String JSON = "json";

}
