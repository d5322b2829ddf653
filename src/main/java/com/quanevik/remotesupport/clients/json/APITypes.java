/*
 * Plain value classes for the client's requests and responses. Request types take their data
 * through constructors and fix a few defaults (action "get", clientType "Android"); response types
 * are bare fields with no setters. SessionStatus also compares itself with an earlier status to
 * report flags that have just turned on. TechnicianDetails turns its Base64 avatar text into
 * bytes, and SendMessage gets a random id that decides its equality.
 */
package com.quanevik.remotesupport.clients.json;

import android.util.Base64;

import java.util.UUID;

public class APITypes {

    public static class APIErrorCode {
        public static final int ERROR_QUEUE_PASSWORD = 1;
    }

    /**
     * Pairs the caller's code with a fixed action of "get"; the answer comes back as a DNSResponse
     * whose url field holds the address to use.
     */
    public static class DNSRequest {

        final String code;
        String action = "get";

        public DNSRequest(String code) {
            this.code = code;
        }
    }

    public static class DNSResponse {
        String reason;
        Integer reasonCode;
        public Boolean success; // success - Whether the call was successful
        public String url; // url - URL to connect to
    }

    public static class APIResponse {
        public Boolean success;
        public String reason;
        public int errorCode;
        /**
         * Produces "(success: true / reason / 0)"; a null success or reason prints as "null".
         */
        @Override
        public String toString() {
            return "(success: " + success + " / " + reason + " / " + errorCode + ")";
        }
    }

    public static class MobileDeviceInfo {

        final String deviceName;
        final String deviceModel;
        final String systemName;
        final String systemVersion;
        final String deviceToken;
        /**
         * Fixed for every instance; the constructor does not take it.
         */
        String clientType = "Android";

        public MobileDeviceInfo(String deviceName, String deviceModel, String systemName, String systemVersion, String deviceToken) {
            this.deviceName = deviceName;
            this.deviceModel = deviceModel;
            this.systemName = systemName;
            this.systemVersion = systemVersion;
            this.deviceToken = deviceToken;
        }

        /**
         * Formats as "name (model) system (version)"; null parts print as "null".
         */
        @Override
        public String toString() {
            return deviceName + " (" + deviceModel + ") " + systemName + " (" + systemVersion + ")";
        }
    }

    /**
     * detailsKeys and detailsValues are parallel arrays, so the value at index i answers the key
     * at index i, matching the shape of Session.getDetailsKeys and getDetailsValues.
     */
    public static class MobileSessionCreateRequest {
        final MobileDeviceInfo deviceInfo;
        final String[] detailsKeys;
        final String[] detailsValues;
        final String queuePassword;

        public MobileSessionCreateRequest(MobileDeviceInfo deviceInfo, String[] detailsKeys, String[] detailsValues, String queuePassword) {
            this.deviceInfo = deviceInfo;
            this.detailsKeys = detailsKeys;
            this.detailsValues = detailsValues;
            this.queuePassword = queuePassword;
        }

    }


    public static class Message {
        public String name, content;
        public Boolean isTechnician;
        public Long safeTime;
    }

    public static class TechnicianDetails {
        public String technicianName;
        String avatarBase64;
        /**
         * Decodes avatarBase64 as single-line Base64. Returns null when there is no avatar, and
         * also when decoding throws; in that case the stack trace is printed and the error goes no
         * further.
         */
        public byte[] getAvatarData() {
            if (avatarBase64 == null)
                return null;
            try {
                return Base64.decode(avatarBase64, Base64.NO_WRAP);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            return null;
        }
    }

    /**
     * launched, connected, ended and queuePasswordRequired start as false. The other fields stay
     * null unless set, and null means the value was absent.
     */
    public static class SessionStatus {
        public final Boolean launched = false;
        final Boolean connected = false;
        final Boolean ended = false;
        Boolean techIsTyping;
        public Message[] newChatMessages;
        final Boolean queuePasswordRequired = false;
        public Boolean showScreenRecordingPrompt;
        public Integer suggestedDelayMS;
        public Integer jpegLevel;

        /**
         * Appends only the fields that are not null, so an absent value leaves no trace. For
         * example, with only jpegLevel set to 70 beside the four false flags, it gives "Status:
         * launched:false connected:false ended:false queuePasswordRequired:false jpegLevel:70".
         */
        @Override
        public String toString() {
            StringBuilder message = new StringBuilder("Status:");
            if (techIsTyping != null)
                message.append(" techTyping:").append(techIsTyping);
            if (launched != null)
                message.append(" launched:").append(launched);
            if (connected != null)
                message.append(" connected:").append(connected);
            if (ended != null)
                message.append(" ended:").append(ended);
            if (newChatMessages != null)
                message.append(" newMessages:").append(newChatMessages.length);
            if (queuePasswordRequired != null)
                message.append(" queuePasswordRequired:" + queuePasswordRequired);
            if (showScreenRecordingPrompt != null)
                message.append(" showScreenRecordingPrompt:").append(showScreenRecordingPrompt);
            if (suggestedDelayMS != null)
                message.append(" suggestedDelayMS:").append(suggestedDelayMS);
            if (jpegLevel != null)
                message.append(" jpegLevel:").append(jpegLevel);
            return message.toString();
        }

        /**
         * Reports the rising edge of the flag: true only when this status is launched and the
         * previous one was not. With no previous status it returns the current value. Example:
         * previous false and current true gives true; both true gives false.
         */
        public Boolean isNowLaunched(SessionStatus previous) {
            if (previous != null)
                return launched && !previous.launched;
            return launched;
        }

        /**
         * Same edge test as isNowLaunched, applied to connected.
         */
        public Boolean isNowConnected(SessionStatus previous) {
            if (previous != null)
                return connected && !previous.connected;
            return connected;
        }

        /**
         * Same edge test as isNowLaunched, applied to ended.
         */
        public Boolean isNowEnded(SessionStatus previous) {
            if (previous != null)
                return ended && !previous.ended;
            return ended;
        }
    }

    public static class SendMessages {
        final SendMessage[] messages;

        public SendMessages(SendMessage[] messages) {
            this.messages = messages;
        }
    }

    /**
     * Each instance gets a fresh random id at construction, and equality depends only on that id.
     */
    public static class SendMessage {

        final String content;
        final String imageBase64;
        final UUID id = UUID.randomUUID();

        public SendMessage(String content, String imageBase64) {
            this.content = content;
            this.imageBase64 = imageBase64;
        }

        /**
         * Two messages with identical content and image are still unequal, because their ids
         * differ. A message equals only itself, or another object that shares its id.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SendMessage) {
                SendMessage sm = (SendMessage) obj;
                return sm.id.equals(id);
            }
            return false;
        }
    }
}
