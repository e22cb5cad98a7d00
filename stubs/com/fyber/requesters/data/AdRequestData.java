/*
 * Stand-in for the Fyber SDK's ad request data: what an ad request is made with.
 */
package com.fyber.requesters.data;

public class AdRequestData {
}
