/*
 * Creates Retrofit clients for FinnsysApi and other service interfaces. Every OkHttp client is
 * derived from one shared base client, so the server-setting interceptor added there runs for all
 * of them. It runs ahead of each client's own timeouts and logging, and ahead of the redirect
 * interceptor that is added, with automatic redirects turned off, when a Context is given. The XML
 * clients convert scalar strings and Simple XML bodies and return RxJava 2 types. The Gson clients
 * parse JSON using a fixed date pattern.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

import com.fenvora.finnsys.api.FinnsysApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RetrofitUtil {

    /**
     * Given in seconds, the same unit every timeout argument below is read in.
     */
    public static final int DEFAULT_TIMEOUT = 60;
    /**
     * Built once at class load; every per-call client is created from it with newBuilder, so all
     * of them share its connection pool and its interceptors.
     */
    private static final OkHttpClient client = okHttp();

    public static FinnsysApi getClient(String baseUrl, int timeout) {
        final Retrofit retrofit = retrofitBuilder(baseUrl, timeout, null);
        return retrofit.create(FinnsysApi.class);
    }

    /**
     * Passing a Context turns off automatic redirects and adds RedirectInterceptor; the overload
     * without a Context keeps OkHttp's default redirect following.
     */
    public static FinnsysApi getClient(String baseUrl, int timeout, Context context) {
        final Retrofit retrofit = retrofitBuilder(baseUrl, timeout, context);
        return retrofit.create(FinnsysApi.class);
    }

    public static FinnsysApi getGsonClient(String baseUrl, int timeout) {
        return (FinnsysApi) getGsonClient(baseUrl, timeout, FinnsysApi.class);
    }

    public static Object getGsonClient(String baseUrl, int timeout, Class serviceClass) {
        final Retrofit retrofit = retrofitGsonBuilder(baseUrl, timeout);
        return retrofit.create(serviceClass);
    }

    private static Gson gson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
    }

    public static Retrofit retrofitGsonBuilder(String baseUrl, int timeout) {
        return new Retrofit
                .Builder()
                .client(okHttp(timeout, null))
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson()))
                .build();
    }

    private static Retrofit retrofitBuilder(String baseUrl, int timeout, Context context) {

        final AnnotationStrategy strategy = new AnnotationStrategy();
        final Persister serializer = new Persister(strategy);
        // The scalars converter is added before Simple XML so that String bodies are handled as
        // plain text, because Retrofit uses the first converter that accepts a type.
        return new Retrofit
                .Builder()
                .client(okHttp(timeout, context))
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create(serializer))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    private static OkHttpClient okHttp(int timeout, Context context) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // newBuilder keeps the base client's interceptors, so toServerSetting runs before this
        // logging interceptor and before the redirect interceptor.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.addInterceptor(logging);
        builder.connectTimeout(timeout, TimeUnit.SECONDS);
        builder.readTimeout(timeout, TimeUnit.SECONDS);
        builder.writeTimeout(timeout, TimeUnit.SECONDS);
        if (context != null) {
            builder.followRedirects(false);
            builder.addInterceptor(new RedirectInterceptor(context));
        }
        return builder.build();
    }

    private static OkHttpClient okHttp() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(RetrofitUtil::toServerSetting);
        builder.addInterceptor(logging);
        return builder.build();
    }

    /**
     * The setting: when the system property finnsys.server names a scheme://host:port (such as the
     * stand-in server on this machine), every request goes there with its path and query unchanged.
     */
    private static Response toServerSetting(Interceptor.Chain chain) throws IOException {
        // If the property is unset or is not a valid URL, parse returns null and the request
        // proceeds as it is. Otherwise only the scheme, host and port are replaced; the headers
        // and body are carried over from the original request.
        HttpUrl server = HttpUrl.parse(System.getProperty("finnsys.server", ""));
        if (server == null) {
            return chain.proceed(chain.request());
        }
        HttpUrl url = chain.request().url().newBuilder()
                .scheme(server.scheme()).host(server.host()).port(server.port()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }
}
