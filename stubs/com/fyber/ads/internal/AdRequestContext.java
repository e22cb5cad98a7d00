/*
 * Stand-in for the Fyber SDK's ad request context: the state of one ad request.
 */
package com.fyber.ads.internal;

public class AdRequestContext {
}
