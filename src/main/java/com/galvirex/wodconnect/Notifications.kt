/*
 * Registers and unregisters this device's Firebase push token with the backend's API service,
 * keyed by the stored auth token. Each public entry point checks its preconditions, asks Firebase
 * for the current token asynchronously, and on success hands it to a private helper that enqueues
 * a Retrofit call whose result is only logged. Registration also requires Google Play services to
 * report SUCCESS, while unregistration skips that check and first cancels every notification the
 * app is showing. Nothing is retried: a failed token fetch, a null token or a failed call ends the
 * attempt.
 */
package com.galvirex.wodconnect

import android.app.NotificationManager
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class Notifications {

    companion object {

        /**
         * Returns at once and does its work later in Firebase's completion callback, so callers
         * get no result or error back. The messaging service calls it again each time the token is
         * refreshed.
         */
        fun registerNotifications(ctx: Context) {
            val googleServicesAvailable =
                GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
            // Any status other than SUCCESS stops registration here, including a status the user
            // could resolve by updating Play services.
            if (!googleServicesAvailable) {
                Timber.d("Google services are not available. Unable to register for notifications.")
                return
            }

            val authToken = Store.getAuthToken(ctx)
            // The backend call needs the auth token, so an empty one stops the attempt before
            // Firebase is asked for a push token.
            if (authToken.isEmpty()) {
                Timber.d("Could not register to push notifications, the authToken is missing.")
                return
            }

            Timber.d("Google services and authToken found, about to fetch token for notifications")

            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Timber.d("Failed to retrieve the push token")
                        return@addOnCompleteListener
                    }

                    val pushToken = task.result
                    // Only a successful task with a non-null token reaches the backend, and a null
                    // result is dropped without a log line.
                    if (pushToken != null) {
                        sendToken(ctx, authToken, pushToken)
                    }
                }
        }

        private fun sendToken(ctx: Context, authToken: String, pushToken: String) {
            Timber.d("Managed to get the push token, about to register push notifications")

            // enqueue runs the request off the calling thread. Every HTTP status, including error
            // codes, lands in onResponse, and only transport or conversion failures reach
            // onFailure.
            ApplicationMain.getApiService(ctx).registerNotifications(authToken, pushToken)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Timber.i("Result of registerNotifications: %s", response.code())
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Timber.w(t, "Failed to registerNotifications")
                    }
                })
        }

        fun unregister(ctx: Context) {
            // Notifications are cleared before the auth-token check, so they disappear even when
            // the backend cannot be told.
            clearNotifications(ctx)
            val authToken = Store.getAuthToken(ctx)
            if (authToken.isEmpty()) {
                Timber.d("Could not unregister push notifications, the authToken is missing")
                return
            }
            Timber.d("Google services and authToken found, about to unregister token from notifications")
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Timber.d("Failed to retrieve the push token")
                        return@addOnCompleteListener
                    }
                    val pushToken = task.result
                    if (pushToken != null) {
                        callUnregister(ctx, authToken, pushToken)
                    }
                }
        }

        private fun callUnregister(ctx: Context, authToken: String, pushToken: String) {
            Timber.d("About to unregister pushToken")
            ApplicationMain.getApiService(ctx).unregisterNotifications(authToken, pushToken)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Timber.i("Result of unregisterNotifications: %s", response.code())
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Timber.w(t, "Failed to unregisterNotifications")
                    }
                })
        }

        private fun clearNotifications(ctx: Context) {
            val nManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nManager.cancelAll()
        }
    }
}
