package com.branenia.rails_droid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains utility methods for {@link RemoteRails} operations.
 */
public class Utilities {
	private static Log log = LogFactory.getLog(Utilities.class);

	/**
	 * Convenience wrapper for method that transforms a json to an object of
	 * the given class. 
	 * 
	 * The input JSON might be wrapped in a "data" element or not;
	 * it is the responsibility of the remoterequest / caller to decide the notation.
	 * 
	 * @param json
	 * @param clazz
	 * @return resulting object
	 */
	public static Object transformJsonToObject(String json, Class<?> clazz) {
		if(RemoteRailsConfig.DEBUG) {
			System.out.println("class to transform: " + clazz.getName());
		}
		return RemoteRailsConfig.getInstance().getGsonDeserializer().fromJson(json, clazz);
	}

	
	/**
	 * Convenience wrapper for method that transforms an object to a json String. 
	 */
	public static String transformObjectToJson(Object object) {
		return RemoteRailsConfig.getInstance().getGsonSerializer().toJson(object);
	}

	/**
	 * Copies every getter value of {@code orig} into the matching setter of {@code dest};
	 * properties without a matching setter are skipped.
	 */
	public static void shallowCopyObjects(Object dest, Object orig) throws CopyException {
		// getMethods() returns public methods, including inherited ones. getClass is skipped
		// because it comes from Object.
		Method methods[] = orig.getClass().getMethods();                        
		for(int i=0; i<methods.length;i++) {
			String methodName = methods[i].getName();
			try {
				if(!methodName.equals("getClass") && methodName.startsWith("get")) {				
					// The setter must take exactly the getter's return type, so getName()
					// returning String pairs with setName(String).
					Method m = dest.getClass().getMethod(methodName.replaceFirst("get","set"), new Class[]{methods[i].getReturnType()});
					// Getters that take parameters throw IllegalArgumentException here. That
					// exception is swallowed like the others, so one failing property never stops
					// the copy.
					m.invoke(dest, new Object[]{methods[i].invoke(orig, (Object[])null)});
				}
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}                
	}
	
	/**
	 * Print URL fields for debug
	 * @param url
	 * @return
	 */
	public static String printUrl(final URL url) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("protocol = " + url.getProtocol() + "\n");
		strBuilder.append("authority = " + url.getAuthority() + "\n");
		strBuilder.append("host = " + url.getHost() + "\n");
		strBuilder.append("port = " + url.getPort() + "\n");
		strBuilder.append("path = " + url.getPath()+ "\n");
		strBuilder.append("query = " + url.getQuery()+ "\n");
		strBuilder.append("filename = " + url.getFile()+ "\n");
		strBuilder.append("ref = " + url.getRef()+ "\n");
		return strBuilder.toString();
	}
	
	 
	/**
	 * Creates an ArrayList from a JsonArray
	 * 
	 * @param json 
	 * @return
	 */
	public static ArrayList<Object> deserializeList(final JsonArray json) {
		if(json == null)
			return null;
		ArrayList<Object> _objects = new ArrayList<Object>();
		for (JsonElement j : json) {
			// Every primitive becomes a String, so 5 comes back as "5" and true as "true".
			// JsonNull elements match no branch and are skipped.
			if(j instanceof JsonPrimitive) {
				_objects.add(j.getAsString());
			} else if(j instanceof JsonObject) {
				_objects.add(deserializeMap((JsonObject) j));
			} else if(j instanceof JsonArray){
				_objects.add(deserializeList((JsonArray) j));
			}
		}
		return _objects;
	}
	
	/**
	 * Creates a HashMap from a JsonObject
	 * 
	 * @param json
	 * @return
	 */
	public static HashMap<String,Object> deserializeMap(final JsonObject json) {
		if(json == null)
			return null;
		HashMap<String, Object> _hashMap = new HashMap<String,Object>();
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			// A JsonNull value matches no branch, so its key is missing from the result.
			if(entry.getValue() instanceof JsonPrimitive) {
				_hashMap.put(entry.getKey(), entry.getValue().getAsString());
			} else if(entry.getValue() instanceof JsonObject) {
				_hashMap.put(entry.getKey(), deserializeMap((JsonObject) entry.getValue()));
			} else if(entry.getValue() instanceof JsonArray){
				_hashMap.put(entry.getKey(), deserializeList((JsonArray) entry.getValue()));
			}
		}
		return _hashMap;
	}
	
	/**
	 * Constructs a query params string from query params
	 * @param queryString {@code StringBuilder} for the actual query concatenation
	 */
	public static void constructQueryParam(final Map<String, String> params, StringBuilder queryString) {

		if(params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Entries with a null or empty key are skipped. A null value still writes the key,
				// so {a=1, b=null} gives "a=1&b=".
				if(entry.getKey() == null &&  entry.getValue() == null)
					continue;
				try {
					if (entry.getKey() != null && entry.getKey().isEmpty() == false) {
						queryString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
						queryString.append("=");
						if(entry.getValue() != null) {
							queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
						queryString.append("&");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		String resultingQuery = queryString.toString();
		// Only one trailing "&" is removed. The check covers the whole builder, including text
		// that was there before the call.
		if (resultingQuery.endsWith("&")) {
			int idx = resultingQuery.lastIndexOf("&");
			queryString.replace(idx, idx + 1, "");
		}
	}
	

	/**
	 * Returns a string with params in url format (i.e key=value&), sorted by key
	 * <br/>
	 * E.g for prefix {@code query[%s]} and {@code param1=value1} it generates {@code query%5Bparam1%5D=value1&}
	 * @param prefix prefix format for the key-value pairs
	 * @param params the parameters src. 
	 */
	public static String toQueryString(String prefix, final Map<String, String> params) {
		String url = "";
		if (params != null) {
			// The TreeMap sorts keys so equal maps give identical strings. It also throws
			// NullPointerException for a null key.
			Map<String, String> sortedMap = new TreeMap<String, String>(params);
			for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
				try {
					// Unlike constructQueryParam, the trailing "&" is kept here. As there, a null value
					// writes the key alone.
					url += URLEncoder.encode(String.format(prefix, entry.getKey())) + "=" + (entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8")) + "&";
				} catch (UnsupportedEncodingException e) {
					System.err.println("Unable to encode params.");
					// A single encoding failure discards every pair and yields "".
					return "";
				}
			}
			return url;
		} else {
			return url;
		}
	}
	
	/**
	 * Returns a map whose keys are the given keys formatted with the
	 * query prefix (e.g. filter[%s]).
	 * <br/>
	 * E.g for prefix {@code filter[%s]} and {@code param1=value} it generates {@code filter[param1]=value}
	 * @param prefix prefix format for the key-value pairs
	 * @param params the parameters src. 
	 * @return a newly created map with fully resolved keys
	 */
	public static Map<String,String> resolveParamsWithQueryPrefix(String prefix, final Map<String, String> params) {
	   Map<String,String> newParams = new HashMap<String,String>();
	   if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Keys that format to the same string overwrite each other. A prefix without %s
				// maps every key to the prefix itself.
				newParams.put(String.format(prefix, entry.getKey()), entry.getValue());
		     }
		    return newParams;
		} else {
			return newParams;
		}
	}

	/**
	 * Checks if the given key (string) is contained in the keyset (ignoring case)
	 * @param key the key to be checked (e.g. accept)
	 * @param keyset the keyset to be checked against
	 * @return true if contained in keyset ignoring case
	 */
	public static boolean containsKeyIgnoreCase(String key, Set<String> keyset) {
		// This is a linear scan that compares lowercased strings, and key must not be null.
		for( String s : keyset ) {
			if( s.toLowerCase().equals( key.toLowerCase() )) return true;  
		}

		return false;
	}
	
}
