/*
 * Shows a page of two prize tiers for the game, where page p covers tiers 2p+1 and 2p+2. onCreate
 * restores the page from the arguments and derives the tiers. onCreateView asks the GameAdapter
 * for each tier's prize amount and event multiplier and for the user's boost points. It fills two
 * prize texts and two boost texts, and gives each prize text a stack background chosen from its
 * tier's multiplier.
 */
package com.selvevo.shared.view.Fragments;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevo.shared.R;
import com.selvevo.shared.controller._2048.GameAdapter;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view._2048.GameHomeActivity;

public class GamePrizesFragment extends Fragment {

     private CustomTextView _prizeAmount1;
     private CustomTextView _prizeAmount2;

     private CustomTextView _boostPoints1;
     private CustomTextView _boostPoints2;

     private int position;
     private int firstTier;
     private int secondTier;

     /**
      * Supplies prizes, multipliers and boost points; it must be non-null by the time onCreateView
      * runs.
      */
     private GameAdapter gameAdapter;

     private static final String POSITION = "position";

     /** Rebuilt by the system: the page comes from the arguments, the adapter from the game home screen. */
     public GamePrizesFragment() {
          // Page 0 here is a placeholder until onCreate reads the restored arguments; the adapter
          // is fetched from the game home screen.
          this(0, GameHomeActivity.getGameAdapter());
     }

     public GamePrizesFragment(int pos, GameAdapter adapter) {
          this.position = pos;
          // Example: pos 1 gives tiers 3 and 4; pos 0 gives tiers 1 and 2.
          this.firstTier = position * 2 + 1;
          this.secondTier = position * 2 + 2;
          this.gameAdapter = adapter;
          Bundle args = new Bundle();
          args.putInt(POSITION, pos);
          setArguments(args);
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          position = getArguments().getInt(POSITION);
          // Recomputed because a recreated fragment was built with page 0, and the real page only
          // arrives here.
          firstTier = position * 2 + 1;
          secondTier = position * 2 + 2;
     }

     @SuppressLint("NewApi")
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.game_prize_fragment_base, container, false);

          _prizeAmount1 = rootView.findViewById(R.id.prize_text_1);
          _prizeAmount2 = rootView.findViewById(R.id.prize_text_2);

          _boostPoints1 = rootView.findViewById(R.id.boost_text_1);
          _boostPoints2 = rootView.findViewById(R.id.boost_text_2);

          int prize1 = gameAdapter.getPrizeAmount(firstTier);
          int prize2 = gameAdapter.getPrizeAmount(secondTier);
          int boost = gameAdapter.getMyBoostPoints();

          // A non-zero amount gets a dollar prefix, so 150 shows as "$150"; zero on tier 3 shows
          // as "$$$".
          String prize1Str = (prize1 != 0) ? "$" + prize1 : getNullPrize1String();
          String prize2Str = (prize2 != 0) ? "$" + prize2 : getNullPrize2String();

          // Uses the same tier numbers as firstTier and secondTier, written out inline.
          int event1 = gameAdapter.getEventMultiplier((position * 2) + 1);
          int event2 = gameAdapter.getEventMultiplier((position * 2) + 2);

          _prizeAmount1.setText(prize1Str);
          _prizeAmount2.setText(prize2Str);

          // Both tiers show the same boost value, prefixed with "x ".
          _boostPoints1.setText("x "+ boost);
          _boostPoints2.setText("x "+ boost);

          // setBackground exists only from API 16, so older devices use setBackgroundDrawable; the
          // lint suppression above covers this branch.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
               _prizeAmount1.setBackgroundDrawable(getStacksByEventMultiplier(event1));
               _prizeAmount2.setBackgroundDrawable(getStacksByEventMultiplier(event2));
          } else {
               _prizeAmount1.setBackground(getStacksByEventMultiplier(event1));
               _prizeAmount2.setBackground(getStacksByEventMultiplier(event2));
          }

          return rootView;
     }

     // One "$" per tier level when no prize amount is set
     private String getNullPrize1String() {
          String ret = "";
          for (int i=0; i< firstTier; i++) {
               ret += "$";
          }
          return ret;
     }

     /**
      * Same as the first tier's string but one "$" longer; page 0 gives "$" and "$$".
      */
     private String getNullPrize2String() {
          String ret = "";
          for (int i=0; i< secondTier; i++) {
               ret += "$";
          }
          return ret;
     }

     /**
      * Maps a multiplier to a stack image: 0 or any negative value gives the locked stack, 1 to 4
      * give the matching unlocked stack, and 5 or more give the fifth. Example: 7 gives
      * stack_unlocked_05, and -1 gives stack_locked_01.
      */
     private Drawable getStacksByEventMultiplier(int eventMultiplier) {
          Resources res = getResources();
          Drawable ret = null;

          if (eventMultiplier == 0) {
               ret = res.getDrawable(R.drawable.stack_locked_01);
          } else if (eventMultiplier == 1) {
               ret = res.getDrawable(R.drawable.stack_unlocked_01);
          } else if (eventMultiplier == 2) {
               ret = res.getDrawable(R.drawable.stack_unlocked_02);
          } else if (eventMultiplier == 3) {
               ret = res.getDrawable(R.drawable.stack_unlocked_03);
          } else if (eventMultiplier == 4) {
               ret = res.getDrawable(R.drawable.stack_unlocked_04);
          } else if (eventMultiplier >= 5) {
               ret = res.getDrawable(R.drawable.stack_unlocked_05);
          }
          else ret = res.getDrawable(R.drawable.stack_locked_01);

          return ret;
     }
}
