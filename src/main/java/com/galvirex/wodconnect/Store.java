/*
 * Keeps the logged-in user's session in a private SharedPreferences file named WodConnect.
 * saveCredentials copies selected fields from a sign-up response into it. The getters read them
 * back with empty-string or false defaults. isLoggedIn decides whether API requests carry a token,
 * and clearCredentials wipes the whole file.
 */
package com.galvirex.wodconnect;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class Store {
    /**
     * Most of these strings serve as both the JSON key in the response and the preference key;
     * email is read from and stored under "billing_email".
     */
    private static final String AUTH_TOKEN   = "authentication_token";
    private static final String USER_ID      = "user_id";
    private static final String SLUG         = "current_admin_gym_slug";
    private static final String NAME         = "name";
    private static final String EMAIL        = "billing_email";
    private static final String IS_OWNER     = "is_owner";
    private static final String MELVINIA_USER_HASH = "melvinia_user_hash";

    private static final String SHARED_PREFERENCES_NAME = "WodConnect";

    /**
     * These three are used only to read the response; the preferences store a joined NAME and a
     * string USER_ID instead.
     */
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME  = "last_name";
    private static final String ID         = "id";


    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every value is read before the edit starts, so a missing or mistyped key throws before
     * anything is written and no partial session is saved.
     */
    static void saveCredentials(Context ctx, JsonObject payload) {
        String authToken = payload.get(AUTH_TOKEN).getAsString();
        String email     = payload.get(EMAIL).getAsString();

        String firstName = payload.get(FIRST_NAME).getAsString();
        String lastName  = payload.get(LAST_NAME).getAsString();

        int    userId    = payload.get(ID).getAsInt();
        String slug      = payload.get(SLUG).getAsString();
        boolean isOwner  = payload.get(IS_OWNER).getAsBoolean();
        String melviniaHash = payload.get(MELVINIA_USER_HASH).getAsString();

        // The numeric id is stored as a string under user_id, and the first and last names are
        // joined with one space; apply updates memory at once, so isLoggedIn sees the session
        // immediately.
        getPreferences(ctx).edit()
                .putString(AUTH_TOKEN, authToken)
                .putString(USER_ID, String.valueOf(userId))
                .putString(SLUG, slug)
                .putBoolean(IS_OWNER, isOwner)
                .putString(MELVINIA_USER_HASH, melviniaHash)
                .putString(NAME, firstName + " " + lastName)
                .putString(EMAIL, email)
                .apply();
    }

    static void clearCredentials(Context ctx) {
        // Clears every key in the file, not just the credential keys.
        getPreferences(ctx).edit().clear().apply();
    }

    static boolean isLoggedIn(Context ctx) {
        // Both the token and the user id must be present; saveCredentials writes them together.
        return getPreferences(ctx).contains(AUTH_TOKEN) && getPreferences(ctx).contains(USER_ID);
    }

    static String getAuthToken(Context ctx) {
        return getPreferences(ctx).getString(AUTH_TOKEN, "");
    }

    static String getMelviniaUserHash(Context ctx) {
        return getPreferences(ctx).getString(MELVINIA_USER_HASH, "");
    }

    static String getName(Context ctx) {
        return getPreferences(ctx).getString(NAME, "");
    }

    static String getEmail(Context ctx) {
        return getPreferences(ctx).getString(EMAIL, "");
    }

    static String getSlug(Context ctx) {
        return getPreferences(ctx).getString(SLUG, "");
    }

    static boolean isOwner(Context ctx) {
        return getPreferences(ctx).getBoolean(IS_OWNER, false);
    }
}
