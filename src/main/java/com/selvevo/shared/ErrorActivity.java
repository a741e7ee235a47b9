/*
 * Shows an error message in a dialog and closes once the user dismisses it. The message and title
 * arrive as intent extras, and are packed together with a fixed error icon into the arguments of a
 * MessageDialogFragment. The fragment builds an AlertDialog from those arguments. Its OK button
 * dismisses the dialog and finishes the host activity, and a tap on the content view also finishes
 * the activity.
 */
package com.selvevo.shared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ErrorActivity extends FragmentActivity {

    /**
     * These keys name both the intent extras read by the activity and the entries in the
     * fragment's arguments.
     */
    public static final String MESSAGE = "MESSAGE";
    public static final String TITLE = "TITLE";
    public static final String ICON = "ICON";


    public static class MessageDialogFragment extends DialogFragment {
        /**
         * The values go into an arguments Bundle rather than fields, so the fragment manager can
         * restore them when it recreates the fragment.
         */
        private static Fragment newInstance(String message, String title, int iconID){
            Fragment f = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putString(MESSAGE, message );
            args.putString(TITLE, title );
            args.putInt(ICON,  iconID);

            f.setArguments(args);
            return f;

        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The arguments are read on each creation, so after recreation the dialog is rebuilt
            // from the same values.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(MESSAGE))
                    .setTitle(getArguments().getString(TITLE))
                    .setIcon(getArguments().getInt(ICON))
                    .setPositiveButton(R.string.ok,  (dialogInterface, i) -> {
                        dismiss();
                        getActivity().finish();
                    }).create();

        }


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);
        findViewById(R.id.content).setOnClickListener((v) -> {
            finish();
        });
        // Recreated, the activity gets its dialog back from the fragment manager
        if (savedInstanceState == null) {
            showDialogFragment();
        }
    }

    private void showDialogFragment(){
        String message = getIntent().getStringExtra(MESSAGE);
        String title = getIntent().getStringExtra(TITLE);

        int iconId = R.drawable.icon_err;

        // The fragment is tagged with its class name, so it can be found by that tag later.
        getFragmentManager().beginTransaction().
                add(MessageDialogFragment.newInstance(message, title, iconId),
                        MessageDialogFragment.class.getName()).commit();

    }

    
}
