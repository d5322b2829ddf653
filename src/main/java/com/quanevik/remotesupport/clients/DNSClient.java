/*
 * Looks up a server URL for a code by posting it as JSON to the endpoint named by the
 * remotesupport.dnsURL system property, or a built-in default when it is unset.
 */
package com.quanevik.remotesupport.clients;

import com.quanevik.remotesupport.clients.json.APITypes;

public class DNSClient {


    public static void getServerURLForCode(final String code, final GenericTypes.SingleParameterInterface<String> callback) {
        NetworkUtils.doJSONPost(System.getProperty("remotesupport.dnsURL", "https://dns.remote-support.example/dns"),
                new APITypes.DNSRequest(code),
                APITypes.DNSResponse.class,
                (result, error) -> {
                    // Network errors, parse errors and a response with success false all reach the
                    // callback as null.
                    if (result != null && result.success) {
                        callback.func(result.url);
                    } else {
                        callback.func(null);
                    }

                });
    }


}
