/*
 * Drives the real API client against the test backend. The test checks that a wrong password is
 * refused and that the right one returns the backend's token for that user. It then checks that
 * protected calls need that token stored before they answer.
 */
package com.galvirex.wodconnect;

import com.galvirex.wodconnect.network.ApiService;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ApiTest extends AppHarness {

    @Test
    public void callsAnswerForTheGivenUserAndCarryTheStoredToken() throws Exception {
        ApiService api = ApplicationMain.getApiService(context());
        assertFalse(api.login("adam@athletes.example", "wrong-password").execute().isSuccessful());

        JsonObject credentials = api.login("adam@athletes.example", "backsquat2").execute().body();
        assertEquals(backend.findUser("adam@athletes.example").getAuthToken(), credentials.get("authentication_token").getAsString());

        // Logged out, no token is added and the backend refuses.
        assertEquals(401, api.getUserInfo().execute().code());

        // Once the credentials are saved, later calls carry the token, so the same call now
        // returns this user's info and notification count.
        Store.saveCredentials(context(), credentials);
        JsonObject info = api.getUserInfo().execute().body();
        assertEquals("adam@athletes.example", info.get("billing_email").getAsString());
        assertEquals(12, api.getNotificationsCount().execute().body().get("count").getAsInt());
    }
}
