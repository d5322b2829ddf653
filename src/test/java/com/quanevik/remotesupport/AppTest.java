package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.quanevik.remotesupport.model.CaptureSettings;
import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.model.SessionController;
import com.quanevik.remotesupport.model.SessionViewModel;
import com.quanevik.remotesupport.utils.PrefManager;
import com.quanevik.supportserver.SupportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Runs the app as Android starts it, against the support-server stand-in. Each test begins as a
 * new process of the app would: the app's process-wide state is set back to what it starts with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected SupportServer server;
	/** Android's record of each activity that open() started. */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Before
	public void startTheServer() throws Exception {
		resetTheProcess();
		server = new SupportServer();
		System.setProperty("remotesupport.dnsURL", server.address() + "/dns");
	}

	@After
	public void stopTheServer() throws Exception {
		endTheProcess();
		server.stop();
	}

	/** The app's process ends and a new one starts: stored preferences stay. */
	protected static void newProcess() throws Exception {
		endTheProcess();
		resetTheProcess();
	}

	/** Every SessionController stops polling once its session has ended; their answers are let in. */
	private static void endTheProcess() throws Exception {
		Field state = Session.class.getDeclaredField("connectionState");
		state.setAccessible(true);
		state.set(SHCore.sessionModel, Session.ConnectionState.SessionEnded);
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The polls that are due by now have run: those that come later in a session's queue wait for them
		for (Activity activity : controllers.keySet()) {
			if (activity instanceof InSessionActivity)
				pollsOf((InSessionActivity) activity).submit(() -> {}).get();
		}
		// Requests run one after another: once one sent now is answered, those still out were too
		boolean[] answered = {false};
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				answered[0] = true;
			}
		}.execute();
		waitFor("the requests still out", () -> answered[0]);
	}

	private static ExecutorService pollsOf(InSessionActivity activity) throws Exception {
		Field controller = InSessionActivity.class.getDeclaredField("sessionController");
		controller.setAccessible(true);
		Field queue = SessionController.class.getDeclaredField("monitorQueue");
		queue.setAccessible(true);
		return (ExecutorService) queue.get(controller.get(activity));
	}

	/** Sets the app's process-wide state back to what a new process starts with. */
	private static void resetTheProcess() throws Exception {
		copyFields(new Session(), SHCore.sessionModel);
		copyFields(new SessionViewModel(SHCore.sessionModel), SHCore.sessionViewModel);
		copyFields(new CaptureSettings(), Session.captureSettings);
		Session.deviceToken = null;
		AbstractSessionModelActivity.activeActivity = null;
		controllers.clear();
		if (CookieHandler.getDefault() instanceof CookieManager)
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
	}

	private static void copyFields(Object from, Object to) throws IllegalAccessException {
		for (Field field : to.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(to, field.get(from));
			}
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app's launcher activity, as found in the manifest. */
	protected static Activity startTheApp() {
		return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** A start of the app after the first: the welcome slides were seen, so it opens the landing screen. */
	protected static LandingActivity startAtLanding() {
		new PrefManager(app()).setFirstTimeLaunch(false);
		startTheApp();
		return next(LandingActivity.class);
	}

	/** Opens the activity that Android resolves the intent to. */
	@SuppressWarnings("unchecked")
	protected static Activity open(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("nothing handles " + intent, info);
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen turns: Android makes its activity anew, from what the old one saved. */
	protected static Activity turn(Activity activity) {
		ActivityController<? extends Activity> controller = controllers.remove(activity);
		controller.recreate();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The person goes to another app and comes back: the activity stops and starts again. */
	protected static void leaveAndComeBack(Activity activity) {
		controllers.get(activity).pause().stop().restart().resume();
	}

	/** Waits for the app to start an activity, checks that it is the expected one, and opens it. */
	protected static <T extends Activity> T next(Class<T> expected) {
		waitFor("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return expected.cast(open(intent));
	}

	/** Runs the main thread's work until the condition holds, for at most 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A picture of one colour, as a PNG file. */
	protected static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, 0x3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The landing screen's address card, used with the stand-in's address. */
	protected ConfirmServerActivity connectByAddress(LandingActivity landing) {
		click(landing, R.id.switchButton);
		type(landing, R.id.urlField, server.address());
		click(landing, R.id.startURLButton);
		ConfirmServerActivity confirm = next(ConfirmServerActivity.class);
		// as a person reads the screen before pressing Connect, its own check of the server ends
		waitFor("the confirm screen's check", () -> SHCore.sessionModel.serverAddressVerified != null);
		return confirm;
	}
}
