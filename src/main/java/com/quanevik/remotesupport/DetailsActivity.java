/*
 * Builds an editable form from the session's details, with one EditText per key, and keeps the
 * current text of each field in keyToValueMap. The map is refilled with the starting values on
 * each start and updated by a watcher as the user types. Accepting hands the map to the session
 * and moves to the queue. Back empties the map and returns to server confirmation.
 */
package com.quanevik.remotesupport;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanevik.remotesupport.model.Session;

import java.util.HashMap;

public class DetailsActivity extends AbstractSessionModelActivity {
	/**
	 * Keyed by detail key, so duplicate keys share one entry, written by whichever field changed
	 * last.
	 */
	private final HashMap<String, String> keyToValueMap = new HashMap<>();

	@Override
	protected void performBack() {
		keyToValueMap.clear();
		sessionViewModel.setConnectionState(Session.ConnectionState.ServerConfirmation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		Button btn = findViewById(R.id.acceptDisclaimerButton);
		btn.setOnClickListener((v) -> {
			acceptDetailsButtonPressed(btn);
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Emptied so that entries from an earlier start do not linger.
		keyToValueMap.clear();

		// Read as parallel arrays: value i belongs to key i.
		String[] keys = sessionModel.getDetailsKeys();
		String[] values = sessionModel.getDetailsValues();
		LinearLayout layout = findViewById(R.id.detailsLayout);
		// A restart builds the fields anew, in place of those of the last start
		layout.removeAllViews();
		for ( int seq = 0; seq < keys.length; seq++ ) {
			String key = keys[seq];
			String value = values[seq];
			keyToValueMap.put(key, value);

			EditText editText = new EditText(this);
			// The key doubles as the hint, so an empty field still shows which detail it asks for.
			editText.setHint(key);
			editText.setText(value);
			// Each watcher holds its own key, so a field only ever writes its own entry.
			editText.addTextChangedListener(new EditViewTextWatcher(key));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					0.0f);

			// 5dp at the sides; 20dp above the first field, 10dp above the others; 20dp below the last
			layoutParams.setMargins(Utils.dp2px(this, 5),
									Utils.dp2px(this, (seq==0)?20:10),
									Utils.dp2px(this, 5),
									(seq==(keys.length-1))?Utils.dp2px(this, 20):0);

			editText.setLayoutParams(layoutParams);

			layout.addView(editText);
		}

	}

	public void acceptDetailsButtonPressed(View v) {
		// A failure while storing is printed and ignored; the state still moves to InQueue.
		try {
			captureResults();
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
		sessionViewModel.setConnectionState(this, Session.ConnectionState.InQueue);
	}

	private void captureResults() {
		sessionModel.setDetails(keyToValueMap);
	}

	class EditViewTextWatcher implements TextWatcher {
		private final String key;

		public EditViewTextWatcher(String key) {
			this.key = key;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Stores the field's whole current text rather than the change, so the map matches
			// what the field shows.
			keyToValueMap.put(key, s.toString());
		}
	};
}
