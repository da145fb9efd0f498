/*
 * Holds shared string constants for building API URLs and query parameters, intent actions,
 * content URIs, font names and the preferences name. It also keeps one mutable API host:
 * setUrlHost stores it, and getUrlHost substitutes the production host whenever it is empty.
 * getBaseUrl combines that host with the API path, and getMainBaseUrl always uses production.
 */
package com.fenteno.androidapp.utils;

public class Constants {
	public final static String PACKAGE_NAME = "com.fenteno.androidapp";

	public final static String RIM = "RIM";
	public final static String AMAZON = "Amazon";

	public final static String BASE_PATH = "basePATH";

	public final static String AMPERSAND = "&";
	public final static String EQUAL = "=";
	public final static String QUERY = "?";
	public final static String POINT = ".";
	public final static String SLASH = "/";
	public final static String SEARCH = "search";
	public final static String JSON = "json";
	public final static String PAGE = "page";
	public final static String AUTH_TOKEN = "auth_token";
	public static final String LOCALE = "locale";
	public static final String LANG_EN = "en";
	public static final String LANG_ES = "es";

	public final static String LOCAL_DIR = "24symbols";
	public final static String EMMA_API_KEY = "YOUR_EMMA_API_KEY";
	public final static String PTSERIF = "PTSerif";
	public final static String LATO = "Lato";
	public final static String QUATTROCENTO = "Quattrocento";
	public final static String NOTOSERIF = "NotoSerif";

	/**
	 * Prefixed with the package name so the action string is specific to this app.
	 */
	public final static String DOWNLOAD_PERCENT = PACKAGE_NAME + ".intent.action.DOWNLOAD_PERCENT";
	public final static String CONTENT_PROVIDER_RESOURCES_BASE = "content://" + PACKAGE_NAME + "/";

	public static final String URL_SCHEME = "https://";
	/**
	 * URL_HOST and URL_PRO hold the same value.
	 */
	public static final String URL_HOST = URL_SCHEME + "api.bookservice.example";
	public static final String URL_PRE = URL_SCHEME + "pre.bookservice.example";
	public static final String URL_PRO = URL_SCHEME + "api.bookservice.example";
	public static final String API_VERSION = "2.2.0";
	public static final String URL_API_PATH = "/api/v4";

	/**
	 * Shared, non-final state; empty means no host has been chosen yet.
	 */
	public static String LOCAL_URL_HOST = "";

	public final static String SHARED_PREFERENCES_NAME = "24symbolsPreferences";

	/**
	 * Overwrites the host for every later caller; an empty string makes the next getUrlHost fall
	 * back to production.
	 */
	public static void setUrlHost(String pLocalUrlHost) {
		LOCAL_URL_HOST = pLocalUrlHost;
	}

	/**
	 * Devuelve el host configurado; si está vacío usa el de producción.
	 * @return A Url host
	 */
	public static String getUrlHost() {
		// Has a side effect: the production host is written into LOCAL_URL_HOST, so later
		// is24symbolsServer calls see it.
		if (LOCAL_URL_HOST.isEmpty()) {
			LOCAL_URL_HOST = URL_PRO;
		}
		return LOCAL_URL_HOST;
	}
	
	/**
	 * Indica si el host configurado es el servidor de producción.
	 * @return boolean
	 */
	public static boolean is24symbolsServer(){
		// Reads the field directly without the default, so before any setUrlHost or getUrlHost
		// call the empty host compares false; comparison ignores case.
		return LOCAL_URL_HOST.equalsIgnoreCase(URL_PRO);
	}
	
	/**
	 * Devuelve el host configurado seguido de la ruta de la API.
	 * 
	 * @return String
	 */
	public static String getBaseUrl() {
		// With no host set this yields URL_PRO followed by "/api/v4".
		return getUrlHost()+URL_API_PATH;
	}
	
	/**
	 * Devuelve la url base de la API en el servidor de producción.
	 * @return String
	 */
	public static String getMainBaseUrl(){
		// Ignores any configured host.
		return Constants.URL_PRO+Constants.URL_API_PATH;
	}

	/**
	 * These are paths only; they need a host prepended to form a full URL.
	 */
	public final static String URL_PRIVACITY = "/privacy_policy";
	public final static String URL_CONDITIONS = "/license_agreement";
	public final static String URL_UNSUBSCRIBE = "/subscriptions";
	/**
	 * URL_UNSUBSCRIBE and URL_PREMIUM point at the same path.
	 */
	public final static String URL_PREMIUM = "/subscriptions";
	public final static String EMAIL_24S = "support@bookservice.example";

	public static final String HL_UPDATE = "update";
	public static final String HL_DESTROY = "destroy";
	public static final String HL_CREATE = "create";
	public static final String URL_GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.fenteno.androidapp";
}
