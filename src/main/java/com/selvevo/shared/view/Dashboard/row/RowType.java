/*
 * Labels returned by Row.getRowType to tell dashboard row kinds apart.
 */
package com.selvevo.shared.view.Dashboard.row;

public enum RowType {
     HEADER_ROW,
     EVENT_TITLE_ROW,
     EVENT_ROW,
     DEVICE_ROW,
     ALERTS_HISTORY,
     EVENT_LIST_ROW,
     EVENT_LOCATION,
     EVENT_TIME,
     NEW_ALERTS,
}
