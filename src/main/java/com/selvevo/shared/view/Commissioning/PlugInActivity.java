/*
 * Shows the plug-in step of the setup flow. doOnCreate inflates the layout and looks up the
 * buttons, and onResume then attaches their click listeners, so the views must exist before any
 * listener is set. "Got it" moves on to ConnectToWifiActivity, cancel opens ReadyToSetUpActivity's
 * exit dialog, and back finishes this screen. The options menu keeps logout and defers other items
 * to the base class, and onDestroy walks the view tree to release background drawables.
 */
package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selvevo.shared.R;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.LoginActivity;

/*
     Plug in modlet activity
*/

public class PlugInActivity extends BaseActivity {
    private View _rootView;

    private View cancelButton;
    private View gotItButton;
    private View mBackButton;

    /**
     * Starts this activity
     *
     * @param context
     */
    public static void StartPlugInActivity(Activity context) {
        // FLAG_ACTIVITY_CLEAR_TOP means that if a PlugInActivity is already in the task, the
        // activities above it are closed and that instance is brought forward instead of a second
        // copy being stacked.
        Intent launchIntent = new Intent(context, PlugInActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#doOnCreate(android.os.Bundle)
     */
    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.plug_in);
        _rootView = findViewById(R.id.plug_root);
        gotItButton = findViewById(R.id.plug_got_it_button);
        cancelButton = findViewById(R.id.cancel_rl);
        mBackButton = findViewById(R.id.back_rl);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are set on every resume; setOnClickListener keeps only one listener, so each
        // call replaces the previous one rather than adding another.
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectToWifiActivity.StartConnectToWifiActivity(PlugInActivity.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Touch the cancel button to exit the setup flow.
                ReadyToSetUpActivity.exitSetupFlowDialog(PlugInActivity.this);
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onBackPressed makes the on-screen back button and the system
                // back key behave the same.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed is not called; finish alone closes this screen and returns to the
        // activity below it.
        finish();
    }



    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These shared main_menu items are hidden on this screen, and this runs each time the menu
        // is prepared.
        menu.findItem(R.id.update_readings).setVisible(false);
        menu.findItem(R.id.item_refresh_page).setVisible(false);
        menu.findItem(R.id.temp_in_c).setVisible(false);
        menu.findItem(R.id.temp_in_f).setVisible(false);
        menu.findItem(R.id.add_modlet).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout is handled here and reported as consumed; any other item goes to BaseActivity,
        // and its result is returned.
        boolean processed = true;

        int itemId = item.getItemId();
        if (itemId == R.id.item_logout) {
            LoginActivity.logout(this);
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /* (non-Javadoc)
     * @see com.selvevo.shared.view.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // _rootView is the layout root found in doOnCreate, so the whole screen's view tree is
        // walked.
        unbindDrawables(_rootView);
    }

    /**
     * Clean up views
     *
     * @param view
     */
    private void unbindDrawables(View view) {
        // Clearing the callback detaches the drawable from this view so it no longer calls back
        // into it.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are visited before removeAllViews, because after removal the child count
            // drops to zero and they could no longer be reached.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
