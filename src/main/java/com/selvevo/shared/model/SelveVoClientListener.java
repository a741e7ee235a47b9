package com.selvevo.shared.model;

/**
 * Told by SelveVoClient when the server asks for a new sign-in or a newer app.
 */
public interface SelveVoClientListener {

	void notifyReloginRequired(String reason);

	void notifyUpdateRequired();
}
