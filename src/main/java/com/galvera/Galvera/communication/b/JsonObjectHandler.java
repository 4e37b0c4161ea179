/*
 * Marks a handler whose body ApiClient parses as a JSON object, the default case.
 */
package com.galvera.Galvera.communication.b;

public interface JsonObjectHandler extends JsonHandler {
}
