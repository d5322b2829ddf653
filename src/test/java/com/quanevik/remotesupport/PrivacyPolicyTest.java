/*
 * Checks the privacy policy bottom sheet opened from the landing screen. It must still show with
 * its page loaded after the screen turns, and its button must remove it. Each lookup goes through
 * the ModalBottomSheet tag, because after turn the activity and its fragment manager are new
 * objects.
 */
package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quanevik.remotesupport.views.PrivacyPolicyView;

import org.junit.Test;

public class PrivacyPolicyTest extends AppTest {

	@Test
	public void landingLinkOpensTheSheetWithThePageThatATurnKeepsAndItsButtonClosesIt() {
		LandingActivity landing = startAtLanding();
		click(landing, R.id.privacyURLText);

		PrivacyPolicyView shown = (PrivacyPolicyView) landing.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
		assertTrue(shown.getDialog().isShowing());

		// the screen turns: Android makes the sheet anew, with its page
		LandingActivity turned = (LandingActivity) turn(landing);
		PrivacyPolicyView sheet = (PrivacyPolicyView) turned.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
		assertTrue(sheet.getDialog().isShowing());
		WebView page = sheet.getView().findViewById(R.id.privacyPolicyWebView);
		assertEquals("https://vendor.example/remote-support-mobile-application-privacy-policy", shadowOf(page).getLastLoadedUrl());

		sheet.getView().findViewById(R.id.course_button).performClick();
		// Removal is not immediate, so the test waits for the tag to vanish before checking that
		// the fragment is no longer added.
		waitFor("the sheet to close", () -> turned.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet") == null);
		assertFalse(sheet.isAdded());
	}
}
