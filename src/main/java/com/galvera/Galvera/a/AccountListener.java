/*
 * Hears how each login ended: with an account, which may be null, or with an exception.
 */
package com.galvera.Galvera.a;

/**
 * Returning true removes the listener from AccountManager; false keeps it for later notifications.
 */
public interface AccountListener {
    boolean onLogin(Account account);

    boolean onError(Exception exception);
}
