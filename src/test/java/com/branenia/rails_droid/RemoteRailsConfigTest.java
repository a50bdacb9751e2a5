/*
 * Checks the RemoteRailsConfig singleton: how a server URL is split and rescoped, how adapters are
 * looked up per class with a fallback to the default, how a router adapter reports its base path,
 * and that shutdown stops the shared request executor. All tests change the same singleton, so
 * changes such as a registered adapter persist for later tests.
 */
package com.branenia.rails_droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branenia.rails_droid.http.BaseRestRouterAdapter;
import com.branenia.rails_droid.http.RouterAdapter;

import org.junit.Test;

public class RemoteRailsConfigTest {

	@Test
	public void serverAddressIsKeptAndRescoped() {
		RemoteRailsConfig config = RemoteRailsConfig.getInstance();
		config.setUrl("http://rails.example.com:3000/api/v1");
		assertEquals("http://rails.example.com:3000/api/v1", config.getUrl());
		assertEquals("/api/v1", config.getURI().getPath());
		assertEquals("rails.example.com", config.getHost());
		assertEquals("http://rails.example.com:3000", config.getUrlWithoutPath());

		// updateScope replaces the whole path, adding a leading slash when it is missing. A bare
		// slash leaves no trailing slash.
		config.updateScope("v2");
		assertEquals("http://rails.example.com:3000/v2", config.getUrl());
		config.setUrl("https://rails.example.com/api");
		config.updateScope("/admin");
		assertEquals("https://rails.example.com/admin", config.getUrl());
		config.updateScope("/");
		assertEquals("https://rails.example.com", config.getUrl());
	}

	@Test
	public void adaptersAreFoundByClassOrFallBackToTheDefault() {
		RemoteRailsConfig config = RemoteRailsConfig.getInstance();
		RouterAdapter defaultAdapter = config.getDefaultRouterAdapter();
		BaseRestRouterAdapter adapter = new BaseRestRouterAdapter();
		// Registration is static and lasts for the JVM. The unregistered Long falls back to the
		// default.
		RemoteRailsConfig.registerHttpAdapter(Integer.class, adapter);
		assertSame(adapter, RemoteRailsConfig.getRouterAdapterByClass(Integer.class));
		assertSame(adapter, RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(Integer.class));
		assertSame(defaultAdapter, RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(Long.class));

		// With no default set, a lookup for an unregistered class throws IllegalStateException
		// while registered classes still resolve. The finally block restores the default for other
		// tests.
		config.setDefaultRouterAdapter(null);
		try {
			RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(Long.class);
			fail("no default adapter");
		} catch (IllegalStateException expected) {
		} finally {
			config.setDefaultRouterAdapter(defaultAdapter);
		}
		assertSame(adapter, RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(Integer.class));
	}

	@Test
	public void baseUrlGivesTheFullyQualifiedBasePath() {
		BaseRestRouterAdapter adapter = new BaseRestRouterAdapter();
		adapter.setBaseUrl("https://rails.example.com:8443/api");
		assertEquals("https://rails.example.com:8443/api", adapter.getFullyQuallifiedBasePath());
		adapter.setBaseUrl("http://rails.example.com");
		assertEquals("http://rails.example.com", adapter.getFullyQuallifiedBasePath());
	}

	@Test
	public void shutdownStopsTheRequestService() {
		// The executor is static, so after this no test in the same JVM can run tasks on it.
		RemoteRailsConfig.getInstance().shutdownServices();
		assertTrue(RemoteRequest.getService().isShutdown());
	}
}
