/*
 * Shows the server's disclaimer text on each start. Accepting moves to the details form if the
 * server asks for details, otherwise to the queue. Back returns to server confirmation.
 */
package com.quanevik.remotesupport;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanevik.remotesupport.model.Session;

public class DisclaimerActivity extends AbstractSessionModelActivity {

	@Override
	protected void performBack() {
		sessionViewModel.setConnectionState(Session.ConnectionState.ServerConfirmation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);

		Button btn = findViewById(R.id.acceptDisclaimerButton);
		btn.setOnClickListener((v) -> {
			acceptDisclaimerClicked(btn);
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		TextView view = findViewById(R.id.disclaimerTextView);
		view.setText(this.sessionModel.getServerInfo().disclaimer);
	}

	public void acceptDisclaimerClicked(View v) {
		// Same order as the confirm screen uses after its disclaimer step: details when there are
		// any, otherwise straight to the queue.
		if ( this.sessionModel.getServerInfo().hasDetails() )
			sessionViewModel.setConnectionState(this, Session.ConnectionState.ShowDetails);
		else
			sessionViewModel.setConnectionState(this, Session.ConnectionState.InQueue);
	}
}
