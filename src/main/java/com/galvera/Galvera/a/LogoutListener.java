/*
 * Has one method, so a method reference such as a list's add can act as the listener.
 */
package com.galvera.Galvera.a;

/**
 * Receives the account that was logged out. Returning true removes the listener.
 */
public interface LogoutListener {
    boolean onLogout(Account account);
}
