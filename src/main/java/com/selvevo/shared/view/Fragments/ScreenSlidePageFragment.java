/*
 * Shows one page of a five-step setup slider, with a step number, a text and an image for each
 * step. newInstance stores the step as an int in the arguments, onCreate turns it back into a
 * PAGE_SLIDER_STEP, and onCreateView fills the views for that step. On the final step, the number,
 * text and image are hidden and a separate message is shown in their place. Steps four and five
 * attach a click handler that opens the system settings screen. For every step, the image is laid
 * out below the step text and fills the parent.
 */
package com.selvevo.shared.view.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.model.CustomTextView;

public class ScreenSlidePageFragment extends Fragment {

     /**
      * Each value is the zero-based page index stored in the arguments; fromInt maps an index back
      * to a value.
      */
     public static enum PAGE_SLIDER_STEP {
          STEP_1_OPEN_SETTINGS(0),
          STEP_2_TAP_WIFI(1),
          STEP_3_JOIN_MOD_NWK(2),
          STEP_4_REOPEN_APP(3),
          STEP_5_OK_GO(4);

          private final int value;
          public int getValue() { return value; }

          private PAGE_SLIDER_STEP(int value) {
               this.value = value;
          }

          /**
           * Any value outside 0 to 3, negatives included, maps to STEP_5_OK_GO; fromInt(7) gives
           * STEP_5_OK_GO.
           */
          public static PAGE_SLIDER_STEP fromInt(int value) {
               PAGE_SLIDER_STEP step;
               switch(value) {
                    case(0):
                         step = PAGE_SLIDER_STEP.STEP_1_OPEN_SETTINGS;
                         break;
                    case(1):
                         step = PAGE_SLIDER_STEP.STEP_2_TAP_WIFI;
                         break;
                    case(2):
                         step = PAGE_SLIDER_STEP.STEP_3_JOIN_MOD_NWK;
                         break;
                    case(3):
                         step = PAGE_SLIDER_STEP.STEP_4_REOPEN_APP;
                         break;
                    default:
                         step = PAGE_SLIDER_STEP.STEP_5_OK_GO;
                         break;
               }
               return step;
          }
     }

     private static final String STEP = "STEP";
     private PAGE_SLIDER_STEP activeStep;

     private View stepText;
     private CustomTextView stepNumber;
     private CustomTextView stepDescription;
     private ImageView stepImage;
     private View step5View;
     private View goToSettingsButton;

     /**
      * Builds the page with the step index in its arguments, so the page survives recreation; step
      * must be non-null because getValue is called on it.
      */
     public static Fragment newInstance(PAGE_SLIDER_STEP step) {

          Fragment f = new ScreenSlidePageFragment();

          Bundle b = new Bundle();
          b.putInt(STEP, step.getValue());
          f.setArguments(b);

          return f;
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          // A missing key reads as 0, which gives step 1; arguments that were never set make this
          // line fail.
          activeStep = PAGE_SLIDER_STEP.fromInt(getArguments().getInt(STEP));
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.setup_onboard_fragment_base, container, false);

          stepText = rootView.findViewById(R.id.step_text);
          stepNumber = rootView.findViewById(R.id.step_number_text);
          stepDescription = rootView.findViewById(R.id.step_description);
          stepImage = rootView.findViewById(R.id.step_image);
          step5View = rootView.findViewById(R.id.step5_text);
          goToSettingsButton = rootView.findViewById(R.id.go_to_settings_button);

          // Initially hide the special message
          step5View.setVisibility(View.INVISIBLE);

          // The image is placed below step_text with zero margins; these params are applied after
          // the branches, whatever the step.
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
               RelativeLayout.LayoutParams.MATCH_PARENT,
               RelativeLayout.LayoutParams.MATCH_PARENT);
          params.setMargins(0, 0, 0, 0);
          params.addRule(RelativeLayout.BELOW, R.id.step_text);

          if (activeStep == PAGE_SLIDER_STEP.STEP_1_OPEN_SETTINGS) {
               stepNumber.setText("1");
               stepDescription.setText(R.string.open_your_settings);
               stepImage.setImageResource(R.drawable.phone_settings);

          }
          else if (activeStep == PAGE_SLIDER_STEP.STEP_2_TAP_WIFI) {
               stepNumber.setText("2");
               stepDescription.setText(R.string.tap_wifi);
               stepImage.setImageResource(R.drawable.phone_wifi);

          }
          else if (activeStep == PAGE_SLIDER_STEP.STEP_3_JOIN_MOD_NWK) {
               stepNumber.setText("3");
               stepDescription.setText(R.string.join_modlet_wifi_nwk);
               stepImage.setImageResource(R.drawable.phone_network);

          }
          else if (activeStep == PAGE_SLIDER_STEP.STEP_4_REOPEN_APP) {
               stepNumber.setText("4");
               stepDescription.setText(R.string.reopen_app);
               stepImage.setImageResource(R.drawable.phone_app);
               // Only this step makes the settings button visible; the other steps keep the
               // visibility the layout gives it.
               goToSettingsButton.setVisibility(View.VISIBLE);
               goToSettingsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                         startActivity(new Intent(Settings.ACTION_SETTINGS));

                    }
               });
          }
          else if (activeStep == PAGE_SLIDER_STEP.STEP_5_OK_GO) {

               // Hides the number and text row and the image, so the message view, hidden earlier,
               // takes their place.
               stepText.setVisibility(View.GONE);
               stepImage.setVisibility(View.GONE);

               step5View.setVisibility(View.VISIBLE);
               // The listener is attached, but the button's visibility is left as the layout sets
               // it.
               goToSettingsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                         startActivity(new Intent(Settings.ACTION_SETTINGS));

                    }
               });
          }
          else
          {
               stepNumber.setText("");
               stepDescription.setText("");
          }

          // Runs after the branches, so the step-5 image gets these params even though it is
          // hidden.
          stepImage.setLayoutParams(params);
          stepImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
          return rootView;
     }

}
