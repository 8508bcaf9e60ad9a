/*
 * Declares the Retrofit endpoints for mobile sign-up, login, user info, notification counts and
 * push-device registration. Each method returns a Gson JsonObject wrapped in a Call that does
 * nothing until the caller executes or enqueues it. Paths begin with a slash, so Retrofit resolves
 * them against the host root of the base URL.
 */
package com.galvirex.wodconnect.network

import com.google.gson.JsonObject
import com.galvirex.wodconnect.SignUpPayload
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @Headers("Accept: application/json")
    @POST("/api/v1/mobile/users")
    fun signup(@Body payload: SignUpPayload) : Call<JsonObject>

    @GET("/api/v1/mobile/users/get_user_info.json")
    @Headers("Accept: application/json")
    fun getUserInfo() : Call<JsonObject>

    @GET("/api/v1/mobile/users/get_notifications_count.json")
    @Headers("Accept: application/json")
    fun getNotificationsCount() : Call<JsonObject>

    /**
     * FormUrlEncoded sends email and password as form fields in the request body, not in the URL.
     */
    @FormUrlEncoded
    @POST("/api/v1/mobile/users/password_token_exchange")
    @Headers("Accept: application/json")
    fun login(@Field("email") email: String, @Field("password") password: String) : Call<JsonObject>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/api/v1/mobile/users/facebook_token_exchange")
    fun facebookTokenExchange(@Field("facebook_access_token") facebook_access_token: String) : Call<JsonObject>

    /**
     * Kotlin callers that omit isAndroid get the default, so the request carries android=true.
     */
    @POST("/api/v1/mobile/devices/DEVICE_ID.json")
    fun registerNotifications(@Query("auth_token") auth_token:String, @Query("apn_token") apn_token:String, @Query("android") isAndroid: Boolean = true) : Call<JsonObject>

    /**
     * Both tokens go in the query string, because this DELETE request has no body.
     */
    @DELETE("/api/v1/mobile/devices/DEVICE_ID.json")
    fun unregisterNotifications(@Query("auth_token") auth_token:String, @Query("apn_token") apn_token:String): Call<JsonObject>
}
