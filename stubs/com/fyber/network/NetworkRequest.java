/*
 * Stand-in for the Fyber SDK's network request: only its operation type, giving a result of type R.
 */
package com.fyber.network;

public class NetworkRequest {
    public interface Operation<R extends NetworkResult, O extends Operation<?, ?>> {
    }
}
