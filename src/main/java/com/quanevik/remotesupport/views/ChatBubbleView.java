/*
 * Base LinearLayout for a chat bubble whose background and margins depend on the sender side and
 * on its place in a run of messages. The constructor gets content from the subclass, adds and pads
 * it, and sets standalone styling. Callers then restyle it with setSegmentedBackground and
 * updateMargins as neighbours join; type and inSequence keep the last values given.
 */
package com.quanevik.remotesupport.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.quanevik.remotesupport.R;
import com.quanevik.remotesupport.Utils;

/**
 * An abstract view class to implement Chat bubbles.
 * Implementation of 4 chat bubble segment types are possible:
 *   - ONLY    (bubble used on its own)
 *   - FIRST   (first bubble of a sequence of bubbles)
 *   - MIDDLE  (bubble inside a sequence of bubbles)
 *   - LAST    (last bubble of a sequence of bubbles)
 */

public abstract class ChatBubbleView extends LinearLayout {
    /**
     * Runs from the base constructor before subclass field initializers, so implementations cannot
     * rely on their own instance fields yet.
     */
    protected abstract View initContentView(Context context, boolean isUser);

    // segment types
    public static final int TYPE_ONLY    = 0x0;
    public static final int TYPE_FIRST   = 0x1;
    public static final int TYPE_MIDDLE  = 0x2;
    public static final int TYPE_LAST    = 0x3;


    public int type;
    public boolean inSequence;
    public final boolean user;

    /**
     * Pixel sizes converted once from 30, 2 and 10 dp.
     */
    private final int SIDE_MARGIN;
    private final int TINY_PADDING;
    private final int PADDING;

    public ChatBubbleView(Context context, boolean user) {
        super(context);

        this.user = user;

        this.TINY_PADDING = Utils.dp2px(context, 2);
        this.PADDING = Utils.dp2px(context, 10);
        this.SIDE_MARGIN = Utils.dp2px(context, 30);

        // set default background
        this.setSegmentedBackground(TYPE_ONLY);
        // fill the width of the screen
        this.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // set margins, align, padding
        View contentView = initContentView(context, user);

        this.addView(contentView);
        this.setPadding(this.PADDING, this.PADDING, this.PADDING, this.PADDING);
        // Needs the LinearLayout.LayoutParams set above; without them, getLayoutParams gives null
        // and setMargins throws.
        this.updateMargins(false, true);
    }

    /**
     * Picks one of eight drawables by segment type and sender side; any value outside the four
     * constants gets the standalone drawables.
     */
    public void setSegmentedBackground(int type) {
        this.type = type;
        switch(this.type){
            case TYPE_ONLY:
            default:
                if (user) {
                    setBackground(getResources().getDrawable(R.drawable.chat_sender_bubble));
                } else {
                    setBackground(getResources().getDrawable(R.drawable.chat_receiver_bubble));
                }
                break;
            case TYPE_FIRST:
                if (user) {
                    setBackground(getResources().getDrawable(R.drawable.chat_sender_bubble_first));
                } else {
                    setBackground(getResources().getDrawable(R.drawable.chat_receiver_bubble_first));
                }
                break;
            case TYPE_MIDDLE:
                if (user) {
                    setBackground(getResources().getDrawable(R.drawable.chat_sender_bubble_middle));
                } else {
                    setBackground(getResources().getDrawable(R.drawable.chat_receiver_bubble_middle));
                }
                break;
            case TYPE_LAST:
                if (user) {
                    setBackground(getResources().getDrawable(R.drawable.chat_sender_bubble_last));
                } else {
                    setBackground(getResources().getDrawable(R.drawable.chat_receiver_bubble_last));
                }
                break;
        }
    }

    /**
     * Both sides share the top and bottom rules and differ only in which side gets the wide
     * margin. With PADDING at 10 dp, a bubble not in a run that ends a sequence gets 20 dp above
     * and below. A bubble inside a run that does not end gets 2 dp above and 0 below.
     */
    public void updateMargins(boolean inSequence, boolean isSequenceEnd) {
        this.inSequence = inSequence;

        LayoutParams layoutParams =
                (LayoutParams) getLayoutParams();

        if (user) {
            int sideMargin = this.SIDE_MARGIN;
            int topMargin = (!inSequence) ? 2 * this.PADDING : this.TINY_PADDING;
            int bottomMargin = (isSequenceEnd) ? this.PADDING * 2 : 0;

            // User bubbles get the wide margin on the left, others on the right.
            layoutParams.setMargins(sideMargin, topMargin, this.PADDING, bottomMargin);
        } else {
            int sideMargin = this.SIDE_MARGIN;
            int topMargin = (!inSequence) ? 2 * this.PADDING : this.TINY_PADDING;
            int bottomMargin = (isSequenceEnd) ? this.PADDING * 2 : 0;

            layoutParams.setMargins(this.PADDING, topMargin, sideMargin, bottomMargin);
        }
    }
}
