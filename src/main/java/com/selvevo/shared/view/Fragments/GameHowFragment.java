/*
 * Shows one of three how-to-play steps for a game, picked by a step index, with a text, an image
 * and one of two buttons. onCreate restores the index from the arguments, and onCreateView
 * inflates the layout, wires both buttons and fills in the chosen step. Steps 0 and 1 show the
 * next button; step 2 swaps it for the play button. The host must be a GameHowToActivity, because
 * both click handlers cast to it.
 */
package com.selvevo.shared.view.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.view._2048.GameHowToActivity;

public class GameHowFragment extends Fragment {

     private CustomTextView stepDescription;
     private ImageView stepImage;
     private View nextButton;
     private View letsPlayButton;

     /**
      * Zero-based step. It is set in the constructor and set again from the arguments in onCreate,
      * so a recreated fragment shows the same step.
      */
     int activeStep;

     private static final String STEP = "step";

     /** Rebuilt by the system, the step comes back from the arguments. */
     public GameHowFragment() {
     }

     public GameHowFragment(int step) {
          activeStep = step;
          Bundle args = new Bundle();
          args.putInt(STEP, step);
          setArguments(args);
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // A missing key reads as 0, which shows the first step.
          activeStep = getArguments().getInt(STEP);
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.how_to_play_fragment_base, container, false);

          stepDescription = rootView.findViewById(R.id.step_subtitle);
          stepImage = rootView.findViewById(R.id.step_image);
          nextButton = rootView.findViewById(R.id.how_to_next_button);
          letsPlayButton = rootView.findViewById(R.id.lets_play_button);

          // getActivity() is read at click time, and the cast throws if the host is another
          // activity type.
          nextButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                    ((GameHowToActivity)getActivity()).goToNextFragment();
               }
          });

          // Only step 2 makes this button visible, so goToGame is reached from the last step.
          letsPlayButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                    ((GameHowToActivity)getActivity()).goToGame();
               }
          });

          if (activeStep == 0) {
               stepDescription.setText(R.string.game_instruction1);
               stepImage.setImageResource(R.drawable.game_instructions_1);

               nextButton.setVisibility(View.VISIBLE);
               letsPlayButton.setVisibility(View.GONE);
          }
          else if (activeStep == 1) {
               stepDescription.setText(R.string.game_instruction2);
               stepImage.setImageResource(R.drawable.game_instructions_2);

               nextButton.setVisibility(View.VISIBLE);
               letsPlayButton.setVisibility(View.GONE);
          }
          else if (activeStep == 2) {
               stepDescription.setText(R.string.game_instructions3);
               stepImage.setImageResource(R.drawable.game_instructions_3);

               nextButton.setVisibility(View.GONE);
               letsPlayButton.setVisibility(View.VISIBLE);
          }
          else {
               stepDescription.setText("");
          }


          return rootView;
     }


}
