/*
 * Ends the commissioning flow with a success screen whose instructions depend on the static
 * hadThermostat flag, which startCongratsActivity sets before launching. The finish button, back
 * and add another each first increment a modlet counter kept in the onboardViewed
 * SharedPreferences, then go to the dashboard or restart setup. On destroy the view tree's
 * background drawables are detached and its view groups emptied.
 */
package com.selvevo.shared.view.Commissioning;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.BaseActivity;
import com.selvevo.shared.view.Dashboard.activity.DashboardActivity;

public class CongratulationsActivity extends BaseActivity {
    /**
     * Static, so it reaches the new screen without Intent extras. It is read in onResume, so a
     * later startCongratsActivity call changes the text on the next resume.
     */
    public static boolean hadThermostat;

    public View rootView;
    public CustomTextView congratsInstructions;
    public View finishButton;
    public View addAnotherButton;

    public static void startCongratsActivity(Activity activity, boolean hasTherm) {
        Intent intent = new Intent(activity, CongratulationsActivity.class);
        // CLEAR_TOP clears any activities above an existing CongratulationsActivity in the task
        // instead of stacking more screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        hadThermostat = hasTherm;
        activity.startActivity(intent);
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.commissioning_congratulations);

        rootView = findViewById(R.id.congrats_root_view);
        congratsInstructions = findViewById(R.id.congrats_instructions);
        finishButton = findViewById(R.id.finish_button);
        addAnotherButton = findViewById(R.id.add_another_button);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (hadThermostat) {
            congratsInstructions.setText(R.string.ac_congrats_instructions);
        } else {
            congratsInstructions.setText(R.string.congrats_instructions);
        }

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModletCount();
                Intent intent = new Intent(CongratulationsActivity.this, DashboardActivity.class);
                // CLEAR_TOP returns to a dashboard already in the back stack and closes the
                // commissioning screens above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        addAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModletCount();
                ReadyToSetUpActivity.startReadyToSetUpActivity(CongratulationsActivity.this);
            }
        });

    }

    @Override
    public void onBackPressed() {
        setModletCount();
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Reads the count with a default of 1 and stores it plus one, so the first call writes 2 and a
     * stored 3 becomes 4. commit() writes synchronously, so the new value is saved before the
     * navigation that follows.
     */
    private int setModletCount() {
        SharedPreferences prefs = this.getSharedPreferences("onboardViewed", MODE_PRIVATE);
        int modletCount = prefs.getInt("onboardModletCount", 1);
        modletCount++;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("onboardModletCount", modletCount);
        ed.commit();
        return modletCount;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(rootView);
    }

    /**
     * Walks the tree depth-first: it clears each view's background drawable callback, visits every
     * child, then removes a group's children only after all of them have been visited.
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
}
