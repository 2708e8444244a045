/*
 * Lets a Google Play services Status be thrown, handing it straight to BaseStatusException.
 */
package app.auth.signin;

import com.google.android.gms.common.api.Status;

import errors.BaseStatusException;

public final class StatusException extends BaseStatusException {
    public StatusException(final Status status) {
        super(status);
    }
}
