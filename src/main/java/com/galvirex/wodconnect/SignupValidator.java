/*
 * Checks the sign-up form locally and turns server error bodies into readable text. Fields are set
 * through chained setters, then validate runs the email, name and password checks in that order.
 * It returns only the first failing message, or null when all pass. The static getErrors works on
 * server responses alone and needs no form state.
 */
package com.galvirex.wodconnect;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class SignupValidator {
    private final static int MINIMUM_PASSWORD_LENGTH = 6;

    private Context context;

    SignupValidator(Context context) {
        this.context = context;
    }

    /**
     * Fields start empty, so a field whose setter is never called fails its check instead of
     * passing.
     */
    String email="", password="", firstName="", lastName = "";

    public SignupValidator email(String email) {
        this.email = email;
        return this;
    }

    public SignupValidator password(String password) {
        this.password = password;
        return this;
    }

    public SignupValidator firstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public SignupValidator lastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    /**
     * @return error message if any
     */
    @Nullable String validate() {
        String emailErrorMessage = validateEmail();
        if (emailErrorMessage != null) {
            return emailErrorMessage;
        }

        String namesErrorMessage = validateNames();
        if (namesErrorMessage != null) {
            return namesErrorMessage;
        }

        String passwordErrorMessage = validatePassword();
        if (passwordErrorMessage != null) {
            return passwordErrorMessage;
        }

        return null;
    }


    private @Nullable String validateEmail() {
        // A minimal check requiring at least three characters and an "@" anywhere: "a@b" passes,
        // "ab" fails.
        if (this.email.length() < 3 || !this.email.contains("@")) {
            return context.getString(R.string.email_doesnt_seem_valid);
        }
        return null;
    }

    private @Nullable String validatePassword() {
        if (this.password.length() < MINIMUM_PASSWORD_LENGTH) {
            // The minimum is passed as a format argument so the message shows the same number the
            // rule uses: five characters fail, six pass.
            return context.getString(R.string.password_too_short, MINIMUM_PASSWORD_LENGTH);
        }
        return null;
    }

    private @Nullable String validateNames() {
        // Names are tested only for emptiness, first name before last; a name of spaces passes.
        if (this.firstName.isEmpty()) {
            return context.getString(R.string.cannot_be_empty, context.getString(R.string.first_name));
        }

        if (this.lastName.isEmpty()) {
            return context.getString(R.string.cannot_be_empty, context.getString(R.string.last_name));
        }

        return null;
    }

    /**
     * Returns null only for a null body; otherwise it reads the "errors" object, which the caller
     * expects to exist. Each key is looked up as the string resource "signup_field_" + key, and
     * every message in its array is appended. For example, {"errors":{"email":["is taken"]}}
     * yields " " + that field label + " is taken". A non-array value adds only the label. An empty
     * errors object gives "" rather than null. A key with no matching resource makes getIdentifier
     * return 0, and getString then throws.
     */
    public @Nullable static String getErrors(Context context, @Nullable JsonObject body) {
        if (body == null) {
            return null;
        }

        String errors = "";
        for (Map.Entry<String, JsonElement> entry : body.get("errors").getAsJsonObject().entrySet()) {
            String entryField = entry.getKey();
            JsonElement entryValue = entry.getValue();

            String fieldName = context.getString(context.getResources().getIdentifier("signup_field_" + entryField, "string", context.getPackageName()));

            if (entryValue.isJsonArray()) {
                JsonArray entryErrors = (JsonArray) entryValue;

                for (JsonElement error : entryErrors) {
                    fieldName += " " + error.getAsString();
                }
            }

            errors += " " + fieldName;
        }

        return errors;
    }
}
