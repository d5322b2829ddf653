package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;


import com.google.gson.JsonObject;
import com.quanevik.remotesupport.views.PrivacyPolicyView;

import org.junit.Test;

public class ConfirmServerTest extends AppTest {

	@Test
	public void confirmScreenShowsTheBrandingAndConnectGoesToTheDisclaimer() {
		server.disclaimer = "Sessions may be recorded.";
		server.privacyPolicyURL = server.address() + "/privacy";
		// connectByAddress returns only after the confirm screen has finished its own check of the
		// server.
		ConfirmServerActivity confirm = connectByAddress(startAtLanding());

		assertEquals("Example Helpdesk", text(confirm, R.id.serverTitle));
		assertEquals(server.address(), text(confirm, R.id.serverAddress));
		assertEquals(Color.parseColor("#2E7D32"), ((ColorDrawable) confirm.findViewById(R.id.bannerCardView).getBackground()).getColor());
		assertNotNull(((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.brandingImageView)).getDrawable()).getBitmap());

		// The policy link opens a bottom sheet tagged ModalBottomSheet, whose web view loads the
		// server's privacy URL; it is dismissed before Connect is clicked.
		click(confirm, R.id.servicePrivacyPolicy);
		PrivacyPolicyView sheet = (PrivacyPolicyView) confirm.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
		assertEquals(server.privacyPolicyURL, shadowOf((WebView) sheet.getView().findViewById(R.id.privacyPolicyWebView)).getLastLoadedUrl());
		sheet.dismiss();

		click(confirm, R.id.connectButton);
		DisclaimerActivity disclaimer = next(DisclaimerActivity.class);
		assertEquals("Sessions may be recorded.", text(disclaimer, R.id.disclaimerTextView));
	}

	@Test
	public void backFromTheConfirmScreenForgetsTheServer() throws Exception {
		ConfirmServerActivity confirm = connectByAddress(startAtLanding());
		confirm.getOnBackPressedDispatcher().onBackPressed();
		next(LandingActivity.class);
		// Going back removes serverAddress from the stored preferences.
		assertNull(app().getSharedPreferences("group.com.quanevik", Context.MODE_PRIVATE).getString("serverAddress", null));

		newProcess();
		startAtLanding();
		// With nothing remembered, a later start stays on the landing screen and starts no other
		// activity, unlike laterStartGoesStraightToTheRememberedServer.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void acceptingTheDisclaimerGoesToTheDetailsWhoseAnswersGoWithTheNewSession() {
		server.disclaimer = "Sessions may be recorded.";
		server.detailsLabels = new String[]{"Name", "Phone"};
		ConfirmServerActivity confirm = connectByAddress(startAtLanding());
		click(confirm, R.id.connectButton);
		DisclaimerActivity disclaimer = next(DisclaimerActivity.class);
		click(disclaimer, R.id.acceptDisclaimerButton);

		DetailsActivity details = next(DetailsActivity.class);
		LinearLayout fields = details.findViewById(R.id.detailsLayout);
		assertEquals(2, fields.getChildCount());
		// Stopping and restarting the details screen must not add its fields a second time.
		leaveAndComeBack(details);
		assertEquals(2, fields.getChildCount());
		((EditText) fields.getChildAt(0)).setText("Ada Lovelace");
		((EditText) fields.getChildAt(1)).setText("555 0100");
		// The details screen's submit button reuses the id acceptDisclaimerButton.
		click(details, R.id.acceptDisclaimerButton);

		next(InSessionActivity.class);
		waitFor("the new session", () -> server.latest() != null);
		JsonObject request = server.latest().request;
		// The session request carries the labels and the typed answers as two arrays in matching
		// order.
		assertEquals("[\"Name\",\"Phone\"]", request.get("detailsKeys").toString());
		assertEquals("[\"Ada Lovelace\",\"555 0100\"]", request.get("detailsValues").toString());
	}

	@Test
	public void laterStartGoesStraightToTheRememberedServer() throws Exception {
		connectByAddress(startAtLanding());

		// The address was never dropped by a back press, so after a new process the landing screen
		// goes straight on to the confirm screen.
		newProcess();
		startAtLanding();
		ConfirmServerActivity confirm = next(ConfirmServerActivity.class);
		assertEquals("Example Helpdesk", text(confirm, R.id.serverTitle));
		assertEquals(server.address(), text(confirm, R.id.serverAddress));
	}
}
