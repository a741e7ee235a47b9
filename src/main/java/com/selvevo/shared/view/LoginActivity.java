/*
 * Runs the sign-in screen. It checks the typed email, signs in on a background AsyncTask through
 * two clients, then chains two onboarding tasks whose results choose the next screen: the
 * dashboard or the ZigBee setup wizard. Three panels (the sign-in form, the forgot-password form
 * and its result) are switched by hiding all of them and then showing one. Static flags shared
 * with BaseActivity are read in onNewIntent only when the intent carries CLEAR_TOP, which is how
 * logout and relogin requests reach this screen. doOnCreate sends its own starting intent down the
 * same path. Click listeners are attached in onResume, so some buttons are null until the first
 * resume.
 */
package com.selvevo.shared.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartevia.customui.DialogUtils;
import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.communication.SelveVoClient2;
import com.selvevo.shared.controller.ApListAdapter;
import com.selvevo.shared.controller.OnboardAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomEditText;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.ReloginRequiredException;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.Onboarding.SetupOnboardActivityZigBee;
import com.selvevo.shared.view.Registration.SignupWelcomeActivity;

import java.util.Timer;

public class LoginActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Key for a string extra read by onNewIntent. A non-empty value is appended, after a space, to
     * the relogin_required_reason text.
     */
    public final static String RELOGIN_REASON_EXT = "reason";
    final String ENG_USR_NAME = "iddqd";
    final String ENG_PWD = "idkfa";
    private Timer timer;
    private CustomEditText usernameField;
    private TextView passwordField;
    /**
     * loginBtn, forgotPwBtn and signUpButton are looked up in onResume rather than doOnCreate, so
     * they stay null until the first onResume. hideAllForms checks loginBtn for null for this
     * reason.
     */
    private View loginBtn, forgotPwBtn, signUpButton, loginNormal, forgotPwForm, forgotPwResult, sendResetEmailButton, backToLogin, backToLogin2,
            contactSupportButton;
    private CustomEditText forgotPwEmail;
    private CustomTextView forgotPwResultText, loadingText;
    private LinearLayout loginLoadingMask;
    private AlertDialog updateRequiredDialog;
    private boolean _alreadyShowedOnboarding = false;
    private ApListAdapter _apAdapter;
    /**
     * After a successful sign-in it gets a listener. Its GET_IS_WIFI result triggers
     * GET_MODLET_COUNT, and that count decides where the user goes.
     */
    private OnboardAdapter _onboardAdapter;

    /**
     * Method used to logout and return login activity
     *
     * @param context Activity context
     */
    public static void logout(Context context) {
        // Set before the restart. The new sign-in screen handles its starting intent as onNewIntent
        // does: seeing this flag with CLEAR_TOP, it clears the flag and calls the client's logout.
        logoutGracefully = true;
        BaseActivity.release();
        // Reset onboarding preference
        SharedPreferences settings = context.getSharedPreferences("onboardViewed", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Clearing goToOnboard means that on the next onResume with a live session, login() runs
        // the full sign-in and onboarding chain instead of jumping straight to the dashboard.
        editor.putBoolean("goToOnboard", false);
        editor.apply();
        // Set logout game preference to true
        settings = context.getSharedPreferences("gamePrefs", MODE_PRIVATE);
        editor = settings.edit();
        editor.putBoolean("userLoggedOut", true);
        editor.apply();

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK allows starting from a non-Activity context. CLEAR_TASK drops the existing back
        // stack so Back cannot return to signed-in screens. CLEAR_TOP lets the logout be handled.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        isLoginScreenCreated = true;

        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.login_page);

        loginLoadingMask = findViewById(R.id.custom_loading_bar);
        loginLoadingMask.setVisibility(View.INVISIBLE);
        loadingText = findViewById(R.id.loading_bar_text);

        usernameField = findViewById(R.id.username);
        // AllCaps upper-cases every typed character, so login sends the upper-cased text. The
        // email check only looks for "@" and ".", so the case change does not affect it.
        usernameField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        passwordField = findViewById(R.id.password);
        // The keyboard's Done action goes straight to clickLogin and does not pass through
        // onClick's empty-field check; login's email check still applies. Returning false leaves
        // the action unconsumed, so the default handling still runs.
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                clickLogin();
            }
            return false;
        });

        loginNormal = findViewById(R.id.login_normal);
        forgotPwForm = findViewById(R.id.forgot_pw_form);
        forgotPwResult = findViewById(R.id.forgot_pw_result);
        forgotPwEmail = findViewById(R.id.forgot_username);
        sendResetEmailButton = findViewById(R.id.send_reset_email_button);
        backToLogin = findViewById(R.id.back_to_login_button);
        forgotPwResultText = findViewById(R.id.forgot_pw_result_msg);
        backToLogin2 = findViewById(R.id.back_to_login_button2);
        contactSupportButton = findViewById(R.id.contact_support_ll);

        View back = findViewById(R.id.btn_back);
        // On the forgot-password form, Back reuses backToLogin's listener, which is set in
        // onResume. From the sign-in form or the result panel it finishes the activity.
        back.setOnClickListener(v -> {
            if (forgotPwForm.getVisibility() == View.VISIBLE) {
                backToLogin.callOnClick();
            } else {
                finish();
            }
        });

        // Initialize adapters
        _onboardAdapter = new OnboardAdapter(this);
        _apAdapter = new ApListAdapter(this);

        // This runs before loginBtn is found, so hideAllForms skips the button through its null
        // check.
        hideAllForms();
        loginNormal.setVisibility(View.VISIBLE);
        // A relogin, update or logout notice that created this screen is handled as if sent to it
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are looked up and listeners set on every resume. Setting a listener replaces the
        // previous one, so repeated resumes do not stack handlers.
        loginBtn = findViewById(R.id.sign_in_button);
        forgotPwBtn = findViewById(R.id.forgot_pw_ll);

        loginBtn.setOnClickListener(this);
        forgotPwBtn.setOnClickListener(view -> {
            hideAllForms();
            forgotPwForm.setVisibility(View.VISIBLE);
            // Pre-populate email address
            String email = usernameField.getText().toString();
            forgotPwEmail.setText(email);
            // Hide sign-in button, not in forgot pw form.
            loginBtn.setVisibility(View.GONE);
        });
        // Both back buttons (forgot form and result panel) restore the sign-in form. hideAllForms
        // also makes the sign-in button visible again after the forgot form hid it.
        backToLogin.setOnClickListener(view -> {
            hideAllForms();
            loginNormal.setVisibility(View.VISIBLE);
        });
        backToLogin2.setOnClickListener(view -> {
            hideAllForms();
            loginNormal.setVisibility(View.VISIBLE);
        });

        sendResetEmailButton.setOnClickListener(view -> sendResetPasswordLink());


        // tap on "Having trouble?"
        contactSupportButton.setOnClickListener(view -> {
            // ACTION_SEND with type message/rfc822 offers apps that handle email. createChooser
            // shows the app picker each time instead of reusing a default.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Help logging in with my Android");
            startActivity(Intent.createChooser(intent, "Send Email"));

            // return to login screen
            hideAllForms();
            loginNormal.setVisibility(View.VISIBLE);
        });

        // sign up button
        signUpButton = findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(view -> startActivity(new Intent(this, SignupWelcomeActivity.class)));

        // An update notice takes priority. With an existing session the username is filled in. If
        // goToOnboard is true the user goes directly to the dashboard; otherwise login()
        // revalidates the stored username as an email and repeats sign-in.
        if (isUpdateRequired) {
            showUpdateRequiredDialog();
        } else if (getClient().isLoggedIn()) {
            usernameField.setText(getClient().getUsername());
            // check whether to go straight to the dashboard
            SharedPreferences settings = getSharedPreferences("onboardViewed", MODE_PRIVATE);
            boolean goStraightToOnboard = settings.getBoolean("goToOnboard", false);
            if (goStraightToOnboard) {
                // go to dashboard
                DashboardActivity.startDashboardActivity(LoginActivity.this);
            } else {
                login();
            }
        }
    }

    /**
     * Hides all three panels; every caller then makes exactly one visible. The sign-in button is
     * made visible again because the forgot form hides it. It is null-checked because this can run
     * before onResume.
     */
    private void hideAllForms() {
        loginNormal.setVisibility(View.GONE);
        forgotPwForm.setVisibility(View.GONE);
        forgotPwResult.setVisibility(View.GONE);

        if (loginBtn != null) {
            loginBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // On the sign-in form, Back finishes the activity when there is no session, and
        // super.onBackPressed runs either way. On the other panels, Back returns to the sign-in
        // form instead of leaving.
        if (loginNormal.getVisibility() == View.VISIBLE) {
            if (!getClient().isLoggedIn()) {
                finish();
            }
            super.onBackPressed();
        } else {
            hideAllForms();
            loginNormal.setVisibility(View.VISIBLE);
        }
    }

    private void login() {
        if (usernameField.length() < 5 || !usernameField.getText().toString().contains("@") || !usernameField.getText().toString().contains(".")) {
            showErrorDialog(R.string.invalid_email);
            return;
        }

        // The result is an Object so one value carries every outcome: a Boolean from the client, a
        // Throwable for any failure, or whatever else login returned. onPostExecute branches on
        // its type.
        new AsyncTask<Void, String, Object>() {
            @Override
            protected void onPreExecute() {
                // Inputs and the button are disabled so a second attempt cannot start while this
                // one runs. resetUI re-enables them when it finishes.
                setTitle(R.string.title_logging_in);

                usernameField.setEnabled(false);
                passwordField.setEnabled(false);
                loginBtn.setEnabled(false);

                loginLoadingMask.setVisibility(View.VISIBLE);
                loadingText.setText("Authenticating");
            }

            @Override
            protected Object doInBackground(Void... args) {
                Object result = null;
                try {
                    getClient().setSaveProps(true);

                    final SelveVoClient2 client = SelveVoClient2.getInstance();

                    // Token storage backed by the default shared preferences
                    SelveVoClient2.Token token = new SelveVoClient2.Token() {
                        @Override
                        public String getToken() {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            return preferences.getString("TOKEN", null);
                        }

                        @Override
                        public void setToken(String token) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            preferences.edit().putString("TOKEN", token).apply();
                        }

                        @Override
                        public void clearToken() {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            preferences.edit().remove("TOKEN").apply();
                        }
                    };

                    // The second client signs in first and its outcome is not read here; the first
                    // client's isLoggedIn decides what follows. If this call throws, the first
                    // client's login is skipped and the Throwable becomes the result.
                    client.login(usernameField.getText().toString(), passwordField.getText().toString(), token);

                    final boolean isLoggedIn = getClient().isLoggedIn();
                    if (isLoggedIn) {
                        result = true;
                    } else {
                        // When the first client has no session yet, its own login result is used.
                        // A Boolean goes to the success/failure branch; any other value goes to
                        // the generic connection-error branch.
                        result = getClient().login(usernameField.getText().toString(), passwordField.getText().toString());
                    }
                } catch (ReloginRequiredException rre) {
                    // Caught separately but stored like any other Throwable, so onPostExecute
                    // shows its message the same way.
                    result = rre;
                } catch (Throwable t) {
                    result = t;
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected void onPostExecute(Object result) {
                // Inputs are re-enabled and the sign-in form shown before the result is checked,
                // so every branch starts from a usable form.
                resetUI(false);

                loginLoadingMask.setVisibility(View.INVISIBLE);
                if (result instanceof Boolean) {
                    if ((boolean) result) {
                        usernameField.setText("");
                        passwordField.setText("");

                        // Register callback and request next onboard task
                        _onboardAdapter.setListener(new SelveVoTaskLauncherListener() {
                            @Override
                            public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType
                                    taskTypeEnum, Object... params) {
                                loginLoadingMask.setVisibility(View.VISIBLE);
                                loadingText.setText("Loading...");
                            }

                            @Override
                            public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType
                                    taskTypeEnum, Object... values) {
                            }

                            @Override
                            public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType taskTypeEnum, Object result, Object... params) {
                                if (taskTypeEnum == OnboardAdapter.OnboardTask.GET_IS_WIFI) {
                                    _onboardAdapter.requestTask(OnboardAdapter.OnboardTask.GET_MODLET_COUNT);
                                } else if (taskTypeEnum == OnboardAdapter.OnboardTask.GET_MODLET_COUNT) {
                                    loginLoadingMask.setVisibility(View.INVISIBLE);
                                    // Unboxes the task result. Anything other than a non-null
                                    // Integer throws here instead of choosing a screen.
                                    int modletCount = (int) result;
                                    if (modletCount == 0) {
                                        if (_onboardAdapter.getIsWifi()) {
                                            // Wifi device with no modlets, go to dashboard
                                            DashboardActivity.startDashboardActivity(LoginActivity.this);
                                        } else {
                                            // Wizard needed for modlet onboarding
                                            Intent i = new Intent(LoginActivity.this, SetupOnboardActivityZigBee.class);
                                            // In this branch, and in the zero-count dashboard
                                            // branch, this activity is not finished and stays on
                                            // the stack. Only the count-above-0 branch calls
                                            // finish().
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    } else {
                                        // Has modlets, go to dashboard
                                        startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType
                                    taskTypeEnum, Object... params) {
                            }

                            @Override
                            public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType
                                    taskTypeEnum, String message, Object... params) {
                                loginLoadingMask.setVisibility(View.INVISIBLE);
                                // A null or empty task message falls back to the generic
                                // connection text. The sign-in form is then hidden.
                                showErrorDialog(message != null && message.length() > 0 ? message : "Unable to connect.  Please check your data connection.");
                                loginNormal.setVisibility(View.GONE);
                            }
                        });
                        // Starts the chain. notifyTaskStarted shows the loading mask with
                        // "Loading..." until the count arrives or an error is reported.
                        _onboardAdapter.requestTask(OnboardAdapter.OnboardTask.GET_IS_WIFI);
                    } else {
                        loginLoadingMask.setVisibility(View.INVISIBLE);
                        showErrorDialog(R.string.auth_err);
                    }
                } else if (result instanceof Throwable) {
                    // getMessage can be null for some throwables; the null/empty check then falls
                    // back to the generic text.
                    String exceptionString = ((Throwable) result).getMessage();
                    showErrorDialog(exceptionString != null && exceptionString.length() > 0 ? exceptionString : "Unable to connect.  Please check your data connection.");
                    loginLoadingMask.setVisibility(View.INVISIBLE);
                    // If a session exists despite the failure, the sign-in form is hidden;
                    // otherwise it stays as resetUI left it.
                    if (getClient().isLoggedIn()) {
                        loginNormal.setVisibility(View.GONE);
                    }
                } else {
                    showErrorDialog("Unable to connect.  Please check your data connection.");
                    loginLoadingMask.setVisibility(View.INVISIBLE);
                    if (getClient().isLoggedIn()) {
                        loginNormal.setVisibility(View.GONE);
                    }
                }
            }

        }.execute();
    }

    private void sendResetPasswordLink() {

        // Uses the same email rule as login: at least 5 characters, containing "@" and ".".
        if (forgotPwEmail.length() < 5 || !forgotPwEmail.getText().toString().contains("@") || !forgotPwEmail.getText().toString().contains(".")) {
            showErrorDialog(R.string.invalid_email);
            return;
        }

        new AsyncTask<Void, String, Object>() {

            @Override
            protected void onPreExecute() {
                loginLoadingMask.setVisibility(View.VISIBLE);
                loadingText.setText("Sending email");
            }

            @Override
            protected Object doInBackground(Void... args) {
                Object result = null;
                try {
                    result = getClient().sendResetPwLink(forgotPwEmail.getText().toString());
                } catch (Throwable t) {
                    result = t;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The email field is cleared and the result panel always shown. Only Boolean true
                // shows email_sent; false, a Throwable or any other value shows email_not_sent.
                // Only a value that is neither Boolean nor Throwable, such as null, also gets the
                // connection-error dialog.
                forgotPwEmail.setText("");
                loginLoadingMask.setVisibility(View.INVISIBLE);
                hideAllForms();
                forgotPwResult.setVisibility(View.VISIBLE);
                if (result instanceof Boolean) {
                    boolean emailWasSuccessful = (boolean) result;
                    if (emailWasSuccessful) {
                        forgotPwResultText.setText(R.string.email_sent);
                    } else {
                        forgotPwResultText.setText(R.string.email_not_sent);
                    }
                } else {
                    forgotPwResultText.setText(R.string.email_not_sent);
                    if (!(result instanceof Throwable)) {
                        showErrorDialog("Unable to connect.  Please check your data connection.");
                        if (getClient().isLoggedIn()) {
                            loginNormal.setVisibility(View.GONE);
                        }
                    }
                }

            }

        }.execute();
    }

    /**
     * With showLogoutLoading true, a "See you soon!" mask is shown for 2000 ms. The only call here
     * passes false, so only the title, progress, inputs and sign-in form are reset.
     */
    private void resetUI(boolean showLogoutLoading) {
        setTitle(R.string.app_name);
        setProgressBarIndeterminateVisibility(false);

        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        loginBtn.setEnabled(true);

        loginNormal.setVisibility(View.VISIBLE);

        if (showLogoutLoading) {
            loadingText.setText("See you soon!");

            loginLoadingMask.setVisibility(View.VISIBLE);
            // A Handler created without arguments binds to the current thread's Looper, here the
            // main thread, so the delayed hide runs on the UI thread after 2000 ms.
            Handler handler = new Handler();
            handler.postDelayed(() -> loginLoadingMask.setVisibility(View.INVISIBLE), 2000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only CLEAR_TOP intents are handled. Checks run in order: update, relogin, logout, stay
        // logged in, and at most one acts per intent. Each flag except isUpdateRequired is cleared
        // when used, so a later intent does not repeat it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Both fields are cleared first; the relogin branch then refills only the username
            // from the client.
            usernameField.setText("");
            passwordField.setText("");

            loginNormal.setVisibility(View.VISIBLE);

            if (isUpdateRequired) {
                showUpdateRequiredDialog();
            } else if (isReloginRequired) {
                isReloginRequired = false;
                loginLoadingMask.setVisibility(View.INVISIBLE);
                usernameField.setText(getClient().getUsername());
                String message = intent.getStringExtra(RELOGIN_REASON_EXT);
                if (message != null && message.length() > 0) {
                    // For example, an extra of "x" becomes the relogin_required_reason text, a
                    // space, then "x". A missing or empty extra uses relogin_required alone.
                    message = getString(R.string.relogin_required_reason) + " " + message;
                } else {
                    message = getString(R.string.relogin_required);
                }
                showWarningDialog(message);
            } else if (logoutGracefully) {
                // Request logout
                logoutGracefully = false;
                // saved, so the stored token goes too
                getClient().setSaveProps(true);
                getClient().logout();
            } else if (stayLoggedIn) {
                // The flag is cleared before login() so a repeated intent does not start another
                // attempt.
                stayLoggedIn = false;
                login();
            }
        }
    }

    private void showUpdateRequiredDialog() {
        // The dialog is built once and cached. The isShowing check keeps onResume and onNewIntent
        // from showing it twice. Both buttons end by finishing the activity; update first opens
        // the store listing.
        if (updateRequiredDialog == null) {
            updateRequiredDialog = DialogUtils.createAlertDialog(this,
                    R.string.update_required_warn,
                    R.drawable.icon_warn,
                    R.string.update_required,
                    0,
                    (dialog, which) -> {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selvevo")));
                        finish();
                    }, R.string.update,
                    (dialog, which) -> finish(), R.string.exit,
                    null, 0);
        }
        if (!updateRequiredDialog.isShowing()) {
            updateRequiredDialog.show();
        }

    }

    public void onClick(View v) {
        // Registered only on loginBtn. Empty username or password is rejected here before
        // clickLogin runs.
        final boolean missingLogin = usernameField.length() == 0 || passwordField.length() == 0;
        if (missingLogin) {
            showErrorDialog(R.string.invalid_usr_pwd);
        } else {
            clickLogin();
        }
    }

    private void clickLogin() {
        // EngineerView decides from the typed credentials whether to show its menu. When it
        // returns true, sign-in is skipped.
        final boolean engineerMenuShown = EngineerView.checkAndShow(this, usernameField.getText().toString(), passwordField.getText().toString());
        if (!engineerMenuShown) {
            login();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Only dismissing the EngineerView dialog acts here. It copies that view's username,
            // password and server into the two fields and the static apiBaseURL, then releases
            // BaseActivity. Any exception is discarded, which can leave these values partly
            // updated.
            if (dialog == EngineerView.getInstance()) {
                usernameField.setText(EngineerView.getInstance().username);
                passwordField.setText(EngineerView.getInstance().password);
                SelveVoClient.apiBaseURL = EngineerView.getInstance().server;
                BaseActivity.release();
            }
        } catch (Exception e) {
        }
    }
}
