/*
 * Runs the landing screen where the user starts a session either by typing a code or by typing a
 * server URL, with a switch button sliding between the two cards. Buttons and the keyboard's done
 * action call connectWithCode or connectWithURL. These relabel the button, read the field and
 * queue work on SHCore.ASYNC_SERVICE. A code is first resolved to an address through DNSClient,
 * and both paths end in tryConnectTo, which tests the address through the session model's
 * connection client and posts a Success or Failure callback to the main thread. Failure reads
 * sessionModel.serverAddressVerified, so that field must be written before Failure.func runs.
 * onCreate also stores the FCM registration token in Session.deviceToken once it arrives.
 */
package com.quanevik.remotesupport;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quanevik.remotesupport.clients.DNSClient;
import com.quanevik.remotesupport.clients.GenericTypes;
import com.quanevik.remotesupport.clients.ServerClient;
import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.views.PrivacyPolicyView;

/*
 * This class manages the two Opening screens, the one where you
 * have to enter the Code, and the alternative one when you use
 * the URL (the switch button toggles between the two screens)
 */
public class LandingActivity extends AbstractSessionModelActivity {


    /**
     * Both connect methods ignore their View argument and look up their own button and field by
     * id, so passing the button here or the field from the editor listeners gives the same
     * behaviour.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_landing);

        Button codeButton = findViewById(R.id.startCodeButton);
        codeButton.setOnClickListener(view -> {
            this.connectWithCode(codeButton);
        });

        Button urlButton = findViewById(R.id.startURLButton);
        urlButton.setOnClickListener(view -> {
            this.connectWithURL(urlButton);
        });
        {
            TextView textView = findViewById(R.id.privacyURLText);

            textView.setOnClickListener(view -> {
                this.showPrivacyPage();
            });
        }

        Button switchButton = findViewById(R.id.switchButton);
        switchButton.setOnClickListener(view -> {
            this.switchConnectionMode(switchButton);
        });


        // Retrieve the FCM registration token for push notifications
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // The token arrives asynchronously, so Session.deviceToken keeps whatever
                        // value it had until this callback succeeds; on failure it is left
                        // untouched.
                        if (!task.isSuccessful()) {
                            System.out.println("[LandingActivity] Retrieving FCM registration token failed");
                            if (task.getException() != null) {
                                task.getException().printStackTrace();
                            }
                            return;
                        }
                        // Get new token
                        String token = task.getResult();
                        Session.deviceToken = token;
                        System.out.println("[LandingActivity] Received new token: " + token);
                    }
                });

        {
            EditText field = findViewById(R.id.codeField);
            field.setOnEditorActionListener(
                    (TextView textView, int id, KeyEvent keyEvent) ->
                    {
                        // The action id is accepted either when it equals the field's own id or
                        // when it is IME_ACTION_DONE; returning false reports the action as not
                        // consumed, so the system still applies its default handling after the
                        // attempt is queued.
                        if (id == R.id.codeField || id == EditorInfo.IME_ACTION_DONE) {
                            this.connectWithCode(field);
                        }
                        return false;
                    }
            );
        }

        {
            EditText field = findViewById(R.id.urlField);
            field.setOnEditorActionListener(
                    (TextView textView, int id, KeyEvent keyEvent) ->
                    {
                        // Same handling as the code field, but routed to the URL connect path.
                        if (id == R.id.urlField || id == EditorInfo.IME_ACTION_DONE) {
                            this.connectWithURL(field);
                        }
                        return false;
                    }
            );
        }
    }

    /**
     * show the Privacy Policy Page
     */
    private void showPrivacyPage() {
        // The policy page is shown as a bottom-sheet fragment under the tag given in the next
        // call.
        PrivacyPolicyView view = new PrivacyPolicyView("https://vendor.example/remote-support-mobile-application-privacy-policy");
        view.show(this.getSupportFragmentManager(), "ModalBottomSheet");
    }

    @Override
    protected void onStart() {
        // onStart runs every time the activity becomes visible, so the cached server is reloaded
        // each time the user returns to this screen, not only on creation.
        super.onStart();

        // Load the most recently used server if available
        sessionModel.loadCachedServer(this);
    }

    @Override
    protected void performBack() {
        // Do nothing on the landing screen
    }

    /**
     * Builds a horizontal-only slide lasting 1000 ms with ease-in-out timing; setFillAfter keeps
     * the view drawn at endX once it finishes. For example, with a 1080-pixel layout, (0, -1080)
     * moves a card fully off the left edge.
     */
    private TranslateAnimation getSlideAnimation(float startX, float endX) {
        TranslateAnimation translate = new TranslateAnimation(startX, endX, 0, 0);

        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        translate.setInterpolator(interpolator);
        translate.setDuration(1000);
        translate.setFillAfter(true);

        return translate;
    }

    /**
     * Success callback used by tryConnectTo, which always invokes it on the main thread; it only
     * advances the shared view model to ServerConfirmation.
     */
    class Success implements GenericTypes.NoParameterInterface {
        private final Button button;

        public Success(Button button) {
            this.button = button;
        }

        /*
         * if Success
         */
        @Override
        public void func() {
            sessionViewModel.setConnectionState(LandingActivity.this, Session.ConnectionState.ServerConfirmation);
        }
    }

    class Failure implements GenericTypes.NoParameterInterface {
        private final Button button;

        public Failure(Button button) {
            this.button = button;
        }

        /**
         * The choice is by reference: only the code button maps to the code error text, and any
         * other button maps to the URL error text.
         */
        private TextView getErrorView() {
            return button == findViewById(R.id.startCodeButton) ? findViewById(R.id.codeFieldError) :
                    findViewById(R.id.urlFieldError);
        }

        /*
         * If Failure
         */
        @Override
        public void func() {

            // Flashes the failure colour and restores the start label at once; the blue background
            // comes back through a main-thread post 2000 ms later, whatever the result.
            this.button.setBackgroundColor(getResources().getColor(R.color.button_failure_background));
            this.button.setText(R.string.startButtom);

            // Only a TooOld result gets its own message; other failures show just the colour
            // flash. tryConnectTo sets serverAddressVerified just before this runs, and a code that
            // the lookup cannot resolve sets it to Failed.
            if (sessionModel.serverAddressVerified == ServerClient.ServerAddressCheckResult.TooOld) {
                TextView tooOldError = getErrorView();
                tooOldError.setText(R.string.tooOld);
                tooOldError.setVisibility(View.VISIBLE);
            }

            // Clear the background color after 2 seconds
            SHCore.runOnMainThread(() ->
                            this.button.setBackgroundColor(getResources().getColor(R.color.button_blue_bg)),
                    2000);
        }
    }


    /**
     * Tests the address and delivers exactly one of the two callbacks on the main thread. The
     * result callback may arrive on another thread, which is why both outcomes are re-posted
     * through SHCore.runOnMainThread.
     */
    public void tryConnectTo(final String serverAddress,
                             GenericTypes.NoParameterInterface onSuccess,
                             GenericTypes.NoParameterInterface onFailure) {


        // Track the time when the connection attempt started, so that a failure
        // is reported no sooner than 1000 milliseconds after the attempt began
        long timeStarted = System.currentTimeMillis();

        sessionModel.initConnectionClient().testConnection(this,
                serverAddress, (verificationResult) -> {
                    // Success is posted immediately, with no minimum duration; only failures are
                    // held back.
                    if (verificationResult == ServerClient.ServerAddressCheckResult.OK) {
                        // Work done. Throw back on the main thread
                        SHCore.runOnMainThread(onSuccess::func);
                    } else {
                        // Pads fast failures to one second: a failure after 250 ms sleeps 750 ms,
                        // while one after 1200 ms posts at once. The sleep blocks whichever thread
                        // delivered the result.
                        long timeTaken = System.currentTimeMillis() - timeStarted;

                        long minMillis = 1000;

                        if (timeTaken < minMillis) {
                            long waitTime = minMillis - timeTaken;
                            try {
                                Thread.sleep(waitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Switch back to main thread
                        SHCore.runOnMainThread(() -> {
                            // Update the latest status of the address. This value will be used
                            // to decide the correct help text to show to the user
                            sessionModel.serverAddressVerified = verificationResult;

                            onFailure.func();
                        });
                    }
                }
        );
    }

    /**
     * Unlike the URL path, there is no empty check here, so an empty or blank code is still sent
     * to the DNS lookup and fails there if nothing resolves.
     */
    public void connectWithCode(View view) {

        System.out.println("[LandingActivity] Connecting using a code");

        Button button = findViewById(R.id.startCodeButton);
        button.setText(getResources().getText(R.string.connecting) + "...");

        final EditText field = findViewById(R.id.codeField);

        // Clear the error if there is one
        SHCore.runOnMainThread(() -> findViewById(R.id.codeFieldError).setVisibility(View.GONE));

        // The text is read on the main thread before queuing, so the background task works on this
        // captured string and never touches the view.
        String connectingWith = field.getText().toString();
        System.out.println("[LandingActivity] Got connection code (" + connectingWith + ")");

        // ASYNC_SERVICE has a single thread, so repeated taps queue attempts that run strictly one
        // after another rather than in parallel.
        SHCore.ASYNC_SERVICE.submit(() -> {
            // We want to put a little delay so that user can see what happened

            try {
                // The 300 ms pause keeps the "connecting" label on screen long enough to be seen,
                // even when the lookup is instant.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A null result means the code could not be resolved; a non-null one is passed as is
            // to tryConnectTo, which handles its own thread switching.
            DNSClient.getServerURLForCode(connectingWith, (serverAddresses) -> {

                if (serverAddresses != null) {
                    this.tryConnectTo(serverAddresses, new Success(button), new Failure(button));
                } else {
                    SHCore.runOnMainThread(() -> {
                        sessionModel.serverAddressVerified = ServerClient.ServerAddressCheckResult.Failed;
                        new Failure(button).func();
                    });
                }

            });

        });
    }

    /**
     * Only the blank check trims the input; the address handed to tryConnectTo is the raw text,
     * including any surrounding spaces.
     */
    public void connectWithURL(View view) {

        System.out.println("[LandingActivity] Connecting using a URL]");

        Button button = findViewById(R.id.startURLButton);
        button.setText(getResources().getText(R.string.connecting) + "...");

        final EditText field = findViewById(R.id.urlField);

        // Clear the error if there is one
        SHCore.runOnMainThread(() -> findViewById(R.id.urlFieldError).setVisibility(View.GONE));

        String connectingWith = field.getText().toString();
        System.out.println("[LandingActivity] Got connection url (" + connectingWith + ")");

        // Whitespace-only input counts as empty. Nothing is queued and neither callback runs, so
        // the button gets its label back here.
        if (connectingWith.trim().length() == 0) {
            System.out.println("[LandingActivity] No URL provided.");
            button.setText(R.string.startButtom);
            return;
        }

        // Queued on the same single-thread executor as code attempts, so code and URL attempts
        // also run in submission order.
        SHCore.ASYNC_SERVICE.submit(() -> {
            // We want to put a little delay so that user can see what happened

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.tryConnectTo(connectingWith, new Success(button), new Failure(button));

        });
    }

    /**
     * Direction is chosen from the code card's visibility, and the slide distance is the landing
     * layout's current width. If the code card is showing, it slides from 0 to -width while the
     * URL card enters from +width; otherwise both move back the opposite way. Visibility flips
     * immediately, and the animation plays over the new state.
     */
    public void switchConnectionMode(View view) {

        CardView codeCardView = findViewById(R.id.codeCardView);
        CardView urlCardView = findViewById(R.id.urlCardView);

        View linearLayout = findViewById(R.id.LandingLinearLayout);

        int width = linearLayout.getWidth();

        if (codeCardView.getVisibility() == View.VISIBLE) {

            TranslateAnimation codeAnim = getSlideAnimation(0, -width);
            codeCardView.startAnimation(codeAnim);
            codeCardView.setVisibility(View.GONE);

            TranslateAnimation urlAnim = getSlideAnimation(width, 0);
            urlCardView.startAnimation(urlAnim);
            urlCardView.setVisibility(View.VISIBLE);

            Button button = findViewById(R.id.switchButton);
            // The switch button's label names the mode the user can switch to, so it shows the
            // code label while the URL card is visible.
            button.setText(R.string.landingSwitchCode);
        } else {
            TranslateAnimation codeAnim = getSlideAnimation(-width, 0);
            codeCardView.startAnimation(codeAnim);
            codeCardView.setVisibility(View.VISIBLE);

            TranslateAnimation urlAnim = getSlideAnimation(0, width);
            urlCardView.startAnimation(urlAnim);
            urlCardView.setVisibility(View.GONE);

            Button button = findViewById(R.id.switchButton);
            button.setText(R.string.landingSwitchURL);
        }


    }
}
