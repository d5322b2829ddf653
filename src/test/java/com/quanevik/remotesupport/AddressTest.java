/*
 * Checks, under Robolectric, how NetworkUtils.safeParseURL completes a typed address and how
 * Session.setServerAddress stores one.
 */
package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanevik.remotesupport.clients.NetworkUtils;
import com.quanevik.remotesupport.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a typed or linked server address becomes the address the app talks to. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	private static String complete(String typed) {
		return NetworkUtils.safeParseURL(typed).getCompleteURL();
	}

	@Test
	public void typedAddressGetsItsSchemeAndPortAndLosesItsPath() {
		// A bare host gets https and 443. A path and surrounding spaces are cut. A lone port 80
		// implies http. A scheme-relative address with 8443 stays https. A non-numeric port falls
		// back to https:443. An address with no host parses to null.
		assertEquals("https://help.example:443", complete("help.example"));
		assertEquals("http://help.example:80", complete(" http://help.example/queue/join "));
		assertEquals("http://help.example:80", complete("help.example:80"));
		assertEquals("https://help.example:8443", complete("//help.example:8443/"));
		assertEquals("http://help.example:8080", complete("http://help.example:8080"));
		assertEquals("https://help.example:443", complete("help.example:none"));
		assertNull(NetworkUtils.safeParseURL("https:///"));
		assertNull(NetworkUtils.extractDomainFrom(null));
		assertEquals("help.example", NetworkUtils.extractDomainFrom("https://help.example:8443/x"));
	}

	@Test
	public void defaultPortIsDroppedFromTheSessionsAddress() {
		// Only a port that is the default for its scheme is dropped: 80 for http, 443 for https;
		// 8443 is kept.
		Session session = new Session();
		session.setServerAddress("http://help.example:80");
		assertEquals("http://help.example", session.getServerAddress());
		session.setServerAddress("https://help.example:443");
		assertEquals("https://help.example", session.getServerAddress());
		session.setServerAddress("https://help.example:8443");
		assertEquals("https://help.example:8443", session.getServerAddress());
	}
}
