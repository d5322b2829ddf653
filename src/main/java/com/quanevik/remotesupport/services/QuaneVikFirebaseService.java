/*
 * Receives Firebase Cloud Messaging callbacks: a new device token is stored in Session for other
 * code to read, and each data message's title and text are shown as a message notification.
 */
package com.quanevik.remotesupport.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanevik.remotesupport.AbstractSessionModelActivity;
import com.quanevik.remotesupport.model.Session;

public class QuaneVikFirebaseService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String deviceToken) {
        super.onNewToken(deviceToken);
        Session.deviceToken=deviceToken;
        System.out.println("[QuaneVikFirebaseService] Received new token: "+deviceToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("[QuaneVikFirebaseService] Message received: "+remoteMessage);

        // Both values come from the data payload; a missing key yields null.
        String title=remoteMessage.getData().get("quanevik-title");
        String message=remoteMessage.getData().get("quanevik-message");

        // The static active activity serves as the Context for building and posting the
        // notification.
        NotificationUtils.showMessageNotification(AbstractSessionModelActivity.activeActivity, title, message);
    }
}
