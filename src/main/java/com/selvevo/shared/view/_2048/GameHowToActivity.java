package com.selvevo.shared.view._2048;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.selvevo.shared.controller._2048.GameAdapter;
import com.selvevo.shared.view.Fragments.GameHowFragment;

/**
 * Pages through the how-to-play steps (GameHowFragment 0 to 2). Next moves to the following step;
 * the last step's play button opens the game. Like its siblings it reads the static game adapter,
 * so it has to be launched through StartGameHowActivity.
 */
public class GameHowToActivity extends FragmentActivity {
    private static final int STEP_COUNT = 3;

    private static GameAdapter _gameAdapter;

    private ViewPager _pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The pager needs an id so that its fragments can be attached to it.
        _pager = new ViewPager(this);
        _pager.setId(View.generateViewId());
        setContentView(_pager);
        _pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
    }

    public void goToNextFragment() {
        if (_pager.getCurrentItem() < STEP_COUNT - 1) {
            _pager.setCurrentItem(_pager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Opens the game; when the game screen is already below this one, CLEAR_TOP returns to it.
     */
    public void goToGame() {
        MainActivity2048.StartGameActivity(this, _gameAdapter, true);
        finish();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new GameHowFragment(position);
        }

        @Override
        public int getCount() {
            return STEP_COUNT;
        }
    }

    public static void StartGameHowActivity(Activity context, GameAdapter adapter) {
        _gameAdapter = adapter;
        Intent intent = new Intent(context, GameHowToActivity.class);
        context.startActivity(intent);
    }
}
