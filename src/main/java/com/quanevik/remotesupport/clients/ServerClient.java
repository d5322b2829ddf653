/*
 * Wraps the support server's customer session API for one Session, building each endpoint from the
 * session's server address and handing typed results to callbacks. Requests go through
 * NetworkUtils.doJSONPost and the error is dropped, so callers see a failure only as a null result
 * or as false, on the main thread. createSession sends device details and session fields, then
 * copies the session cookie from the shared cookie store into the Session. Address checking has
 * two steps: testConnection first asks isValidServerAddress to read serverinfo.json and, on
 * success, records the server in the Session and advances the SessionViewModel; otherwise it
 * probes /version to tell an older server from no server at all.
 */
package com.quanevik.remotesupport.clients;

import android.app.Activity;
import android.os.Build;

import com.google.gson.Gson;
import com.quanevik.remotesupport.Utils;
import com.quanevik.remotesupport.clients.json.APITypes;
import com.quanevik.remotesupport.model.Session;
import com.quanevik.remotesupport.model.SessionViewModel;
import com.quanevik.remotesupport.model.json.ServerInfo;

import java.net.URI;

public class ServerClient {
    /**
     * Relative path placed after the server address; buildQuery then appends the action name, such
     * as "tech" or "chat/put".
     */
    private static final String sessionEndpoint = "api/customer/v1/session/";
    private final Session sessionModel;
    private final SessionViewModel sessionViewModel;

    public ServerClient(Session session, SessionViewModel sessionViewModel) {
        this.sessionModel = session;
        this.sessionViewModel = sessionViewModel;
    }

    public String getDeviceModel() {
        return Utils.getDeviceName();
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }

    public String getSystemName() {
        return Build.VERSION.BASE_OS;
    }

    public String getSystemVersion() {
        // RELEASE_OR_CODENAME is used from API level 30 on; earlier versions only offer RELEASE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Build.VERSION.RELEASE_OR_CODENAME;
        } else {
            return Build.VERSION.RELEASE;
        }
    }

    public String buildQuery(final String rel) {
        StringBuilder ret = new StringBuilder();
        ret.append(sessionModel.getServerAddress());
        if (ret.charAt(ret.length()-1) != '/') {
            ret.append("/");
        }
        ret.append(sessionEndpoint);
        ret.append(rel);

        return ret.toString();
    }

    /**
     * Sends a request without a body; the handler gets null on any network or parse failure.
     */
    public void getTechnicianDetails(GenericTypes.SingleParameterInterface<APITypes.TechnicianDetails> techCompletion) {
        NetworkUtils.doJSONPost(buildQuery("tech"), APITypes.TechnicianDetails.class, (result, error) -> {
            techCompletion.func(result);
        });
    }

    public void endSession(GenericTypes.SingleParameterInterface<APITypes.APIResponse> endSessionCompletion) {
        NetworkUtils.doJSONPost(buildQuery("finish"), APITypes.APIResponse.class, (result, error) -> {
            System.out.println("[ServerClient] End of session request returned ("+result+")");
            endSessionCompletion.func(result);
        });
    }

    public void createSession(GenericTypes.SingleParameterInterface<APITypes.APIResponse> sessionCompletion) {
        // A missing static device token is sent as an empty string rather than null.
        APITypes.MobileDeviceInfo deviceInfo = new APITypes.MobileDeviceInfo(getDeviceName(), getDeviceModel(), getSystemName(), getSystemVersion(),
                Session.deviceToken != null ? Session.deviceToken : "");
        System.out.println("[ServerClient] Device info is " + deviceInfo);
        APITypes.MobileSessionCreateRequest createSessionRequest = new APITypes.MobileSessionCreateRequest(deviceInfo, sessionModel.getDetailsKeys(),
                sessionModel.getDetailsValues(), sessionModel.queuePassword);

        // Runs on the main thread once the request ends; the "shcust" cookie is read from the
        // shared store for the server address whether or not the request succeeded, and it may be
        // null.
        NetworkUtils.doJSONPost(buildQuery("new"), createSessionRequest, APITypes.APIResponse.class, (result, error) -> {
            URI uri = URI.create(sessionModel.getServerAddress());
            sessionModel.sessionCookieValue = NetworkUtils.getCookieValue(uri, "shcust");
            sessionCompletion.func(result);
        });
    }

    public void getStatus(GenericTypes.SingleParameterInterface<APITypes.SessionStatus> completion) {
        // LONG_TIMEOUT doubles the default 10 s timeout for this call.
        NetworkUtils.doJSONPost(buildQuery("status"), NetworkUtils.LONG_TIMEOUT, APITypes.SessionStatus.class, (result, error) -> {
            completion.func(result);
        });
    }


    public void getMessages(GenericTypes.SingleParameterInterface<APITypes.Message[]> completion) {
        getMessages(false, completion);
    }

    /**
     * getAllMessages selects the chat/all endpoint instead of chat/get; a failed request delivers
     * null instead of an empty array.
     */
    public void getMessages(boolean getAllMessages, GenericTypes.SingleParameterInterface<APITypes.Message[]> completion) {
        NetworkUtils.doJSONPost(buildQuery(getAllMessages ? "chat/all" : "chat/get"), APITypes.Message[].class, (result, error) -> {
            completion.func(result);
        });
    }

    /**
     * Null or empty input completes with true at once and sends no request; otherwise the result
     * is true only when the server reports success.
     */
    public void sendMessages(APITypes.SendMessage[] messages, GenericTypes.SingleParameterInterface<Boolean> completion) {
        if (messages == null || messages.length == 0) {
            completion.func(true);
            return;
        }

        APITypes.SendMessages messagesPacket = new APITypes.SendMessages(messages);
        NetworkUtils.doJSONPost(buildQuery("chat/put"), messagesPacket, APITypes.APIResponse.class, (result, error) -> {
            if (result != null && result.success) {
                completion.func(true);
            } else {
                completion.func(false);
            }
        });
    }

    /**
     * A looser check than isValidServerAddress: it fetches /version from the normalized address as
     * plain text and accepts it when the trimmed text starts with "SSuite-"; an unparseable
     * address or a failed download gives false.
     */
    public void isAnyQuaneVikServer(final String address, final GenericTypes.SingleParameterInterface<Boolean> completion) {

        System.out.println("[ServerClient] Checking server address ("+address+")");
        NetworkUtils.URLParts extracted = NetworkUtils.safeParseURL(address);
        if (extracted != null) {
            final String completeServer = extracted.getCompleteURL();
            String versionURL = completeServer + "/version";

            System.out.println("[ServerClient] Querying ("+versionURL+")");
            NetworkUtils.downloadTextFromURL(versionURL, (result, error) -> {
                if (result != null && result.trim().startsWith("SSuite-")) {
                    completion.func(true);
                } else {
                    completion.func(false);
                }
            });
        } else {
            completion.func(false);
        }
    }

    /**
     * Outcome: OK when serverinfo.json passes; otherwise TooOld if /version still shows the
     * "SSuite-" prefix, else the original Failed. activity is used only for the connection-state
     * update.
     */
    public void testConnection(final Activity activity, final String address, final GenericTypes.SingleParameterInterface<ServerAddressCheckResult> completion) {
        this.isValidServerAddress(address, (result, serverInfo, completeAddress) -> {
            if (result == ServerAddressCheckResult.OK) {
                if (serverInfo != null && completeAddress != null) {
                    sessionModel.setServerAddress(completeAddress);
                    // Save serverinfo
                    sessionModel.setServerInfo(serverInfo);
                    sessionModel.setCachedServer();
                    // An offline server leaves the address marked Failed; an online one clears the
                    // mark.
                    sessionModel.serverAddressVerified = serverInfo.online ? null : ServerAddressCheckResult.Failed;
                    sessionViewModel.setConnectionState(activity, Session.ConnectionState.ServerConfirmation);
                }

                completion.func(result);

            } else {
                // It wasn't a valid server, but maybe it was a valid quanevik server
                // but a too old version?
                this.isAnyQuaneVikServer(address, (isSH) -> {
                    // result here is always Failed, since isValidServerAddress reports no other
                    // value besides OK.
                    if (isSH) {
                        completion.func(ServerAddressCheckResult.TooOld);
                    } else {
                        completion.func(result);
                    }
                });
            }
        });
    }


    /**
     * Fetches serverinfo.json from the normalized address and parses it with Gson; OK carries the
     * parsed info and the normalized address, while a download failure, parse error, missing
     * version or wrong prefix yields Failed with two nulls.
     */
    public void isValidServerAddress(final String address, final GenericTypes.TripleParameterInterface<ServerAddressCheckResult, ServerInfo, String> completion) {
        System.out.println("[ServerClient] Checking server address ("+address+")");

        NetworkUtils.URLParts extracted = NetworkUtils.safeParseURL(address);
        if (extracted != null) {
            final String completeServer = extracted.getCompleteURL();
            String serverInfoURL = completeServer + "/serverinfo.json";

            System.out.println("[ServerClient] Querying " + serverInfoURL);
            NetworkUtils.downloadTextFromURL(serverInfoURL, (result, error) -> {
                if (result != null) {
                    // Logs no more than the first 50 characters of the body.
                    System.out.println("[ServerClient] Result from server info page query is " + result.substring(0,Math.min(50,result.length())) + "...");
                    Gson gson = new Gson();
                    try {
                        ServerInfo serverInfo = gson.fromJson(result, ServerInfo.class);
                        System.out.println("[ServerClient] Server version is listed as "+serverInfo.version);
                        // The only requirement now is so that this starts with SSuite
                        // Anything else is fine
                        if (serverInfo.version.startsWith("SSuite")) {
                            completion.func(ServerAddressCheckResult.OK, serverInfo, completeServer);
                        } else {
                            completion.func(ServerAddressCheckResult.Failed, null,null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        completion.func(ServerAddressCheckResult.Failed, null, null);
                    }
                } else {
                    completion.func(ServerAddressCheckResult.Failed, null, null);
                }

            });
        } else {
            completion.func(ServerAddressCheckResult.Failed, null, null);
        }
    }


    /**
     * TooOld means /version showed the "SSuite-" prefix while serverinfo.json was rejected; Failed
     * covers every other rejection.
     */
    public enum ServerAddressCheckResult {
        OK, TooOld, Failed
    }
}
