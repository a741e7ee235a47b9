/*
 * Plain holder for one alert's id, subject, message and publish date.
 */
package com.selvevo.shared.model;

public class Alert {
	public int id;
	public String subject;
	public String message;
	public String publishDate;
}
