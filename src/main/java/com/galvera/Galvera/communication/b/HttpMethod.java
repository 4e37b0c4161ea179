/*
 * The constant names are sent as they stand as the HTTP method.
 */
package com.galvera.Galvera.communication.b;

public enum HttpMethod {
    GET, POST
}
