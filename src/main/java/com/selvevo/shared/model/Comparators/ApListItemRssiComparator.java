/*
 * Orders scan results by ascending rssi through subtraction; for example, -80 against -40 gives
 * -40, so -80 sorts first.
 */
package com.selvevo.shared.model.Comparators;

import com.selvevo.shared.model.ModletApXml.ModletApListItem;

import java.util.Comparator;

public class ApListItemRssiComparator implements Comparator<ModletApListItem> {

    @Override
    public int compare(ModletApListItem left, ModletApListItem right) {
        return left.rssi-right.rssi;
    }
}
