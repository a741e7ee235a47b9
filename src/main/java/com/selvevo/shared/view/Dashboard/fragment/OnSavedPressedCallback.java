/*
 * One-method callback interface whose onSavePressed takes and returns nothing.
 */
package com.selvevo.shared.view.Dashboard.fragment;

public interface OnSavedPressedCallback
{
    public void onSavePressed();
}
