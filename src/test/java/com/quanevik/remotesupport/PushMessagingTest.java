/*
 * Checks push messaging: the landing screen must obtain a device token. A message given to
 * QuaneVikFirebaseService with the quanevik-title and quanevik-message data keys must become a
 * notification under the messages id, and a tap on it opens the landing screen. The service is
 * built and created directly, and onMessageReceived is called with a hand-made message.
 */
package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.services.NotificationUtils;
import com.quanevik.remotesupport.services.QuaneVikFirebaseService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PushMessagingTest extends AppTest {

	@Test
	public void landingFetchesTheTokenAndAPushedMessageIsNotifiedAndOpensTheLandingScreen() {
		startAtLanding();
		// Session.deviceToken must be filled by the landing screen; it is awaited rather than
		// asserted at once.
		waitFor("the device token", () -> Session.deviceToken != null);

		QuaneVikFirebaseService service = Robolectric.buildService(QuaneVikFirebaseService.class).create().get();
		service.onMessageReceived(new RemoteMessage(Map.of("quanevik-title", "Your technician", "quanevik-message", "Are you still there?")));

		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(NotificationUtils.NOTIFICATION_MESSAGES_ID);
		assertNotNull(notification);
		assertEquals("Your technician", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Are you still there?", notification.extras.getString(Notification.EXTRA_TEXT));
		// The intent saved in the content PendingIntent is what a tap on the notification would
		// launch.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LandingActivity.class.getName(), opens.getComponent().getClassName());
	}
}
