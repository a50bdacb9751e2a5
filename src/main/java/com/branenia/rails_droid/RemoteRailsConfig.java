package com.branenia.rails_droid;

import com.branenia.rails_droid.http.BaseRestRouterAdapter;
import com.branenia.rails_droid.http.CertPinningManager;
import com.branenia.rails_droid.http.RouterAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide necessary configuration information for use by RemoteRequests.
 */
public class RemoteRailsConfig {
	private static Log log = LogFactory.getLog(RemoteRailsConfig.class);	
	private static RemoteRailsConfig config;
	private CustomCookieManager customCookieManager;
	private Boolean underscorePath = true;
	private Boolean inlineMode = false;
	private Gson gsonSerializer;
	private Gson gsonDeserializer;
	
	public static boolean DEBUG = false;
	private boolean useCertPinning = false;
	
	
	private RouterAdapter defaultRouterAdapter;

	/**
	 * Static mapping between classes and their router adapter.
	 */
	public static Map<Class, RouterAdapter> ROUTER_ADAPTER_MAP = new HashMap<Class, RouterAdapter>();
	
	/**
	 * Registering again for the same class replaces the earlier adapter. The map is static, so
	 * every caller in the process shares it.
	 */
	public static void registerHttpAdapter(Class<?> clazz, RouterAdapter httpAdapter) {
		ROUTER_ADAPTER_MAP.put(clazz, httpAdapter);
	}
	
	public static RouterAdapter getRouterAdapterByClass(Class<?> clazz) {
		return ROUTER_ADAPTER_MAP.get(clazz);
	}
	
	/**
	 * Classes with no registered adapter fall back to the default adapter. An
	 * IllegalStateException is thrown only when the default adapter is also null.
	 */
	public static RouterAdapter getRouterAdapterByClassOrUseDefaultAdapter(Class<?> clazz) {
		if (DEBUG)
			System.out.println(" The class "+clazz+" maps to ");
		// HashMap accepts a null key, so a lookup with a null class returns an adapter registered
		// under null if there is one.
		if (ROUTER_ADAPTER_MAP.get(clazz)  == null)  {
			if (getInstance().defaultRouterAdapter == null) {
				throw new IllegalStateException("The default router adatper cannot must not be null.");
			} else {
				if (DEBUG)
					System.out.println(" => Using default router adapter");
				return getInstance().defaultRouterAdapter;
			}
		}
		else {
			RouterAdapter adapter = getRouterAdapterByClass(clazz);
			if (DEBUG) {
				System.out.println(" => Using"+adapter.getClass().getSimpleName());
			}
			return adapter;

		}
	}

	/**
	 * Private constructor to ensure Singleton
	 */
	private RemoteRailsConfig() {
	}

	/**
	 * Creates a singleton instance of RemoteRailsConfig, with default Gson
	 * serializer/deserializer and a default router adapter.
	 */
	public static RemoteRailsConfig getInstance() {
		// The first call builds both Gson instances and a BaseRestRouterAdapter. Its "query[%s]"
		// prefix puts each query key inside the brackets, so "name" becomes "query[name]".
		if(config == null) {
			config = new RemoteRailsConfig();
			config.createGsonSerializer();
			config.createGsonDeserializer();
			BaseRestRouterAdapter defaultAdapter = new BaseRestRouterAdapter();
			defaultAdapter.setQueryPrefix("query[%s]");
			config.setDefaultRouterAdapter(defaultAdapter);
		}
		return config;
	}
	
	public RouterAdapter getDefaultRouterAdapter() {
		return defaultRouterAdapter;
	}

	/**
	 * Sets the default router adapter. This will be used for classes which
	 * have no {@link RouterAdapter} registered.
	 * @param defaultRouterAdapter default router for use when no class specific one is registered
	 */
	public void setDefaultRouterAdapter(RouterAdapter defaultRouterAdapter) {
		this.defaultRouterAdapter = defaultRouterAdapter;
		if (DEBUG) {
			System.out.println(" Setting default router adapter");
			System.out.println(" base path: "+defaultRouterAdapter.getFullyQuallifiedBasePath());
		}
	}

	public String getUrl() {
		// A null class normally resolves to the default adapter, so this is the default base path.
		return getRouterAdapterByClassOrUseDefaultAdapter(null).getFullyQuallifiedBasePath();
	}

	/** Not thread safe */
	public void setUrl(String url) {
		((BaseRestRouterAdapter)this.defaultRouterAdapter).setBaseUrl(url);
	}

	public URI getURI() {
		try {
			URI uri = new URI(this.defaultRouterAdapter.getFullyQuallifiedBasePath() );
			return uri.normalize();
		} catch (URISyntaxException e) {
			throw new IllegalStateException();
		}
	}

	@Deprecated
	public void updateScope(String scope) {
		try {
			URI uri = new URI(getUrl());
			// Path, query and fragment are dropped, and only scheme, host and port are kept before
			// the scope is appended.
			String partialUrl = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null).toString();
			// An empty or "/" scope leaves the bare origin. "api" becomes "/api" and "/api" is
			// used as is.
			if(scope.length() > 0 && scope.equals("/") == false) {
				if(scope.substring(0, 1).equals("/") == false) {
					scope = "/" + scope;
				}
				partialUrl += scope;
			}
			uri = new URI(partialUrl);
			setUrl(uri.toURL().toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} 

	}

	public String getHost() {
		URI uri = getURI();
		if(uri != null) {
			return uri.getHost();
		}
		return null;
	}

	public String getUrlWithoutPath() {
		URI uri = getURI();
		if(uri != null) {
			try {
				// With null path, query and fragment only the origin remains. A port of -1 is left
				// out of the result.
				uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null);
				return uri.toString();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Get the custom cookie manager to save cookies from the site
	 * 
	 * @return Returns the customCookieManager.
	 */
	public CustomCookieManager getCustomCookieManager() {
		return customCookieManager;
	}

	public void setCustomCookieManager(CustomCookieManager customCookieManager) {
		this.customCookieManager = customCookieManager;
	}

	/**
	 * @return complies with underscore path (e.g. user_passwords)
	 */
	public Boolean getUnderscorePath() {
		return underscorePath;
	}

	public void setUnderscorePath(Boolean underscorePath) {
		this.underscorePath = underscorePath;
	}

	public Boolean getInlineMode() {
		return inlineMode;
	}

	public void setInlineMode(Boolean inlineMode) {
		this.inlineMode = inlineMode;
	}

	/**
	 * This method should be called to shutdown the services and it should be invoked 
	 * when the application exits.
	 */
	public void shutdownServices() {
		RemoteRequest.getService().shutdown();
		try {
			// First no new tasks are accepted and running ones get 60 seconds. After that they are
			// interrupted and get another 60, so this can block for up to two minutes.
			if (!RemoteRequest.getService().awaitTermination(60, TimeUnit.SECONDS)) {
				RemoteRequest.getService().shutdownNow();
				if (!RemoteRequest.getService().awaitTermination(60, TimeUnit.SECONDS))
					System.err.println("Service did not terminate");
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			RemoteRequest.getService().shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Creates a {@code GsonBuilder} with default configuration.
	 * @return
	 */
	public GsonBuilder createDefaultGsonSerializerBuilder() {
		// Only fields marked @Expose are written, and null fields are emitted as JSON null instead
		// of being omitted.
		return new GsonBuilder()
		.registerTypeAdapter(Date.class, new DateTimeTypeConverter())
		.registerTypeAdapter(ObjectId.class, new ObjectIdTypeConverter())
		.registerTypeAdapter(new TypeToken<ArrayList<Object>>(){}.getType(), new ArrayListTypeConverter())
		.registerTypeAdapter(new TypeToken<HashMap<String, Object>>(){}.getType(), new HashMapTypeConverter())
		.excludeFieldsWithoutExposeAnnotation()
		.serializeNulls();
	}

	/**
	 * Creates a {@code GsonBuilder} with default configuration.
	 * @return
	 */
	public GsonBuilder createDefaultGsonDeserializerBuilder() {
		// This builder matches the serializer one. It is kept separate so each direction can be
		// replaced on its own.
		return new GsonBuilder()
		.registerTypeAdapter(Date.class, new DateTimeTypeConverter())
		.registerTypeAdapter(ObjectId.class, new ObjectIdTypeConverter())
		.registerTypeAdapter(new TypeToken<ArrayList<Object>>(){}.getType(), new ArrayListTypeConverter())
		.registerTypeAdapter(new TypeToken<HashMap<String, Object>>(){}.getType(), new HashMapTypeConverter())
		.excludeFieldsWithoutExposeAnnotation()
		.serializeNulls();
	}

	/**
	 * Recreates the serializer with a custom builder.
	 * @see Gson#Gson()
	 * @param gsonBuilder
	 */
	public void createGsonSerializer(GsonBuilder gsonBuilder) {
		// Utilities fetches the Gson from the singleton on every call, so a replacement applies to
		// all later conversions.
		gsonSerializer =  gsonBuilder.create();
	}

	/**Recreates the serializer with the default builder */
	public void createGsonSerializer() {
		gsonSerializer =  createDefaultGsonSerializerBuilder().create();
	}


	/**
	 * Recreates the deserializer with a custom builder.
	 * 
	 * @see Gson#Gson()
	 * @param gsonBuilder
	 */
	public void createGsonDeserializer(GsonBuilder gsonBuilder) {
		gsonDeserializer =  gsonBuilder.create();
	}

	/**Recreates the deserializer with the default builder */
	public void createGsonDeserializer() {
		gsonDeserializer =  createDefaultGsonDeserializerBuilder().create();
	}

	/**
	 * @return current serializer 
	 */
	public Gson getGsonSerializer() {
		return gsonSerializer;
	}



	/**
	 *@return current deserializer
	 */
	public Gson getGsonDeserializer() {
		return gsonDeserializer;
	}



	public boolean isUseCertPinning() {
		return useCertPinning;
	}


	public void setUseCertPinning(boolean useCertPinning) {
		this.useCertPinning = useCertPinning;
	}
	
	public void addCertForPinning(String hostname, byte[] cert) {
		CertPinningManager.getInstance().setupCa(hostname, cert);
	}
	
	public void addCertForPinning(String hostname, InputStream cert) {
		CertPinningManager.getInstance().setupCa(hostname, readCert(cert));
	}
	
	private byte[] readCert(InputStream inputStream) {
		ByteArrayOutputStream byteArrayOutputStream =
				new ByteArrayOutputStream();

		try {
			// The stream is read one byte at a time until -1. On IOException the bytes read so far
			// are returned, which may be an empty array.
			for (int b = inputStream.read(); b != -1; b = inputStream.read()) {
				byteArrayOutputStream.write(b);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The stream is left open, and closing it stays with the caller.
		return byteArrayOutputStream.toByteArray();
	}

	

}
