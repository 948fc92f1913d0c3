/*
 * An OkHttp interceptor that re-sends a request to each redirect's target itself, keeping the
 * method, headers and body. It stops after MAX_REDIRECTS, or when Location is missing or cannot be
 * resolved.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Follows the company site's redirects itself (the client is built with followRedirects(false)):
 * the request is sent again to the new location with its method and form body, where OkHttp's own
 * handling of a 302 would turn a POST into a GET and drop the form.
 */
public class RedirectInterceptor implements Interceptor {

    /**
     * After five redirects the sixth redirect response is returned as it is, so the caller sees a
     * 3xx status.
     */
    private static final int MAX_REDIRECTS = 5;
    private final Context context;

    public RedirectInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        for (int i = 0; i < MAX_REDIRECTS && response.isRedirect(); i++) {
            String location = response.header("Location");
            // A relative Location such as "/login" is resolved against the current request's URL.
            // An unresolvable one gives null, and the redirect response is returned unchanged.
            HttpUrl url = location == null ? null : request.url().resolve(location);
            if (url == null) {
                break;
            }
            // The old response is closed to free its body and connection before proceed is called
            // again.
            response.close();
            // newBuilder keeps the method, headers and body, so only the URL differs from the
            // previous attempt.
            request = request.newBuilder().url(url).build();
            response = chain.proceed(request);
        }
        return response;
    }
}
