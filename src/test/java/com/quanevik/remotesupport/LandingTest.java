/*
 * Tests the landing screen's two ways to reach a server, a support code and a typed address, and
 * how each one reports failure. A registered code or a valid address opens the confirm screen. An
 * unknown code turns the start button to the failure colour, and an address of only spaces does
 * nothing. A server of Kind.OLD answers /version but not /serverinfo.json, and it gets the too-old
 * message under whichever field was used.
 */
package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import com.quanevik.supportserver.SupportServer;

import org.junit.Test;

public class LandingTest extends AppTest {

	/**
	 * This works only while the background is a ColorDrawable; the failure check compares its
	 * colour with the resource colour.
	 */
	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void knownCodeOpensTheConfirmScreenOfTheServerItNames() {
		// The lookup answers this code with server.address(), and the title comes from
		// brandingName in /serverinfo.json.
		server.registerCode("482913");
		LandingActivity landing = startAtLanding();
		type(landing, R.id.codeField, "482913");
		click(landing, R.id.startCodeButton);

		ConfirmServerActivity confirm = next(ConfirmServerActivity.class);
		assertEquals("Example Helpdesk", text(confirm, R.id.serverTitle));
		assertEquals(server.address(), text(confirm, R.id.serverAddress));
	}

	@Test
	public void unknownCodeFlashesTheButtonAndStaysOnTheLandingScreen() {
		LandingActivity landing = startAtLanding();
		// This code is not registered, so /dns answers success false with a reason.
		type(landing, R.id.codeField, "000000");
		Button button = landing.findViewById(R.id.startCodeButton);
		button.performClick();

		int failure = landing.getResources().getColor(R.color.button_failure_background);
		waitFor("the failure colour", () -> background(button) == failure);
		// Only the colour signals the failure; the label still reads the start text.
		assertEquals(landing.getString(R.string.startButtom), button.getText().toString());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void codeOfAnOldServerShowsTooOldUnderTheCode() {
		// OLD still answers /version, but /serverinfo.json and the session API get 404.
		server.kind = SupportServer.Kind.OLD;
		server.registerCode("482913");
		LandingActivity landing = startAtLanding();
		type(landing, R.id.codeField, "482913");
		click(landing, R.id.startCodeButton);

		waitFor("the too-old error", () -> landing.findViewById(R.id.codeFieldError).getVisibility() == View.VISIBLE);
		assertEquals(landing.getString(R.string.tooOld), text(landing, R.id.codeFieldError));
	}

	@Test
	public void addressOpensTheConfirmScreen() {
		LandingActivity landing = startAtLanding();
		// The switch shows the address card in place of the code card.
		click(landing, R.id.switchButton);
		assertEquals(View.VISIBLE, landing.findViewById(R.id.urlCardView).getVisibility());
		assertEquals(View.GONE, landing.findViewById(R.id.codeCardView).getVisibility());

		// A path after the server part is dropped: for example, address()/some/page leads to a
		// confirm screen showing only scheme, host and port.
		type(landing, R.id.urlField, server.address() + "/some/page");
		click(landing, R.id.startURLButton);
		ConfirmServerActivity confirm = next(ConfirmServerActivity.class);
		assertEquals(server.address(), text(confirm, R.id.serverAddress));
	}

	@Test
	public void emptyAddressIsIgnored() throws Exception {
		LandingActivity landing = startAtLanding();
		click(landing, R.id.switchButton);
		type(landing, R.id.urlField, "   ");
		click(landing, R.id.startURLButton);

		// nothing is queued: a task queued after it runs at once
		SHCore.ASYNC_SERVICE.submit(() -> { }).get();
		// An address of three spaces counts as empty: no activity, no error and an unchanged
		// button.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(View.GONE, landing.findViewById(R.id.urlFieldError).getVisibility());
		assertEquals(landing.getString(R.string.startButtom), text(landing, R.id.startURLButton));
	}

	@Test
	public void oldServerAddressShowsTooOldUnderTheAddress() {
		server.kind = SupportServer.Kind.OLD;
		LandingActivity landing = startAtLanding();
		click(landing, R.id.switchButton);
		type(landing, R.id.urlField, server.address());
		click(landing, R.id.startURLButton);

		waitFor("the too-old error", () -> landing.findViewById(R.id.urlFieldError).getVisibility() == View.VISIBLE);
		assertEquals(landing.getString(R.string.tooOld), text(landing, R.id.urlFieldError));
		// The error shows only under the field that was used; the code field's error stays hidden.
		assertEquals(View.GONE, landing.findViewById(R.id.codeFieldError).getVisibility());
	}
}
