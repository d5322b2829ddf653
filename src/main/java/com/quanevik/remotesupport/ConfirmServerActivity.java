/*
 * Shows the chosen server's branding, address and optional privacy policy link, and lets the user
 * go on to connect. Each start refreshes the banner from the session's ServerInfo. If the address
 * has not been checked yet, it is tested and the result is stored on the session. Connect caches
 * the server and then moves to the disclaimer, the details form or the queue, in that order of
 * preference. Back clears the cached server and resets the state to Unknown.
 */
package com.quanevik.remotesupport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.model.json.ServerInfo;
import com.quanevik.remotesupport.views.PrivacyPolicyView;

public class ConfirmServerActivity extends AbstractSessionModelActivity {

	@Override
	protected void performBack() {
		this.sessionModel.clearCachedServer();
		this.sessionViewModel.setConnectionState(Session.ConnectionState.Unknown);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_server);

		ServerInfo serverInfo = sessionModel.getServerInfo();
		TextView tv = findViewById(R.id.servicePrivacyPolicy);
		// The link is only shown when the server supplies a policy URL, so a tap on it implies one
		// exists.
		if (serverInfo.privacyPolicyURL != null) {
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener((v) -> {
				showPrivacyPage();
			});
		} else {
			tv.setVisibility(View.GONE);
		}

		Button btn = findViewById(R.id.connectButton);
		btn.setOnClickListener((v) -> {
			connectToServerButton(btn);
		});

	}

	private void showPrivacyPage() {
		ServerInfo serverInfo = sessionModel.getServerInfo();
		// Checked again because the server info is read anew at tap time.
		if (serverInfo.privacyPolicyURL != null) {
			new PrivacyPolicyView(serverInfo.privacyPolicyURL).show(getSupportFragmentManager(), "ModalBottomSheet");
		}
	}

	/**
	 * Runs on every start, so the banner reflects whatever server info the session holds at that
	 * moment.
	 */
	@Override
	public void onStart() {
		super.onStart();

		ImageView imageView = findViewById(R.id.brandingImageView);
		imageView.setImageBitmap(this.getServerImage());

		TextView nameView = findViewById(R.id.serverTitle);
		nameView.setText(this.getServerName());

		TextView urlView = findViewById(R.id.serverAddress);
		urlView.setText(sessionModel.getServerAddress());

		CardView cardView = findViewById(R.id.bannerCardView);
		Integer color = getBannerColor();
		// getBannerColor falls back to the light background colour, so the card gets a colour
		// either way.
		if (color != null) cardView.setBackgroundColor(color);

		checkServerIfRequired();
	}

	public void connectToServerButton(View v) {
        // Cached before moving on; this screen's performBack is what clears it again.
        sessionModel.setCachedServer();

		// Disclaimer takes precedence, then details. For example, a server with details but no
		// disclaimer goes to ShowDetails, and one with neither goes straight to InQueue.
		if ( sessionModel.getServerInfo().hasDisclaimer() )
			sessionViewModel.setConnectionState(this, Session.ConnectionState.ShowDisclaimer);
		else if ( sessionModel.getServerInfo().hasDetails() )
			sessionViewModel.setConnectionState(this, Session.ConnectionState.ShowDetails);
		else
			sessionViewModel.setConnectionState(this, Session.ConnectionState.InQueue);
	}

	/**
	 * With no server info or no branding this returns null, which leaves the image view empty.
	 */
	private Bitmap getServerImage() {
		ServerInfo serverInfo = sessionModel.getServerInfo();
		if (serverInfo != null && serverInfo.branding != null) {
			byte[] imageData = serverInfo.branding.getImageData();
			return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		}
		return null;
	}

	private Integer getBannerColor() {
		ServerInfo serverInfo = sessionModel.getServerInfo();
		if (serverInfo != null && serverInfo.branding != null && serverInfo.branding.specifiesColor())
			return serverInfo.branding.getColor();
		return ContextCompat.getColor(this, android.R.color.background_light);
	}

	private String getServerName() {
		ServerInfo serverInfo = sessionModel.getServerInfo();
		if (serverInfo != null && serverInfo.branding != null)
			return serverInfo.branding.getName();
		// Title used when the server sends no branding.
		return "SupportDesk";
	}

	private void checkServerIfRequired() {
		// null means not yet tested; once the callback stores a result, later starts skip the
		// test.
		if (sessionModel.serverAddressVerified == null) {
			sessionModel.getServerClient().testConnection(this, sessionModel.getServerAddress(), (ok) -> {
				sessionModel.serverAddressVerified = ok;
			});
		}
	}
}
