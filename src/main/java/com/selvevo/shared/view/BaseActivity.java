/*
 * Each subclass supplies doOnCreate, which onCreate calls only after the window is made titleless
 * and fullscreen. The client lives in a static field; getClient builds it lazily and release
 * discards it. The client's listener sends the user to LoginActivity at most once per flag when a
 * relogin or an update is requested. Dialog helpers come in two kinds: plain AlertDialogs that are
 * skipped for a finishing activity, and a DialogFragment added through the fragment manager.
 */
package com.selvevo.shared.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.model.SelveVoClientListener;

/**
 * Base for app screens. It removes the title bar and goes fullscreen before subclasses build their
 * layout, and shares one SelveVoClient across all screens.
 */
public abstract class BaseActivity extends Activity {
	
	public static final String SHARED_PREFS	= "selvevo_prefs";
	public static final String USER_PROPERTY_FILE_NAME = "properties";
	public static final String PREF_REMEMBER_ME = "remember_me";
	public static boolean logoutGracefully = false;

	/**
	 * Equals Activity.RESULT_FIRST_USER, the first value free for app-defined results, so it
	 * cannot clash with RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RESULT_LOGIN_AS_DIFF_USER = Activity.RESULT_FIRST_USER;

    /**
     * Static, so one client outlives each activity; getClient creates it and release clears it.
     */
    private static SelveVoClient client = null;
    
    public static boolean isRestartRequired = false;
    /**
     * The listener sets this to true to block repeat login screens, and this class never sets it
     * back to false, so later relogin notices are ignored until other code clears it.
     */
    public static boolean isReloginRequired = false;
    public static boolean isUpdateRequired = false;
    public static boolean isLoginScreenCreated = false;
    public static boolean stayLoggedIn = false;

	/**
	 * Holds this activity as a Context for use inside inner classes.
	 */
	final Context context = this;

	/**
	 * Nulls the field after releasing it, so the next getClient call builds a fresh client; a
	 * second call does nothing because of the null check.
	 */
	public static void release() {
		if(client != null){
			client.release(); 
			client = null;
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // This must run before setContentView in doOnCreate, because Android throws once window
        // features are requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Subclasses build their layout here, after the window flags are in place.
		doOnCreate(savedInstanceState);
    }

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	protected abstract void doOnCreate(Bundle savedInstanceState);

	/**
	 * The first call builds the client with the application context, so the client holds no
	 * reference to this activity; later calls return that same instance.
	 */
	public SelveVoClient getClient() {
		if (client == null) {
			getApplicationContext().fileList();

			// The token URL is apiBaseURL followed by the retrieve path; the property file name is
			// passed on.
			client = new SelveVoClient(
					getApplicationContext(),
					"YOUR_CLIENT_ID",
					"YOUR_CLIENT_SECRET",
					SelveVoClient.apiBaseURL + "/oauth/tAuthAccessToken/Retrieve",
					USER_PROPERTY_FILE_NAME);

			client.setListener(new SelveVoClientListener() {
				@Override
				public synchronized void notifyReloginRequired(String reason) {
					// The flag guard together with synchronized lets only the first notice start
					// LoginActivity; concurrent or later calls return without doing anything.
					if(!isReloginRequired) {
						isReloginRequired = true;
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						// NEW_TASK is required because the start goes through the application
						// context, and CLEAR_TOP drops any screens stacked above an existing
						// LoginActivity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("reason", reason);
						startActivity(intent);
					}
				}

				@Override
				public synchronized void notifyUpdateRequired() {
					// Uses the same one-shot guard as relogin, but with its own flag, and sends no
					// reason extra.
					if(!isUpdateRequired) {
						isUpdateRequired = true;
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			});
		}
		return client;
	}
	
	/**
	 * Returns null without showing anything when the activity is finishing, so callers must handle
	 * a null result.
	 */
	public AlertDialog showDialog(String mess, String title, int iconID) {
		AlertDialog dialog = null;
        if (!this.isFinishing()) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(mess).setTitle(title)
	           	   .setIcon(iconID)
        		   .setPositiveButton(R.string.ok, (dialogInterface, id) -> dialogInterface.dismiss());
        	dialog = builder.create();
        	dialog.show();
        }
		return dialog;
	}
	
	/**
	 * Unlike showDialog, the fragment manager rebuilds this dialog after a configuration change;
	 * it must be called before the activity saves its state, because commit throws
	 * IllegalStateException after that.
	 */
	public void showDialogFragment(String mess, String title, int iconID) {
		getFragmentManager()
			.beginTransaction()
			.add(MessageDialogFragment.newInstance(mess, title, iconID), MessageDialogFragment.class.getName())
			.commit();
	}

	/**
	 * Shows a dialog containing the specified error message.
	 */
	public void showErrorDialogFragment(String message) {
		showDialogFragment(message, getString(R.string.error), R.drawable.icon_err);
	}

	/**
	 * Keeps its content in the arguments Bundle, so the framework can recreate it through the
	 * implicit no-arg constructor and still show the same text.
	 */
	public static class MessageDialogFragment extends DialogFragment {
		
		private static final String MSG = "MSG";
		private static final String TITLE = "TITLE";
		private static final String ICON  = "ICON";
		
		/**
		 * The returned Fragment is added under this class's name as its tag, so several open
		 * messages share one tag.
		 */
		public static Fragment newInstance(String message, String title, int iconID) {
		    Fragment f = new MessageDialogFragment();

		    Bundle args = new Bundle();
		    args.putString(MSG, message);
		    args.putString(TITLE, title);
		    args.putInt(ICON, iconID);
		    f.setArguments(args);
		    
		    return f;
		}
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }
	    

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	return new AlertDialog.Builder(getActivity())
	    	        .setMessage(getArguments().getString(MSG))
	    	        .setTitle(getArguments().getString(TITLE))
	    	        .setIcon(getArguments().getInt(ICON))
	    	        .setPositiveButton(R.string.ok, (dialogInterface, which) -> dismiss())
	    	        .create();
	    }
	}
	
	/**
	 * The error, warning, info and complete helpers differ only in title string and icon; each int
	 * overload first resolves a string resource, then delegates to the String form.
	 */
	public AlertDialog showErrorDialog(String mess) {
		return showDialog(mess, getString(R.string.error), R.drawable.icon_err); 
	}
	
	public AlertDialog showErrorDialog(int messID) {
		return showErrorDialog(getString(messID));
	}
	
	public AlertDialog showWarningDialog(String mess) { 
		return showDialog(mess, getString(R.string.warning), R.drawable.icon_warn);
	}
	
	public AlertDialog showWarningDialog(int messID) {
		return showWarningDialog(getString(messID));
	}
	
	public AlertDialog showInfoDialog(String mess) {
		return showDialog(mess, getString(R.string.info), R.drawable.icon_info);
	}
	
	public AlertDialog showInfoDialog(int messID) {
		return showInfoDialog(getString(messID));
	}
	
	public AlertDialog showCompleteDialog(String mess) {
		return showDialog(mess, getString(R.string.complete), R.drawable.icon_ok);
	}
	
	public AlertDialog showCompleteDialog(int messID) {
		return showCompleteDialog(getString(messID));
	}

}
