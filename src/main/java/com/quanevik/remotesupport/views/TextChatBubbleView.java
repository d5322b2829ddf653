package com.quanevik.remotesupport.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * A chat bubble holding a text message.
 */
public class TextChatBubbleView extends ChatBubbleView {

	public TextChatBubbleView(Context context, boolean user, String message) {
		super(context, user);
		((TextView) getChildAt(0)).setText(message);
	}

	@Override
	protected View initContentView(Context context, boolean isUser) {
		TextView textView = new TextView(context);
		// light text on the person's dark bubbles, dark text on the technician's light ones
		textView.setTextColor(isUser ? Color.WHITE : Color.BLACK);
		return textView;
	}
}
