/*
 * Hears whether a service connection ended connected or with an exception.
 */
package com.galvera.Galvera.a;

public interface ConnectionListener {
    void onConnected();

    void onError(Exception exception);
}
