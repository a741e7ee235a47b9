/*
 * Shows one of twelve fact images, each with its own background colour, picked by a zero-based
 * index passed in through the fragment arguments. onCreateView reads the index and keeps the
 * inflated tree in a field. onStart then finds the image view and applies the drawable and colour
 * for that index. onDestroyView clears the image reference and walks the kept tree, detaching
 * background callbacks and emptying every view group. An index outside 0 to 11 leaves the layout's
 * own image and background.
 */
package com.selvevo.shared.view.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvevo.shared.R;

public class FactsFragment extends Fragment {

     /**
      * Zero-based fact index from the "position" argument; only 0 through 11 change what is shown.
      */
     private int _factNumber;
     private ViewGroup rootView;
     private ImageView stepImage;

     /**
      * Used when the system recreates the fragment; the index then comes from the arguments
      * restored with it.
      */
     public FactsFragment() {
     }

     public FactsFragment(int position) {
          // Kept in the arguments, so a fragment the system recreates shows the same fact.
          Bundle args = new Bundle();
          args.putInt("position", position);
          setArguments(args);
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

          // The arguments must hold an int "position"; a missing key reads as 0 and shows the
          // first fact, while a fragment with no arguments at all fails here.
          _factNumber = getArguments().getInt("position");
          // Kept in a field because onStart sets the image and background on it, and
          // onDestroyView tears this same tree down.
          rootView = (ViewGroup) inflater.inflate(R.layout.wait_for_modlet_fragment_base, container, false);

          return rootView;
     }

     @Override
     public void onStart() {
          super.onStart();

          // The view is looked up on each start; if the layout has no step_image, the null check
          // skips every change, including the background.
          stepImage = rootView.findViewById(R.id.step_image);

          if (stepImage != null) {
               // The checks are not chained with else, but the values are distinct, so at most one
               // branch runs. Resources are one-based: index 3 gives facts04 with config_4_bg.
               if (_factNumber == 0) {
                    stepImage.setImageResource(R.drawable.facts01);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_1_bg));

               }
               if (_factNumber == 1) {
                    stepImage.setImageResource(R.drawable.facts02);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_2_bg));
               }
               if (_factNumber == 2) {
                    stepImage.setImageResource(R.drawable.facts03);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_3_bg));
               }
               if (_factNumber == 3) {
                    stepImage.setImageResource(R.drawable.facts04);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_4_bg));
               }
               if (_factNumber == 4) {
                    stepImage.setImageResource(R.drawable.facts05);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_5_bg));
               }
               if (_factNumber == 5) {
                    stepImage.setImageResource(R.drawable.facts06);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_6_bg));
               }
               if (_factNumber == 6) {
                    stepImage.setImageResource(R.drawable.facts07);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_7_bg));
               }
               if (_factNumber == 7) {
                    stepImage.setImageResource(R.drawable.facts08);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_8_bg));
               }
               if (_factNumber == 8) {
                    stepImage.setImageResource(R.drawable.facts09);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_9_bg));
               }
               if (_factNumber == 9) {
                    stepImage.setImageResource(R.drawable.facts10);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_10_bg));
               }
               if (_factNumber == 10) {
                    stepImage.setImageResource(R.drawable.facts11);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_11_bg));
               }
               if (_factNumber == 11) {
                    stepImage.setImageResource(R.drawable.facts12);
                    rootView.setBackgroundColor(getResources().getColor(R.color.config_12_bg));
               }

          }
     }

     @Override
     public void onDestroyView() {
          // The view is torn down after the superclass call, so rootView still holds the tree
          // created in onCreateView.
          super.onDestroyView();

          // Drops the image reference and detaches drawable callbacks so the views removed below
          // are not held by their drawables once the view is gone.
          stepImage = null;
          unbindDrawables(rootView);
     }

     /**
      * Depth-first: clears the callback on this view's background, recurses into each child, then
      * removes every child of a group. Children must be visited before removeAllViews, or the loop
      * would see a count of zero and skip the subtree.
      */
     private void unbindDrawables(View view) {
          if (view.getBackground() != null) {
               view.getBackground().setCallback(null);
          }
          if (view instanceof ViewGroup) {
               // The child count stays fixed during the loop, because removal only happens after
               // it ends.
               for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
               }
               ((ViewGroup) view).removeAllViews();
          }
     }

}
