/*
 * Stand-in for the CCB pay SDK's HostAddress (com.ccb.companybank.constant), not the real SDK: where
 * the app leaves the pay page's address and form for MainWebActivity.
 */
package com.ccb.companybank.constant;

public class HostAddress {
    public static String postUrl;
    public static String params;
}
