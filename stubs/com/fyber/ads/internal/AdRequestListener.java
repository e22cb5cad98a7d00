/*
 * Stand-in for the Fyber SDK's ad request listener: the type of what listens to an ad request.
 */
package com.fyber.ads.internal;

public interface AdRequestListener<T> {
}
