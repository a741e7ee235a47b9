/*
 * Builds its screen in code: a vertical layout with a message and an "Email support" button. A tap
 * on the button hands a prepared email to whichever app the user picks from a chooser. newInstance
 * takes no arguments, so every instance is the same.
 */
package com.selvevo.shared.view.Dashboard.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The drawer's support screen. It offers an email to the support team, the same contact the
 * login screen uses. The host sets the SUPPORT top bar, so nothing is reported back to it.
 */
public class SupportFragment extends Fragment {

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Converts 16 dp to pixels for all four sides; a density of 2.0 gives 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(context);
        message.setText("Need help with your devices? Send a message to our support team.");
        message.setTextColor(Color.BLACK);
        // setTextSize with a bare number is in scaled pixels (sp), so the text follows the user's
        // font-size setting.
        message.setTextSize(18);
        root.addView(message);

        Button contact = new Button(context);
        contact.setText("Email support");
        contact.setOnClickListener(v -> contactSupport());
        root.addView(contact);

        return root;
    }

    private void contactSupport() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that accept email.
        intent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of recipient addresses, not a single string.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Help with my Android");
        // Wrapping the intent in a chooser shows the app picker every time, rather than using a
        // remembered default app.
        startActivity(Intent.createChooser(intent, "Send Email"));
    }
}
