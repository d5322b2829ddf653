/*
 * Runs one support session against the server: startSession either resumes with a stored session
 * cookie or asks the server to create a session, then polls the server's status once a second and
 * turns each status change into a connection state on the view model. startSession must run first
 * because it sets sessionModel and sessionViewModel, and the public entry points other than
 * showScreenRecordingPrompt, retrySessionConnect and removeCookie return early while sessionModel
 * is null. Two single-thread scheduled executors keep the work ordered: monitorQueue runs the
 * polling loop, and messagesQueue runs the outgoing message queue and its retries. Chat text and
 * screenshots are buffered in messagesToSendToServer and sent to the server in batches.
 */
package com.quanevik.remotesupport.model;

import android.graphics.Bitmap;
import android.util.Base64;

import com.quanevik.remotesupport.AbstractSessionModelActivity;
import com.quanevik.remotesupport.clients.NetworkUtils;
import com.quanevik.remotesupport.clients.ServerClient;
import com.quanevik.remotesupport.clients.json.APITypes;
import com.quanevik.remotesupport.services.ScreenCaptureService;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * SessionController with underlying model
 */
public class SessionController {

    /**
     * Set by startSession and null until then; most public methods check it first.
     */
    Session sessionModel;
    /**
     * Status from the previous poll, passed to the isNow checks so that a state is acted on only
     * when it changes from this one; it is null before the first poll completes.
     */
    APITypes.SessionStatus lastSessionStatus;
    private SessionViewModel sessionViewModel;
    /**
     * Messages waiting to be sent; they are added on messagesQueue and removed only after the
     * server confirms a batch.
     */
    final ArrayList<APITypes.SendMessage> messagesToSendToServer = new ArrayList<>();
    /**
     * When true, the next monitorSession call also loads technician details and the message
     * history; the loop clears it before each rescheduled poll.
     */
    boolean firstMonitoringRequest = true;
    /**
     * Stays true while a batch is in flight or a retry is pending, so appendMessageToSend only
     * queues a message and does not start a second send loop.
     */
    boolean sendingMessagesToServer = false;

    /**
     * Orders message additions, sends and retries on one thread.
     */
    private final ScheduledExecutorService messagesQueue = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs the status poll and its one-second reschedules on one thread.
     */
    private final ScheduledExecutorService monitorQueue = Executors.newSingleThreadScheduledExecutor();

    public void switchToLaunched() {
        if (sessionModel==null) { System.out.println("[SessionController] Session not started yet"); return; }
        System.out.println("[SessionController] Session state is now 'launched'");
        // A launched session is shown as waiting in the queue.
        sessionViewModel.setConnectionState(Session.ConnectionState.InQueue);
    }

    public void switchToConnected() {
        if (sessionModel==null) { System.out.println("[SessionController] Session not started yet"); return; }
        System.out.println("[SessionController] Session state is now 'connected'");
        // Technician details arrive later through a callback, so the state change below does not
        // wait for them.
        fetchTechDetails();
        sessionViewModel.setConnectionState(Session.ConnectionState.SessionStarted);
    }

    private void fetchTechDetails() {
        sessionModel.getServerClient().getTechnicianDetails(technicianDetail -> {
            if(technicianDetail != null) {
                System.out.println("[SessionController] Connected to " + technicianDetail.technicianName);
                sessionModel.setTechnicianDetails(technicianDetail.technicianName, technicianDetail.getAvatarData());
                sessionViewModel.updateTechnicianDetails();
            }
        });
    }

    public void showScreenRecordingPrompt() {
        System.out.println("[SessionController] Show screen recording prompt...");
        sessionViewModel.showScreenRecordingPrompt();
    }

    /**
     * Ends the session immediately and manually
     */
    public void switchToEnded() {
        if (sessionModel==null) { System.out.println("[SessionController] Session not started yet"); return; }
        System.out.println("[SessionController] Session state is now 'ended'");

        // Use activeActivity as a way to get an
        // app context and stop the service
        AbstractSessionModelActivity activeActivity = AbstractSessionModelActivity.activeActivity;
        if (activeActivity!=null) {
            System.out.println("[InSessionActivity] Terminating screen capture service");
            activeActivity.stopService(ScreenCaptureService.getStopIntent(activeActivity));
        }

        ServerClient serverClient = sessionModel.getServerClient();
        if (serverClient!=null) {
            // The callback ignores the response, so the reset and cookie removal run whenever the
            // server call completes.
            serverClient.endSession(response -> {
                sessionModel.resetForNewSession();

                // remove the cookie from the HTTP manager
                removeCookie();

                // The model is reset first, and the ended screen is shown only when the model
                // passes this InQueue check.
                if (sessionModel.isConnectionState(Session.ConnectionState.InQueue, true)) {
                    sessionViewModel.setConnectionState(Session.ConnectionState.SessionEnded);
                }

            });
        }
    }

    void sendChatMessageToServer() {
        // The flag is set before the empty check so that it reflects this call even when it
        // returns at once.
        sendingMessagesToServer = true;

        if (this.messagesToSendToServer.size()<=0) {
            sendingMessagesToServer = false;
            return;
        }
        // Only this snapshot is removed after success, so messages added during the request stay
        // queued. For example, [a, b] is sent, c is added meanwhile, and after success [c] remains
        // and is sent at once.
        final ArrayList<APITypes.SendMessage> toSend = new ArrayList<>(this.messagesToSendToServer);

        System.out.println("[ServerController] Attempting to send " + toSend.size() + " messages to the server");
        sessionModel.getServerClient().sendMessages(toSend.toArray(new APITypes.SendMessage[]{}), sent -> {
            if (sent) {
                // remove all messages that we successfully sent
                messagesToSendToServer.removeAll(toSend);
            }
            // restart this function soon.. (with delay as needed)
            if (messagesToSendToServer.size()>0) {
                // After a success the remaining messages are sent immediately; after a failure the
                // whole batch is retried in 5 seconds and the flag stays true until the queue is
                // empty.
                if (sent) {
                    messagesQueue.submit(SessionController.this::sendChatMessageToServer);
                } else {
                    messagesQueue.schedule(SessionController.this::sendChatMessageToServer, 5, TimeUnit.SECONDS);
                }
            } else {
                sendingMessagesToServer = false;
            }
        });
    }

    public void appendMessageToSend(final APITypes.SendMessage msg) {
        // The add and the flag check run on messagesQueue, in order with the send loop that starts
        // there.
        messagesQueue.submit(() -> {
            messagesToSendToServer.add(msg);
            if (sendingMessagesToServer) {
                System.out.println("[SessionController] Already sending messages...");
                return;
            }
            sendChatMessageToServer();
        });
    }

    public void processScreenshotPicked(final Bitmap screenshot) {
        System.out.println("[SessionController] Asked to upload an Image");
        if(screenshot != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The JPEG quality comes from the capture settings, which the status poll can change.
            screenshot.compress(Bitmap.CompressFormat.JPEG, Session.captureSettings.jpegEncodeLevel, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            // Nothing is queued or shown when no session exists.
            if (sessionModel==null) { System.out.println("[SessionController] Session not started yet"); return; }
            // A screenshot is sent as a message with null text and the JPEG bytes as Base64 with
            // no line breaks.
            appendMessageToSend(new APITypes.SendMessage(null, Base64.encodeToString(byteArray, Base64.NO_WRAP)));

            // The screenshot is shown locally as soon as it is queued, not after the upload
            // succeeds.
            sessionViewModel.addUserScreenshot(screenshot);
        }
    }

    public void sendChatMessage(final String msg) {
        if (sessionModel==null) { System.out.println("[SessionController] Session not started yet"); return; }
        // msg must be non-null; empty or whitespace-only text is dropped.
        if (msg.trim().length()==0) { return; }
        // The message is added to the model before it is sent, so it is kept locally even if
        // sending fails.
        sessionModel.addUserChatMessage(msg);
        appendMessageToSend(new APITypes.SendMessage(msg, null));
    }

    private boolean ceaseMonitoring() {
        return sessionModel.getConnectionState() == Session.ConnectionState.SessionEnded;
    }

    public void monitorSession() {
        if (sessionModel == null) {
            System.out.println("[SessionController] Session not started yet");
            return;
        }
        if (ceaseMonitoring()) {
            System.out.println("[SessionController] The session is done. We will abort monitoring now...");
            return;
        }
        // On the first poll after start, the chat history is loaded straight into the model and
        // its messages are split by isTechnician into technician and user messages.
        if(this.firstMonitoringRequest) {
            sessionModel.getServerClient().getTechnicianDetails(technicianDetail -> {
                if(technicianDetail != null) {
                    System.out.println("[SessionController] Connected to " + technicianDetail.technicianName);
                    sessionModel.setTechnicianDetails(technicianDetail.technicianName, technicianDetail.getAvatarData());
                    sessionViewModel.updateTechnicianDetails();
                }
            });

            sessionModel.getServerClient().getMessages(true,messages -> {
                if (messages!=null) {
                    for (APITypes.Message message : messages) {
                        if (message.isTechnician) {
                            sessionModel.addTechnicianChatMessage(message.name, message.content);
                        } else {
                            sessionModel.addUserChatMessage(message.content);
                        }
                    }
                }
            });
        }

        System.out.println("[SessionController] Requesting status...");
        // Transitions are checked in the order ended, connected, launched, and the first match
        // wins; a status that is none of these and not launched ends the session.
        sessionModel.getServerClient().getStatus(sessionStatus -> {
            // The session may have ended while the request was in flight; returning here stops the
            // loop without scheduling another poll.
            if (ceaseMonitoring()) return;

            System.out.println("[SessionController] " + sessionStatus);

            boolean connectionError = false;

            if (sessionStatus!=null) {
                if (sessionStatus.isNowEnded(lastSessionStatus)) {
                    System.out.println("[SessionController] Session is finished...");
                    switchToEnded();

                } else if (sessionStatus.isNowConnected(lastSessionStatus)) {
                    System.out.println("[SessionController] Session is connected...");
                    switchToConnected();

                } else if (sessionStatus.isNowLaunched(lastSessionStatus)) {
                    System.out.println("[SessionController] Session is launched...");
                    switchToLaunched();

                } else if (!sessionStatus.launched) {
                    // The status reports an old session
                    System.out.println("[SessionController] Session is old. Ending...");
                    switchToEnded();
                }

                // handle the chat
                System.out.println("[SessionController] Chat: " + Arrays.toString(sessionStatus.newChatMessages));

                // New technician messages go through the view model so that the listener is
                // notified as well.
                if (sessionStatus.newChatMessages!=null) {
                    for (APITypes.Message newMessage : sessionStatus.newChatMessages) {
                        sessionViewModel.addTechnicianChatMessage(newMessage.name, newMessage.content);
                    }
                }

                // update settings.. if we have to..
                if (sessionStatus.jpegLevel!=null) {
                    // Capture settings change only when the server sends a value.
                    Session.captureSettings.setJPEGLevel(sessionStatus.jpegLevel);
                }

                if (sessionStatus.suggestedDelayMS!=null) {
                    Session.captureSettings.setFPSDelayMS(sessionStatus.suggestedDelayMS);
                }

                // A null flag means no instruction, and false also shows nothing.
                if (sessionStatus.showScreenRecordingPrompt!=null) {
                    if (sessionStatus.showScreenRecordingPrompt) {
                        showScreenRecordingPrompt();
                    }
                }

            } else if (sessionStatus == null) {
                // A null status counts as a connection error, but polling still continues.
                connectionError = true;
            }

            // Checked again because the handling above can move the model to SessionEnded.
            if (ceaseMonitoring()) return;

            sessionViewModel.setConnectionStateDown(connectionError);

            // A null status is stored too, so the next poll compares against null.
            lastSessionStatus = sessionStatus;
            // The next poll runs one second after this response arrives, so a slow reply stretches
            // the interval.
            monitorQueue.schedule(() -> {
                SessionController.this.firstMonitoringRequest = false;
                SessionController.this.monitorSession();
            }, 1, TimeUnit.SECONDS);
        });
    }

    private void setInfoForScreenSharingExtension() {
        // The cached server is set once the server accepts a new session.
        sessionModel.setCachedServer();
    }

    public void retrySessionConnect() {
        createNewSession();
    }


    private void createNewSession() {
        if (sessionModel==null) {
            System.out.println("[SessionController] Session not started yet");
            return;
        }

        sessionModel.getServerClient().createSession(response -> {
            // On success the view shows the queue and polling starts with a full first request.
            if (response!=null && response.success) {
                // we are go!
                setInfoForScreenSharingExtension();
                sessionViewModel.setConnectionState(Session.ConnectionState.InQueue);

                monitorQueue.submit(() -> {
                    SessionController.this.firstMonitoringRequest = true;
                    SessionController.this.monitorSession();
                });

            } else if (response!=null) {
                // queuePasswordIncorrect is true only if a non-empty password was already sent:
                // null or "" gives false, and "abc" gives true. A retry then comes through
                // retrySessionConnect.
                if (response.errorCode == APITypes.APIErrorCode.ERROR_QUEUE_PASSWORD) {
                    // Requires queue password
                    sessionModel.queuePasswordIncorrect =
                            sessionModel.queuePassword!=null && sessionModel.queuePassword.length()>0;
                    sessionModel.requestQueuePassword = true;
                    sessionViewModel.requestQueuePassword();
                    System.out.println("[SessionController] The server requires a queue password");
                } else {
                    // Other errors clear the password request, and no retry is scheduled here.
                    sessionModel.requestQueuePassword = false;
                    System.out.println("[SessionController] [ERROR] Unable to start session on server ("+response.reason+")");
                }
            } else {
                System.out.println("[SessionController] [ERROR] Unable to start session on server ()");
            }

        });
    }

    public void removeCookie() {
        String serverAddress = sessionModel.getServerAddress();
        // The "shcust" cookie is removed for the server's URI; a null address skips the removal.
        if(serverAddress != null) NetworkUtils.removeCookie(URI.create(serverAddress), "shcust");
    }

    public void startSession(final Session sessionModel, final SessionViewModel sessionViewModel) {
        // Start the session...

        this.sessionModel = sessionModel;
        this.sessionViewModel = sessionViewModel;

        // A stored cookie value resumes the existing session: the cookie is restored for the
        // server's domain, the state goes straight to SessionStarted, and polling starts.
        // Otherwise any old cookie is removed and a new session is requested.
        if (sessionModel.sessionCookieValue!=null) {
            // We are going to use the session cookie to reconnect
            String serverAddress = sessionModel.getServerAddress();

            String domain = NetworkUtils.extractDomainFrom(serverAddress);
            NetworkUtils.setCookie("shcust", sessionModel.sessionCookieValue, domain);

            sessionViewModel.setConnectionState(Session.ConnectionState.SessionStarted);

            monitorQueue.submit(() -> {
                firstMonitoringRequest = true;
                monitorSession();
            });


        } else {
            removeCookie();
            createNewSession();
        }
    }
}
