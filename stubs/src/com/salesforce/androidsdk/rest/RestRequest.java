/*
 * Stand-in for the Salesforce Mobile SDK's REST request (see SalesforceSDKManager): a SOQL query
 * for one API version.
 */
package com.salesforce.androidsdk.rest;

public class RestRequest {
    private final String apiVersion;
    private final String query;

    private RestRequest(String apiVersion, String query) {
        this.apiVersion = apiVersion;
        this.query = query;
    }

    public static RestRequest getRequestForQuery(String apiVersion, String query) {
        return new RestRequest(apiVersion, query);
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getQuery() {
        return query;
    }
}
