/* Stand-in for Play services' ConnectionResult codes (Play services can't be had here). */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
