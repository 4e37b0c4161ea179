/*
 * Repeats a connection check once the login that the check needed has finished, using the same
 * service and listener. A login error goes to the connection listener instead.
 */
package com.galvera.Galvera.a;

/**
 * Waits for the login that checkConnection started, then runs the check again. Either way it asks
 * to be removed.
 */
final class ConnectionCheckListener implements AccountListener {
    final String serviceName;
    final ConnectionListener connectionListener;

    ConnectionCheckListener(String serviceName, ConnectionListener connectionListener) {
        this.serviceName = serviceName;
        this.connectionListener = connectionListener;
    }

    @Override
    public final boolean onLogin(Account account) {
        AccountManager.checkConnection(serviceName, connectionListener);
        // Returning true drops this listener, so a later login does not repeat the check.
        return true;
    }

    @Override
    public final boolean onError(Exception exception) {
        connectionListener.onError(exception);
        return true;
    }
}
