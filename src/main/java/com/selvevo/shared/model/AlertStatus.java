package com.selvevo.shared.model;

/**
 * The body that sets an alert's status, e.g. {"status":"read"}.
 */
public class AlertStatus {
	public String status;

	public AlertStatus(String status) {
		this.status = status;
	}
}
