/*
 * Handles a connection started from a link. It marks the state DirectConnect and reads the link's
 * host. For the portal host it records a connection code; for any other host it uses host and port
 * as the server address. The connect attempt then runs through SHCore.ASYNC_SERVICE: a code with
 * no address is first resolved through DNSClient, then the address is tested. A failed test sets
 * ConnectFailed no sooner than one second after the test began. Both the button and back return to
 * manual entry through the Unknown state.
 */
package com.quanevik.remotesupport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quanevik.remotesupport.clients.DNSClient;
import com.quanevik.remotesupport.clients.ServerClient;
import com.quanevik.remotesupport.model.Session;

public class DirectConnectActivity extends AbstractSessionModelActivity {

	@Override
	protected void performBack() {
		sessionViewModel.setConnectionState(Session.ConnectionState.Unknown);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_direct_connect);

		Button btn = findViewById(R.id.connectSwitchButton);
		btn.setOnClickListener((v) -> {
			switchToManualEntry(btn);
		});

		sessionViewModel.setConnectionState(Session.ConnectionState.DirectConnect);

		Intent i = getIntent();
		System.out.println("[DirectConnectActivity] Checking intent " + i);
		if (i != null) {
			String action = i.getAction();
			Uri data = i.getData();

			System.out.println("[DirectConnectActivity] Action: " + action);
			System.out.println("[DirectConnectActivity] Data: " + data);

			String host = data.getHost();
			String code = null;
			System.out.println("[DirectConnectActivity] Host: " + host);
			// Links to the portal host carry only a code, in the code query parameter; any other
			// host is taken as the server itself.
			if ( host.equals("apps.support-portal.example")) {
				code = data.getQueryParameter("code");
				System.out.println("[DirectConnectActivity] Code is " + code);
				sessionModel.connectionCode = code;
			} else {
				// Example: host h with port 8443 gives the address "h:8443".
				String address = host + ":" + data.getPort();
				System.out.println("[DirectConnectActivity] ServerAddress is " + address);
				sessionModel.setServerAddress(address);
			}

			// Submitted only after the code or address is stored on the session, because
			// attemptConnect reads them from there.
			SHCore.ASYNC_SERVICE.submit(this::attemptConnect);
		}
	}

	private void attemptConnect() {
		String serverAddress = sessionModel.getServerAddress();
		System.out.println("[DirectConnectActivity] Attempting connect to " + serverAddress + " / " + sessionModel.connectionCode);
		// The DNS lookup is only needed for a code with no address; an existing address is tested
		// directly, even when a code is also set.
		if ( (serverAddress == null || serverAddress.length() == 0) && (sessionModel.connectionCode != null && sessionModel.connectionCode.length() > 0 )) {
			System.out.println("[DirectConnectActivity] Calling DNSClient...");
			DNSClient.getServerURLForCode(sessionModel.connectionCode, (serverURL) -> {
				System.out.println("[DirectConnectActivity] DNSClient returned " + serverURL);
				// A found URL becomes the address. If none is found, the state goes to Unknown and
				// checkServerAddress then finds no address and does nothing.
				if ( serverURL != null )
					sessionModel.setServerAddress(serverURL);
				else {
					System.out.println("[DirectConnectActivity] No address found for " + sessionModel.connectionCode);
					sessionViewModel.setConnectionState(Session.ConnectionState.Unknown);
				}
				checkServerAddress();
			});
		} else
			checkServerAddress();
	}

	private void checkServerAddress() {
		// Start time, used to hold back a failure result until at least one second has passed.
		long time = System.currentTimeMillis();
		ServerClient serverClient = sessionModel.getServerClient();
		String serverAddress = sessionModel.getServerAddress();
		if ( serverAddress != null && serverAddress.length() > 0 ) {
			serverClient.testConnection(this, serverAddress, (connectionValid) -> {
				// Only a failure changes the state here; on OK this callback leaves the state as
				// it is.
				if ( connectionValid != ServerClient.ServerAddressCheckResult.OK ) {
					long delta = System.currentTimeMillis() - time;
					// Example: a failure after 300 ms sleeps 700 ms; after 980 ms it sleeps the 50
					// ms minimum; after 1200 ms it does not sleep at all.
					if ( delta < 1000 ) {
						try {
							Thread.sleep(Math.max( 50, 1000 - delta ) );
						} catch ( InterruptedException ignored ) {}
					}
					sessionViewModel.setConnectionState(Session.ConnectionState.ConnectFailed);
				}
			});
		}
	}

	public void switchToManualEntry(View view) {
		sessionViewModel.setConnectionState(Session.ConnectionState.Unknown);
	}
}
