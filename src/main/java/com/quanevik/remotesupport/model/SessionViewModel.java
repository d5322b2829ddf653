/*
 * Connects the Session model to the screens: each update is written to the model first and then
 * passed to the optional StateListener, and a change of connection state also opens the activity
 * for the new state from the current one. Every listener call checks for null, so updates reach
 * the model even when no listener is set.
 */
package com.quanevik.remotesupport.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.quanevik.remotesupport.AbstractSessionModelActivity;
import com.quanevik.remotesupport.ConfirmServerActivity;
import com.quanevik.remotesupport.DetailsActivity;
import com.quanevik.remotesupport.DisclaimerActivity;
import com.quanevik.remotesupport.EndOfSessionActivity;
import com.quanevik.remotesupport.InSessionActivity;
import com.quanevik.remotesupport.LandingActivity;
import com.quanevik.remotesupport.R;

public class SessionViewModel {

    /**
     * Callbacks for the screen that is currently listening, one for each kind of model update.
     */
    public interface StateListener {
        void newConnectionState(Session.ConnectionState newState);
        void newTechnicianChatMessage(String techName, String content);
        void showQueuePasswordPopover();
        void updateTechnicianDetails();
        void addUserScreenshot(Bitmap screenshot);
        void showScreenRecordingPrompt();
        void setConnectionStateDown(boolean state);
    }

    private final Session sessionModel;
    /**
     * Only one listener is held; setting a new one replaces it.
     */
    private StateListener stateListener;

    // Constructor
    public SessionViewModel(Session sessionModel) {
        this.sessionModel = sessionModel;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
        // The new listener is called at once with the current state so that it starts in sync.
        listener.newConnectionState(sessionModel.getConnectionState());
    }

    public void setConnectionState(final Session.ConnectionState newState) {
        // The activity that is currently shown is used as the starting point for navigation.
        setConnectionState(AbstractSessionModelActivity.activeActivity, newState);
    }

    public void requestQueuePassword() {
        if (this.stateListener!=null) {
            this.stateListener.showQueuePasswordPopover();
        }
    }

    public void updateTechnicianDetails() {
        if (this.stateListener!=null) {
            this.stateListener.updateTechnicianDetails();
        }
    }

    public void setConnectionState(final Activity fromActivity, final Session.ConnectionState newState) {
        // Nothing happens unless the model reports a real change, so setting the same state twice
        // causes no second navigation.
        if (this.sessionModel.setConnectionState(newState)) {
            // the connection state has indeed changed..
            boolean forward = this.sessionModel.connectionStateForwards;
            if(this.stateListener != null) {
                this.stateListener.newConnectionState(newState);
            }

            Intent intent = null;

            if (this.sessionModel.getConnectionState() ==  Session.ConnectionState.ServerConfirmation) {
                intent = new Intent(fromActivity, ConfirmServerActivity.class);
            } else if (this.sessionModel.getConnectionState() ==  Session.ConnectionState.ShowDisclaimer) {
                intent = new Intent(fromActivity, DisclaimerActivity.class);
            } else if (this.sessionModel.getConnectionState() ==  Session.ConnectionState.ShowDetails) {
                intent = new Intent(fromActivity, DetailsActivity.class);

            } else if (this.sessionModel.getConnectionState() ==  Session.ConnectionState.InQueue) {
                // show the insession activity (if not already on it)
                if (!(fromActivity instanceof InSessionActivity)) {
                    intent = new Intent(fromActivity, InSessionActivity.class);
                }

            } else if (this.sessionModel.getConnectionState() ==  Session.ConnectionState.SessionStarted) {
                if (!(fromActivity instanceof InSessionActivity)) { intent = new Intent(fromActivity, InSessionActivity.class);}

            } else if (this.sessionModel.getConnectionState() ==  Session.ConnectionState.SessionEnded) {
                intent = new Intent(fromActivity, EndOfSessionActivity.class);
            } else if (this.sessionModel.getConnectionState() ==  Session.ConnectionState.DirectConnect || this.sessionModel.getConnectionState() ==  Session.ConnectionState.ConnectFailed) {
                // Statuses for direct connect screen
            } else {
                // Any other state falls back to the landing screen.
                intent = new Intent(fromActivity, LandingActivity.class); // in case something goes wrong
            }

            if(intent != null) {
                fromActivity.startActivity(intent);

                // Use this state to choose which sort of animation to use
                if(forward) {
                    // Moving forward slides the new screen in from the right and the old one out
                    // to the left; moving back reverses both.
                    fromActivity.overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                } else {
                    fromActivity.overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
                }
            }
        }
    }

    public void addTechnicianChatMessage(final String sender, final String message) {
        // The model is updated before the listener is called, so a listener that reads the model
        // sees the new message.
        sessionModel.addTechnicianChatMessage(sender, message);
        if(this.stateListener != null) {
            this.stateListener.newTechnicianChatMessage(sender, message);
        }
    }

    public void addUserScreenshot(final Bitmap screenshot) {
        sessionModel.addUserScreenshot(screenshot);
        if(this.stateListener != null) {
            this.stateListener.addUserScreenshot(screenshot);
        }
    }

    public void showScreenRecordingPrompt() {
        if(this.stateListener != null) {
            this.stateListener.showScreenRecordingPrompt();
        }
    }

    public void setConnectionStateDown(final boolean isDown) {
        this.sessionModel.setConnectionStateDown(isDown);
        if(this.stateListener != null) {
            this.stateListener.setConnectionStateDown(isDown);
        }
    }
}
