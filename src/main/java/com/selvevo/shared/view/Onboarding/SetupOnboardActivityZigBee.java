package com.selvevo.shared.view.Onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;
import com.selvevo.shared.view.LoginActivity;

/**
 * This class shows the final setup screen presented to new users
 * setting up the new SelveVo monitor.
 *
 */
public class SetupOnboardActivityZigBee extends BaseActivity {

	private View rootView;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {

    	// Set up the UI
        setContentView(R.layout.setup_final_zigbee);
    }
    
    /**
     * super is not called, so back does not finish this screen; if DashboardActivity is already in
     * the task, it and everything above are replaced by the dashboard.
     */
    @Override
    public void onBackPressed() {
    	// go to the main display instead of the setup display
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // turn off unused menu items
        menu.findItem(R.id.update_readings).setVisible(false);
        // These ids must exist in main_menu, since findItem returns null for a missing id and
        // setVisible would then throw.
        menu.findItem(R.id.item_refresh_page).setVisible(false);
        menu.findItem(R.id.temp_in_c).setVisible(false);
        menu.findItem(R.id.temp_in_f).setVisible(false);
        menu.findItem(R.id.add_modlet).setVisible(false);
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        if (id == R.id.item_logout) {
        	getPreferences(MODE_PRIVATE);
        	LoginActivity.logout(this);
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
}
