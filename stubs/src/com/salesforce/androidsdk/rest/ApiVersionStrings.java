/*
 * Stand-in for the Salesforce Mobile SDK's API version lookup (see SalesforceSDKManager).
 */
package com.salesforce.androidsdk.rest;

import android.content.Context;

public class ApiVersionStrings {
    /** The REST API version this stand-in answers. */
    public static final String VERSION_NUMBER = "v60.0";

    public static String getVersionNumber(Context context) {
        return VERSION_NUMBER;
    }
}
