/*
 * Shows a waiting page with one of four messages, picked by a "position" argument; message 0 also
 * blinks an image on and off. onCreateView reads the index and inflates the layout. onStart finds
 * the views, sets the message and, for index 0, starts the blink loop, and onStop ends it. The
 * loop is a chain of delayed posts on blinkHandler: each tick flips showX, sets the image
 * visibility and posts the next tick, for as long as fragmentStarted is true.
 */
package com.selvevo.shared.view.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;

public class ThermInstructionsFragment extends Fragment {

     /**
      * Milliseconds between visibility flips, so a full on/off cycle takes 1000 ms.
      */
     private final int BLINK_DURATION = 500;

     private ViewGroup rootView;
     private ImageView stepImage;

     private CustomTextView _stepMessage;
     private int _stepNumber;

     private boolean showX = false;
     /**
      * Gates the blink loop; it is set true only at the end of onStart and false in onStop.
      */
     private boolean fragmentStarted = false;
     // Runs the blink ticks, so onStop can drop the one still pending.
     private final Handler blinkHandler = new Handler();


     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

          Bundle args = getArguments();
          // A missing key reads as 0, the blinking message; arguments that were never set make
          // this line fail.
          _stepNumber = args.getInt("position");


          rootView = (ViewGroup) inflater.inflate(R.layout.wait_for_thermostat_fragment_base, container, false);

          return rootView;
     }

     /**
      * Each call posts a single run, 500 ms later, on blinkHandler, bound to the looper of the
      * thread that made this fragment.
      */
     private void blinkThermXAfterDelay() {
          blinkHandler.postDelayed(new Runnable() {
               public void run() {
                    switchThermBlinkImage();
               }
          }, BLINK_DURATION);

     }

     private void switchThermBlinkImage() {
          // A tick that still runs after onStop finds this false and posts nothing more, so the
          // chain ends there.
          if (fragmentStarted) {
               showX = !showX;
               stepImage.setVisibility(showX ? View.VISIBLE : View.INVISIBLE);
               blinkThermXAfterDelay();
          }

     }

     @Override
     public void onStart() {
          super.onStart();

          stepImage = rootView.findViewById(R.id.step_image);
          _stepMessage = rootView.findViewById(R.id.step_message);

          if (_stepNumber == 0) {
               _stepMessage.setText(R.string.therm_search_1);
               // Starting from true makes the first flip, 500 ms later, hide the image.
               showX = true;
               blinkThermXAfterDelay();

          }
          if (_stepNumber == 1) {
               _stepMessage.setText(R.string.therm_search_2);

          }
          if (_stepNumber == 2) {
               _stepMessage.setText(R.string.therm_search_3);

          }
          if (_stepNumber == 3) {
               _stepMessage.setText(R.string.therm_search_4);

          }
          // Set after the first post, but that tick runs 500 ms later on the same looper, so it
          // already sees true.
          fragmentStarted = true;
     }

     @Override
     public void onStop() {
          super.onStop();
          fragmentStarted = false;
          // A tick still pending would run on beside the loop the next onStart begins.
          blinkHandler.removeCallbacksAndMessages(null);
     }

     /**
      * Depth-first: clears each background callback and visits the children before removeAllViews,
      * so no subtree is skipped.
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
