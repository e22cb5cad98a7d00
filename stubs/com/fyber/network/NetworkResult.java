/*
 * Stand-in for the Fyber SDK's network result: the type of what a network operation gives.
 */
package com.fyber.network;

public class NetworkResult {
}
