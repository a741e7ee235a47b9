/*
 * Collects the password, its confirmation, a security question and answer for the email already
 * held by the shared SignupAdapter, then runs a chain of adapter tasks before opening the next
 * sign-up screen. startSignupPasswordActivity stores the adapter in a static field that every
 * other method reads, so the screen must be opened through it. doOnCreate only binds views;
 * onResume refreshes the email and question, wires the click handlers and registers the task
 * listener. Next validates the fields and starts the first task; each completion in the listener
 * requests the next task, until SignupInfoActivity opens. onDestroy removes the listener from the
 * adapter if it is still this screen's.
 */
package com.selvevo.shared.view.Registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.google.common.base.Strings;
import com.selvevo.shared.R;
import com.selvevo.shared.controller.OnboardAdapter;
import com.selvevo.shared.controller.SignupAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomEditText;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.MobileRegAddressList;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Pickers.SecQuestionPickerActivity;
import com.selvevo.shared.view.ValidationUtils;

public class SignupPasswordActivity extends BaseActivity {

    //region Fields
    private static SignupAdapter _signupAdapter;
    private static OnboardAdapter _onboardAdapter;
    /**
     * Kept so onDestroy can tell whether the adapter still reports to this screen or to one opened
     * since.
     */
    private SelveVoTaskLauncherListener _signupListener;
    private CustomTextView _email;
    private CustomEditText _password;
    private CustomEditText _confirmPassword;
    private View _secQuestionContainer;
    private CustomTextView _secQuestion;
    private CustomEditText _secAnswer;
    private View backButton;
    private View nextButton;
    private View _loadingBar;

    //endregion

    //region Public Methods
    public static void startSignupPasswordActivity(Activity context, SignupAdapter signupAdapter) {
        _signupAdapter = signupAdapter;

        Intent intent = new Intent(context, SignupPasswordActivity.class);
        context.startActivity(intent);
    }
    //endregion

    //region BaseActivity Methods
    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after the process died, the sign-up is gone: the screen closes, back to the one below
        if (_signupAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.signup_password);

        _loadingBar = findViewById(R.id.signup_pw_loading_bar);
        // Hidden until a task starts; INVISIBLE rather than GONE keeps its space in the layout.
        _loadingBar.setVisibility(View.INVISIBLE);

        _email = findViewById(R.id.username);
        _email.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        _password = findViewById(R.id.password);
        // Focus starts on the password field; onResume moves it to the answer once a question is
        // set.
        _password.requestFocus();

        _confirmPassword = findViewById(R.id.password2);
        _secQuestionContainer = findViewById(R.id.sec_question_ll);
        _secQuestion = findViewById(R.id.sec_question);
        _secQuestion.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        _secAnswer = findViewById(R.id.answer);
        _secAnswer.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        backButton = findViewById(R.id.signup_welcome_cancel_button);
        nextButton = findViewById(R.id.next_button);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so values the adapter holds when the user comes back from another
        // screen are shown.
        String enteredEmail = _signupAdapter.getUserEmail();
        _email.setText(enteredEmail);
        String selectedShortSecQuestion = _signupAdapter.getShortSecQuestion();
        // With no question chosen yet, the field keeps its current text and focus is not moved.
        if (selectedShortSecQuestion != null && _secQuestion != null) {
            _secQuestion.setText(selectedShortSecQuestion);
            _secAnswer.requestFocus();
        }

        // Handlers are assigned again on each resume; each set call replaces the earlier handler
        // rather than adding a second one.
        backButton.setOnClickListener(v -> {
            finish();
        });
        nextButton.setOnClickListener(v -> {

            String pwStr = _password.getText().toString();
            String pwConfStr = _confirmPassword.getText().toString();
            String secQuestionStr = _secQuestion.getText().toString();
            String secAnswerStr = _secAnswer.getText().toString();
            String emailStr = _email.getText().toString();

            // Validation errors first
            if (Strings.isNullOrEmpty(pwStr)) {
                showErrorDialog(R.string.password_empty);
            } else if (Strings.isNullOrEmpty(pwConfStr)) {
                showErrorDialog(R.string.password_conf_empty);
            } else if (!pwStr.equals(pwConfStr)) {
                showErrorDialog(R.string.passwords_dont_match);
            } else if (!passwordIsValid(pwStr)) {
                showErrorDialog(R.string.invalid_password);
            } else if (Strings.isNullOrEmpty(secAnswerStr) || secAnswerStr.length() < 4) {
                showErrorDialog(R.string.invalid_sec_answer);
            } else if (Strings.isNullOrEmpty(secQuestionStr)) {
                showErrorDialog(R.string.invalid_sec_question);
            } else if (Strings.isNullOrEmpty(emailStr) || !ValidationUtils.validateEmail(emailStr)) {
                showErrorDialog(R.string.email_required);
            } else {
                // No validation errors
                _signupAdapter.setSecurityInfo(pwStr, secAnswerStr);

                // Starts the task chain; each completed step is handled in notifyTaskComplete
                // below.
                _signupAdapter.requestTask(SignupAdapter.SignupTask.GET_SHOW_COMPANY_NAME);
            }
        });

        _secQuestionContainer.setOnClickListener(v -> SecQuestionPickerActivity.chooseSecQuestion(SignupPasswordActivity.this, _signupAdapter));
        _secQuestion.setOnClickListener(v -> SecQuestionPickerActivity.chooseSecQuestion(SignupPasswordActivity.this, _signupAdapter));

        _secAnswer.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done on the keyboard runs the same validation and task start as Next; returning
                // false leaves the action unconsumed, so its default handling still happens.
                nextButton.callOnClick();
            }
            return false;
        });

        // Registered on each resume, so the shared adapter reports to whichever screen is in
        // front.
        _signupAdapter.setListener(_signupListener = new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher manager, SelveVoTaskType task, Object... params) {
                updateUiDuringWait(true);
            }

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher manager, SelveVoTaskType task, Object resultObj, Object... params) {
                // Chain: company name, then addresses; with addresses the Wi-Fi check follows,
                // without them the state list and then the Wi-Fi check; a true Wi-Fi result loads
                // the time zone list and converts the zone id before SignupInfoActivity opens, a
                // false one opens it at once.
                if (task == SignupAdapter.SignupTask.GET_SHOW_COMPANY_NAME){
                    _signupAdapter.requestTask(SignupAdapter.SignupTask.GET_COMPANY_ADDRESSES);
                } else if (task == SignupAdapter.SignupTask.GET_COMPANY_ADDRESSES){
                    MobileRegAddressList webAppAddressList = (MobileRegAddressList) resultObj;
                    // A null list and a list with zero addresses both lead to the state list
                    // request.
                    if (webAppAddressList != null && webAppAddressList.ResponseAddresses.length != 0){
                        _signupAdapter.requestTask(SignupAdapter.SignupTask.GET_KEY_IS_WIFI);
                    } else {
                        _signupAdapter.requestTask(SignupAdapter.SignupTask.GET_STATE_DROPDOWN);
                    }
                } else if (task == SignupAdapter.SignupTask.GET_STATE_DROPDOWN){
                    _signupAdapter.requestTask(SignupAdapter.SignupTask.GET_KEY_IS_WIFI);
                } else if (task == SignupAdapter.SignupTask.GET_KEY_IS_WIFI){
                    // The result is unboxed, so this task must complete with a non-null Boolean.
                    Boolean isWifi = (Boolean) resultObj;
                    if (isWifi){
                        _signupAdapter.requestTask(SignupAdapter.SignupTask.GET_TIMEZONE_DROPDOWN);
                    } else {
                        // Wait mode is cleared before leaving, so the controls are enabled again
                        // if the user comes back.
                        updateUiDuringWait(false);
                        SignupInfoActivity.startSignupInfoActivity(SignupPasswordActivity.this, _signupAdapter);
                    }
                } else if (task == SignupAdapter.SignupTask.GET_TIMEZONE_DROPDOWN){
                    _signupAdapter.requestTask(SignupAdapter.SignupTask.CONVERT_OLSON_TO_WINDOWS_TZ_ID);
                } else if (task == SignupAdapter.SignupTask.CONVERT_OLSON_TO_WINDOWS_TZ_ID){
                    // Start next screen
                    updateUiDuringWait(false);
                    SignupInfoActivity.startSignupInfoActivity(SignupPasswordActivity.this, _signupAdapter);
                }
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher manager, SelveVoTaskType task, Object... values) {
            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher manager, SelveVoTaskType task, String errorMsg, Object... params) {
                // An error at any step ends the chain: the controls come back and the message is
                // shown, with no retry.
                updateUiDuringWait(false);
                showErrorDialog(errorMsg);
            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher manager, SelveVoTaskType task, Object... params) {
                updateUiDuringWait(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared adapter lets go of this screen, unless the screen below has set its own listener since
        if (_signupAdapter != null && _signupAdapter.getListener() == _signupListener) {
            _signupAdapter.setListener(null);
        }
    }
    //endregion

    //region Helpers
    private void updateUiDuringWait(boolean isInWaitMode) {
        // While a task runs the inputs and Next are disabled and the bar shown; the back button
        // and the question label are left as they are.
        _loadingBar.setVisibility(isInWaitMode ? View.VISIBLE : View.INVISIBLE);

        _password.setEnabled(!isInWaitMode);
        _confirmPassword.setEnabled(!isInWaitMode);
        _secQuestionContainer.setEnabled(!isInWaitMode);
        _secAnswer.setEnabled(!isInWaitMode);
        nextButton.setEnabled(!isInWaitMode);
    }

    private boolean passwordIsValid(String password) {
        // Upper and lower case letter, plus a digit or a symbol, no whitespace after the first character
        String pattern = "^(?=.*[a-z])(?=.*[A-Z])(?=.*(_|[^\\w])).\\S+$" +
                "|^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).\\S+$";
        // matches tests the whole string, and the length check adds a minimum of seven: "Abcdef1"
        // passes, "Abcdefg" fails for lacking a digit or symbol, and "Abc de1x" fails on the
        // space.
        if (password.length() >= 7 && password.matches(pattern)){
            return true;
        } else {
            return false;
        }
    }
    //endregion
}
