/*
 * Client-side state for one connection: a state machine, the server address and info, a details
 * form built from the server's field list, technician info, the chat and the session cookie.
 * setServerInfo builds the details list, so setDetails, getDetailsKeys and getDetailsValues work
 * only after it. setCachedServer saves the address, server info and cookie to shared preferences.
 * loadCachedServer reads them back and then moves SHCore's view model to the next state.
 * captureSettings and deviceToken are static, so every Session shares them.
 */
package com.quanevik.remotesupport.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.quanevik.remotesupport.AbstractSessionModelActivity;
import com.quanevik.remotesupport.SHCore;
import com.quanevik.remotesupport.clients.ServerClient;
import com.quanevik.remotesupport.model.json.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Session {

    public long sessionStart;
    /**
     * Changes only through setConnectionState, which logs each change, tracks its direction and
     * may skip the disclaimer.
     */
    private ConnectionState connectionState = ConnectionState.Unknown;
    public String sessionCookieValue;
    public static String deviceToken;

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * One entry per field from the most recent setServerInfo that carried a field list; the order
     * here sets the order of the key and value arrays.
     */
    private final ArrayList<CUIField.CUIResultField> details = new ArrayList<CUIField.CUIResultField>();

    /**
     * Matches answers to fields by label. A field whose label is missing from the map gets a null
     * result, and map keys that match no field are ignored.
     */
    public void setDetails(HashMap<String, String> details) {
        if (this.details != null)
            for (CUIField.CUIResultField f : this.details) {
                f.result = details.get(f.sourceField.label);
            }
    }
    /**
     * Keys and values follow the same list order, so the two arrays are parallel. For example,
     * fields labelled "A" and "B" with answers "x" and "y" give ["A","B"] and ["x","y"].
     */
    public String[] getDetailsKeys() {
        ArrayList<String> fields = new ArrayList<String>();
        if (this.details != null)
            for (CUIField.CUIResultField f : this.details) {
                fields.add(f.sourceField.label);
            }
        return fields.toArray(new String[] {});
    }
    public String[] getDetailsValues() {
        ArrayList<String> fields = new ArrayList<String>();
        if (this.details != null)
            for (CUIField.CUIResultField f : this.details) {
                fields.add(f.result);
            }
        return fields.toArray(new String[] {});
    }

    private ServerInfo serverInfo;
    private ServerClient serverClient;

    /**
     * The index equals the declaration position. Comparing indexes decides connectionStateForwards
     * and the "at or after" test in isConnectionState.
     */
    public enum ConnectionState {
        Unknown(0),
        ConnectFailed(1),
        DirectConnect(2),
        ServerConfirmation(3),
        ShowDisclaimer(4),
        ShowDetails(5),
        InQueue(6),
        SessionStarted(7),
        SessionEnded(8);
        private final int index;
        public int getIndex() {
            return index;
        }
        ConnectionState(int index) {
            this.index = index;
        }
    }

    public String queuePassword;
    public boolean requestQueuePassword = false;
    public boolean queuePasswordIncorrect = false;

    public static class TechnicianInfo {
        public String name;
        public byte[] avatarImageBytes;

        public void clear() {
            name = null;
            avatarImageBytes = null;
        }
    }

    /**
     * Writes into the one final TechnicianInfo instead of replacing it, so anyone holding
     * technicianDetails sees the new values.
     */
    public void setTechnicianDetails(String name, byte[] avatarImageBytes) {
        technicianDetails.name = name;
        technicianDetails.avatarImageBytes = avatarImageBytes;
    }

    public final TechnicianInfo technicianDetails = new TechnicianInfo();
    public static final CaptureSettings captureSettings = new CaptureSettings();
    final ArrayList<ChatMessage> chat = new ArrayList<>();

    /**
     * Set by setConnectionState to whether the last change moved to a higher index.
     */
    public boolean connectionStateForwards = true;
    public boolean connectionStateDown = false;

    public void setConnectionStateDown(boolean connectionStateDown) {
        this.connectionStateDown = connectionStateDown;
    }
    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    /**
     * Returns false without logging when the new state equals the current one. Otherwise it logs,
     * records the direction and stores the state, which may be null. Example: going from InQueue
     * (6) to ShowDetails (5) sets connectionStateForwards to false.
     */
    boolean setConnectionState(ConnectionState connectionState)
    {
        if (this.connectionState != null && connectionState != null && this.connectionState == connectionState)
            return false;
        if (connectionState != null)
        {
            if (this.connectionState != null)
            {
                System.out.println("[Session] Session state changing from " + this.connectionState + " to " + connectionState);
                // Direction is measured against the requested state, before any disclaimer skip
                // below.
                this.connectionStateForwards = this.connectionState.index < connectionState.index;
            }
            else System.out.println("[Session] Session state changing from null to " + connectionState);
        }
        else {
            if (this.connectionState != null)
                System.out.println("[Session] Session state changing from " + this.connectionState + " to null");
            else
                System.out.println("[Session] Session state changing from null to null");
        }

        this.connectionState = connectionState;

        // Skip the disclaimer step when the server has none
        if (connectionState != null && connectionState == ConnectionState.ShowDisclaimer)
        {
            // With no serverInfo loaded, ShowDisclaimer stays in place; an empty disclaimer counts
            // the same as a missing one.
            if (serverInfo!=null) {
                if (serverInfo.disclaimer==null || serverInfo.disclaimer.length()==0)
                    this.connectionState = ConnectionState.ShowDetails;
            }
        }

        return true;
    }

    /**
     * Clears the per-session data but keeps the server address, server info and connection state.
     * clearSessionCookie also removes the saved cookie, so it needs
     * AbstractSessionModelActivity.activeActivity to be set.
     */
    public void resetForNewSession() {
        clearSessionCookie();
        this.technicianDetails.clear();
        details.clear();
        chat.clear();
        sessionStart = 0L;
        serverAddressVerified = null;
    }

    public String connectionCode = "";
    private String serverAddress = "";
    public ServerClient.ServerAddressCheckResult serverAddressVerified = null;

    public void setServerAddress(String address) {
        System.out.println("[Session] Set server address to: " + address);
        if (address != null)
            if (address.startsWith("http://") && address.endsWith(":80"))
                address = address.replace(":80", "");
            else if (address.startsWith("https://") && address.endsWith(":443"))
                address = address.replace(":443", "");
        serverAddress = address;
    }

    /**
     * Rebuilds the details list only when info has a field list; each new entry starts with an
     * empty answer. A null info, or one without fields, leaves the previous details in place.
     */
    public void setServerInfo(ServerInfo info) {
        serverInfo = info;
        if (info != null)
            if (info.details != null) {
                details.clear();
                for(CUIField f : info.details) {
                    details.add( new CUIField.CUIResultField(f));
                }
            }
    }

    /**
     * Always builds a new client from SHCore's static models and replaces any earlier one;
     * getServerClient builds one only if none exists yet.
     */
    public ServerClient initConnectionClient() {
        this.serverClient = new ServerClient(SHCore.sessionModel, SHCore.sessionViewModel);
        return this.serverClient;
    }
    public ServerClient getServerClient() {
        if (this.serverClient != null)
            return this.serverClient;
        return initConnectionClient();
    }

    /**
     * User entries have a null technician name, so isTechnician is false; a screenshot entry has
     * no text, and isImage is true.
     */
    public void addUserScreenshot(Bitmap image) {
        chat.add(new ChatMessage(null, null, image, System.currentTimeMillis()));
    }

    public void addUserChatMessage(String message) {
        chat.add(new ChatMessage(null, message, null, System.currentTimeMillis()));
    }
    public void addTechnicianChatMessage(String techName, String message) {
        chat.add(new ChatMessage(techName, message, null, System.currentTimeMillis()));
    }

    /**
     * Equality uses a random id set at construction, so two entries with the same text and time
     * are still different.
     */
    static class ChatMessage {

        private final UUID id = UUID.randomUUID();
        private final String technicianName;
        private final String message;
        private final Bitmap image;
        final long time;

        public ChatMessage(String technicianName, String message, Bitmap image, long time) {
            this.technicianName = technicianName;
            this.message = message;
            this.image = image;
            this.time = time;
        }

        public boolean isTechnician() {
            return technicianName != null;
        }

        public boolean isImage() {
            return image != null;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ChatMessage) {
                ChatMessage cm = (ChatMessage) obj;
                return cm.id.equals(id);
            }
            return false;
        }
    }

    public void clearCachedServer() {
        // Removes the same three keys that setCachedServer writes and loadCachedServer reads;
        // commit writes them synchronously.
        SharedPreferences prefs = AbstractSessionModelActivity.activeActivity.getSharedPreferences("group.com.quanevik", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("serverAddress");
        prefsEditor.remove("serverInfo");
        prefsEditor.remove("sessionCookie");
        prefsEditor.commit();
    }

    public void setCachedServer() {
        SharedPreferences prefs = AbstractSessionModelActivity.activeActivity.getSharedPreferences("group.com.quanevik", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("serverAddress", this.serverAddress);

        prefsEditor.putString("serverInfo", new Gson().toJson(this.serverInfo));
        prefsEditor.putString("sessionCookie", this.sessionCookieValue);



        prefsEditor.commit();
    }

    public void clearSessionCookie() {
        sessionCookieValue = null;
        SharedPreferences prefs = AbstractSessionModelActivity.activeActivity.getSharedPreferences("group.com.quanevik", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("sessionCookie");
        prefsEditor.commit();
    }


    /**
     * Loading a null address stores null, which skips reading both the server info and the cookie.
     * Server info that fails to parse is logged, and the previous serverInfo is kept.
     */
    public void loadCachedServer(Activity caller) {
        SharedPreferences prefs = caller.getSharedPreferences("group.com.quanevik", Context.MODE_PRIVATE);
        setServerAddress(prefs.getString("serverAddress", null));
        if (this.serverAddress != null)
        {
            String serverInfo = prefs.getString("serverInfo", null);
            if (serverInfo != null)
                try {
                    this.serverInfo = new Gson().fromJson(serverInfo, ServerInfo.class);
                } catch (Throwable error) {
                    error.printStackTrace();
                }
        }

        // Printed even when nothing was found, in which case the address shows as null.
        System.out.println("[Session] Found existing server configuration: " + serverAddress);
        serverAddressVerified = null;

        if (this.serverAddress!=null) {

            this.sessionCookieValue = prefs.getString("sessionCookie", null);
            // A saved cookie resumes directly at SessionStarted; without one the flow starts at
            // ServerConfirmation. Without an address no state is set.
            if (this.sessionCookieValue!=null)
                SHCore.sessionViewModel.setConnectionState(Session.ConnectionState.SessionStarted);
            else
                SHCore.sessionViewModel.setConnectionState(Session.ConnectionState.ServerConfirmation);

        }
    }

    public boolean isConnectionState(ConnectionState checkForState) {
        return isConnectionState(checkForState, false);
    }

    /**
     * With the flag set, any later state also counts. For example, while in InQueue (6), checking
     * ShowDetails (5) returns true, and checking SessionStarted (7) returns false. A null current
     * state always gives false.
     */
    public boolean isConnectionState(ConnectionState checkForState, boolean ifActualStateAfterCheckForState) {
        if (this.connectionState != null) {
            if (checkForState == this.connectionState)
                return true;
            if (ifActualStateAfterCheckForState && this.connectionState.getIndex() > checkForState.getIndex())
                return true;
        }
        return false;
    }


    /**
     * Adds a message and then posts itself again on the main looper after 5000 ms, so one call
     * starts a chain that adds a message every five seconds.
     */
    void addTestMessage() {
        chat.add(new ChatMessage("George", "Test message - " +System.currentTimeMillis(), null,System.currentTimeMillis()));
        new Handler(Looper.getMainLooper()).postDelayed( this::addTestMessage, 5000L);
    }

    int count = 1;

    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }
}
