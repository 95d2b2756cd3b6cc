package com.lorberia.sdk.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lorberia.sdk.WearableConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

//   ==================================================================================
//   c l a s s  I N T E R N E T C H E C K  T A S K
//   ==================================================================================

/**
 The InternetCheckTask class launches the thread to check if there is an internet connection.

 @see IInternetCheckTaskHandler

 */
public final class InternetCheckTask extends AsyncTask<Context, Void, Boolean> {
    //   ------------------------------------------------------------------------------
    //   n o n p u b l i c   m e m b e r s
    //   ------------------------------------------------------------------------------
    /**
     A reference to the handler.
     */
    private IInternetCheckTaskHandler _handler = null;


    //   ------------------------------------------------------------------------------
    //   p u b l i c   m e t h o d s
    //   ------------------------------------------------------------------------------
    /**
     Create an instance of this object.

     @param handler Pointer to the handler.

     @throws IllegalArgumentException if handler is null.
     */
    public InternetCheckTask(IInternetCheckTaskHandler handler) {
        super();
        if (handler == null) { throw new IllegalArgumentException("handler"); }
        _handler = handler;
    }


    //   ------------------------------------------------------------------------------
    //   p r o t e c t e d   m e t h o d s
    //   ------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            fireSuccess();
        } else {
            fireFail();
        }
    }

    private synchronized void fireSuccess() {
        if (_handler != null) {
            _handler.internetCheckComplete(true);
        }
    }

    private synchronized void fireFail() {
        if (_handler != null) {
            _handler.internetCheckComplete(false);
        }
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        Boolean result = true;

        ConnectivityManager connectivityManager = (ConnectivityManager) params[0].getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            result = false;
        } else {
            HttpURLConnection urlc = null;
            try {
                URL url = new URL("http://www.google.com");
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1500);
                urlc.connect();

                result = (urlc.getResponseCode() == WearableConstants.HTTP_OK);
            } catch (IOException e) {
                result = false;
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        }

        return result;
    }
}
