/*
 * Forwards each checkbox toggle to the MenuAdapter, tagged with the category id stored in this
 * listener, so the adapter can record the change.
 */
package com.zenlelor.helpers;

import android.widget.CompoundButton;

import com.zenlelor.main.MenuAdapter;

public class CategoryCheckboxListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public long category_id;

    public MenuAdapter menuDelegate;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.menuDelegate.saveCheckboxChange(category_id, isChecked);
	}

}
