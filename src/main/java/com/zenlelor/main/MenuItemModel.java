/*
 * Each menu row is kept as an immutable title, icon, header flag and checkbox flag, plus a
 * settable category id and checked flag that MenuAdapter keys the stored preferences by.
 */
package com.zenlelor.main;

/**
 * Data for one menu row. For category rows, checked holds the checkbox's checked state.
 */
public class MenuItemModel {

	public final String title;
	public final int iconRes;
	public final boolean isHeader;
	public final boolean hasCheckbox;
	/**
	 * Stays 0 unless set; MenuAdapter matches it against the changed category and builds the
	 * preference key from it.
	 */
	public long cat_id = 0;
	private boolean checked;
	
	public boolean getChecked() {
		return checked;
	}
	
	public void setChecked(boolean _checked) {
		checked = _checked;
	}

	public MenuItemModel(String title, int iconRes, boolean isHeader, boolean hasCheckbox) {
		this.title = title;
		this.iconRes = iconRes;
		this.isHeader = isHeader;
		this.hasCheckbox = hasCheckbox;
	}
	
	public MenuItemModel(String title, int iconRes, boolean isHeader) {
		// Defaults hasCheckbox to true, so headers built this way also report a checkbox.
		this(title, iconRes, isHeader, true);
	}

	public MenuItemModel(String title, int iconRes) {
		this(title, iconRes, false);
	}
}
