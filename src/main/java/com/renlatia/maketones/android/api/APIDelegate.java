/*
 * Callback for one API call; APIGetAsyncTask calls exactly one of the two methods when the call
 * ends.
 */
package com.renlatia.maketones.android.api;

/**
 * Receives the reply of one MakeTonesAPI call on the main thread: the parsed model, or the
 * failure that stopped the call.
 */
public interface APIDelegate<T> {

    public void onResults(T result);

    public void onError(Throwable ex);
}
