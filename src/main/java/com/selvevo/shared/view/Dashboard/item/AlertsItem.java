package com.selvevo.shared.view.Dashboard.item;

/**
 * One alert as shown in the alerts lists: its date text, e.g. "2013-02-27 06:06:30", and its
 * message.
 */
public class AlertsItem {

    private String date;
    private String message;

    public AlertsItem(String date, String message) {
        this.date = date;
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}
