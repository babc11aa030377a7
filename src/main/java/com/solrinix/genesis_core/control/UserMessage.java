/*
 * Maps a Throwable to one sentence for the user, checking in order: null, an unreachable host, a
 * timeout, a missing file, unreadable JSON and running out of memory each get fixed wording. Any
 * other error shows its own message, or a generic sentence naming its class when that message is
 * null or blank.
 */
package com.solrinix.genesis_core.control;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Turns an exception into a sentence that can be shown to the user.
 */
public final class UserMessage
{
    private UserMessage()
    {
    }

    public static String friendly(Throwable error)
    {
        if (error == null)
            return "An unexpected error occurred. Please try again.";
        if (error instanceof UnknownHostException || error instanceof ConnectException || error instanceof NoRouteToHostException)
            return "The server could not be reached. Please check your connection and the server address, then try again.";
        // SocketTimeoutException is itself an InterruptedIOException, so the second test alone
        // would cover both; connect failures are tested first and keep their own wording.
        if (error instanceof SocketTimeoutException || error instanceof InterruptedIOException)
            return "The server took too long to answer. Please try again.";
        if (error instanceof FileNotFoundException)
            return "The requested file was not found on the server.";
        if (error instanceof JSONException)
            return "The server's reply could not be read. Please try again.";
        if (error instanceof OutOfMemoryError)
            return "The device ran out of memory. Please close other apps and try again.";
        String message = error.getMessage();
        // A blank message would leave the dialog empty, so the simple class name is shown instead,
        // e.g. "An unexpected error occurred (NullPointerException). Please try again."
        if (message == null || message.trim().isEmpty())
            return "An unexpected error occurred (" + error.getClass().getSimpleName() + "). Please try again.";
        return message;
    }
}
