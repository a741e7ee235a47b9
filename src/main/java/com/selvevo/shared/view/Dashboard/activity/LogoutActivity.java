/*
 * Shows a log out confirmation and closes with a result code for the caller. Log out returns
 * RESULT_OK (1); the cancel button or a tap on the surrounding layout returns RESULT_CANCEL (2).
 */
package com.selvevo.shared.view.Dashboard.activity;

import android.os.Bundle;
import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.view.BaseActivity;

public class LogoutActivity extends BaseActivity {

    /**
     * These values hide the inherited Activity result codes, so callers must compare against
     * LogoutActivity's constants.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 2;

    private View mLogOut;
    private View mCancel;
    private View mLayout;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_log_out);

        mLogOut = findViewById(R.id.log_out);
        mCancel = findViewById(R.id.cancel);
        mLayout = findViewById(R.id.log_out_rl);
        initListeners();
    }

    private void initListeners() {
        mLogOut.setOnClickListener(v -> logout());
        mCancel.setOnClickListener(v -> cancel());
        mLayout.setOnClickListener(v -> cancel());
    }

    private void logout() {
        setResult(RESULT_OK);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCEL);
        finish();
    }
}
