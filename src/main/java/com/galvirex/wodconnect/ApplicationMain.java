/*
 * Starts the Beacon SDK and builds a single Retrofit ApiService when the application process
 * starts; activities reach that instance through getApiService. Every request passes through an
 * OkHttp interceptor that consults Store on each call. Because of that, logging in or out affects
 * the next request without rebuilding the client.
 */
package com.galvirex.wodconnect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.google.gson.GsonBuilder;
import com.melvinia.beacon.Beacon;
import com.galvirex.wodconnect.network.ApiService;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApplicationMain extends MultiDexApplication {
    private ApiService apiService;

    @Override
    public void onCreate() {
        super.onCreate();
        initMelvinia();
        initApiService();
    }

    private void initMelvinia() {
        new Beacon.Builder()
                .withBeaconId(BuildConfig.MELVINIA_BEACON_ID)
                .build();
    }

    private void initApiService() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Appends the stored auth token to every request once the user is logged in
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Login state is read for each request rather than once at build time; Store needs
                // both a token and a user id to count as logged in.
                if (Store.isLoggedIn(getApplicationContext())) {
                    final Request originalRequest = chain.request();

                    // For example, with a stored token abc, a request to the signup endpoint
                    // leaves with ?auth_token=abc added, and any existing query parameters are
                    // kept.
                    HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder()
                            .addQueryParameter("auth_token", Store.getAuthToken(getApplicationContext()));

                    HttpUrl url = urlBuilder.build();
                    Request requestBuilder = originalRequest.newBuilder().url(url).build();
                    return chain.proceed(requestBuilder);
                } else {
                    return chain.proceed(chain.request());
                }
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .baseUrl(BuildConfig.BASE_URL + "/api/v1/mobile/")
                .client(builder.build())
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    public static ApiService getApiService(@NonNull Context context) {
        // Works with any Context because it goes through the application context; the cast holds
        // only when ApplicationMain is the running application class.
        return ((ApplicationMain) context.getApplicationContext()).apiService;
    }
}
