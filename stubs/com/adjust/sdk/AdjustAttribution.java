/*
 * Stand-in for the Adjust SDK's attribution (not served to this build): the fields the attribution
 * callback carries.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
