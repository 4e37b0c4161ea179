package com.galvera.Galvera.a;

/**
 * Waits for the login that checkConnection started, then runs the check again. Either way it asks
 * to be removed.
 */
final class ConnectionCheckListener implements AccountListener {
    final String systemName;
    final ConnectionListener connectionListener;

    ConnectionCheckListener(String systemName, ConnectionListener connectionListener) {
        this.systemName = systemName;
        this.connectionListener = connectionListener;
    }

    @Override
    public final boolean onLogin(Account account) {
        AccountManager.checkConnection(systemName, connectionListener);
        return true;
    }

    @Override
    public final boolean onError(Exception exception) {
        connectionListener.onError(exception);
        return true;
    }
}
