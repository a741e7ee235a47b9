package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Splunk MINT crash-reporting SDK, which no registry serves. It reports
 * nothing: it only notes that a session would have started.
 */
public class Mint {

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("Mint", "crash reporting stand-in: no session started for " + context.getPackageName());
    }
}
