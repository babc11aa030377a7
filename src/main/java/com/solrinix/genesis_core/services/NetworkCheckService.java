/*
 * The check runs on one background thread, created by the first start command and stopped by
 * onDestroy. Each round reads the address from the shared session at that moment, makes one GET
 * with short timeouts, and broadcasts the outcome. Receivers therefore hear a status about every
 * five seconds, plus however long the attempt took.
 */
package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * While started, asks the ERP server (GLOBAL_SESSION.connection.ServerURL) every few seconds
 * whether it answers, and broadcasts "network_status" with the boolean extra "server_reachable".
 * Any HTTP answer counts as reachable.
 */
public class NetworkCheckService extends Service
{
    private static final String TAG = "NetworkCheckService";
    public static final String ACTION = "network_status";
    public static final String EXTRA_REACHABLE = "server_reachable";
    private static final long INTERVAL_SECONDS = 5;
    private static final int TIMEOUT_MS = 3000;

    private ScheduledExecutorService checker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Later start commands reuse the running executor, so repeated starts never schedule a
        // second checker.
        if (checker == null)
        {
            checker = Executors.newSingleThreadScheduledExecutor();
            // Fixed delay counts from the end of each check, so rounds never overlap. A round that
            // hits both 3 s timeouts starts about 11 s after the previous one (3 + 3 + 5).
            checker.scheduleWithFixedDelay(this::check, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (checker != null)
        {
            // shutdownNow interrupts a check in progress and drops the next one. Clearing the
            // field lets a later start build a fresh executor.
            checker.shutdownNow();
            checker = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void check()
    {
        Intent status = new Intent(ACTION);
        status.putExtra(EXTRA_REACHABLE, isServerReachable());
        sendBroadcast(status);
    }

    private boolean isServerReachable()
    {
        // A missing connection or a blank URL counts as unreachable, and no network call is made.
        String address = GLOBAL_SESSION.connection == null ? "" : GLOBAL_SESSION.connection.ServerURL;
        if (address == null || address.isEmpty())
            return false;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            // Only reaching the status matters: any code, 404 or 500 included, means reachable,
            // while timeouts and refused connections throw into the catch.
            connection.getResponseCode();
            return true;
        }
        catch (Exception e)
        {
            Log.d(TAG, "Server not reachable: " + e);
            return false;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
