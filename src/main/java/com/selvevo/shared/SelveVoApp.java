/*
 * Application subclass that starts Splunk MINT crash reporting and Timber debug logging at
 * startup. It can show an error from anywhere by firing an intent for the com.selvevo.shared.error
 * action, carrying a message and title under ErrorActivity's extra keys. It also returns the app's
 * default shared preferences.
 */
package com.selvevo.shared;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.splunk.mint.Mint;

import timber.log.Timber;

public class SelveVoApp extends Application {

    static public int REQUEST_CODE_ERROR = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Mint.initAndStartSession(this, getString(R.string.splunk_key));
        Timber.plant(new Timber.DebugTree());
    }

    public void showErrorMessage(String mess, String title){
        Context c = getApplicationContext();
        Intent intent = new Intent("com.selvevo.shared.error");
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ErrorActivity.MESSAGE,mess );
        intent.putExtra(ErrorActivity.TITLE,title );
        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, repeated calls reuse
        // one PendingIntent and its extras are replaced with the latest message and title.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, REQUEST_CODE_ERROR, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
    public SharedPreferences getSharedPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
}
