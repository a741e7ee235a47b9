/*
 * Shows one of several WiFi commissioning error or troubleshooting screens, chosen by an integer
 * extra in the launching intent. The static starters store the subtitle text and commissioning
 * adapter in static fields, because neither travels in the intent, and the new instance then reads
 * them. doOnCreate looks up the views; each onResume then shows only the widgets for the current
 * state and wires the click handlers. Several answer buttons launch this same activity again with
 * a follow-up state, forming a yes/no question chain. onPause stops the animation, and onDestroy
 * detaches drawable callbacks and empties the view tree.
 */
package com.selvevo.shared.view.WifiModletAp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.AddThermostatActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.ConfiguringModletActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.GifViews.GifDecoderView;

import java.io.InputStream;

public class ApErrorActivity extends BaseActivity {

    /**
     * Each value is sent as the intent extra and mapped back with values()[value], so every value
     * must equal its declaration position; for example, WRONG_PASSWORD carries 5, and values()[5]
     * returns it.
     */
    public enum CommissioningErrorState {
        AP_ERROR(0),
        THERMOSTAT_ERROR(1),
        IS_IT_SPINNING(2),
        FIRMWARE_STILL_DOWNLOADING(3),
        IS_IT_SLOW_SPINNING(4),
        WRONG_PASSWORD(5),
        STILL_TRYING_TO_JOIN(6);

        private final int value;

        CommissioningErrorState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private CommissioningErrorState _errorState;
    /**
     * Static, so it is shared by every instance; it is only written by the subtitle starter and
     * keeps its last value until that starter runs again.
     */
    private static String _apErrorSubtitleMessage;
    /**
     * Shared by every instance; the subtitle starter resets it to null, so screens reached that
     * way pass null on to any later flow.
     */
    private static CommissioningAdapter _commissioningAdapter;

    private final static String errorStateKey = "errorState";

    private CustomTextView _subTitle;
    private CustomTextView _title;
    private CustomTextView _startAgainBtnText;
    private View _spinImgLl;

    /* buttons */
    private View _rootView;
    private View _startAgainBtn;
    private View _contactSupportBtn;
    private View _yesSpinningBtn;
    private View _noSpinningBtn;
    private View _yesSlowBtn;
    private View _noSlowBtn;
    private View _keepWaitingBtn;
    private View _cancelButton;

    private GifDecoderView gifMovieView;
    private View gifCont;
    private InputStream stream;

    /**
     * Stores the adapter before starting the activity, so the new instance's click handlers can
     * hand it on to the next step.
     */
    public static void startApErrorActivity(Activity fromAct, CommissioningErrorState errorState, CommissioningAdapter commissioningAdapter) {
        _commissioningAdapter = commissioningAdapter;
        Intent startIntent = new Intent(fromAct, ApErrorActivity.class);
        startIntent.putExtra(errorStateKey, errorState.getValue());
        fromAct.startActivity(startIntent);
    }

    /**
     * The message is shown only by the AP_ERROR screen, which this starter always selects.
     */
    public static void startApErrorActivity(Activity fromAct, String subTitleMessage) {
        _apErrorSubtitleMessage = subTitleMessage;
        _commissioningAdapter = null;
        Intent startIntent = new Intent(fromAct, ApErrorActivity.class);
        startIntent.putExtra(errorStateKey, CommissioningErrorState.AP_ERROR.getValue());
        fromAct.startActivity(startIntent);
    }


    @Override
    protected void doOnCreate(Bundle instanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing key gives 0 from getInt, which selects AP_ERROR.
        int errorStateVal = extras.getInt(errorStateKey);
        _errorState = CommissioningErrorState.values()[errorStateVal];

        setContentView(R.layout.wifi_ap_error);

        _rootView = findViewById(R.id.ap_error_root_view);
        _title = findViewById(R.id.ap_error_title);
        _subTitle = findViewById(R.id.ap_error_subtitle);
        _startAgainBtn = findViewById(R.id.start_again_button);
        _contactSupportBtn = findViewById(R.id.contact_support_btn);
        _yesSpinningBtn = findViewById(R.id.yes_spinning);
        _noSpinningBtn = findViewById(R.id.no_spinning);
        _yesSlowBtn = findViewById(R.id.yes_slow);
        _noSlowBtn = findViewById(R.id.no_slow);
        _keepWaitingBtn = findViewById(R.id.fast_keep_waiting);
        _cancelButton = findViewById(R.id.ap_error_cancel_button);

        View backRl = findViewById(R.id.back_rl);
        backRl.setOnClickListener((view) -> onBackPressed());

        _startAgainBtnText = findViewById(R.id.start_again_button_text);
        _spinImgLl = findViewById(R.id.spin_img_ll);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These are looked up on every resume because stopGif sets gifMovieView to null on pause,
        // and the state setup below may restart the animation.
        gifMovieView = findViewById(R.id.gif_movie);
        gifCont = findViewById(R.id.gif_movie_cont);

        SetUiAccordingToErrorState();

        // The thermostat error returns to adding a thermostat with the stored adapter; every other
        // state restarts at the ready-to-set-up screen.
        _startAgainBtn.setOnClickListener((view) ->
        {
            if (_errorState == CommissioningErrorState.THERMOSTAT_ERROR) {
                AddThermostatActivity.startAddThermActivity(ApErrorActivity.this, _commissioningAdapter);
            } else {
                ReadyToSetUpActivity.startReadyToSetUpActivity(ApErrorActivity.this);
            }
        });

        _contactSupportBtn.setOnClickListener((view) ->
        {
            // The email subject names the device: "thermostat" for THERMOSTAT_ERROR, otherwise
            // "modlet".
            String deviceName = "modlet";
            if (_errorState == CommissioningErrorState.THERMOSTAT_ERROR) {
                deviceName = "thermostat";
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Help setting up my WiFi " + deviceName + " with my Android");
            startActivity(Intent.createChooser(intent, "Send Email"));
        });

        _cancelButton.setOnClickListener((view) ->
        {
            Intent intent = new Intent(ApErrorActivity.this, DashboardActivity.class);
            // With CLEAR_TOP, if a dashboard is already in the back stack, the activities above
            // it, including this one, are removed rather than stacking a new dashboard on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        _keepWaitingBtn.setOnClickListener((view) ->
        {
            ConfiguringModletActivity.startConfiguringModletActivity(ApErrorActivity.this, _commissioningAdapter);
        });

        // The answers chain through states: spinning leads to the slow-spin question, not spinning
        // to firmware downloading, slow spin to wrong password, and not slow to still trying to
        // join. Each answer starts a new instance on top without finishing this one.
        _yesSpinningBtn.setOnClickListener((view) ->
        {
            startApErrorActivity(ApErrorActivity.this, CommissioningErrorState.IS_IT_SLOW_SPINNING, _commissioningAdapter);
        });

        _noSpinningBtn.setOnClickListener((view) ->
        {
            startApErrorActivity(ApErrorActivity.this, CommissioningErrorState.FIRMWARE_STILL_DOWNLOADING, _commissioningAdapter);
        });

        _yesSlowBtn.setOnClickListener((view) ->
        {
            startApErrorActivity(ApErrorActivity.this, CommissioningErrorState.WRONG_PASSWORD, _commissioningAdapter);
        });

        _noSlowBtn.setOnClickListener((view) ->
        {
            startApErrorActivity(ApErrorActivity.this, CommissioningErrorState.STILL_TRYING_TO_JOIN, _commissioningAdapter);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopGif();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * All buttons and images are hidden first, then each case reveals only its own widgets. The
     * subtitle is not part of that reset: only IS_IT_SPINNING hides it, and only WRONG_PASSWORD
     * and STILL_TRYING_TO_JOIN explicitly show it.
     */
    private void SetUiAccordingToErrorState() {

        HideAllButtonsAndImages();

        switch (_errorState) {
            case AP_ERROR:
                _title.setText(R.string.it_looks_like_somethig_went_wrong);
                // This holds whatever the subtitle starter last stored, which may be null if that
                // starter has never run.
                _subTitle.setText(_apErrorSubtitleMessage);
                _startAgainBtnText.setText(R.string.start_again);
                _startAgainBtn.setVisibility(View.VISIBLE);
                _contactSupportBtn.setVisibility(View.VISIBLE);
                break;

            case THERMOSTAT_ERROR:
                _title.setText(R.string.unable_to_locate_thermostat);
                _subTitle.setText(R.string.try_again_or_contact_support);
                _startAgainBtnText.setText(R.string.try_again);
                _startAgainBtn.setVisibility(View.VISIBLE);
                _contactSupportBtn.setVisibility(View.VISIBLE);
                break;

            case IS_IT_SPINNING:
                _title.setText(R.string.is_light_spinning);
                _subTitle.setVisibility(View.GONE);
                _yesSpinningBtn.setVisibility(View.VISIBLE);
                _noSpinningBtn.setVisibility(View.VISIBLE);
                _contactSupportBtn.setVisibility(View.VISIBLE);
                break;

            case FIRMWARE_STILL_DOWNLOADING:
                _title.setText(R.string.firmware_still);
                _subTitle.setText(R.string.firmware_subtitle);
                _keepWaitingBtn.setVisibility(View.VISIBLE);
                break;

            case IS_IT_SLOW_SPINNING:
                _title.setText(R.string.slow_spin);
                _subTitle.setText(R.string.slow_spin_subtitle);
                _yesSlowBtn.setVisibility(View.VISIBLE);
                _noSlowBtn.setVisibility(View.VISIBLE);
                startGif();
                break;

            case WRONG_PASSWORD:
                _title.setText(R.string.wrong_password);
                _subTitle.setText(R.string.wrong_password_subtitle);
                _startAgainBtnText.setText(R.string.okay_start_again);
                _startAgainBtn.setVisibility(View.VISIBLE);
                _subTitle.setVisibility(View.VISIBLE);
                break;

            case STILL_TRYING_TO_JOIN:
            // The default branch shares the still-trying screen, so any state without its own case
            // falls back to it.
            default:
                _title.setText(R.string.modlet_still_trying_to_join);
                _subTitle.setText(R.string.may_take_min);
                _keepWaitingBtn.setVisibility(View.VISIBLE);
                _subTitle.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void HideAllButtonsAndImages() {
        _spinImgLl.setVisibility(View.GONE);
        gifCont.setVisibility(View.GONE);
        _startAgainBtn.setVisibility(View.GONE);
        _contactSupportBtn.setVisibility(View.GONE);
        _keepWaitingBtn.setVisibility(View.GONE);
        _yesSpinningBtn.setVisibility(View.GONE);
        _noSpinningBtn.setVisibility(View.GONE);
        _yesSlowBtn.setVisibility(View.GONE);
        _noSlowBtn.setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs after the superclass teardown and releases the whole tree from the root view
        // down.
        unbindDrawables(_rootView);
    }

    /**
     * Recurses depth-first, clearing each background drawable's callback so the drawable no longer
     * points back at its view; each group's children are visited before the group is emptied with
     * removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


    private void startGif() {
        try {
            // If opening fails, an error message is shown and stream stays null, so the container
            // below is still made visible but no animation plays.
            stream = getResources().openRawResource(R.raw.slow_spin);
        } catch (Exception e) {
            SelveVoApp app = (SelveVoApp) getApplication();
            app.showErrorMessage(e.getMessage(), ApErrorActivity.class.getSimpleName());
        }

        // The box is sized from the static drawable's intrinsic size plus 10 on each side; for
        // example, a 100×80 image gives 110×90.
        Drawable slowSpinImage = ResourcesCompat.getDrawable(getResources(), R.drawable.slow_spin, null);
        int height = slowSpinImage.getIntrinsicHeight();
        int width = slowSpinImage.getIntrinsicWidth();

        gifCont.setVisibility(View.VISIBLE);
        gifMovieView.setLayoutParams(new LinearLayout.LayoutParams(width + 10, height + 10));
        gifMovieView.setDelay(500);
        gifMovieView.setVisibility(View.VISIBLE);
        if (stream != null) {
            gifMovieView.playGif(stream);
        }
    }

    /**
     * Setting gifMovieView to null here is why onResume looks the view up again; stream is also
     * cleared, so the next startGif opens a fresh one.
     */
    private void stopGif() {
        if (gifMovieView != null) {
            gifMovieView.setVisibility(View.GONE);
            gifMovieView.release();
        }
        gifMovieView = null;
        stream = null;
        gifCont.setVisibility(View.GONE);
    }
}
