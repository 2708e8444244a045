/*
 * Declares a sign-in client's operations without implementing them: observer and listener
 * registration, connecting and disconnecting, an access request for an account and scopes, and
 * queries for connection, readiness, sign-in state, status code, token, scopes and requested
 * items.
 */
package app.auth.signin;

import listener.ClientListener;

import connection.ConnectionObserver;

import account.AccountAccessor;

import request.RequestedItem;

import java.util.Set;

public interface SignInClient {
    public abstract void addObserver(final ConnectionObserver observer);

    public abstract void connect();

    public abstract void disconnect();

    /**
     * Raw Set type, so elements come back unchecked and callers must cast.
     */
    public abstract Set getScopes();

    public abstract int getStatusCode();

    public abstract String getToken();

    public abstract RequestedItem[] getRequestedItems();

    public abstract boolean isConnected();

    public abstract boolean isReady();

    public abstract boolean isSignedIn();

    public abstract void requestAccess(final AccountAccessor accessor, final Set scopes);

    public abstract void setAccountName(final String accountName);

    public abstract void setListener(final ClientListener listener);
}
