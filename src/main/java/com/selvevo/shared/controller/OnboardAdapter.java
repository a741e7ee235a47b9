/*
 * Answers two onboarding questions through the client, whether the setup is Wi-Fi and how many
 * modlets it has, and stores each answer in the "onboardViewed" preferences. The constructor reads
 * the stored values, so a new adapter starts from the last answers. GET_MODLET_COUNT picks the
 * Wi-Fi or Zigbee count by the current isWifi, which stays false until GET_IS_WIFI has run and
 * stored true, now or earlier.
 */
package com.selvevo.shared.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvevo.shared.R;
import com.selvevo.shared.view.BaseActivity;

public class OnboardAdapter extends SelveVoBaseDataListAdapter {
	
	public enum OnboardTask implements SelveVoTaskType {
		GET_IS_WIFI,
		GET_MODLET_COUNT;
	}

	private boolean isWifi;
	private int modletCount;
	
	public OnboardAdapter(BaseActivity context) {
		super(context);
		// restore values stored by earlier tasks
		SharedPreferences settings = context.getSharedPreferences("onboardViewed", Context.MODE_PRIVATE);
		isWifi = settings.getBoolean("onboardIsWifi", false);
		// With nothing stored, isWifi defaults to false and the count defaults to 1.
		modletCount = settings.getInt("onboardModletCount", 1);
	}

	public Boolean getIsWifi() {
		return isWifi;
	}
	
	public int getModletCount() {
		return modletCount;
	}
	
	@Override
	public int getItemViewLayoutId() {
		return R.layout.signup_yourinfo;
	}

	@Override
	public Object doTask(Object... params) throws Exception {
		OnboardTask task = (OnboardTask) params[0];
		
		SharedPreferences settings = context.getSharedPreferences("onboardViewed", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		Object result;
		switch (task) {
			case GET_IS_WIFI:
				isWifi = context.getClient().checkIsWifi();
				editor.putBoolean("onboardIsWifi", isWifi);
				// commit writes the value to the preferences before the result is returned.
				editor.commit();
				result = isWifi;
				break;
			case GET_MODLET_COUNT:
				if (isWifi)
					modletCount= context.getClient().getWifiModletCount();
				else
					modletCount = context.getClient().getZigbeeModletCount();
				editor.putInt("onboardModletCount", modletCount);
				editor.commit();
				result = modletCount;
				break;
			default:
				result = null;
				break;
		}
		return result;
	}
}
