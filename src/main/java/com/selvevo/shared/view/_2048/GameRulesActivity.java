/*
 * Shows the game rules screen; its single button opens the full contest rules as a web page in
 * whichever app handles a view intent.
 */
package com.selvevo.shared.view._2048;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.selvevo.shared.R;
import com.selvevo.shared.view.BaseActivity;

public class GameRulesActivity extends BaseActivity{
	
	private View fullRulesButton;
	
	@Override
	protected void doOnCreate(Bundle savedInstanceState)
	{
        setContentView(R.layout.game_rules);

    	fullRulesButton = findViewById(R.id.full_rules_button);

	} // doOnCreate
	 

    @Override
    protected void onResume(){
    	 super.onResume();
    	 
    	 // The click handler is set again on every resume, after doOnCreate has found the button.
    	 fullRulesButton.setOnClickListener(new View.OnClickListener(){

    		@Override
            public void onClick(View v) {
                String url = "http://www.prizes.example/contests";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
    	
         });
    		 
    } // onResume
	 
}
