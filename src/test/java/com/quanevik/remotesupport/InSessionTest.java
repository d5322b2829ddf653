/*
 * Drives the in-session screen against the test server from queueing to the end. It covers session
 * creation with the device info, the queue password prompt, chat both ways with bubble grouping,
 * resending a refused message, a picked picture, screen-sharing consent with the foreground
 * capture service, resuming a stored session after a restart, and ending from either side.
 * joinTheQueue is the shared start, and it returns only once the server holds a session. connect,
 * say, askForScreenSharing, end and received all act on that latest session.
 */
package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.services.NotificationUtils;
import com.quanevik.remotesupport.services.ScreenCaptureService;
import com.quanevik.remotesupport.views.ChatBubbleView;
import com.quanevik.remotesupport.views.ImageChatBubbleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public class InSessionTest extends AppTest {

	/** From the landing screen to the queue of a server that asks for no disclaimer or details. */
	private InSessionActivity joinTheQueue() {
		ConfirmServerActivity confirm = connectByAddress(startAtLanding());
		click(confirm, R.id.connectButton);
		InSessionActivity session = next(InSessionActivity.class);
		// This wait matters because the server's connect, say and end dereference latest, which
		// stays null until the app's session/new request arrives.
		waitFor("the new session", () -> server.latest() != null);
		return session;
	}

	/**
	 * A null result means no cookie is stored, which tells a forgotten session from one the app
	 * will resume.
	 */
	private static String storedCookie() {
		return app().getSharedPreferences("group.com.quanevik", Context.MODE_PRIVATE).getString("sessionCookie", null);
	}

	@Test
	public void sessionIsCreatedWithTheDeviceInfoQueuesThenConnectsAndShowsALostConnection() throws Exception {
		InSessionActivity session = joinTheQueue();
		// The server keeps the session/new body as request, so the device info the app sent can be
		// read back from it.
		JsonObject device = server.latest().request.getAsJsonObject("deviceInfo");
		assertEquals("Android", device.get("clientType").getAsString());
		assertEquals(Session.deviceToken, device.get("deviceToken").getAsString());
		assertEquals(session.getString(R.string.waitingInQueue), text(session, R.id.connectionStateText));

		// connect only sets fields on the latest session. The app sees them through its next
		// status and tech requests, hence the waits that follow.
		server.connect("Grace", Base64.getEncoder().encodeToString(png(32, 32)));
		waitFor("the technician's name", () -> text(session, R.id.technicianName).equals("Grace"));
		waitFor("the connection", () -> text(session, R.id.connectionStateText).equals(session.getString(R.string.connectedToTechnician)));
		assertNotNull(((ImageView) session.findViewById(R.id.technicianImageView)).getDrawable());

		View notice = session.findViewById(R.id.connectionDownText);
		assertEquals(View.GONE, notice.getVisibility());
		// While down is set, every session API request answers 503, and the notice must appear.
		// Clearing it lets the next request succeed, and the notice must hide again.
		server.down = true;
		waitFor("the connection notice", () -> notice.getVisibility() == View.VISIBLE);
		server.down = false;
		waitFor("the notice to go", () -> notice.getVisibility() == View.GONE);
	}

	@Test
	public void queuePasswordIsAskedForAndAWrongOneIsSaidToBeWrong() {
		// With a password set, session/new answers success false and creates no session unless the
		// request carries the same password.
		server.requireQueuePassword("sesame");
		ConfirmServerActivity confirm = connectByAddress(startAtLanding());
		click(confirm, R.id.connectButton);
		InSessionActivity session = next(InSessionActivity.class);

		waitFor("the prompt", () -> ShadowDialog.getLatestDialog() != null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(session.getString(R.string.queuePasswordRequired), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		((EditText) prompt.findViewById(R.id.queuePasswordField)).setText("open");
		((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A wrong password brings a new dialog, so waiting for a latest dialog other than prompt
		// tells the second prompt from the first.
		waitFor("the prompt again", () -> ShadowDialog.getLatestDialog() != prompt);
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals(session.getString(R.string.queuePasswordIncorrect), ((TextView) again.findViewById(android.R.id.message)).getText().toString());
		// The refused attempt must not have created a session on the server.
		assertEquals(0, server.sessionCount());
		((EditText) again.findViewById(R.id.queuePasswordField)).setText("sesame");
		((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor("the new session", () -> server.sessionCount() == 1);
		// The accepted session/new request carried the field the server compared.
		assertEquals("sesame", server.latest().request.get("queuePassword").getAsString());
	}

	@Test
	public void chatGoesBothWaysAndARunOfOneSenderIsGrouped() {
		InSessionActivity session = joinTheQueue();
		server.connect("Grace", null);
		type(session, R.id.messageField, "My printer is offline");
		click(session, R.id.sendButton);
		// chat/put adds each message the person sent to received, so a count of 1 shows one
		// delivery.
		waitFor("the message at the server", () -> server.received().size() == 1);
		assertEquals("My printer is offline", server.received().get(0).get("content").getAsString());
		// The field must be emptied once the message has gone.
		assertEquals("", text(session, R.id.messageField));

		server.say("Let's have a look.");
		server.say("Is it switched on?");
		server.say("And plugged in?");
		LinearLayout chat = session.findViewById(R.id.chatLayout);
		// say queues each line in undelivered. The status and chat/get answers hand that queue
		// over and then clear it, so each line reaches the app once: one own bubble plus three
		// from the technician gives 4 children.
		waitFor("the technician's messages", () -> chat.getChildCount() == 4);

		ChatBubbleView mine = (ChatBubbleView) chat.getChildAt(0);
		assertTrue(mine.user);
		assertEquals(ChatBubbleView.TYPE_ONLY, mine.type);
		// Three technician messages in a row form one run, FIRST, MIDDLE and LAST, while the lone
		// own message before them is ONLY.
		int[] run = {ChatBubbleView.TYPE_FIRST, ChatBubbleView.TYPE_MIDDLE, ChatBubbleView.TYPE_LAST};
		for (int i = 0; i < 3; i++) {
			ChatBubbleView bubble = (ChatBubbleView) chat.getChildAt(i + 1);
			assertEquals(false, bubble.user);
			assertEquals(run[i], bubble.type);
		}
		// The text sits in the bubble's first child, and the last bubble holds the last line said,
		// so the order is kept.
		assertEquals("And plugged in?", ((TextView) ((ChatBubbleView) chat.getChildAt(3)).getChildAt(0)).getText().toString());
	}

	@Test
	public void messageTheServerRefusesIsHeldAndSentAgain() {
		InSessionActivity session = joinTheQueue();
		// The next single chat/put answers success false without storing anything. The message
		// arrives only if the app sends it again, and exactly one copy must be received.
		server.refuseChatPuts(1);
		type(session, R.id.messageField, "Hello?");
		click(session, R.id.sendButton);
		waitFor("the message, sent again", () -> server.received().size() == 1);
		assertEquals("Hello?", server.received().get(0).get("content").getAsString());
	}

	@Test
	public void pickedPictureIsSentAsAChatImageAndShown() throws Exception {
		InSessionActivity session = joinTheQueue();
		click(session, R.id.pictureButton);
		// The picture button starts an activity for result; its intent is replayed below with a
		// picked picture.
		ShadowActivity.IntentForResult pick = shadowOf(session).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

		Uri picture = Uri.parse("content://com.example.photos/42");
		byte[] file = png(400, 300);
		// Registering bytes for this content URI lets the app's content resolver open the picked
		// picture without any real provider.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(file));
		// RESULT_OK with the URI as data is the answer a picker gives.
		shadowOf(session).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

		waitFor("the picture at the server", () -> server.received().size() == 1);
		// ImageIO.read returns null for bytes it can't read as an image, so a non-null result
		// shows a readable picture was uploaded, whatever size or format the app chose.
		byte[] sent = Base64.getDecoder().decode(server.received().get(0).get("imageBase64").getAsString());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(sent)));
		LinearLayout chat = session.findViewById(R.id.chatLayout);
		assertTrue(chat.getChildAt(0) instanceof ImageChatBubbleView);
	}

	@Test
	public void screenSharingRequestAsksForConsentAndStartsTheCaptureInTheForeground() {
		InSessionActivity session = joinTheQueue();
		// These values go out in the next status answer as suggestedDelayMS and jpegLevel.
		// askForScreenSharing sets a flag that status reports once and then clears.
		server.jpegLevel = 55;
		server.suggestedDelayMS = 400;
		server.askForScreenSharing();

		MediaProjectionManager projections = (MediaProjectionManager) app().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// The consent screen is matched by component because other activities may be started
		// first. peek leaves it queued for the get that follows.
		ComponentName consentScreen = projections.createScreenCaptureIntent().getComponent();
		waitFor("the consent prompt", () -> {
			ShadowActivity.IntentForResult started = shadowOf(session).peekNextStartedActivityForResult();
			return started != null && consentScreen.equals(started.intent.getComponent());
		});
		ShadowActivity.IntentForResult consent = shadowOf(session).getNextStartedActivityForResult();
		// By the time consent is asked for, the status values must already be in the capture
		// settings.
		assertEquals(55, Session.captureSettings.jpegEncodeLevel);
		assertEquals(400, Session.captureSettings.fpsDelayMS);

		// Granting consent must start the capture service with the server address and the session
		// cookie as extras.
		shadowOf(session).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(ScreenCaptureService.class.getName(), start.getComponent().getClassName());
		assertEquals(server.address(), start.getStringExtra("SERVER"));
		assertEquals(server.latest().cookie, start.getStringExtra("SESSION"));

		// The service is built from the very intent the app sent, and its start command must put
		// it in the foreground with the screen-sharing notification.
		ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1).get();
		assertEquals(NotificationUtils.NOTIFICATION_SCREENSHARING_ID, shadowOf(service).getLastForegroundNotificationId());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(session.getString(R.string.screenSharingNotificationDescription), notification.extras.getString(Notification.EXTRA_TEXT));

		server.connect("Grace", null);
		// Each poll takes one started-service intent, so intents without CONNECTED are skipped
		// until the app tells the service that the technician has connected.
		waitFor("the capture to hear of the technician", () -> {
			Intent told = shadowOf(app()).getNextStartedService();
			return told != null && told.getBooleanExtra("CONNECTED", false);
		});
	}

	@Test
	public void laterStartWithAStoredSessionGoesBackIntoIt() throws Exception {
		joinTheQueue();
		// The cookie is awaited before the restart, because only a stored cookie can lead back
		// into the session.
		waitFor("the cookie to be stored", () -> storedCookie() != null);

		newProcess();
		startAtLanding();
		// With the cookie still stored, the landing screen goes straight on to the session screen.
		InSessionActivity session = next(InSessionActivity.class);
		server.connect("Grace", null);
		waitFor("the technician's name", () -> text(session, R.id.technicianName).equals("Grace"));
		// A count of 1 shows the app resumed the old session by its cookie rather than sending
		// session/new again.
		assertEquals(1, server.sessionCount());
	}

	@Test
	public void endingTheSessionFinishesItForgetsItsCookieAndOffersReconnectOrANewSession() {
		InSessionActivity session = joinTheQueue();
		waitFor("the cookie to be stored", () -> storedCookie() != null);
		click(session, R.id.endButton);
		EndOfSessionActivity end = next(EndOfSessionActivity.class);
		// The end button sends finish, which marks the session ended, and the app must also drop
		// the stored cookie.
		assertTrue(server.latest().ended);
		assertNull(storedCookie());

		click(end, R.id.reconnectButton);
		next(InSessionActivity.class);
		// With the cookie gone, reconnecting creates a second session rather than resuming the
		// first.
		waitFor("a second session", () -> server.sessionCount() == 2);

		// end marks the second session ended, and the app learns this through status and opens a
		// new end screen.
		server.end();
		EndOfSessionActivity endedByServer = next(EndOfSessionActivity.class);
		assertNotSame(end, endedByServer);
		assertTrue(server.latest().ended);
		click(endedByServer, R.id.startNewSessionButton);
		// Starting a new session from there leads back to the confirm screen.
		next(ConfirmServerActivity.class);
	}
}
