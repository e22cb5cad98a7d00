/*
 * Stand-in for the Fyber SDK's ad: the common type of its ads.
 */
package com.fyber.ads;

public abstract class Ad {
}
