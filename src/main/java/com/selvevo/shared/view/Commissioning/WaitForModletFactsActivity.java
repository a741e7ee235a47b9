/*
 * Shows a self-advancing pager of twelve fact pages while it polls, through a static
 * CommissioningAdapter, first until the web app is reachable and then until a discovered Wi-Fi
 * device appears, and moves to the next setup screen based on the outcome. startFactsPagerActivity
 * must run first because it stores the adapter that onResume uses. Each onResume registers a
 * listener, resets the attempt counter and requests the reachability check. Each result reaches
 * that listener, which calls handleCommissioningTask to schedule the next delayed check or give
 * up. Separate delayed Handler posts advance the pager and animate three dots, and they share
 * counters with the scroll and pause callbacks.
 */
package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.controller.CommissioningAdapter.CommissioningTask;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.Commissioning.DefaultModletResponse;
import com.selvevo.shared.view.Fragments.FactsFragment;
import com.selvevo.shared.view.LoginActivity;
import com.selvevo.shared.view.WifiModletAp.ApErrorActivity;

public class WaitForModletFactsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	/**
	 * The dot cycle has four states, so one full cycle takes 4 × 300 = 1200 ms.
	 */
	private final int CONFIG_TEXT_UPDATE_INTERVAL = 300;
	/**
	 * The pager adapter reports this count, and stepToNextFact wraps from index 11 back to 0.
	 */
	private final int FACT_PAGE_COUNT = 12;
	/**
	 * Delay in ms before an automatic page change; it is not the length of the slide animation.
	 */
	private final int SCROLL_DURATION = 10000;
	/**
	 * At 5000 ms per check, the device phase makes 23 retries, about 115 s plus task time, before
	 * giving up.
	 */
	private final int COMMISSIONING_ATTEMPT_LIMIT = 24;
	/**
	 * At 1000 ms per check, the connection phase makes 9 retries, about 9 s plus task time.
	 */
	private final int CONNECTION_ATTEMPT_LIMIT = 10;
	private final int COMMISSIONING_CHECK_INTERVAL = 5000;
	private final int CONNECTION_CHECK_INTERVAL = 1000;
	/**
	 * Starts at 3, so the first tick takes the last branch and hides all dots, then the state
	 * cycles 0, 1, 2, 3.
	 */
	private int configuringTextState = 3;
	private ViewPager _pager;
	private PagerAdapter _pagerAdapter;
	/**
	 * Last scroll state seen, so a drag followed by settling can be detected.
	 */
	private int previousState;
	// Each time the user manually scrolls, we will increment this count. Each time a delayed
	// automatic scroll is skipped because of it, we will decrement
	private int userScrollChangeCount = 0;
	/**
	 * Static so startFactsPagerActivity can hand the adapter to the instance that startActivity
	 * creates; onResume and onDestroy read it without a null check.
	 */
	static CommissioningAdapter _commissioningAdapter;
	CustomTextView _configuringText;
	CustomTextView _waitSubTitle;
	private CustomTextView _dot1;
	private CustomTextView _dot2;
	private CustomTextView _dot3;
	/**
	 * Shared by both retry phases; reset in onResume and when a reachability check succeeds.
	 */
	int commissioningAttemptCounter = 0;
	/**
	 * Chooses the retry phase in handleCommissioningTask and the texts set in onResume; it is kept
	 * across pause and resume of the same instance.
	 */
	boolean haveReachedWebApp;
	// this counter is incremented each time the activity is paused. A delayed page change
	// that fires while it is non-zero is skipped (and the counter decremented) instead of
	// changing the page.
	private int activityPausedCount;
	/**
	 * Gates handleCommissioningTask and the dot animation, so callbacks arriving after onPause
	 * stop rescheduling.
	 */
	private boolean commLoopInProgress;
	// Holds the delayed checks; onPause drops those still queued, since onResume starts a new loop.
	private final Handler checkHandler = new Handler();
	// This screen's listener on the static adapter, dropped again at onDestroy.
	private SelveVoTaskLauncherListener taskListener;
	
	public static void startFactsPagerActivity(Activity context, CommissioningAdapter adapter) 
	{ 
		_commissioningAdapter = adapter;
		Intent intent = new Intent(context, WaitForModletFactsActivity.class); 
		// With CLEAR_TOP, an instance already in the task has the activities above it cleared.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//clear shared preferences for showing onboarding screens
		SharedPreferences settings = getSharedPreferences("onboardViewed", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("goToOnboard", false);
		editor.commit();

		setContentView(R.layout.waiting_for_modlet);

		// Instantiate a ViewPager and a PagerAdapter.
		_pager = findViewById(R.id.pager);
		// Keeps one page on each side alive; other fact pages are rebuilt through getItem when
		// needed.
		_pager.setOffscreenPageLimit(1);
		_pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		_pager.setAdapter(_pagerAdapter);
		// Lets onPageSelected re-arm the auto-advance timer and onPageScrollStateChanged count
		// user drags.
		_pager.setOnPageChangeListener(this);

		_configuringText = findViewById(R.id.configuring_ctv);
		_dot1 = findViewById(R.id.dot1_ctv);
		_dot2 = findViewById(R.id.dot2_ctv);
		_dot3 = findViewById(R.id.dot3_ctv);
		_waitSubTitle = findViewById(R.id.wait_subtitle);
		
		commLoopInProgress = false;
		haveReachedWebApp = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new listener replaces the old one on each resume; the field keeps it so onDestroy can
		// compare by identity.
		_commissioningAdapter.setListener(taskListener = new SelveVoTaskLauncherListener() {
			@Override
			public void notifyTaskStarted(SelveVoTaskLauncher source, SelveVoTaskType taskType, Object... varargs) { }

			@Override
			public void notifyTaskProgressUpdate(SelveVoTaskLauncher source, SelveVoTaskType taskType, Object... varargs) { }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher source, SelveVoTaskType taskType, Object... response) { }

            @Override
			public void notifyTaskComplete(SelveVoTaskLauncher source, SelveVoTaskType taskType, Object result, Object... varargs) {
				if (taskType == CommissioningTask.CHECK_IF_WEB_APP_IS_REACHABLE) {
					haveReachedWebApp = (boolean) result;
					// update message
					_configuringText.setText(R.string.configuring);
					_waitSubTitle.setText(R.string.may_take_min);
					// After a success the counter is zeroed, so handleCommissioningTask raises it
					// to 1 and enters the device phase; after a failure the connection phase
					// continues.
					if (haveReachedWebApp)
					    commissioningAttemptCounter = 0;
					handleCommissioningTask();
				}
				else if (taskType == CommissioningTask.CHECK_IF_DISC_WIFI_DEV_EXISTS) {				
					boolean modletFound = (boolean) result;
					// A found device moves on to adding it; otherwise handleCommissioningTask
					// schedules another check or gives up.
					if (modletFound)
						_commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.ADD_DEFAULT_WIFI_MODLET);
					else
						handleCommissioningTask();
				}
				else if (taskType == CommissioningTask.ADD_DEFAULT_WIFI_MODLET) {
					DefaultModletResponse response = (DefaultModletResponse) result;					
					// A rejoin shows an info dialog and navigates on dismissal; any other
					// response, null included, goes to ConfigureModletActivity.
					if (response != null && response.IsRejoin) {
						final AlertDialog dialog = showInfoDialog(R.string.modlet_rejoined, R.string.ok);
						// showInfoDialog returns null while finishing, and then no navigation
						// follows.
						if (dialog != null) dialog.setOnDismissListener(new OnDismissListener() {
						    @Override
						    public void onDismiss(DialogInterface _dialog) {
						    	if (_commissioningAdapter.modletIsBn())
						    		AddThermostatActivity.startAddThermActivity(WaitForModletFactsActivity.this, _commissioningAdapter);
						    	else
						    		CongratulationsActivity.startCongratsActivity(WaitForModletFactsActivity.this, false);
						    }
						});
					} else
						ConfigureModletActivity.configureModlet(WaitForModletFactsActivity.this, _commissioningAdapter);
				}
			}

			@Override
			public void notifyTaskError(SelveVoTaskLauncher source, SelveVoTaskType taskType, String msg, Object... varargs) {
				// An error on either check task counts as one failed attempt, just like a negative
				// result.
				if (taskType == CommissioningTask.CHECK_IF_WEB_APP_IS_REACHABLE) {
					handleCommissioningTask();
				}
				if (taskType == CommissioningTask.CHECK_IF_DISC_WIFI_DEV_EXISTS) {
					handleCommissioningTask();
				}
				else if (taskType == CommissioningTask.ADD_DEFAULT_WIFI_MODLET) {
					// For msg "timeout" the text gets " Error Message: timeout" appended; null or
					// empty appends nothing.
					String append = msg != null && msg.length() > 0 ? " Error Message: " + msg : "";
					ApErrorActivity.startApErrorActivity(WaitForModletFactsActivity.this, getResources().getString(R.string.error_adding_modlet) + append);
				}
			}
		});
		
		// Posts a fresh auto-advance; a post still pending from before the pause is absorbed by
		// activityPausedCount.
		requestPageChangeAfterDelay();
		
		// kick off comm loop
		commissioningAttemptCounter = 0;
		commLoopInProgress = true;
		cycleConfiguringText();
		_configuringText.setText(haveReachedWebApp ? R.string.configuring : R.string.connecting_no_dots);
		_waitSubTitle.setText(haveReachedWebApp ? R.string.may_take_min : R.string.wait_for_reconnect);
		// Starts the loop; the answer arrives in notifyTaskComplete or notifyTaskError above.
		_commissioningAdapter.requestTask(CommissioningTask.CHECK_IF_WEB_APP_IS_REACHABLE);
	}
		
	/**
	 * Back is swallowed, so the user cannot leave this screen with it.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		commLoopInProgress = false;
		// Cancels only the queued checks; page-change and dot posts use their own Handlers and
		// keep running.
		checkHandler.removeCallbacksAndMessages(null);
		activityPausedCount++;
	}

	/**
	 * Two retry phases share one counter. Until the web app is reachable, it retries every 1000 ms
	 * and gives up on the 10th failure with the open-settings dialog. Once reachable, the counter
	 * restarts and device checks run every 5000 ms, giving up on the 24th with the error screen.
	 * The counter is incremented before the compare, so each phase makes at most limit - 1
	 * retries. Once onPause clears commLoopInProgress, a late result ends the loop quietly;
	 * onResume starts a new one.
	 */
	final void handleCommissioningTask() {
		if (!commLoopInProgress)
			return;
		commissioningAttemptCounter++;
		if (haveReachedWebApp) {
			if (commissioningAttemptCounter < COMMISSIONING_ATTEMPT_LIMIT && commLoopInProgress) {
			    requestCheckDiscDeviceTaskAfterDelay();
			} else {
				// Device phase exhausted: the error screen opens in the IS_IT_SPINNING state with
				// the adapter.
				ApErrorActivity.startApErrorActivity(WaitForModletFactsActivity.this, ApErrorActivity.CommissioningErrorState.IS_IT_SPINNING, _commissioningAdapter);
			}
		} else {
			if (commissioningAttemptCounter < CONNECTION_ATTEMPT_LIMIT && commLoopInProgress) {
				requestCheckWebAppReachableTaskAfterDelay();
			} else {
				// Connection phase exhausted: the dialog's dismissal opens the system settings
				// screen.
				final AlertDialog dialog = showInfoDialog(R.string.unable_to_reach_webapp, R.string.open_settings);
				if (dialog != null) dialog.setOnDismissListener(new OnDismissListener() {
				    @Override
				    public void onDismiss(DialogInterface _dialog) {
				    	// user has acknowledged alert, open device settings
						startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				    }
				});
			}
		}
	}

	private void requestCheckDiscDeviceTaskAfterDelay()
	{
		// Posted on the main thread; the task result comes back through the listener and re-enters
		// handleCommissioningTask.
		checkHandler.postDelayed(new Runnable() {
		     @Override
		     public void run() {
		         _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.CHECK_IF_DISC_WIFI_DEV_EXISTS);
		     }
		}, COMMISSIONING_CHECK_INTERVAL);
	}
	
	private void requestCheckWebAppReachableTaskAfterDelay()
	{
		checkHandler.postDelayed(new Runnable() {
		     @Override
		     public void run() {
		         _commissioningAdapter.requestTask(CommissioningAdapter.CommissioningTask.CHECK_IF_WEB_APP_IS_REACHABLE);
		     }
		}, CONNECTION_CHECK_INTERVAL);
	}
	
	private void cycleConfiguringText()
	{
		// Each tick reposts itself; the chain ends at the first tick that runs after
		// commLoopInProgress turns false.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		     @Override
		     public void run() {
				    // Trace: state 3 hides all and becomes 0; 0 shows one dot, 1 shows two, 2
				    // shows three, each then stepping up by one.
				    if (configuringTextState == 0) {
				    	_dot1.setVisibility(View.VISIBLE);
				        _dot2.setVisibility(View.INVISIBLE);
				        _dot3.setVisibility(View.INVISIBLE);
				        configuringTextState++;
				    }
				    else if (configuringTextState == 1) {
				    	_dot1.setVisibility(View.VISIBLE);
				        _dot2.setVisibility(View.VISIBLE);
				        _dot3.setVisibility(View.INVISIBLE);
				        configuringTextState++;
				    }
				    else if (configuringTextState == 2) {
				    	_dot1.setVisibility(View.VISIBLE);
				    	_dot2.setVisibility(View.VISIBLE);
				        _dot3.setVisibility(View.VISIBLE);
				        configuringTextState++;
				    } else {
				    	_dot1.setVisibility(View.INVISIBLE);
				        _dot2.setVisibility(View.INVISIBLE);
				        _dot3.setVisibility(View.INVISIBLE);
				        configuringTextState = 0;
				    }
				    if (commLoopInProgress)
				        cycleConfiguringText();
		     }
		}, CONFIG_TEXT_UPDATE_INTERVAL);
	}

	private void stepToNextFact() {
		// Example: index 11 goes to 0, and index 4 goes to 5, both animated.
		int currIndex = _pager.getCurrentItem();
		if (currIndex == FACT_PAGE_COUNT - 1)
			_pager.setCurrentItem(0, true);
		else {
			currIndex += 1;
			_pager.setCurrentItem(currIndex, true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// the following check detects if the user manually swipes the view
		if (previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING)
			userScrollChangeCount++;
		previousState = state;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//nothing here
	}

	@Override
	public void onPageSelected(int position) {
		// Each selection, manual or automatic, posts another delayed change. After a swipe the
		// older post fires first, sees the count of 1, decrements it and skips, so the next step
		// comes 10 s after the swipe.
		requestPageChangeAfterDelay();
	}

	private void requestPageChangeAfterDelay()
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		     @Override
		     public void run() {
		    	 // A pending user-scroll skip is used before a pause skip, and at most one skip is
		    	 // spent per post.
		    	 if (userScrollChangeCount > 0) // a manual scroll has occured, skip this scroll
		    		 userScrollChangeCount--;
		    	 else if (activityPausedCount > 0) // activity has been paused, don't scroll after delay
		    		 activityPausedCount--;
		    	 else
		    	     stepToNextFact();
		     }
		}, SCROLL_DURATION);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu is shared, so onPrepareOptionsMenu hides the items that don't apply here.
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// when onPrepareOptionsMenu is called, the activity in the foreground will determine what options to show
		menu.findItem(R.id.update_readings).setVisible(false);
		menu.findItem(R.id.item_refresh_page).setVisible(false);
		menu.findItem(R.id.temp_in_c).setVisible(false);
		menu.findItem(R.id.temp_in_f).setVisible(false);
		menu.findItem(R.id.add_modlet).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only logout is handled here; other items go to the superclass.
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.item_logout)
			LoginActivity.logout(this);
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	public AlertDialog showDialog(String mess, String title, int iconID, int buttonTextId) {
		AlertDialog alert = null;
		// While finishing, no dialog is shown and null is returned, so callers must check for
		// null.
		if (!isFinishing()) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // The button only dismisses, which fires any OnDismissListener set by the caller.
	        builder.setMessage(mess).setTitle(title).setIcon(iconID).setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	            }
	        });
	        alert = builder.create();
	        alert.show();
		}
        return alert;
	}
	
	public AlertDialog showInfoDialog(String mess, int buttonTextId) {
		// Info variants use the info title and OK icon, and error variants use the error title and
		// icon.
		return showDialog(mess, this.getString(R.string.info), R.drawable.icon_ok, buttonTextId);
	}

	public AlertDialog showErrorDialog(String mess, int buttonTextId) {
		return showDialog(mess, this.getString(R.string.error), R.drawable.icon_err, buttonTextId);
	}
	
	public AlertDialog showInfoDialog(int messID, int buttonTextId) {
		// Resolves the string resource, then delegates to the String overload.
		return showInfoDialog(this.getString(messID), buttonTextId);
	}

	public AlertDialog showErrorDialog(int messId, int buttonTextId) {
		return showErrorDialog(this.getString(messId), buttonTextId);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The static adapter outlives this screen; a later screen may have set its own listener.
	    if (_commissioningAdapter.getListener() == taskListener)
	        _commissioningAdapter.setListener(null);
	    // Runs after the listener is released, detaching drawables from the whole view tree.
	    unbindDrawables(findViewById(R.id.wait_for_modlet_root));
	}

	private void unbindDrawables(View view) {
	    // Clearing the callback stops the drawable from referring back to its view.
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        // Children are visited before removeAllViews, since removal would empty the loop.
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * Builds a new FactsFragment for each index 0 to 11 on demand.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new FactsFragment(position);
		}

		@Override
		public int getCount() {
			return FACT_PAGE_COUNT;
		}
	}
}
