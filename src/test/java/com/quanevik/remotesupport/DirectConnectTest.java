/*
 * Tests that links opened from outside the app reach the right screen. A support-code link is
 * looked up and a server link is checked directly, and both end on the confirm screen showing that
 * server's address. A link to a port where nothing listens keeps the link screen in front until
 * its button is pressed. follow builds the VIEW intent with the BROWSABLE category, so the
 * activity is reached by the link rather than by its class name.
 */
package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quanevik.remotesupport.model.Session;
import com.quanevik.supportserver.SupportServer;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.net.InetAddress;
import java.net.ServerSocket;

// The JDK's own TLS, which the stand-in's certificate is made for, rather than Robolectric's Conscrypt
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DirectConnectTest extends AppTest {

	/** The intent a browser sends for a link. */
	private static Activity follow(String link) {
		return open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void codeLinkOpensTheConfirmScreenOfTheServerTheLookupNames() {
		// The server's /dns lookup answers only codes registered here, and it gives back
		// address(), which the confirm screen must then show.
		server.registerCode("482913");
		assertTrue(follow("https://apps.support-portal.example/join?code=482913") instanceof DirectConnectActivity);
		ConfirmServerActivity confirm = next(ConfirmServerActivity.class);
		assertEquals(server.address(), text(confirm, R.id.serverAddress));
	}

	@Test
	public void serverLinkOpensThatServersConfirmScreen() throws Exception {
		// true builds an HTTPS server with a self-signed certificate for 127.0.0.1.
		// trustOnThisDevice must run before the link is followed, so that HttpsURLConnection
		// accepts that certificate.
		SupportServer secure = new SupportServer(true);
		try {
			secure.trustOnThisDevice();
			follow("remotesupport://127.0.0.1:" + secure.port());
			ConfirmServerActivity confirm = next(ConfirmServerActivity.class);
			assertEquals(secure.address(), text(confirm, R.id.serverAddress));
			assertEquals("Example Helpdesk", text(confirm, R.id.serverTitle));
		} finally {
			// Stopping in finally frees this extra server's port even when an assertion fails.
			secure.stop();
		}
	}

	@Test
	public void linkToAServerThatDoesNotAnswerStaysAndItsButtonGoesToTheLandingScreen() throws Exception {
		int port;
		// Binding port 0 takes a free loopback port, and closing the socket at once leaves nothing
		// listening there, so connecting to it is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		Activity direct = follow("remotesupport://127.0.0.1:" + port);
		waitFor("the failure", () -> SHCore.sessionModel.getConnectionState() == Session.ConnectionState.ConnectFailed);
		// Once the failure state is reached, no other activity has been started: the link screen
		// stays.
		assertNull(shadowOf(app()).getNextStartedActivity());

		// This button is the only way on from the failed link, and it leads to the landing screen.
		click(direct, R.id.connectSwitchButton);
		next(LandingActivity.class);
	}
}
