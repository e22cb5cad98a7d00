/*
 * Stand-in for Google Play services' Result (not served to this build): a call's outcome.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
