package com.selvevo.shared.controller;

import com.selvevo.shared.view.BaseActivity;

/**
 * A SelveVoDataListAdapter of a BaseActivity, whose tasks reach the server through
 * context.getClient().
 */
public abstract class SelveVoBaseDataListAdapter extends SelveVoDataListAdapter<BaseActivity> {

    public SelveVoBaseDataListAdapter(BaseActivity context) {
        super(context);
    }
}
