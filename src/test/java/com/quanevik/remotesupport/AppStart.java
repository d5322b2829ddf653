package com.quanevik.remotesupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.quanevik.remotesupport.services.NotificationUtils;
import com.quanevik.remotesupport.services.QuaneVikFirebaseService;
import com.quanevik.remotesupport.services.ScreenCaptureService;
import com.quanevik.remotesupport.views.ChatBubbleView;
import com.quanevik.supportserver.SupportServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;

/**
 * Starts the app as Android does, from the launcher activity that its manifest names, against the
 * support-server stand-in, and prints each screen it shows. The steps, given as
 * -Dsteps="step; step; ...", act as the person and as the technician:
 * <pre>
 *   click ID | type ID TEXT | back | allow | link URI | push TITLE|TEXT | restart | turn | away | wait
 *   tech connect NAME | tech say TEXT | tech share | tech end | tech password WORD
 *   server disclaimer TEXT | server details LABEL,LABEL | server old
 * </pre>
 * IDs are those printed beside the views, and {server} stands for the stand-in's address; "allow" answers the app's last request to another
 * screen (a picture to send, or consent to capture the screen). The support code 123456 names
 * the stand-in. Not a test: it runs only when named, with -Dtest=AppStart.
 */
public class AppStart extends AppTest {
	private final PrintStream console = System.out;
	private Activity screen;
	/** What happened beside the screen, told after it. */
	private final StringBuilder notes = new StringBuilder();

	@Test
	public void run() throws Exception {
		// the app's own log stays out of the screens, to the end of the run
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		server.registerCode("123456");
		console.println("Support-server stand-in at " + server.address() + ", support code 123456");
		screen = startTheApp();
		settle();
		show("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isBlank()) {
				step = step.trim().replace("{server}", server.address());
				act(step);
				settle();
				show(step);
			}
		}
	}

	private void act(String step) throws Exception {
		String[] words = step.split(" ", 3);
		String rest = step.substring(words[0].length()).trim();
		switch (words[0]) {
			case "click": view(rest).performClick(); break;
			case "type": ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : ""); break;
			case "back": ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed(); break;
			case "allow": allow(); break;
			case "link": screen = open(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)); break;
			case "push": push(rest.split("\\|", 2)); break;
			case "restart": newProcess(); screen = startTheApp(); break;
			case "turn": screen = turn(screen); break;
			case "away": leaveAndComeBack(screen); break;
			case "wait": break;
			case "tech": technician(words[1], words.length > 2 ? words[2] : ""); break;
			case "server": server(words[1], words.length > 2 ? words[2] : ""); break;
			default: throw new IllegalArgumentException("no such step: " + step);
		}
	}

	private void technician(String action, String argument) {
		switch (action) {
			case "connect": server.connect(argument, null); break;
			case "say": server.say(argument); break;
			case "share": server.askForScreenSharing(); break;
			case "end": server.end(); break;
			case "password": server.requireQueuePassword(argument); break;
			default: throw new IllegalArgumentException("no such technician step: " + action);
		}
	}

	private void server(String setting, String value) {
		switch (setting) {
			case "disclaimer": server.disclaimer = value; break;
			case "details": server.detailsLabels = value.split(","); break;
			case "old": server.kind = SupportServer.Kind.OLD; break;
			default: throw new IllegalArgumentException("no such server setting: " + setting);
		}
	}

	/** Answers the latest request for another screen's result: a picture, or consent to capture. */
	private void allow() throws Exception {
		ShadowActivity.IntentForResult request;
		do {
			request = shadowOf(screen).getNextStartedActivityForResult();
		} while (request != null && request.requestCode < 0);
		if (request == null)
			throw new IllegalStateException("the app asked for nothing");

		Intent answer = new Intent();
		if (Intent.ACTION_GET_CONTENT.equals(request.intent.getAction())) {
			Uri picture = Uri.parse("content://pictures/1");
			byte[] file = png(320, 240);
			shadowOf(app().getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(file));
			answer.setData(picture);
		}
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);

		Intent start = shadowOf(app()).getNextStartedService();
		if (start != null && start.getComponent().getClassName().equals(ScreenCaptureService.class.getName())) {
			ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1).get();
			Notification notification = shadowOf(service).getLastForegroundNotification();
			notes.append("  (screen capture runs in the foreground: \"").append(notification.extras.getString(Notification.EXTRA_TEXT)).append("\")\n");
		}
	}

	private void push(String[] titleAndText) {
		QuaneVikFirebaseService service = Robolectric.buildService(QuaneVikFirebaseService.class).create().get();
		service.onMessageReceived(new RemoteMessage(Map.of("quanevik-title", titleAndText[0], "quanevik-message", titleAndText[1])));
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(NotificationUtils.NOTIFICATION_MESSAGES_ID);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		notes.append("  (notification: \"").append(notification.extras.getString(Notification.EXTRA_TITLE)).append("\" \"")
				.append(notification.extras.getString(Notification.EXTRA_TEXT)).append("\", opens ").append(opens.getComponent().getShortClassName()).append(")\n");
	}

	/** Lets the app work for a while, opening each screen it starts. */
	private void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			// the main thread's clock runs as a device's would
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent started = shadowOf(app()).getNextStartedActivity();
			if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app().getPackageName()))
				screen = open(started);
			else if (started != null)
				notes.append("  (the app asks another app's screen for ").append(started.getAction() != null ? started.getAction()
						: started.getComponent().getShortClassName()).append("; the step allow answers it)\n");
			Thread.sleep(20);
		}
	}

	/** The view with this id on the dialog in front, else on the screen. */
	private View view(String id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (String where : new String[]{app().getPackageName(), "android"}) {
			int number = app().getResources().getIdentifier(id, "id", where);
			View found = dialog != null && dialog.isShowing() && number != 0 ? dialog.findViewById(number) : null;
			if (found == null && number != 0)
				found = screen.findViewById(number);
			if (found != null)
				return found;
		}
		// a field with no id of its own, such as a detail the server asks for, by its hint
		View found = withHint(screen.getWindow().getDecorView(), id);
		if (found != null)
			return found;
		throw new IllegalArgumentException("no view " + id + " on this screen");
	}

	private static View withHint(View view, String hint) {
		if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint())))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withHint(((ViewGroup) view).getChildAt(i), hint);
				if (found != null)
					return found;
			}
		return null;
	}

	private void show(String step) {
		console.println("==== " + step + "  ->  " + screen.getClass().getSimpleName() + " ====");
		print(screen.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			console.println("  ---- in front ----");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		console.print(notes);
		notes.setLength(0);
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = "";
		try {
			if (view.getId() != View.NO_ID)
				id = "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
		} catch (RuntimeException generatedId) {
			// a view given an id at run time
		}

		if (view instanceof ChatBubbleView) {
			ChatBubbleView bubble = (ChatBubbleView) view;
			View content = bubble.getChildAt(0);
			String kind = new String[]{"ONLY", "FIRST", "MIDDLE", "LAST"}[bubble.type];
			console.println(indent + (bubble.user ? "you" : "technician") + " (" + kind + "): "
					+ (content instanceof TextView ? "\"" + ((TextView) content).getText() + "\"" : "a picture"));
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().toString();
			if (!text.isEmpty() || !id.isEmpty() || view instanceof EditText) {
				String hint = text.isEmpty() && view instanceof EditText && textView.getHint() != null ? " (hint: " + textView.getHint() + ")" : "";
				String colour = view.getBackground() instanceof ColorDrawable
						? String.format(" on #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF) : "";
				console.println(indent + id + view.getClass().getSimpleName().replace("AppCompat", "") + " \"" + text + "\"" + hint + colour);
			}
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			console.println(indent + id + "a picture");
		} else if (view instanceof WebView) {
			console.println(indent + id + "page " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent);
		}
	}
}
