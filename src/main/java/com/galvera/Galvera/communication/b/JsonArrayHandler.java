/*
 * Marks a handler whose response body ApiClient parses as a JSON array.
 */
package com.galvera.Galvera.communication.b;

public interface JsonArrayHandler extends JsonHandler {
}
