/*
 * Public static fields, set directly, as the test does before each run.
 */
package com.galvera.Galvera.e;

public final class ClientCredentials {
    public static String clientId;
    public static String clientSecret;
    public static String redirectUri;
}
