/*
 * Collects the password for a Wi-Fi network chosen through a shared ApListAdapter and sends the
 * network settings to the modlet through that adapter. startApPasswordActivity must run first,
 * because it puts the adapter and the setup mode into static fields that the new instance reads.
 * Each onResume reads the selected item, shows or hides the WEP controls and wires every button.
 * The next button validates the form, builds a security key and requests POST_NETWORK_CONFIG. The
 * listener set in onResume follows success with POST_CHANGE_MODE, then ConfiguringModletActivity,
 * and sends any failure to ApErrorActivity.
 */
package com.selvevo.shared.view.WifiModletAp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.ApListAdapter;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomEditText;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.ModletApXml.ModletApListItem;
import com.selvevo.shared.model.SelveVoValidationResult;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Commissioning.ReadyToSetUpActivity;
import com.selvevo.shared.view.Dashboard.activity.ConfiguringModletActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;

public class ApPasswordActivity extends BaseActivity {

	/**
	 * Set only by startApPasswordActivity; when true the user types the SSID and channel instead
	 * of taking them from the selected item.
	 */
	private static boolean _isManualSetup;
	/**
	 * Static so the adapter reaches the new instance without passing through the intent; when it
	 * is null, onResume shows the error dialog instead of reading a selection.
	 */
	private static ApListAdapter _apListAdapter;

	/**
	 * The item shown on the previous resume, compared by reference with the adapter's selection to
	 * tell a newly chosen network from a return to the same one.
	 */
	private ModletApListItem _selectedItem;
	private View _backButton, _cancelButton, _nextButton, _nwkNameCont, _channelCont, _wepCont;
	private CustomEditText _nwkName, _apPasswordInput, _channelInput;
	private CustomTextView _showPwdButton;
	private ImageView _wirelessSymbol, _lockSymbol;
	/**
	 * Recomputed on each resume that has an adapter, from the selected item's security string.
	 */
	private boolean _isWep;
	private View _wepOpenBtn, _wepSharedBtn, _wepKeyIndex1Btn, _wepKeyIndex2Btn, _wepKeyIndex3Btn, _wepKeyIndex4Btn;
	/**
	 * WEP key index 1 to 4, written in front of the key as "index:key"; reset to 1 when a
	 * different WEP network is shown.
	 */
	private int _wepKeyIndex;
	private static String sShowPwdLabel, sHidePwdLabel;

	/*********************************************************************************************/

	/*
	 * use this method instead of calling the constructor
	 */
	public static void startApPasswordActivity(Activity context, ApListAdapter apListAdapter, boolean isManualSetup) {
		// The statics are assigned before startActivity so that onResume of the started instance
		// already sees them; a later call overwrites them for any instance still alive.
		_apListAdapter = apListAdapter;
		_isManualSetup = isManualSetup;
		Intent intent = new Intent(context, ApPasswordActivity.class);
		// With CLEAR_TOP, an instance already in the task is reused and the activities above it
		// are removed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/*********************************************************************************************/

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// Only the views are looked up here; their listeners are attached in onResume.
		setContentView(R.layout.ap_nwk_password);
		// sShowPwdLabel holds the "show" label, which is displayed while the password is masked,
		// and sHidePwdLabel holds the "hide" label, which is displayed while it is visible.
		sShowPwdLabel = getString(R.string.show_pwd_btn);
		sHidePwdLabel = getString(R.string.hide_pwd_btn);

		_backButton = findViewById(R.id.ap_pw_back_button);
		_cancelButton = findViewById(R.id.cancel);
		_nextButton = findViewById(R.id.next_button);
		_nwkNameCont = findViewById(R.id.nwk_name_ll);
		_nwkName = findViewById(R.id.nwk_name);
		_wirelessSymbol = findViewById(R.id.wireless_symbol);
		_lockSymbol = findViewById(R.id.lock_symbol);
		_apPasswordInput = findViewById(R.id.ap_password);
		// The keyboard's Done action works like tapping next; returning false still lets the
		// default editor handling run.
		_apPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					_nextButton.callOnClick();
				}
				return false;
			}
		});
		_channelCont = findViewById(R.id.ap_channel_ll);
		_channelInput = findViewById(R.id.ap_channel);
		// Same Done handling for the channel field, which is the last field in manual setup.
		_channelInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					_nextButton.callOnClick();
				}
				return false;
			}
		});
		_showPwdButton = findViewById(R.id.show_pwd_button);

		_wepCont = findViewById(R.id.wep_cont);
		_wepOpenBtn = findViewById(R.id.wep_open);
		_wepSharedBtn = findViewById(R.id.wep_shared);
		_wepKeyIndex1Btn = findViewById(R.id.wep_key_index1);
		_wepKeyIndex2Btn = findViewById(R.id.wep_key_index2);
		_wepKeyIndex3Btn = findViewById(R.id.wep_key_index3);
		_wepKeyIndex4Btn = findViewById(R.id.wep_key_index4);

	}
	
	/**
	 * Shown when no adapter was handed in. YES goes back to ReadyToSetUpActivity and NO goes to
	 * the dashboard; the dialog cannot be cancelled, so the user must pick one of the two.
	 */
	private void showErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.error_message))
                .setTitle(getResources().getString(R.string.error_message_title))
                .setIcon(getResources().getDrawable(R.drawable.icon_err))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ReadyToSetUpActivity.startReadyToSetUpActivity(ApPasswordActivity.this);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DashboardActivity.startDashboardActivity(ApPasswordActivity.this);
                    }
                });
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		// Without an adapter there is no selection to read, so the dialog is shown and
		// _selectedItem keeps its earlier value.
		if (_apListAdapter != null) {
			ModletApListItem shownItem = _selectedItem;
			_selectedItem = _apListAdapter.getSelectedApListItem();
			// WEP is matched without regard to case. The first resume for a network resets WEP
			// auth to "shared" and the key index to 1; later resumes keep the user's choice, which
			// the buttons still show. Non-WEP networks clear the auth to an empty string.
			_isWep = _selectedItem.security.equalsIgnoreCase("wep");
			if(_isWep && _selectedItem != shownItem){
				_apListAdapter.setSelectedApListItemWepAuth("shared");
				_wepKeyIndex = 1;
			} else if(!_isWep) {
				_apListAdapter.setSelectedApListItemWepAuth("");
			}
		} else {
			showErrorDialog();
		}

		// The signal and lock icons come from the static ApListAdapter helpers, based on the
		// selected item.
		_wirelessSymbol.setBackgroundResource(ApListAdapter.getCorrectWirelessIndicator(_selectedItem));
		ApListAdapter.setLockVisibility(_lockSymbol, _selectedItem);

		// Listeners are attached again on every resume, and each new one replaces the one set
		// before.
		if(_isWep){
			_wepCont.setVisibility(View.VISIBLE);
			_wepOpenBtn.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("ResourceAsColor")
				@Override
				public void onClick(View view) {
					// Stores "open" as the selected item's auth and restyles the pair so that open
					// looks pressed and shared looks released; the shared button does the reverse.
					_apListAdapter.setSelectedApListItemWepAuth("open");
					setBackground(_wepOpenBtn, R.drawable.toggle_gray_dark_button_right_rounded);
					setBackground(_wepSharedBtn, R.drawable.toggle_gray_light_button_left_rounded);
					setTextColor(_wepOpenBtn, R.color.white);
					setTextColor(_wepSharedBtn, R.color.network_pwd_text_gray_light);
				}
			});

			_wepSharedBtn.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("ResourceAsColor")
				@Override
				public void onClick(View view) {
					_apListAdapter.setSelectedApListItemWepAuth("shared");
					setBackground(_wepOpenBtn, R.drawable.toggle_gray_light_button_right_rounded);
					setBackground(_wepSharedBtn, R.drawable.toggle_gray_dark_button);
					setTextColor(_wepOpenBtn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepSharedBtn, R.color.white);
				}
			});

			// Each index button stores its own number and repaints all four buttons, so only the
			// chosen one is dark; the outer two keep their rounded ends.
			_wepKeyIndex1Btn.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("ResourceAsColor")
				@Override
				public void onClick(View view) {
					_wepKeyIndex = 1;
					setBackground(_wepKeyIndex1Btn, R.drawable.toggle_gray_dark_button);
					setBackground(_wepKeyIndex2Btn, R.drawable.toggle_gray_light_button_square);
					setBackground(_wepKeyIndex3Btn, R.drawable.toggle_gray_light_button_square);
					setBackground(_wepKeyIndex4Btn, R.drawable.toggle_gray_light_button_right_rounded);
					setTextColor(_wepKeyIndex1Btn, R.color.white);
					setTextColor(_wepKeyIndex2Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex3Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex4Btn, R.color.network_pwd_text_gray_light);
				}
			});

			_wepKeyIndex2Btn.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("ResourceAsColor")
				@Override
				public void onClick(View view) {
					_wepKeyIndex = 2;
					setBackground(_wepKeyIndex1Btn, R.drawable.toggle_gray_light_button_left_rounded);
					setBackground(_wepKeyIndex2Btn, R.drawable.toggle_gray_dark_button_sqaure);
					setBackground(_wepKeyIndex3Btn, R.drawable.toggle_gray_light_button_square);
					setBackground(_wepKeyIndex4Btn, R.drawable.toggle_gray_light_button_right_rounded);
					setTextColor(_wepKeyIndex1Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex2Btn, R.color.white);
					setTextColor(_wepKeyIndex3Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex4Btn, R.color.network_pwd_text_gray_light);
				}
			});

			_wepKeyIndex3Btn.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("ResourceAsColor")
				@Override
				public void onClick(View view) {
					_wepKeyIndex = 3;
					setBackground(_wepKeyIndex1Btn, R.drawable.toggle_gray_light_button_left_rounded);
					setBackground(_wepKeyIndex2Btn, R.drawable.toggle_gray_light_button_square);
					setBackground(_wepKeyIndex3Btn, R.drawable.toggle_gray_dark_button_sqaure);
					setBackground(_wepKeyIndex4Btn, R.drawable.toggle_gray_light_button_right_rounded);
					setTextColor(_wepKeyIndex1Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex2Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex3Btn, R.color.white);
					setTextColor(_wepKeyIndex4Btn, R.color.network_pwd_text_gray_light);
				}
			});

			_wepKeyIndex4Btn.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("ResourceAsColor")
				@Override
				public void onClick(View view) {
					_wepKeyIndex = 4;
					setBackground(_wepKeyIndex1Btn, R.drawable.toggle_gray_light_button_left_rounded);
					setBackground(_wepKeyIndex2Btn, R.drawable.toggle_gray_light_button_square);
					setBackground(_wepKeyIndex3Btn, R.drawable.toggle_gray_light_button_square);
					setBackground(_wepKeyIndex4Btn, R.drawable.toggle_gray_dark_button_right_rounded);
					setTextColor(_wepKeyIndex1Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex2Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex3Btn, R.color.network_pwd_text_gray_light);
					setTextColor(_wepKeyIndex4Btn, R.color.white);
				}
			});
		} else {
			_wepCont.setVisibility(View.GONE);
		}

		// In manual setup the name field is cleared, enabled and focused, and the channel row is
		// shown. Otherwise the SSID is filled in from the item, the field is locked and focus
		// moves to the password.
		if (_isManualSetup && _selectedItem != null) {
			_nwkName.setText("");
			_channelCont.setVisibility(View.VISIBLE);
			
			_nwkName.setEnabled(true);
			_nwkName.requestFocus();
			setBackground(_nwkNameCont, R.drawable.rounded_borderless_white);
		} else if (_selectedItem != null){
			_nwkName.setText(_selectedItem.ssid);
			_channelCont.setVisibility(View.GONE);
			
			_nwkName.setEnabled(false);
			_apPasswordInput.requestFocus();
		}

		// Back only closes this screen, while cancel asks whether to leave the whole setup flow.
		_backButton.setOnClickListener(view -> finish());

		_cancelButton.setOnClickListener(view -> ReadyToSetUpActivity.exitSetupFlowDialog(ApPasswordActivity.this));

		// Stops at the first validation failure and shows its message, so nothing is sent while
		// the form is invalid.
		_nextButton.setOnClickListener(view -> {
			SelveVoValidationResult result = validateView();
			if( !result.isValid ) {
				showErrorDialog(result.errorMessage);

			} else {
				String tempPwString = _apPasswordInput.getText().toString();
				// For WEP the index comes first; for example index 2 with key "0123456789" gives
				// "2:0123456789". Other security types pass the text through unchanged.
				String securityKey = _isWep ? _wepKeyIndex + ":" + tempPwString : tempPwString;

				// In manual setup the typed SSID and channel are written onto the selected item
				// before the post body is built.
				if (_isManualSetup) {
					String ssid = _nwkName.getText().toString();
					_apListAdapter.setSelectedApListItemSsid(ssid);
					String channel = _channelInput.getText().toString();
					_apListAdapter.setSelectedApListItemChannel(channel);
				}

				String body = _apListAdapter.getApPostBodyString(securityKey);
				// The outcome of this request arrives in the listener registered below.
				_apListAdapter.requestTask(ApListAdapter.ApTask.POST_NETWORK_CONFIG, body);
			}

		});

		// The current label tells which state the field is in. The hide label means the text is
		// visible, so it is masked again and the label switches to show, and the other way round.
		// The cursor is put back at the end of the text after each switch.
		_showPwdButton.setOnClickListener(view -> {
			String buttonText = _showPwdButton.getText().toString();
			if(buttonText.equalsIgnoreCase(sHidePwdLabel)){
				_showPwdButton.setText(sShowPwdLabel);
				_apPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
				_apPasswordInput.setSelection(_apPasswordInput.getText().length());
			}else{
				_showPwdButton.setText(sHidePwdLabel);
				_apPasswordInput.setTransformationMethod(new SingleLineTransformationMethod());
				_apPasswordInput.setSelection(_apPasswordInput.getText().length());
			}
			// The input type is set to visible-password in both branches, so whether the text is
			// masked depends only on the transformation method.
			_apPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		});
		
		// Registered only when an adapter exists; each resume replaces the previous listener with
		// this one.
		if (_apListAdapter != null) {
			_apListAdapter.setListener(new SelveVoTaskLauncherListener() {

				@Override
				public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task,Object... params) {
				}

				@Override
				public void notifyTaskComplete(SelveVoTaskLauncher launcher,SelveVoTaskType task,Object resultObj,Object... params) {
					// The result is cast to Boolean for both tasks. A true result from the network
					// config post triggers the mode change, and a true mode change opens
					// ConfiguringModletActivity with a CommissioningAdapter built from the
					// modlet's MAC address.
					if (task == ApListAdapter.ApTask.POST_NETWORK_CONFIG) {
						boolean result = (Boolean)resultObj;
						if( result ) {
							// successfully posted, notify modlet to go onto modlet's network
							_apListAdapter.requestTask(ApListAdapter.ApTask.POST_CHANGE_MODE);
						} else {
							// unable to post
							ApErrorActivity.startApErrorActivity(ApPasswordActivity.this,getResources().getString(R.string.unable_to_connect_to_modlet_ap_error));
						}
					} else if (task == ApListAdapter.ApTask.POST_CHANGE_MODE) {
						boolean result = (Boolean)resultObj;
						if( result ) {
							// successfully posted, connected to modlet's network
							ConfiguringModletActivity.startConfiguringModletActivity(ApPasswordActivity.this, new CommissioningAdapter(ApPasswordActivity.this, _apListAdapter.getWifiModletMacAddress()));
						} else {
							// unable to post, could not connect to modlet's network
							ApErrorActivity.startApErrorActivity(ApPasswordActivity.this,"Unable to connect to your modlet.\nPlease make sure your device is connected to the modlet's wireless network.");
						}
					}
				}

				@Override
				public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess,Object... params) {
					// An error in either of the two posts leads to the same ApErrorActivity
					// message.
					if (task == ApListAdapter.ApTask.POST_NETWORK_CONFIG) {
						// unable to post
						ApErrorActivity.startApErrorActivity(ApPasswordActivity.this,getResources().getString(R.string.unable_to_connect_to_modlet_ap_error));
					} else if (task == ApListAdapter.ApTask.POST_CHANGE_MODE) {
						// unable to post
						ApErrorActivity.startApErrorActivity(ApPasswordActivity.this,getResources().getString(R.string.unable_to_connect_to_modlet_ap_error));
					}
				}

				@Override
				public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {
				}

				@Override
				public void notifyTaskCanceled(SelveVoTaskLauncher launcher,SelveVoTaskType task, Object... params) {
				}

			});
		}

	}

	/**
	 * setBackground(Drawable) only exists from Jelly Bean on, so older versions use the older
	 * setBackgroundDrawable call.
	 */
	@SuppressLint("NewApi")
	public void setBackground(View view, int drawableId){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(getResources().getDrawable(drawableId));
		}else{
			view.setBackground(getResources().getDrawable(drawableId));
		}
	}
	
	/**
	 * The view is cast to TextView, so only text-bearing views such as the toggle buttons can be
	 * passed in.
	 */
	@SuppressLint("ResourceAsColor")
	public void setTextColor(View view, int colorId){
		((TextView)view).setTextColor(getResources().getColor(colorId));
	}

	/**
	 * Checks run in a fixed order and the first failure is returned, so the user only ever sees
	 * one message at a time.
	 */
	private SelveVoValidationResult validateView() 
	{
		String pwString = _apPasswordInput.getText().toString();
		
		if(_isWep){
			// A WEP key must be exactly 10 or 26 hex digits, the lengths of 64-bit and 128-bit WEP
			// keys. For example, "abcdef0123" passes, while 12 digits or a "g" fail.
			String pattern = "^[A-Fa-f0-9]{10}$|^[A-Fa-f0-9]{26}$";
			if(!pwString.matches(pattern)){
				return new SelveVoValidationResult(getResources().getString(R.string.invalid_wep_pwd));
			}
		}

		// A WEP key that passed the check above is already at least 10 characters long, so this
		// minimum of 4 only limits non-WEP passwords.
		if( pwString.length() < 4) {
			return new SelveVoValidationResult(getResources().getString(R.string.invalid_ap_pwd));
		}


		if(_isManualSetup){
			String ssid = _nwkName.getText().toString();

			// The SSID must be 1 to 32 characters long; an empty field fails here.
			if( ssid.length() < 1 || ssid.length() > 32 ) {
				return new SelveVoValidationResult(getResources().getString(R.string.invalid_ssid));
			}

			String channel = _channelInput.getText().toString();

			// The value starts at -1 and parse errors are ignored, so empty or non-numeric input
			// fails the range check below. For example, "6" passes, and "15" or "abc" fail the 1
			// to 14 range.
			int channelNumber = -1;
			try{
				channelNumber = Integer.parseInt(channel);
			} catch(Exception e){ }		
			
			if( channelNumber < 1 || channelNumber > 14 ) {
				return new SelveVoValidationResult(getResources().getString(R.string.invalid_channel));
			}
		}
		// The result with no message is returned only after every check has passed.
		return new SelveVoValidationResult();
	}

}
