package com.garderio.socialapp.api;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Builds Retrofit services for the backend. The token, when given, goes in the "Authorization"
 * header of every request. The system property "backend.url", when set, replaces the base URL.
 */
public class APIService {

    public static <S> S createService(Class<S> service, String baseUrl) {
        return createService(service, null, baseUrl);
    }

    public static <S> S createService(Class<S> service, final String token, String baseUrl) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("backend.url", baseUrl));
        // With a null token no Authorization header is sent at all.
        if (token != null) {
            builder.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // The token is sent as is, with no scheme prefix.
                    request.addHeader("Authorization", token);
                }
            });
        }
        // A new RestAdapter is built on every call.
        return builder.build().create(service);
    }
}
