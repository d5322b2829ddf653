/*
 * Offered once a session ends. Reconnect goes back to the queue with InQueue, while starting a new
 * session, like back, goes to server confirmation.
 */
package com.quanevik.remotesupport;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quanevik.remotesupport.model.Session;

public class EndOfSessionActivity extends AbstractSessionModelActivity {

	@Override
	protected void performBack() {
		sessionViewModel.setConnectionState(Session.ConnectionState.ServerConfirmation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end_of_session);

		Button reconnectButton = findViewById(R.id.reconnectButton);
		reconnectButton.setOnClickListener((v) -> {
			doReconnect(reconnectButton);
		});

		Button newSessionButton = findViewById(R.id.startNewSessionButton);
		newSessionButton.setOnClickListener((v) -> {
			doStartNewSession(newSessionButton);
		});
	}

	public void doStartNewSession(View v) {
		// Passes this activity along with the state, unlike performBack, which sets
		// ServerConfirmation without it.
		sessionViewModel.setConnectionState(this, Session.ConnectionState.ServerConfirmation);
	}

	public void doReconnect(View v) {
		sessionViewModel.setConnectionState(this, Session.ConnectionState.InQueue);
	}

}
