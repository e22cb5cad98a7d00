/*
 * Stand-in for the Fyber SDK's endpoints: the URL of a named endpoint comes from the system
 * property "fyber.endpoint.<name>"; there is no default.
 */
package com.fyber.utils;

public final class Endpoints {
    public static String get(String name) {
        return System.getProperty("fyber.endpoint." + name);
    }
}
