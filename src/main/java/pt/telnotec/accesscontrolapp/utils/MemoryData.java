/*
 * A lazily created singleton keeps one API client together with the base URL it was built for, and
 * getApi compares that URL with the current property value on every call.
 */
package pt.telnotec.accesscontrolapp.utils;

import java.util.Objects;

import pt.telnotec.accesscontrolapp.network.TelnotecACApi;

import retrofit2.Retrofit;

/**
 * Holds what the whole app shares in memory: the client of the access-control server. The system
 * property accesscontrol.api.url (a URL ending in "/") points it at another server, such as one on
 * this machine; without it the client uses the base URL given in TelnotecACApi.
 */
public class MemoryData {

    public static final String API_URL_PROPERTY = "accesscontrol.api.url";

    private static MemoryData instance;

    private TelnotecACApi api;
    private String apiBaseUrl;

    private MemoryData() {
    }

    public static synchronized MemoryData getInstance() {
        if (instance == null) {
            instance = new MemoryData();
        }
        return instance;
    }

    /**
     * Called from background tasks too, so it is synchronized. The client is built again only
     * when the base URL setting has changed.
     */
    public synchronized TelnotecACApi getApi() {
        String baseUrl = System.getProperty(API_URL_PROPERTY);
        // Objects.equals treats two nulls as equal, so with the property never set the default
        // client is built once. Clearing the property after an override brings back the default.
        if (api == null || !Objects.equals(baseUrl, apiBaseUrl)) {
            // Other settings of TelnotecACApi.retrofit carry over, since newBuilder starts from it
            // and changes only the base URL.
            Retrofit retrofit = baseUrl == null ? TelnotecACApi.retrofit
                    : TelnotecACApi.retrofit.newBuilder().baseUrl(baseUrl).build();
            api = retrofit.create(TelnotecACApi.class);
            apiBaseUrl = baseUrl;
        }
        return api;
    }
}
