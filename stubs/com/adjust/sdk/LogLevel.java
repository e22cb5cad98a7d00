/*
 * Stand-in for the Adjust SDK's log levels (not served to this build).
 */
package com.adjust.sdk;

/**
 * Only VERBOSE here; the Adjust SDK also has DEBUG, INFO, WARN, ERROR, ASSERT and SUPPRESS.
 */
public enum LogLevel {
    VERBOSE
}
