/* Stand-in for the Facebook SDK's access token (a sign-in service that can't be had here). */
package com.facebook;

/**
 * Only the token string; the SDK's token also carries user id, permissions and expiry.
 */
public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
