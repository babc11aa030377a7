package com.solrinix.genesis_core.control;

import android.util.SparseArray;

/**
 * The result of a background action (e.g. GLOBAL_SESSION.SignOut): key 0 holds the code ("0" = ok)
 * and key 1 the message.
 */
public interface ActionListenerCallback
{
    void onActionComplete(SparseArray<String> response);

    void onActionError(Throwable throwable);
}
