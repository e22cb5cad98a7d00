/*
 * Stand-in for the Vungle SDK's obfuscated class li, whose nested class a receives a provider of li.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public class li {
    public static class a {
        Provider<li> a;
    }
}
