package com.selvevo.shared.model;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.ApplianceListAdapter;
import com.selvevo.shared.infrastructure.DisplayUnitHelpers;
import com.selvevo.shared.view.MainControlPageActivity;

/**
 * 
 * @CustomToggleSwitch 
 * Implements Custom Toggle Switch for Device on/off.
 *
 */
public class CustomToggleSwitch {

	// Initial X position of finger rawX and current time on ACTION_DOWN.
	private int initial_x = 0;
	private long initial_t = 0;
	
	final int index;
	final boolean isDevicesTab;

	/**
	 * Mirrors the last state applied by setDeviceToggleSwitchState. slide and drag compare against
	 * it to tell whether power changes.
	 */
	boolean position = false; // off is false, on is true
	
	View loading;

	ImageButton toggleButton;
	ImageView offHandle;
	ImageView hideToggleCover;
	ImageView inactiveToggleCover;
	int offRightMargin;
	int onRightMargin;
	
	/**
	 * Handle travel from off to on, in dips. slide also uses it as the unit for scaling animation
	 * time.
	 */
	private final int toggleSwitchTranslationDips = 47;
	private final int toggleAnimationBaseDuration = 300;
	/**
	 * An ACTION_UP counts as a tap only if the finger moved less than 2 px and lifted within 150
	 * ms of ACTION_DOWN.
	 */
	private final int x_cord_click_threshold = 2;
	private final int click_time_threshold_ms = 150;

	final int windowWidthInPortrait;
	final int windowHeightInPortrait;

	/**
	 * Toggle Switch Constructor.
	 * @param toggleSwitch : ToggleSwitch switchLayout.
	 * @param isDevicesTab : Whether the switch belongs to the devices tab.
	 * @param index : Appliance index in list view.
	 * @param context : The application's environment.
	 */
	public CustomToggleSwitch(View toggleSwitch, boolean isDevicesTab, int index, Context context) {
		
		toggleButton = toggleSwitch.findViewById(R.id.on_off_toggle);
		offHandle = toggleSwitch.findViewById(R.id.slider_handle_off);
		
		// Find out the off/on positions on the virtual switch
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) offHandle.getLayoutParams();
		offRightMargin = lp.rightMargin;
		// On sits 47 dip further right, so its right margin is smaller than the off margin. drag
		// clamps every margin into [onRightMargin, offRightMargin].
		onRightMargin = offRightMargin - (int) DisplayUnitHelpers.dipToPx(toggleSwitchTranslationDips, MainControlPageActivity.getInstance().getDisplayMetrics());
		
		loading = toggleSwitch.findViewById(R.id.toggle_progress);
		hideToggleCover = toggleSwitch.findViewById(R.id.hide_toggle_cover);
		inactiveToggleCover = toggleSwitch.findViewById(R.id.toggle_inactive_cover);
		
		int orientation = context.getResources().getConfiguration().orientation;
		int Width = MainControlPageActivity.getInstance().getWindowManager().getDefaultDisplay().getWidth();
		int Height = MainControlPageActivity.getInstance().getWindowManager().getDefaultDisplay().getHeight();
		// Stores the portrait dimensions whatever the current orientation, so drag can pick the
		// right edge for either orientation.
		windowWidthInPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT) ? Width : Height;
		windowHeightInPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT) ? Height : Width;
		
		this.isDevicesTab = isDevicesTab;
		this.index = index;
	}

	/**
	 * Sets the switch to the given power state.
	 * @param onOffSwitchOn : Power state.
	 */
	public void setDeviceToggleSwitchState(boolean onOffSwitchOn) {

		if (toggleButton != null) {
			toggleButton.setBackgroundResource((onOffSwitchOn) ? R.drawable.switch_on_bg : R.drawable.switch_off_bg);
		}			
		if (offHandle != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) offHandle.getLayoutParams();	
			if (onOffSwitchOn) {//on
				lp.rightMargin = onRightMargin;
				offHandle.setLayoutParams(lp);
			} else { //off
				lp.rightMargin = offRightMargin;
				offHandle.setLayoutParams(lp);
			}				
		}
		
		// Set after the views change; callers read it as the switch's current state.
		position = onOffSwitchOn;
	}

	/**
	 * Sets the visibility of the toggle switch and the 
	 * Progress Dialog.
	 * @param showSwitch : If true, shows switch.
	 * @param showProgress : If true, shows Progress.
	 */
	public void setToggleVisibility(boolean showSwitch, boolean showProgress) {

		if(loading != null && hideToggleCover != null) {
			
			loading.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
			hideToggleCover.setVisibility(showSwitch ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Sets whether this switch is enabled based on 
	 * current mode.
	 * @param enabled
	 */
	public void setToggleEnabledState(boolean enabled) {
		
		if(inactiveToggleCover != null)			
			inactiveToggleCover.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Sets the touch listener on the inactive switch cover.
	 * @param listener
	 */
	public void setInactiveCoverClickListener(View.OnClickListener listener) {
		
		if(inactiveToggleCover != null)
			inactiveToggleCover.setOnClickListener(listener);
	}

	/**
	 * Sets the toggle switch listener.
	 * @param listener
	 */
	public void setToggleSwitchListener(View.OnClickListener listener) {

		if (toggleButton != null)
			toggleButton.setOnClickListener(listener);			
	}

	/**
	 * Sets the dragger listener.
	 * @param toggleDragListener
	 */
	public void setToggleDragListener(View.OnTouchListener toggleDragListener) {

		if (offHandle != null)
			offHandle.setOnTouchListener(toggleDragListener);			
	}

	/**
	 * Sets the toggle switch object tag.
	 * @param obj
	 */
	public void setToggleSwitchTag(Object obj) {

		if (toggleButton != null)
			toggleButton.setTag(obj);

		if (offHandle != null)
			offHandle.setTag(obj);
	}
	
	/**
	 * Performs the switch animation from the current state
	 * to the opposite state.
	 */
	public void performAnimatedToggle() {
		slide(!position);
	}
	
	/**
	 * Slides the switch to the given position
	 * and starts the task to toggle the appliance's power
	 * if the toggle's position was changed.
	 * @param toPosition
	 */
	private void slide(final boolean toPosition) {

		final ImageView dragSwitchHandle = offHandle;
		
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) offHandle.getLayoutParams();
		int currentRightMargin = lp.rightMargin;	  
		int targetRightMargin = (toPosition) ? onRightMargin : offRightMargin;
		
		// A smaller right margin means further right, so the sign is flipped to get the X
		// translation. E.g. off margin 100 px, on margin 6 px: sliding to on gives +94 px.
		float deltaXPx = (targetRightMargin - currentRightMargin) * -1;
		
		// Duration scales with distance. A full 47 dip move takes 300 ms, half a move takes 150
		// ms, and no move takes 0 ms.
		float numberOfSwitchWidthsTraveled = Math.abs(deltaXPx) / DisplayUnitHelpers.dipToPx(toggleSwitchTranslationDips, MainControlPageActivity.getInstance().getDisplayMetrics());
		
		int duration = (int) (toggleAnimationBaseDuration * numberOfSwitchWidthsTraveled);
		
		TranslateAnimation animation = new TranslateAnimation(	Animation.RELATIVE_TO_SELF, 0f, 
		                                    Animation.ABSOLUTE, deltaXPx, 
		                                    Animation.RELATIVE_TO_SELF, 0f, 
		                                    Animation.RELATIVE_TO_SELF, 0f);
		
		animation.setDuration(duration);
		animation.setFillEnabled(true);
		
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Read before setDeviceToggleSwitchState overwrites position; after that it would
				// always be false.
				boolean powerChanged = position != toPosition;
				
				// The handle's real margin changes only here, once the animation has ended.
				setDeviceToggleSwitchState(toPosition);
								
				// request the power toggle only when the position actually changed
				if (isDevicesTab && powerChanged) {
					MainControlPageActivity mctrlpg = MainControlPageActivity.getInstance();
					mctrlpg.deviceListAdapter.requestTask(ApplianceListAdapter.ApplianceTask.TOGGLE_APPLIANCE_POWER, index);
				}					
			}
		});

		dragSwitchHandle.startAnimation(animation);	
	}

	/**
	 * Handles the dragging motion event and slides the switch
	 * to the resulting position.
	 * @param motionEvent : User action.
	 * @param orientation : Current screen orientation.
	 * @return If true, the switch position is being changed.
	 */
	public boolean drag(MotionEvent motionEvent, int orientation) {
		
		boolean usePowerSwitch = false;
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) offHandle.getLayoutParams();

		int rightBound = 0;
		int resultingRightMargin = 0;
		int currentPosition = 0;
		int curr_x_cord;
		int width;
		long curr_t;

		// Margins are measured from the window's right edge in the current orientation.
		rightBound = (orientation == Configuration.ORIENTATION_PORTRAIT) ? windowWidthInPortrait : windowHeightInPortrait; 

		switch (motionEvent.getAction()) {

		case MotionEvent.ACTION_DOWN:
			initial_x = (int) motionEvent.getRawX();
			initial_t = System.currentTimeMillis();

			break;

		case MotionEvent.ACTION_MOVE:
			currentPosition = (int) motionEvent.getRawX();

			// not using margin for width because we need center of dragged
			// object while modifying right margin for accurate dragging
			width = offHandle.getWidth() / 2;

			// E.g. rightBound 480, finger at 400, handle 40 px wide: 480 - 400 - 20 = 60 px, then
			// clamped.
			resultingRightMargin = rightBound - currentPosition - width;

			if (resultingRightMargin > offRightMargin) {
				

				resultingRightMargin = offRightMargin;
			}
			else if (resultingRightMargin < onRightMargin) {
					

				resultingRightMargin = onRightMargin;
			}						

			lp.rightMargin = resultingRightMargin;
			offHandle.setLayoutParams(lp);
			break;

		case MotionEvent.ACTION_UP:
			curr_x_cord = (int) motionEvent.getRawX();
			curr_t = System.currentTimeMillis();
			
			//for single tap
			if(Math.abs(curr_t-initial_t) < click_time_threshold_ms && Math.abs(curr_x_cord - initial_x) < x_cord_click_threshold){
				// A tap always flips the state, so it always reports a change.
				slide(!position);
				usePowerSwitch = true;
			} else {
				// drag behavior
				usePowerSwitch = handleDragEnded(motionEvent, rightBound);
			}
			// Cleared so the next gesture starts from its own ACTION_DOWN.
			initial_x = 0;
			initial_t = 0;
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture snaps like a release, to whichever end is nearer.
			usePowerSwitch = handleDragEnded(motionEvent, rightBound);
			break;			

		case MotionEvent.ACTION_OUTSIDE:

			// Animates back to the current state. position is unchanged, so no power request is
			// sent and false is returned.
			slide(position);
			break;    
		}

		return usePowerSwitch;
	}
	 /**
	  * Snaps the handle to the nearer end for the release point. Returns whether that end differs
	  * from the current state.
	  */
	 private boolean handleDragEnded(MotionEvent motionEvent, int rightBound) {
		int curr_x_cord = (int) motionEvent.getRawX();
		int width = offHandle.getWidth() / 2;
		int targetRightMargin = rightBound - curr_x_cord - width;

		//fix right margin if it went over bounds
		if(targetRightMargin > offRightMargin){
			targetRightMargin = offRightMargin;
		}
		else if(targetRightMargin < onRightMargin){
			targetRightMargin = onRightMargin;
		}


		// Find out which (on/off) position's margin is closest to the current dragged margin.
		boolean positionToSwitchTo;

		int distToOnPosition = Math.abs(onRightMargin - targetRightMargin);
		int distToOffPosition = Math.abs(offRightMargin - targetRightMargin);

		// A tie, exactly midway, snaps to off.
		if(distToOnPosition < distToOffPosition) {
			positionToSwitchTo = true;
		} else {
			positionToSwitchTo = false;
		}
		
		boolean powerChanged = position != positionToSwitchTo;
		
		// Slides even when the state is unchanged, to bring a partly dragged handle back to its
		// end.
		slide(positionToSwitchTo);

		return powerChanged;
	    }
	
}
