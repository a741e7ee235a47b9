/*
 * Builds and fills appliance rows for three kinds of list: a devices tab with a power toggle on
 * each row, a usage tab with check boxes and energy totals, and a multiple-choice schedule picker.
 * Background work runs in doTask, and onTaskPostExecute acts on each result: GET_ALL_APPLIANCES
 * stores the list and rebuilds every row in refreshListData, GET_CHECKED_APPLIANCE_READINGS writes
 * totals into the check-box rows, and TOGGLE_APPLIANCE_POWER sets one switch from the returned
 * state. Row positions count only the appliances that get a row, so on the devices tab getItem,
 * isEmpty and refreshListData all skip thermostatted appliances. The views, the switch and label
 * lists and the id-to-position map are rebuilt together so that they share the same positions.
 */
package com.selvevo.shared.controller;

import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.shared.R;
import com.selvevo.shared.SelveVoApp;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.model.ApplianceList;
import com.selvevo.shared.model.AppliancePowerState;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.CustomToggleSwitch;
import com.selvevo.shared.model.ReadingList;
import com.selvevo.shared.model.ConnectivityStatusDialog;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.DeviceView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;

public class ApplianceListAdapter extends SelveVoBaseDataListAdapter implements View.OnClickListener,View.OnTouchListener {
	
	public enum ApplianceTask implements SelveVoTaskType {
		GET_ALL_APPLIANCES,
		GET_CHECKED_APPLIANCE_READINGS,
		TOGGLE_APPLIANCE_POWER,
	}
	
	/**
	 * When true, thermostatted appliances are left out of every position count and each row gets a
	 * toggle switch.
	 */
	public boolean isDevicesTab=false;
	/**
	 * One label per appliance that gets a row, in row order; getView returns these for any parent
	 * other than the three lists it checks for.
	 */
	private ArrayList<View> applianceScheduleLabels = new ArrayList<>();
	
	private ApplianceList appList = null;
	/**
	 * Filled only on the devices tab, in row order; the row position stored as each switch's tag
	 * is the index used by onClick, onTouch and the task callbacks.
	 */
	private ArrayList<CustomToggleSwitch> appToggleSwitches = new ArrayList<>();
	
	private SelveVoClient.TimePeriod timePeriod=SelveVoClient.TimePeriod.DAY;
	/**
	 * When true, usage rows whose check box is disabled, meaning the appliance had no readings,
	 * are hidden.
	 */
	private boolean isShowDevicesWithReadingOnly=true;
	/**
	 * Maps an appliance id to its row position; refreshListData fills it and clear empties it.
	 */
	private SparseIntArray applianceIdToTablePositionMap = new SparseIntArray(); 
	
	public ApplianceListAdapter(BaseActivity context){
		super(context);
	}
	
	@Override
	public void clear() {
		// The per-row lists are emptied with the base views so that positions from an earlier list
		// are not kept.
		super.clear();
		applianceIdToTablePositionMap.clear();
		applianceScheduleLabels.clear();
		appToggleSwitches.clear();
	}
	
	public boolean isEmpty() {
		// Counts only appliances that would get a row; a null appList counts as empty.
		int count = 0;
		if(appList!=null) {
			for (Appliance app : appList.appliances) {
				if(isDevicesTab && app.isThermostatted) continue;
				count++;
			}
		}
		return (count==0) ? true : false;
	}
	
	public int getItemViewLayoutId() {
		return isDevicesTab?R.layout.device_list_item:R.layout.usage_tab_device_list;
	}
	
	public View getView(int index, View convView, ViewGroup parent) {
		View result=null;
		
		int parentId = parent.getId();
		
		if(parentId==R.id.device_list) {
			// Stops the parent list from taking touch events, so drags reach the toggle switches.
			// Rows come prebuilt from views, and convView is not reused.
			parent.requestDisallowInterceptTouchEvent(true);
			result = views.get(index);
			result.setBackgroundResource(R.color.devicesTabBackground);			
		} else if(parentId==R.id.usage_tab_device_list) {
			result = views.get(index);
			// Alternating shades: row 0 uses the even colour, row 1 the odd colour.
			if(index%2==0) {
				result.setBackgroundResource(R.color.listGrayEven);
			} else {
				result.setBackgroundResource(R.color.listGrayOdd);
			}
		} else if(parentId==R.id.appliance_for_schedule_list) {
			// Schedule picker rows are inflated again on each call, and an unplugged appliance's
			// row is disabled.
			result = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, null);
			((TextView)result).setText(getItem(index).name);
			result.setEnabled(getItem(index).isPluggedIn);
		} else {
			result = applianceScheduleLabels.get(index);
		}
		return result; 
	}
	
	public int getTablePositionByApplianceId(int id) {
		// Returns -1 when no row holds that appliance id.
		return applianceIdToTablePositionMap.get(id, -1);
	}
	
	public Appliance getItemByApplianceId(int id) {
		int pos = getTablePositionByApplianceId(id);
		return (pos>=0)?getItem(pos):null;
	}
	
	public long getItemId(int tablePosition) {
		return getItem(tablePosition).id;
	}
	
	public Appliance getItem(int index) {
		// Counts only appliances that get a row. On the devices tab with appliances [A,
		// thermostatted T, B, C], index 2 returns C. Returns null when the index is past the last
		// shown appliance.
		int n = 0;
		Appliance resultAppliance = null;
		for (Appliance app : appList.appliances) {
			if(isDevicesTab && app.isThermostatted) continue;
			if(n==index) {
				resultAppliance = app;
				break;
			}
			n++;
		}
		return resultAppliance;
	}
	
	public void onClick(View v) {
 		 // The tag is the row position set in refreshListData.
 		 int itemIdx = (Integer) v.getTag();
		 CustomToggleSwitch tog = appToggleSwitches.get(itemIdx);
		 tog.performAnimatedToggle();
	}
	
	public boolean onTouch(View v, MotionEvent motionEvent) {
		 int itemIdx = (Integer) v.getTag();
		 CustomToggleSwitch tog = appToggleSwitches.get(itemIdx);
		 // Passes the drag and the screen orientation to the switch; returning true consumes the
		 // event.
		 tog.drag(motionEvent, context.getResources().getConfiguration().orientation);
		 return true;
	}
	    
	public void setTimePeriod(SelveVoClient.TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}
	
	public void setShowDevicesWithReadingOnly(boolean isShowDevicesWithReadingOnly) {
		this.isShowDevicesWithReadingOnly = isShowDevicesWithReadingOnly;
		// Only rows with a disabled check box are shown or hidden; rows that have readings keep
		// their visibility.
		for(View v : views) {
			CheckBox chb = v.findViewById(R.id.includeDeviceCheckbox);
			if(!chb.isEnabled()) {
				v.setVisibility(isShowDevicesWithReadingOnly?View.GONE:View.VISIBLE);
			} 					
		}
	}
	
	/**
	 * appIDs and totalEnergy are parallel: totalEnergy[j] belongs to appIDs[j]. A null or empty
	 * appIDs leaves every row unchanged. On a refresh, only the checked rows, whose readings were
	 * asked for, are updated, which keeps the user's other check choices.
	 */
	public void updateCheckableAppliancesForCurrentReadings(int[] appIDs, double totalEnergy[], boolean isRefresh) {
		DecimalFormat decimalFormat = new DecimalFormat("0.0");
		if(appIDs==null || appIDs.length==0) return;
		HashSet<Integer> filteredApps = new HashSet<Integer>(appIDs.length);
		for(int appId : appIDs) filteredApps.add(appId);
		// Example: appIDs {7, 9} and totalEnergy {12.36, 0.0} with the period WEEK. The row for id
		// 9 is enabled, checked and shown, lastWeek becomes 0.0 and the text reads "0.0". The row
		// for id 3 is disabled and unchecked, is hidden when isShowDevicesWithReadingOnly is set,
		// and keeps its old energy text.
		for(int i=0; i<getCount(); i++) {
			CheckBox itemNameCb = (CheckBox) views.get(i).findViewById(R.id.includeDeviceCheckbox);
			if(!isRefresh || itemNameCb.isChecked()) {
				Appliance app = getItem(i);
				boolean used = filteredApps.contains(app.id);
				itemNameCb.setEnabled(used);
				itemNameCb.setChecked(used);
				views.get(i).setVisibility((used || !isShowDevicesWithReadingOnly)?View.VISIBLE:View.GONE);
				CustomTextView totalEnergyText = (CustomTextView) views.get(i).findViewById(R.id.totalEnergyValue);
				int resultIndexOfThisApp = -1;
				for(int j=0; j<appIDs.length; j++) {
					if(appIDs[j]==app.id) {
						resultIndexOfThisApp = j;
						break;
					}
				}
				if(resultIndexOfThisApp>-1) {
					// The value goes into the field for the current timePeriod, and any period
					// other than DAY or WEEK goes into lastMonth. The "0.0" pattern shows one
					// decimal place, so 12.36 reads "12.4".
					if(timePeriod==SelveVoClient.TimePeriod.DAY) {
						app.totalEnergy.last24hrs=totalEnergy[resultIndexOfThisApp];
						if(used) {
							totalEnergyText.setText(decimalFormat.format(app.totalEnergy.last24hrs));
						}
						else {
							totalEnergyText.setText("-");
						}
					}else if(timePeriod==SelveVoClient.TimePeriod.WEEK) {
						app.totalEnergy.lastWeek=totalEnergy[resultIndexOfThisApp];
						if(used) {
							totalEnergyText.setText(decimalFormat.format(app.totalEnergy.lastWeek));
						}
						else {
							totalEnergyText.setText("-");
						}
					} else {
						app.totalEnergy.lastMonth=totalEnergy[resultIndexOfThisApp];
						if(used) {
							totalEnergyText.setText(decimalFormat.format(app.totalEnergy.lastMonth));
						}
						else {
							totalEnergyText.setText("-");
						}
					}
				}
			}
		}
		
	}
	
	private String getCheckedAppliancesIDsStr() {
		// Joins the ids of checked rows with commas in row order, for example "4,11"; returns an
		// empty string when no row is checked.
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<views.size(); i++) {
			View v = views.get(i);
			CheckBox chb = v.findViewById(R.id.includeDeviceCheckbox);
			if(chb.isChecked()) {
				if(buf.length()!=0) {
					buf.append(',');
				}
				buf.append(getItem(i).id);
			}
		}
		return buf.toString();
	}
	
	public void onTaskPreExecute(Object... params)  {
		try {
			ApplianceTask task = (ApplianceTask) params[0];

			switch(task){
			case GET_ALL_APPLIANCES:
				break;
			case TOGGLE_APPLIANCE_POWER:
				break;
			case GET_CHECKED_APPLIANCE_READINGS:
				break;
			}
			
		} catch (Throwable thr) {
			String msg=thr.getMessage();
		}
	}

	/**
	 * params[0] is the task. TOGGLE_APPLIANCE_POWER needs params[1], a row position.
	 * GET_CHECKED_APPLIANCE_READINGS needs params[1], a TimePeriod, and params[2], a Boolean
	 * refresh flag. Any Throwable is shown as an error message and thrown on to onTaskError.
	 */
	public Object doTask(Object... params) throws Exception {
		try{
			ApplianceTask task = (ApplianceTask) params[0];
	
			switch(task){
			case TOGGLE_APPLIANCE_POWER:
				// params[1] is a row position, and getItem resolves it counting only rows that are
				// shown.
				return context.getClient().toggleAppliancePower(getItem((Integer)params[1]));
			case GET_ALL_APPLIANCES:
				return context.getClient().getAllAppliances();
			case GET_CHECKED_APPLIANCE_READINGS:
				boolean isRefresh = (Boolean) params[2];
				// A refresh asks for readings of the checked rows only; otherwise it asks for
				// "all", and updateCheckableAppliancesForCurrentReadings then resets every row
				// from the reply.
				return context.getClient().getReadings((SelveVoClient.TimePeriod)params[1], isRefresh ? getCheckedAppliancesIDsStr() : "all");
			}
			
		} catch (Throwable thr) {
			((SelveVoApp)context.getApplication()).showErrorMessage(thr.getMessage(), ApplianceListAdapter.class.getSimpleName());
			throw thr;
		}
		
		return null;
	}
	
	public void refreshListData() {
		// Needs a non-null appList; clear empties the per-row lists before they are rebuilt.
		this.clear();
		int nonThermDevCount=0;
		for(Appliance app : appList.appliances)
		{
			if(isDevicesTab){
				if(app.isThermostatted) continue;
				nonThermDevCount++;
			}
			View v = inflateItemView();
			CustomTextView itemName = v.findViewById(R.id.device_item_name);
			
			// A label is made for every appliance that gets a row, which keeps the labels in line
			// with the row positions.
			TextView label = (TextView)LayoutInflater.from(this.context).inflate(R.layout.appliance_schedule_label, null);
			if(label != null) {
				label.setText(app.name);
				applianceScheduleLabels.add(label);
			}
			itemName.setText(app.name);
			
			if(isDevicesTab){
				// Names shorter than 20 characters are drawn at 20sp.
				if(app.name.length()<20) {
					itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
				}
				
				// views.size() is read before v is added, so it equals this row's position; it
				// serves as the switch's index and its tag.
				CustomToggleSwitch tog = new CustomToggleSwitch(v.findViewById(R.id.devices_toggle),true,views.size(), context);
				
				// The switch is enabled only when the dongle and the modlet report OK and, for a
				// thermostatted appliance, the remote does as well.
				boolean statOk = app.dongleIsOK && app.modletIsOK && (!app.isThermostatted || app.remoteIsOK);
				
				ImageView statusImage = v.findViewById(R.id.connection_status_app);
				statusImage.setBackgroundResource(statOk?R.drawable.state_on:R.drawable.state_offline);
				
				
				if(app.dongleIsOK && app.modletIsOK && (!app.isThermostatted || app.remoteIsOK)){
					tog.setDeviceToggleSwitchState(app.isPoweredOn);
				}
				else{
					tog.setDeviceToggleSwitchState(app.isPoweredOn);
				}
				
				tog.setToggleSwitchTag(views.size());
				tog.setToggleSwitchListener(this);
				tog.setToggleDragListener (this);
				tog.setToggleEnabledState(statOk);
				if(!statOk) {
					// On a disabled switch, tapping the cover opens the connectivity dialog with
					// this appliance's status flags.
					tog.setInactiveCoverClickListener(new View.OnClickListener() {
				     	   public void onClick(View v) {
				     		  ConnectivityStatusDialog.showConnStatusDialog(ApplianceListAdapter.this.context, app.dongleIsOK, app.modletIsOK, app.remoteIsOK, app.isThermostatted);
				     	   }	});
				}
				appToggleSwitches.add(tog);
			}
			// Recorded before the add, so the stored position equals this view's index in views.
			applianceIdToTablePositionMap.put(app.id, views.size());
			views.add(v);
		}
		if(isDevicesTab) {
			// Writes the count of non-thermostatted devices into the tab header view held as the
			// devices tab's tag.
			CustomTextView deviceCount = (CustomTextView)((View)DeviceView.getDevicesTab().getTag()).findViewById(R.id.device_count);
			deviceCount.setText("("+nonThermDevCount+")");
		}
	}
	
	public void onTaskPostExecute(Object result,Object... params) {
			ApplianceTask appTask = (ApplianceTask) params[0];
			
			switch(appTask) {
			case TOGGLE_APPLIANCE_POWER:
				try{
					if(this.isDevicesTab){
						AppliancePowerState powState = (AppliancePowerState) result;
						int itemIdx=(Integer) params[1];
						CustomToggleSwitch tog = appToggleSwitches.get(itemIdx);
						// The switch takes the state the server returned; any error is printed and
						// the switch is left as it is.
						tog.setDeviceToggleSwitchState(powState.isPoweredOn);
					}
				}catch(Throwable thr) {
					thr.printStackTrace();
				}
				break;
			case GET_ALL_APPLIANCES:
				// Replaces the whole list and rebuilds every row before the list view is notified.
				appList =  (ApplianceList) result;
				refreshListData();
				notifyDataSetChanged();
				break;
			case GET_CHECKED_APPLIANCE_READINGS:
				// params[2] is the same refresh flag that doTask received.
				updateCheckableAppliancesForCurrentReadings(((ReadingList)result).filteredAppliances, ((ReadingList)result).totalEnergy, (Boolean) params[2]);
				break;
			default:
				break;
			}
	}
	
	public void onTaskError(Throwable e, Object... params) {
		try{
			ApplianceTask appTask = (ApplianceTask) params[0];
			
			switch(appTask) {
			case TOGGLE_APPLIANCE_POWER:
				if(this.isDevicesTab){
					int itemIdx=(Integer) params[1];
					CustomToggleSwitch tog = appToggleSwitches.get(itemIdx);
					// A failed toggle puts the switch back to the appliance's stored isPoweredOn,
					// undoing the animated flip; any error in this handler is swallowed.
					tog.setDeviceToggleSwitchState(this.getItem(itemIdx).isPoweredOn);
				}
				break;
			}
		}
		catch(Throwable t){}
	}
}
