/*
 * Shows an edit screen for one air-conditioner thermostat and collects changes to its power state,
 * demand-response flag and target temperature, applying none of them until Save. A caller first
 * hands in the thermostat and list adapter through the static editSmartAc method, then the
 * activity fills its views from that thermostat and wires listeners. Three change flags record
 * which settings differ from the model: toggle listeners flip them, and TemperatureSetTask sets
 * the target flag while a plus or minus button is held. Save turns each set flag into a request on
 * the adapter, and Cancel rebuilds the page from the thermostat.
 */
package com.selvevo.shared.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.AirConditionerListAdapter;
import com.selvevo.shared.model.CustomToggleSwitch;
import com.selvevo.shared.model.Thermostat;

public class EditSmartAcActivity extends BaseActivity {

    public static EditSmartAcActivity instance;
    public static boolean isProgressDialogVisible = false;
	/**
	 * Static hand-off written by editSmartAc before the activity starts. When it is null the page
	 * stays unfilled and no listeners are attached. TemperatureSetTask compares against its
	 * targetT.
	 */
	static Thermostat thermToEdit;
	/**
	 * Also set by editSmartAc, and it must be set before Save is pressed, since Save sends its
	 * requests through it.
	 */
	private static AirConditionerListAdapter acListAdapter;
    private final int fTempLowerThreshold = 50;
    private final int fTempUpperThreshold = 86;

    private View rootView;
    private View mainTable;
	
	private TextView name;
	private TextView current;
	private TextView targetLabel;
	/**
	 * Package-visible so TemperatureSetTask can read the start value and write each stepped value.
	 */
	TextView target;
	private ImageView targPlus;
	private ImageView targMinus;
	private View drRow;
	private TextView thermLabel;
	private CustomToggleSwitch thermStateToggle;
	private CustomToggleSwitch drStateToggle;
	private ProgressDialog progressDialog;
    private View detailsBackButtonContainer;
    private View detailsSaveButtonContainer;
    private View detailsCancelButtonContainer;
	/**
	 * Package-visible because TemperatureSetTask sets it. The two flags below are flipped on each
	 * toggle instead, so an even number of toggles counts as unchanged.
	 */
	boolean targChanged;
	private boolean thermChanged;
	private boolean drChanged;
	

    /**
     * Clears all three change flags and redraws every control from thermToEdit. It serves both the
     * first fill and Cancel, which discards edits by re-reading the model.
     */
    private void initializeEditSmartAcPage() {

        targChanged = false;
        thermChanged = false;
        drChanged = false;

        if(thermToEdit != null) {
            name.setText(thermToEdit.appName);
            AirConditionerListAdapter.setUiTemperatureTextFromInt(current, thermToEdit.currentT, true);
            AirConditionerListAdapter.setUiTemperatureTextFromInt(target, thermToEdit.targetT, true);

            targetLabel.setText(thermToEdit.targPending ? "Target (pending):" : "Target:");
            thermLabel.setText(thermToEdit.thermPending ? "Thermostat (pending):" : "Thermostat");

            thermStateToggle.setDeviceToggleSwitchState(thermToEdit.thermState);
            thermStateToggle.setToggleVisibility(true, false);
            // The power toggle is locked while its state is pending. The step buttons work only
            // when the thermostat is on and no target change is pending.
            thermStateToggle.setToggleEnabledState(!thermToEdit.thermPending);
            setTargEnabledState(thermToEdit.thermState && !thermToEdit.targPending);

            // The demand-response row appears only when current or future events exist. Otherwise
            // it is removed from layout, and doOnCreate attaches no listeners to it.
            if(thermToEdit.hasAnyCurrentOrFutureDrEvents()) {
                drStateToggle.setToggleVisibility(true, false);
                drStateToggle.setDeviceToggleSwitchState(thermToEdit.hasEnabledCurrentOrFutureDrEvents());
            }
            else
                drRow.setVisibility(View.GONE);
            toggleEditSmartAcTitleButtons();
        }
    }

    /**
     * Greys out and disables both step buttons together, so their look always matches whether they
     * react.
     */
    private void setTargEnabledState(boolean enabled) {
        targMinus.setImageResource(enabled ? R.drawable.new_minus : R.drawable.new_minus_gray);
        targMinus.setEnabled(enabled);
        targPlus.setImageResource(enabled ? R.drawable.new_plus : R.drawable.new_plus_gray);
        targPlus.setEnabled(enabled);
    }

    /**
     * The shown power state is thermState XOR thermChanged, and the step buttons follow it. With
     * thermState true, a first toggle sets thermChanged and disables them; a second toggle clears
     * it and enables them again.
     */
    private void onThermStateToggled() {
        thermChanged = !thermChanged;
        toggleEditSmartAcTitleButtons();
        if((!thermToEdit.thermState && thermChanged) || (thermToEdit.thermState && !thermChanged))
            setTargEnabledState(true);
        else
            setTargEnabledState(false);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void doOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.edit_smartac);

        rootView = findViewById(R.id.edit_smartac_root_view);
        mainTable = findViewById(R.id.edit_smartac_main);

        // View.setBackground exists only from API 16, so older devices get plain white instead of
        // the drawable.
        Drawable back = getResources().getDrawable(R.drawable.ac_details_container);
        if(Build.VERSION.SDK_INT < 16)
            mainTable.setBackgroundColor(getResources().getColor(R.color.white));
        else
            mainTable.setBackground(back);

		instance = this;
		isProgressDialogVisible = false;

		// Views must be found before initializeEditSmartAcPage, which writes into them.
		name = findViewById(R.id.smart_ac_name);
		current = findViewById(R.id.smart_ac_cur);
		targetLabel = findViewById(R.id.targ_label);
		target = findViewById(R.id.smart_ac_targ);
		targPlus = findViewById(R.id.temp_plus_btn);
		targMinus = findViewById(R.id.temp_minus_btn);
		drRow = findViewById(R.id.edit_smartac_dr_row);
		thermLabel = findViewById(R.id.therm_label);
		thermStateToggle = new CustomToggleSwitch(findViewById(R.id.therm_toggle), false, 0, context);
		drStateToggle = new CustomToggleSwitch(findViewById(R.id.dr_toggle), false, 0, context);
        View backButton = findViewById(R.id.ac_details_back_button);
        detailsBackButtonContainer = findViewById(R.id.ac_details_back_container);
        View saveButton = findViewById(R.id.ac_details_save_button);
        detailsSaveButtonContainer = findViewById(R.id.ac_details_save_container);
        View cancelButton = findViewById(R.id.ac_details_cancel_button);
        detailsCancelButtonContainer = findViewById(R.id.ac_details_cancel_container);

        initializeEditSmartAcPage();

		if(thermToEdit != null) {
			thermStateToggle.setToggleSwitchListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap animates the switch and then records the change. A drag records it
					// only when drag reports that the switch flipped.
					thermStateToggle.performAnimatedToggle();
                    onThermStateToggled();
				}
			});
			thermStateToggle.setToggleDragListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean didSwitch = thermStateToggle.drag(event,
							context.getResources().getConfiguration().orientation);
					if (didSwitch)
						onThermStateToggled();
					return true;
				}
			});

            if (thermToEdit.hasAnyCurrentOrFutureDrEvents()) {
				drStateToggle.setToggleSwitchListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drStateToggle.performAnimatedToggle();
						drChanged = !drChanged;
                        toggleEditSmartAcTitleButtons();
					}
				});
				drStateToggle.setToggleDragListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean didSwitch = drStateToggle.drag(event,
								context.getResources().getConfiguration().orientation);
						if (didSwitch) {
							drChanged = !drChanged;
                            toggleEditSmartAcTitleButtons();
                        }
                        return true;
					}
				});
			}
			// Pressing minus starts a TemperatureSetTask that steps the target down until release
			// cancels it. Each button keeps its own task in this listener's field.
			targMinus.setOnTouchListener(new View.OnTouchListener() {
				TemperatureSetTask tempSetTask;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							tempSetTask = new TemperatureSetTask(EditSmartAcActivity.this);
							tempSetTask.execute(TemperatureSetTask.DECREASE);
							break;
						case MotionEvent.ACTION_UP:
							tempSetTask.cancel(true);
							tempSetTask = null;
					}
					// Returning false leaves the event unconsumed.
					return false;
				}
			});

			targPlus.setOnTouchListener(new View.OnTouchListener() {
				TemperatureSetTask tempSetTask;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							tempSetTask = new TemperatureSetTask(EditSmartAcActivity.this);
							tempSetTask.execute(TemperatureSetTask.INCREASE);
							break;
						case MotionEvent.ACTION_UP:
							tempSetTask.cancel(true);
							tempSetTask = null;
					}
					return false;
				}
			});
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditSmartAcActivity.this.finish();
                }
            });
			// Sends one request per changed setting, in the order power, demand response, target,
			// then closes. The target value is parsed back from the on-screen text.
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (thermChanged) {
						acListAdapter.requestTask(AirConditionerListAdapter.AirCondTask.TOGGLE_AIR_COND_POWER,
								thermToEdit);
					}

					if (drChanged) {
						acListAdapter.requestTask(AirConditionerListAdapter.AirCondTask.SET_DEMAND_RESPONSE_FLAG,
								thermToEdit);
					}

					if (targChanged) {
						acListAdapter.requestTask(AirConditionerListAdapter.AirCondTask.SET_TAR_TEMPERATURE,
								thermToEdit, AirConditionerListAdapter.getTempIntFromString(target, true));
					}

					EditSmartAcActivity.this.finish();
				}
			});
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Discards edits by rebuilding the page from thermToEdit, which the listeners
                    // above only read.
                    initializeEditSmartAcPage();
                }
            });
		}
	}

    /**
     * Back is offered only when nothing is unsaved; Save and Cancel only when something is. Save
     * becomes INVISIBLE rather than GONE, so it keeps its layout space. TemperatureSetTask calls
     * this after each step.
     */
    final void toggleEditSmartAcTitleButtons() {
        final boolean unsavedChangesPresent = thermChanged || targChanged || drChanged;

        if(detailsBackButtonContainer != null)
            detailsBackButtonContainer.setVisibility(unsavedChangesPresent ? View.GONE : View.VISIBLE);
        if(detailsCancelButtonContainer != null && detailsSaveButtonContainer != null) {
            detailsCancelButtonContainer.setVisibility(unsavedChangesPresent ? View.VISIBLE : View.GONE);
            detailsSaveButtonContainer.setVisibility(unsavedChangesPresent ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Stores the thermostat and adapter in static fields, then launches the screen with request
     * code 0. The fields stay set after the screen closes.
     */
    public static void editSmartAc(Activity context, Thermostat thermostat, AirConditionerListAdapter acAdapter) {
		thermToEdit = thermostat;
		acListAdapter = acAdapter;
		context.startActivityForResult(new Intent(context, EditSmartAcActivity.class), 0);
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(rootView);
    }

    /**
     * Clears each background's callback and empties every ViewGroup depth-first, so no drawable
     * keeps referring to the destroyed views. AdapterView is skipped because its removeAllViews
     * throws UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
