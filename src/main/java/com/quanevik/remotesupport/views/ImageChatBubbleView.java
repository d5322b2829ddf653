/*
 * Shows a picture as a chat bubble; the constructor casts the bubble's first child to ImageView,
 * relying on initContentView's view being that child.
 */
package com.quanevik.remotesupport.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * A chat bubble holding a picture.
 */
public class ImageChatBubbleView extends ChatBubbleView {

	public ImageChatBubbleView(Context context, boolean user, Bitmap image) {
		super(context, user);
		((ImageView) getChildAt(0)).setImageBitmap(image);
	}

	@Override
	protected View initContentView(Context context, boolean isUser) {
		ImageView imageView = new ImageView(context);
		// The view's bounds follow the picture's aspect ratio.
		imageView.setAdjustViewBounds(true);
		return imageView;
	}
}
