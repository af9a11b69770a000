// Stand-in for Google Play services' PendingResult (not in the served basement), for the Cast stand-in.
package com.google.android.gms.common.api;

/**
 * Only setResultCallback here; the real class also has await and cancel.
 */
public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
