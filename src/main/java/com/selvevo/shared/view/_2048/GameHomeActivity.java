/*
 * Shows a paged summary of prize tiers, with arrows to step between pages, buttons for play,
 * settings, rules and back, and a line naming the next prize drawing. Callers must open it through
 * startGameHomeActivity, which stores the GameAdapter in a static field that the screen methods
 * and the prize pages read. Each onResume wires the clicks, builds the pager and starts a fetch
 * chain: next raffle, then prizes, then boost points, each requested from the previous step's
 * completion callback. onPause drops the listener, so completions stop reaching this screen.
 */
package com.selvevo.shared.view._2048;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.controller._2048.GameAdapter;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view.Fragments.GamePrizesFragment;

public class GameHomeActivity extends FragmentActivity
							  implements ViewPager.OnPageChangeListener {

	private View _playGameButton;
	private View _backButton;
	private View _infoButton;
	private View _gearButton;
	private View _loadingBar; 
	private LinearLayout _leftArrowLl;
	private LinearLayout _rightArrowLl;
	private CustomTextView _leftArrow;
	private CustomTextView _rightArrow;
	private CustomTextView _nextRaffleMessage;
	private ViewPager _pager;
    private PagerAdapter _pagerAdapter;
    
    /**
     * Shared by all instances and set only by startGameHomeActivity, just before the launch intent
     * is sent.
     */
    private static GameAdapter _gameAdapter; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the process died, the adapter is gone: the screen closes, back to the one below
        if (_gameAdapter == null) {
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game_summary_2048);

        _playGameButton = findViewById(R.id.play_game_button);
        _backButton = findViewById(R.id.back_button);
        _gearButton = findViewById(R.id.gear_button);
        _infoButton = findViewById(R.id.info_button);
        _loadingBar = findViewById(R.id.game_summary_loading_bar);
        _loadingBar.setVisibility(View.INVISIBLE);
        _leftArrowLl = findViewById(R.id.left_arrow_ll);
        _rightArrowLl = findViewById(R.id.right_arrow_ll);
        _leftArrow = findViewById(R.id.left_arrow);
        _rightArrow = findViewById(R.id.right_arrow);
        _nextRaffleMessage = findViewById(R.id.prize_drawing_message);
        
    }
    
    @Override
    protected void onResume() {
    	 super.onResume();

    	 // Listeners are attached here rather than in onCreate, so they are set again on every
    	 // resume; each click reads the static adapter at the moment of the click.
    	 _playGameButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MainActivity2048.StartGameActivity(GameHomeActivity.this, GameHomeActivity._gameAdapter, true);
			}
    	
        });
        
    	_backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
    	
        });
        	
    	_gearButton.setOnClickListener(new View.OnClickListener(){

    	@Override
    	public void onClick(View v) {
    		GameHowToActivity.StartGameHowActivity(GameHomeActivity.this, GameHomeActivity._gameAdapter);
    	}
    	
    	});
        	
    	_infoButton.setOnClickListener(new View.OnClickListener(){

    	@Override
        public void onClick(View v) {
    		GameHomeActivity.this.startActivity(new Intent(GameHomeActivity.this, GameRulesActivity.class));
        }
    	
        });
    	
        // The outer layout and the arrow text get the same guarded handler, so a tap on either one
        // moves the pager one page with smooth scrolling.
        _leftArrowLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stay put on the first page
				if (_pager.getCurrentItem() != 0) {
					_pager.setCurrentItem(_pager.getCurrentItem() - 1, true);
				}
			}
		});
        _leftArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_pager.getCurrentItem() != 0) {
					_pager.setCurrentItem(_pager.getCurrentItem() - 1, true);
				}
			}
		});
        
        _rightArrowLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stay put on the last page
				if (_pager.getCurrentItem() != _pagerAdapter.getCount() - 1) {
					_pager.setCurrentItem(_pager.getCurrentItem() + 1, true);
				}
			}
        	
        });
        _rightArrow.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if (_pager.getCurrentItem() != _pagerAdapter.getCount() - 1) {
        			_pager.setCurrentItem(_pager.getCurrentItem() + 1, true);
        		}
        	}
        });

        // Fills the message from whatever the adapter already holds; the GET_NEXT_RAFFLE result
        // refreshes it later.
        setNextRaffle();
        // The pager and its adapter are created on each resume; the arrow handlers above read
        // these fields only when clicked, after this has run.
        _pager = findViewById(R.id.white_rectangle);
        _pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        _pager.setAdapter(_pagerAdapter);
        _pager.setOnPageChangeListener(this);
        // Moves the start page toward tiers with a positive event multiplier. Tier ii+1 sits on
        // page ii/2, and the pager steps one page forward for each such tier that lies past the
        // current page. With four tiers and only tier 4 boosted, ii=3 gives page 1 > 0, so the
        // pager opens on page 1.
        for (int ii = 0; ii < _gameAdapter.getPrizeTierCount(); ii++) {
        	if (_gameAdapter.getEventMultiplier(ii+1) > 0) {
        		int pageNo = _pager.getCurrentItem();
        		if (ii / 2 > pageNo)
        			_pager.setCurrentItem(_pager.getCurrentItem() + 1, true);
        	}
		}
    
        // Completions drive the fetch chain in a fixed order. An error at any step shows a dialog
        // and hides the bar, and the chain stops there because no further task is requested.
        _gameAdapter.setListener(new SelveVoTaskLauncherListener() {

			@Override
			public void notifyTaskStarted(	SelveVoTaskLauncher launcher,
											SelveVoTaskType taskType,
											Object... params) {
				_loadingBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void notifyTaskComplete(	SelveVoTaskLauncher launcher,
											SelveVoTaskType taskType,
											Object resultObj,
											Object... params) {
				if(taskType == GameAdapter.GameTask.GET_NEXT_RAFFLE){
					setNextRaffle();
					_gameAdapter.requestTask(GameAdapter.GameTask.GET_MY_PRIZES);
				}
				else if(taskType == GameAdapter.GameTask.GET_MY_PRIZES){
					_gameAdapter.requestTask(GameAdapter.GameTask.GET_MY_BOOST_POINTS);
				}else if(taskType == GameAdapter.GameTask.GET_MY_BOOST_POINTS){
					_loadingBar.setVisibility(View.INVISIBLE);
					// Setting a new adapter once boost points arrive makes the pager call getItem
					// again, so the pages are rebuilt against the updated adapter data.
					_pager = findViewById(R.id.white_rectangle);
			        _pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
			        _pager.setAdapter(_pagerAdapter);
			        _pager.setOnPageChangeListener(GameHomeActivity.this);
				}
			}

			@Override
			public void notifyTaskError(SelveVoTaskLauncher launcher,
					SelveVoTaskType taskType,
					String errorMsg, Object... params) {
				GameHomeActivity.this.showErrorDialog(errorMsg);
				_loadingBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void notifyTaskCanceled(SelveVoTaskLauncher launcher,
					SelveVoTaskType taskType,
					Object... params) {
					// Nothing for this Activity/Task
			}

			@Override
			public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher,
					SelveVoTaskType taskType,
					Object... values) {
				// Nothing for this Activity/Task
			}
        });
        // Starts the chain; the loading bar appears when the adapter reports the task as started.
        _gameAdapter.requestTask(GameAdapter.GameTask.GET_NEXT_RAFFLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared adapter lets go of this screen; onResume sets the listener again and restarts the chain
        _gameAdapter.setListener(null);
    }

    /**
     * Builds the drawing message from the adapter. The top tier, whose number equals the tier
     * count, supplies the max prize, and an amount of zero drops the prize clause. For example, an
     * amount of 500 appends " for a max prize of $500!".
     */
    private void setNextRaffle(){
    	String nextRaffleStr = _gameAdapter.getNextRaffleShortDateString();
    	int maxTier = _gameAdapter.getPrizeTierCount();
    	int maxPrize = _gameAdapter.getPrizeAmount(maxTier);
    	String messageString = "Next prize drawing on ";
    	messageString += nextRaffleStr;
    	if(maxPrize != 0){
    		messageString += (" for a max prize of $" + maxPrize + "!");
    	}else{
    		messageString += "!";
    	}
    	_nextRaffleMessage.setText(messageString);
    }
    
    @Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The first page greys the left arrow, the last the right, a middle page neither. With a
		// single page, position 0 is also the last page, and the first branch wins.
		if (position == 0) {
			_leftArrow.setBackgroundResource(R.drawable.gray_cb_circle);
			_rightArrow.setBackgroundResource(R.drawable.gray_67_circle);
		} else if (position == _pagerAdapter.getCount() - 1) {
			_leftArrow.setBackgroundResource(R.drawable.gray_67_circle);
			_rightArrow.setBackgroundResource(R.drawable.gray_cb_circle);
		} else {
			_leftArrow.setBackgroundResource(R.drawable.gray_67_circle);
			_rightArrow.setBackgroundResource(R.drawable.gray_67_circle);
		}
	}

	@Override
	public void onPageSelected(int position) {
	}
    
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
        	// Each page fragment is built from its position and the shared adapter.
        	return new GamePrizesFragment(position, _gameAdapter);
        }
        @Override
        public int getCount() {
            return getNumPages();
        }
        
        // Two prize tiers per page
        private int getNumPages() {
        	// Rounds up so a leftover odd tier gets its own page: 5 tiers give (5+1)/2 = 3 pages,
        	// 4 tiers give 2, and 0 tiers give none.
        	return (_gameAdapter.getPrizeTierCount()+1) / 2;
        }
    }
	
    /** The adapter the prize pages read, also when the system rebuilds them. */
    public static GameAdapter getGameAdapter() {
        return _gameAdapter;
    }

    public static void startGameHomeActivity(Activity context, GameAdapter adapter) {
    	
    	GameHomeActivity._gameAdapter = adapter;
    	
    	Intent intent = new Intent(context, GameHomeActivity.class);
    	context.startActivity(intent);
    }
    

	/**
	 * Returns null and shows nothing while the activity is finishing; otherwise it shows a dialog
	 * whose single OK button dismisses it.
	 */
	public AlertDialog showDialog(String mess, String title, int iconID) {

		AlertDialog alertDialog = null;
		
		if (!isFinishing()) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(mess)
					.setTitle(title)
					.setIcon(iconID)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			
			alertDialog = builder.create();
			alertDialog.show();
		}

		return alertDialog;
	}

	public AlertDialog showErrorDialog(String errorMessage) {
		
		return showDialog(errorMessage, getString(R.string.error), R.drawable.icon_err);
	}
	
	/**
	 * Resolves the string resource and passes it to the text overload, so both overloads use the
	 * same error title and icon.
	 */
	public AlertDialog showErrorDialog(int errorMessageResID) {
		
		return showErrorDialog(getString(errorMessageResID));
	}
}
