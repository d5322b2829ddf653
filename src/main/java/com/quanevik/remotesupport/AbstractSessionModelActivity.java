/*
 * Base screen for the session flow. Each subclass takes the session model and view model shared
 * through SHCore when it is created, and becomes activeActivity when started. Back presses go to
 * the subclass's performBack(); in these screens that method sets a connection state rather than
 * letting the default back handling run.
 */
package com.quanevik.remotesupport;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.model.SessionViewModel;

public abstract class AbstractSessionModelActivity extends AppCompatActivity {
	/**
	 * Only assigned in onStart, so it points at the most recently started screen.
	 */
	public static AbstractSessionModelActivity activeActivity;

	protected Session sessionModel;
	protected SessionViewModel sessionViewModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read after super.onCreate, so a subclass can use both fields as soon as its own onCreate
		// has called super.
		sessionModel = SHCore.sessionModel;
		sessionViewModel = SHCore.sessionViewModel;

		// Route back presses through the dispatcher to the subclass's performBack()
		OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				performBack();
			}
		};
		// Registered enabled and tied to this activity's lifecycle, so every back press lands in
		// performBack while the screen is active.
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

	}

	@Override
	protected void onStart() {
		super.onStart();
		AbstractSessionModelActivity.activeActivity = this;
	}

	protected abstract void performBack();
}
