/*
 * Shows a running support session, from the queue to the chat with the technician. onCreate wires
 * the buttons, registers this activity as the StateListener of sessionViewModel, and only then
 * starts the session through a new SessionController. The listener methods answer with screen
 * changes, dialogs and system prompts. Two results come back through onActivityResult under their
 * request codes: a picked picture, and consent to capture the screen. The consent starts
 * ScreenCaptureService, and from then on each connection-state change is passed on to that service
 * until the session ends.
 */
package com.quanevik.remotesupport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.model.SessionController;
import com.quanevik.remotesupport.model.SessionViewModel;
import com.quanevik.remotesupport.services.ScreenCaptureService;
import com.quanevik.remotesupport.utils.Thumbnailer;
import com.quanevik.remotesupport.views.ChatBubbleView;
import com.quanevik.remotesupport.views.ImageChatBubbleView;
import com.quanevik.remotesupport.views.TextChatBubbleView;

import java.io.IOException;

/**
 * The screen of a running session: the queue, then the chat with the technician, and the
 * prompts that the server asks for.
 */
public class InSessionActivity extends AbstractSessionModelActivity implements SessionViewModel.StateListener {
	/**
	 * Request codes that tell apart the two results arriving in onActivityResult: consent to
	 * capture the screen, and a picture chosen in another app.
	 */
	private static final int REQUEST_SCREEN_CAPTURE = 1;
	private static final int REQUEST_PICTURE = 2;

	/**
	 * Created in onCreate; the end button, the send and picture paths, and the password dialog all
	 * act on this one controller.
	 */
	private SessionController sessionController;
	private LinearLayout chatLayout;
	/**
	 * Set only after consent has started the capture service, and cleared on SessionEnded; while
	 * it holds, newConnectionState passes each connected or waiting state on to the service.
	 */
	private boolean screenCaptureStarted = false;

	@Override
	protected void performBack() {
		// Do nothing: a running session is left by the end button
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_session);

		chatLayout = findViewById(R.id.chatLayout);

		EditText messageField = findViewById(R.id.messageField);
		findViewById(R.id.sendButton).setOnClickListener((v) -> {
			sendMessage(messageField);
		});
		findViewById(R.id.pictureButton).setOnClickListener((v) -> {
			pickPicture();
		});
		findViewById(R.id.endButton).setOnClickListener((v) -> {
			sessionController.switchToEnded();
		});

		// The listener is registered before startSession, so any state notice that starting the
		// session produces already reaches this activity.
		sessionViewModel.setStateListener(this);
		sessionController = new SessionController();
		sessionController.startSession(sessionModel, sessionViewModel);
	}

	private void sendMessage(EditText messageField) {
		String message = messageField.getText().toString();
		// A message that is empty or only whitespace is dropped and the field keeps its text;
		// otherwise the message is sent untrimmed.
		if (message.trim().length() == 0)
			return;
		sessionController.sendChatMessage(message);
		// The person's own message is shown at once as a user bubble, and the field is emptied
		// only after it has been sent.
		addBubble(new TextChatBubbleView(this, true, message));
		messageField.setText("");
	}

	private void pickPicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result starts nothing; for a refused capture, screenCaptureStarted
		// stays false, so later state changes are not forwarded.
		if (resultCode != RESULT_OK || data == null)
			return;

		if (requestCode == REQUEST_SCREEN_CAPTURE) {
			// The service learns at start whether a technician is already connected; later changes
			// reach it through newConnectionState.
			boolean connected = sessionModel.isConnectionState(Session.ConnectionState.SessionStarted);
			ContextCompat.startForegroundService(this, ScreenCaptureService.getStartIntent(this, resultCode, data,
					sessionModel.getServerAddress(), sessionModel.sessionCookieValue, connected));
			screenCaptureStarted = true;
		} else if (requestCode == REQUEST_PICTURE) {
			try {
				// The picked picture is shrunk by Thumbnailer and handed to the controller; no
				// bubble is added here.
				sessionController.processScreenshotPicked(Thumbnailer.getThumbnail(this, data.getData()));
			} catch (IOException e) {
				// When the picture can't be read, only the stack trace is printed, and nothing is
				// sent or shown.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Consecutive bubbles of one sender form a run: the one before the new bubble opens the run
	 * or stays inside it, and the new one closes it.
	 */
	private void addBubble(ChatBubbleView bubble) {
		// Example for the person's messages A, B, C in a row: A is added alone; with B, A becomes
		// FIRST and B LAST; with C, B (not ONLY) becomes MIDDLE and C LAST.
		int count = chatLayout.getChildCount();
		if (count > 0) {
			ChatBubbleView previous = (ChatBubbleView) chatLayout.getChildAt(count - 1);
			if (previous.user == bubble.user) {
				previous.setSegmentedBackground(previous.type == ChatBubbleView.TYPE_ONLY ? ChatBubbleView.TYPE_FIRST : ChatBubbleView.TYPE_MIDDLE);
				previous.updateMargins(previous.inSequence, false);
				bubble.setSegmentedBackground(ChatBubbleView.TYPE_LAST);
				bubble.updateMargins(true, true);
			}
		}
		chatLayout.addView(bubble);

		ScrollView scrollView = findViewById(R.id.chatScrollView);
		// Posted so the scroll runs after the layout has measured the new child; scrolling at once
		// would stop short of it.
		scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
	}

	@Override
	public void newConnectionState(Session.ConnectionState newState) {
		// Every state but SessionStarted shows the waiting-in-queue text, SessionEnded included.
		boolean connected = newState == Session.ConnectionState.SessionStarted;
		TextView stateView = findViewById(R.id.connectionStateText);
		stateView.setText(connected ? R.string.connectedToTechnician : R.string.waitingInQueue);

		// The end of the session stops the capture; it is not to be started again by this notice
		if (newState == Session.ConnectionState.SessionEnded)
			screenCaptureStarted = false;
		if (screenCaptureStarted)
			startService(ScreenCaptureService.getConnectedIntent(this, connected));
	}

	@Override
	public void newTechnicianChatMessage(String techName, String content) {
		addBubble(new TextChatBubbleView(this, false, content));
	}

	@Override
	public void showQueuePasswordPopover() {
		EditText passwordField = new EditText(this);
		// Gives the field created at run time a resource id so it can be looked up like a layout
		// view.
		passwordField.setId(R.id.queuePasswordField);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		new AlertDialog.Builder(this)
				.setTitle(R.string.queuePasswordTitle)
				.setMessage(sessionModel.queuePasswordIncorrect ? R.string.queuePasswordIncorrect : R.string.queuePasswordRequired)
				.setView(passwordField)
				.setPositiveButton(R.string.join, (dialog, which) -> {
					// The typed password is stored on the model before the retry, so the new
					// connect attempt can use it.
					sessionModel.queuePassword = passwordField.getText().toString();
					sessionController.retrySessionConnect();
				})
				.show();
	}

	@Override
	public void updateTechnicianDetails() {
		Session.TechnicianInfo technician = sessionModel.technicianDetails;
		TextView nameView = findViewById(R.id.technicianName);
		nameView.setText(technician.name);

		// Without avatar bytes the image view keeps whatever it showed before; undecodable bytes
		// give a null bitmap, which clears it.
		if (technician.avatarImageBytes != null) {
			Bitmap avatar = BitmapFactory.decodeByteArray(technician.avatarImageBytes, 0, technician.avatarImageBytes.length);
			ImageView avatarView = findViewById(R.id.technicianImageView);
			avatarView.setImageBitmap(avatar);
		}
	}

	@Override
	public void addUserScreenshot(Bitmap screenshot) {
		addBubble(new ImageChatBubbleView(this, true, screenshot));
	}

	@Override
	public void showScreenRecordingPrompt() {
		MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		// The system consent screen answers under REQUEST_SCREEN_CAPTURE in onActivityResult.
		startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
	}

	@Override
	public void setConnectionStateDown(boolean state) {
		// true shows the connection-down notice; false uses GONE, so the notice takes no space.
		findViewById(R.id.connectionDownText).setVisibility(state ? View.VISIBLE : View.GONE);
	}
}
