/*
 * Turns JSON text into lists of model objects filled by reflection. The text comes from a URL
 * through Connection, from a stream, or from a string. Each list entry point parses it,
 * instantiates the model class named by type under PATH, and hands both to creaObjetosDTO.
 * creaObjetosDTO finds the root object, fills one object from it, and adds one object per element
 * of an "items" array. creaObjetoDTOByItem copies each declared field whose name matches a JSON
 * key, recursing into nested objects and arrays. Failures are logged and show up as null results
 * or unset fields.
 */
package com.jalrator.apiclient.parser;

import android.content.Context;
import android.util.Log;

import com.jalrator.apiclient.connection.Connection;
import com.jalrator.apiclient.utils.Utils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class JSONParser {

	private static final String TAG = "JSONParser";
	private final static String ITEMS = "items";
	private final static String DATA = "data";
	/**
	 * Prefix for the type argument: "Item" loads com.jalrator.apiclient.model.Item, which needs a
	 * no-arg constructor for newInstance.
	 */
	private final static String PATH = "com.jalrator.apiclient.model.";

	/**
	 * Returns null if the download or parse fails or the class cannot be loaded or created. The
	 * instance built here serves only as a template whose class is reused.
	 */
	public static List<?> getObjetosUrl(String url, Context ctx, String type) {
		JSONObject json = getJSONfromURL(ctx, url);
		if (json == null) {
			return null;
		}
		try {
			return creaObjetosDTO(json, (Object) Class.forName(PATH + type)
					.newInstance());
		} catch (Exception e) {
			Log.e(TAG, "Error " + e.getMessage());
		}
		return null;
	}

	/**
	 * Reads only the source's byte stream; ctx is not used.
	 */
	public static List<?> getObjetosUrlBySrc(InputSource src, Context ctx,
			String type) {
		JSONObject json = getJSONfromSrc(src.getByteStream());
		if (json == null) {
			return null;
		}
		try {
			return creaObjetosDTO(json, (Object) Class.forName(PATH + type)
					.newInstance());
		} catch (Exception e) {
			Log.e(TAG, "Error " + e.getMessage());
		}
		return null;
	}

	public static List<?> getObjetosString(String jsonData, Context ctx,
			String type) {
		Log.w(TAG, "getObjetosString");
		long inicioTime = System.currentTimeMillis();
		JSONObject json = getJSONfromString(jsonData);
		if (json == null) {
			return null;
		}
		try {
			List<?> lista = creaObjetosDTO(json,
					(Object) Class.forName(PATH + type).newInstance());
			long finalTime = System.currentTimeMillis();
			// Integer division truncates, so anything under 1000 ms logs 0.
			int seconds = (int) ((finalTime - inicioTime) / 1000);
			Log.w(TAG, "getObjetosString--->" + seconds + " Sec");

			return lista;
		} catch (Exception e) {
			Log.e(TAG, "Error " + e.getMessage());
		}
		return null;
	}

	public static JSONObject getJSONfromSrc(InputStream src) {
		JSONObject jObj = null;
		String json = null;

		// A null string from Utils.streamToString skips parsing and yields null.
		json = Utils.streamToString(src);
		if (json != null) {
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				Log.e(TAG, "ERROR creating JSON");
			}
		}
		return jObj;
	}

	public static JSONObject getJSONfromURL(Context ctx, String urlString) {
		JSONObject jObj = null;
		String json = null;
		json = Connection.getStringFromUrl(ctx, urlString);
		if (json != null) {
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				Log.e(TAG, "ERROR creating JSON");
			}
		}
		return jObj;
	}

	public static JSONObject getJSONfromString(String json) {
		JSONObject jObj = null;
		if (json != null) {
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				Log.e(TAG, "ERROR creating JSON");
			}
		}
		return jObj;
	}

	/**
	 * Array variants for JSON whose top level is an array; the DTO path never uses them.
	 */
	public static JSONArray getJSONArrayfromString(String json) {
		JSONArray jObj = null;
		if (json != null) {
			try {
				jObj = new JSONArray(json);
			} catch (JSONException e) {
				Log.e(TAG, "ERROR creating JSON");
			}
		}
		return jObj;
	}

	public static JSONArray getJSONArrayfromURL(Context ctx, String urlString) {
		JSONArray jObj = null;
		String json = null;
		json = Connection.getStringFromUrl(ctx, urlString);
		if (json != null) {
			try {
				jObj = new JSONArray(json);
			} catch (JSONException e) {
				Log.e(TAG, "ERROR creating JSON");
			}
		}
		return jObj;
	}

	/**
	 * List order is the "items" array objects first, then the root object last. For example,
	 * {"data":{"total":2,"items":[{..},{..}]}} gives three entries. When "items" is an object
	 * instead, its keys are written onto the root object and the list holds one entry.
	 */
	public static List<Object> creaObjetosDTO(JSONObject json, Object obj)
			throws IllegalArgumentException, IllegalAccessException {
		List<Object> lista = null;
		try {
			// The root object comes from "data", or else from the key equal to the lowercased
			// simple class name, e.g. "com.jalrator.apiclient.model.Item" gives "item". If neither
			// key holds an object, the NullPointerException below is caught and null is returned.
			JSONObject itemsNO = json.optJSONObject(DATA);
			if (itemsNO == null) {
				Class<?> clazz = obj.getClass();
				String nombre = clazz.getName().toLowerCase();
				int i = nombre.lastIndexOf(".");
				nombre = nombre.substring(i + 1);
				itemsNO = json.optJSONObject(nombre);
			}
			lista = new ArrayList<Object>(itemsNO.length());
			// Filled on a fresh instance, so the caller's template object stays untouched.
			Object objDTO = creaObjetoDTOByItem(itemsNO, obj.getClass().newInstance());

			if (itemsNO.optJSONObject(ITEMS) != null) {
				JSONObject items = itemsNO.optJSONObject(ITEMS);
				// Keys from the nested object overwrite fields already set from the root.
				objDTO = creaObjetoDTOByItem(items, objDTO);
			} else if (itemsNO.optJSONArray(ITEMS) != null) {
				JSONArray items = itemsNO.optJSONArray(ITEMS);
				recorreItemsJSon(lista, items, obj);
			}
			lista.add(objDTO);
			return lista;
		} catch (Exception e) {
			Log.e(TAG, "Error parsing principal data " + e.toString());
		}
		return null;
	}

	/**
	 * Appends to the given list and returns it. If instantiation fails partway, the objects
	 * already added stay. A non-object element throws JSONException to the caller.
	 */
	private static List<Object> recorreItemsJSon(List<Object> lista,
			JSONArray items, Object obj) throws JSONException {

		try {
			for (int i = 0; i < items.length(); i++) {
				Object auxobj = creaObjetoDTOByItem(items.getJSONObject(i), obj
						.getClass().newInstance());

				lista.add(auxobj);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return lista;
	}

	/**
	 * Fills obj in place and returns it, so the result is the same reference. Only fields declared
	 * on obj's own class are visited. An error on one field leaves that field unset and the loop
	 * goes on.
	 */
	public static Object creaObjetoDTOByItem(JSONObject itemNO, Object obj) {
		Object objAux = null;
		try {
			Class<?> clazz = obj.getClass();
			Field[] campos = clazz.getDeclaredFields();
			for (int i = 0; i < campos.length; i++) {
				Field campo = campos[i];
				campo.setAccessible(true);
				try {
					// Only present keys are used, and values equal to the string "null" are
					// skipped.
					if (itemNO.opt(campo.getName()) != null
								&& !itemNO.opt(campo.getName())
										.equals("null")) {
						if (itemNO.optJSONArray(campo.getName()) != null) {
							JSONArray itemsRelation = itemNO
									.getJSONArray(campo.getName());
							List<Object> lista = new ArrayList<Object>(itemsRelation.length());
							campo.getGenericType().getClass().isPrimitive();
							// Element class name taken from the field's List<...> generic type
							int i1 = campo.getGenericType().toString()
									.indexOf("<");
							// "java.util.List<com.jalrator.apiclient.model.Tag>" yields the text
							// between '<' and the final character,
							// "com.jalrator.apiclient.model.Tag".
							String tipoGenerico = campo.getGenericType()
									.toString()
									.substring(
											i1 + 1,
											campo.getGenericType().toString()
													.length() - 1);
							// Fallback cases: List<Integer> fails to instantiate because Integer
							// has no no-arg constructor. List<String> instantiates, but
							// getJSONObject then throws on the string elements. Either way the raw
							// array values are stored instead.
							try {
								lista = recorreItemsJSon(lista, itemsRelation,
										Class.forName(tipoGenerico)
												.newInstance());
							} catch (InstantiationException ex) {
								for (int j = 0; j < itemsRelation.length(); j++) {
									lista.add(itemsRelation.get(j));
								}
							} catch (JSONException ex) {
								for (int j = 0; j < itemsRelation.length(); j++) {
									lista.add(itemsRelation.get(j));
								}
							}
							campo.set(obj, lista);
						} else if (itemNO.optJSONObject(campo.getName()) != null) {
							JSONObject itemRelation = itemNO
									.getJSONObject(campo.getName());
							// The nested object gets a fresh instance of the field's declared
							// type, which must be concrete with a no-arg constructor.
							Object aux = creaObjetoDTOByItem(itemRelation,
									Class.forName(campo.getType().getName())
											.newInstance().getClass()
											.newInstance());
							campo.set(obj, aux);
						} else if (campo.getType().isAssignableFrom(
								String.class)) {
							if (!(itemNO.get(campo.getName()).toString().equalsIgnoreCase("null")))
								campo.set(obj, itemNO.get(campo.getName())
										.toString());
							else
								campo.set(obj, itemNO.get(campo.getName()));
						} else {
							// Field.set unwraps boxed values for primitive fields. A value it
							// cannot unwrap or widen to the field type throws
							// IllegalArgumentException, which the per-field catch logs.
							campo.set(obj, itemNO.get(campo.getName()));
						}
					} else {
						// "private" is a Java keyword, so a field named private_ stands for that
						// key. If the key is absent, get throws and a warning is logged.
						if (campo.getName().equalsIgnoreCase("private_"))
							campo.set(obj, itemNO.get("private"));
					}
				} catch (Exception ex) {
					Log.w(TAG, "Error Json field: " + campo.getName());
				}
			}
			objAux = obj;
			return objAux;
		} catch (Exception e) {
			Log.e(TAG, "Error parsing data " + e.toString());
		}
		return null;
	}
}
