/*
 * Stand-in for Google Play Games services' status codes (not served to this build).
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
}
