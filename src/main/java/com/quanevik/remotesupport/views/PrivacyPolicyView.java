/*
 * Bottom sheet that shows a web page in a WebView and closes on a button tap. The address travels
 * in the fragment arguments, which onCreateView reads. onCreateDialog waits for the show event so
 * setupFullHeight can size the sheet to the window height minus 50 dp and expand it, using
 * getWindowHeight for the display height.
 */
package com.quanevik.remotesupport.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quanevik.remotesupport.R;
import com.quanevik.remotesupport.Utils;

public class PrivacyPolicyView extends BottomSheetDialogFragment {

    /**
     * Argument key, not an address.
     */
    private static final String PRIVACY_URL = "privacyUrl";

    /** Android makes the sheet anew with this one; the address stays in its arguments. */
    public PrivacyPolicyView() {
    }

    /**
     * A sheet built with the empty constructor and given no arguments throws in onCreateView,
     * because requireArguments fails.
     */
    public PrivacyPolicyView(String url) {
        Bundle arguments = new Bundle();
        arguments.putString(PRIVACY_URL, url);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.privacy_policy, container, false);

        WebView privacyPolicyWebView = v.findViewById(R.id.privacyPolicyWebView);
        privacyPolicyWebView.loadUrl(requireArguments().getString(PRIVACY_URL));

        Button button = v.findViewById(R.id.course_button);
        // dismiss closes the whole dialog fragment.
        button.setOnClickListener((v1) -> dismiss());
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits until the dialog is shown, when its sheet view exists.
        dialog.setOnShowListener((dialogInterface) -> {
            setupFullHeight((BottomSheetDialog) dialogInterface);
        });
        return dialog;
    }

    /**
     *  This make the bottom sheet dialog full height
     * @param bottomSheetDialog the dialog to expand
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        // design_bottom_sheet is the Material library's container id for the sheet content.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            // For example, a 2000 px window at density 2.5 gives 2000 - 125 = 1875 px, leaving a
            // strip above the sheet.
            layoutParams.height = windowHeight - Utils.dp2px(getContext(),50);
        }
        bottomSheet.setLayoutParams(layoutParams);
        // Expanding skips the collapsed peek state, so the full height shows at once.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Get window height in pixels.
     *
     * @return window height
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // getContext must be an Activity or the cast throws; heightPixels comes from the default
        // display's metrics.
        return displayMetrics.heightPixels;
    }
}
