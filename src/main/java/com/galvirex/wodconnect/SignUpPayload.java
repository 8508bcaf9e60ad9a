/*
 * Gson serializes these fields by reflection, so the JSON keys are email, password, first_name and
 * last_name. The constructor copies the form's values without checking them.
 */
package com.galvirex.wodconnect;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of the email signup call, taken from a validated form.
 */
public class SignUpPayload {
    final String email;
    final String password;
    @SerializedName("first_name") final String firstName;
    @SerializedName("last_name") final String lastName;

    SignUpPayload(SignupValidator form) {
        this.email = form.email;
        this.password = form.password;
        this.firstName = form.firstName;
        this.lastName = form.lastName;
    }
}
