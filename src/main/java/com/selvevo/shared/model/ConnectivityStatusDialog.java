package com.selvevo.shared.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selvevo.shared.R;

/**
 * Tells the user which link to an appliance is down: the dongle, the modlet, and for a
 * thermostatted appliance also the remote.
 */
public class ConnectivityStatusDialog {

	public static void showConnStatusDialog(Context ctx, boolean dongleOK, boolean modletOK, boolean remoteOK, boolean isThermostatted) {
		StringBuilder mess = new StringBuilder("This device cannot be reached right now.\n");
		mess.append("\nDongle: ").append(dongleOK ? "connected" : "not connected");
		mess.append("\nModlet: ").append(modletOK ? "connected" : "not connected");
		if (isThermostatted) {
			mess.append("\nRemote: ").append(remoteOK ? "connected" : "not connected");
		}
		new AlertDialog.Builder(ctx)
			.setTitle("Connection status")
			.setIcon(R.drawable.icon_warn)
			.setMessage(mess.toString())
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.show();
	}
}
