/*
 * Fills a navigation list with header rows and category rows, and keeps each category's checkbox
 * state in a private SharedPreferences file. getView inflates one of two layouts, caches the row's
 * views in a ViewHolder tag, and on each bind loads the stored flag into the row's checkbox. It
 * then attaches a CategoryCheckboxListener that holds this adapter as menuDelegate.
 * saveCheckboxChange rewrites the stored flags from every checkbox row. getCheckboxValues reads
 * the same keys for all categories in the database.
 */
package com.zenlelor.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlelor.db.DatabaseHelper;
import com.zenlelor.helpers.CategoryCheckboxListener;
import com.zenlelor.models.Category;

import java.util.HashMap;
import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuItemModel> {
	private static final String LOG = MenuAdapter.class.getName();
	/**
	 * Name of the SharedPreferences file; each key in it is "cat" followed by a category id, e.g.
	 * "cat7".
	 */
	public static final String prefsName = "selectedCategories";
	
	private final SharedPreferences prefs;
	/**
	 * One editor is made in the constructor and reused by every save.
	 */
	private final SharedPreferences.Editor prefsEditor;
	

	public MenuAdapter(final Context context) {
		super(context, 0);
		
		prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	public void addHeader(String title) {
		// An icon of -1 makes getView hide the image, since only icons above 0 are shown; the
		// three-argument constructor still marks the row hasCheckbox.
		add(new MenuItemModel(title, -1, true));
	}

	public void addItem(String title, int icon) {
		add(new MenuItemModel(title, icon, false));
	}
	
	public void addItem(MenuItemModel newItem) {
		add(newItem);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values getItemViewType returns, 0 and 1, so the list recycles header and
		// category rows separately.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (getItem(position).isHeader) ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows can't be selected or clicked in the list.
		return !getItem(position).isHeader;
	}
	
	public HashMap getCheckboxValues() {
		// visibility of every category in the database, read from the stored preferences
		HashMap result = new HashMap();
		DatabaseHelper db_helper = DatabaseHelper.getInstance(this.getContext());
		
		List<Category> cats = db_helper.getAllCategorys();
		for (Category cat: cats) {
			// A category with no stored key reads as true, so a category never saved counts as
			// visible.
			boolean categoryVisible = prefs.getBoolean("cat"+cat.get_id(),true);
			result.put(cat.get_id(), categoryVisible);
		}
		
		return result;
	}
	
	public void saveCheckboxChange(long category_id, Boolean isChecked) {
		
		// Clearing first rebuilds the file from the rows now in the adapter, so a category without
		// a row loses its key and reads back as true.
		prefsEditor.clear();
		for (int i = 0; i < getCount(); i++) {
			MenuItemModel item = getItem(i);
			if (item.hasCheckbox) {
				if (item.cat_id == category_id) {
					// Only the changed row's model is updated; the other rows write their current
					// flag, which getView last loaded from prefs.
					item.setChecked(isChecked);
					prefsEditor.putBoolean("cat"+item.cat_id,isChecked);
				} else {
					prefsEditor.putBoolean("cat"+item.cat_id,item.getChecked());
				}		
			}
		}
				
		// commit writes synchronously and returns whether the write succeeded.
		prefsEditor.commit();
		
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final MenuItemModel item = getItem(position);
		int rowType = getItemViewType(position);

		
		if (convertView == null) {
			int layoutResource = 0;		// we are sure it should be replaced

			// creating main view which contains check-box etc
			switch (rowType) {
			case 0:
				layoutResource = R.layout.ns_menu_row_header;
				break;
			case 1:
				layoutResource = R.layout.ns_menu_row_counter;
				break;
			}
		
			convertView = LayoutInflater.from(getContext()).inflate(layoutResource, null);
			TextView text1 = (TextView)(convertView.findViewById(R.id.menurow_title));
			ImageView image1 = (ImageView)(convertView.findViewById(R.id.menurow_icon));
			final CheckBox chkbox = ((CheckBox) convertView.findViewById(R.id.menurow_counter));
			
			// The holder is read back below from the tag, for new and recycled views alike.
			convertView.setTag(new ViewHolder(text1, image1, chkbox));
			
			// Clicking anywhere on the row toggles the checkbox. A toggle that fires the checked
			// listener saves through saveCheckboxChange. Every non-header row gets this, since a
			// recycled row may later show an item with a checkbox.
			if (rowType == 1) {
				/**
				 * Add click listeners for parent view
				 * so it changes checkbox state even if
				 * user clicks on parent 
				 */
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// chkbox is captured per inflated row, so each click toggles that
							// row's own checkbox; a layout without one raises
							// NullPointerException, which is caught.
							chkbox.toggle();
						} catch (NullPointerException ex) {
							
						}
					}
				});
			}
		}
				
		// reusing already drawn ones
		ViewHolder holder = null;

		switch (rowType) {
		case 0:
			if (convertView != null) {
				Object tag = convertView.getTag();
				if (tag instanceof ViewHolder) {
					holder = (ViewHolder) tag;
				}
			}
			break;
		case 1:
			if (convertView != null) {
				Object tag = convertView.getTag();
				if (tag instanceof ViewHolder) {
					holder = (ViewHolder) tag;
				}
			}
			break;
		}

		if (item != null) {
			if (holder != null) {
				if (holder.textHolder != null) {
					try {
						final String packageName = getContext().getPackageName();
						// When title names no string resource, getIdentifier returns 0 and
						// getString(0) throws, so the raw title is shown; a title matching a
						// resource name shows that string's text instead.
						final int resId = getContext().getResources().getIdentifier(item.title, "string", packageName);
						holder.textHolder.setText(getContext().getString(resId));	
					} catch (Exception ex) {
						holder.textHolder.setText(item.title);
					}
				}

				if (holder.checkboxHolder != null) {
					// A recycled row still holds the listener of the category it showed before;
					// it is dropped, so a row without a checkbox saves nothing.
					holder.checkboxHolder.setOnCheckedChangeListener(null);
					if (item.hasCheckbox) {
						holder.checkboxHolder.setVisibility(View.VISIBLE);
						
						CategoryCheckboxListener listener = new CategoryCheckboxListener();
						listener.category_id = item.cat_id;
						// The stored flag overrides the model on every bind, and setChecked runs
						// while no listener is attached, so binding a row never saves.
						boolean categoryVisible = prefs.getBoolean("cat"+item.cat_id,true);	
						item.setChecked(categoryVisible);
						holder.checkboxHolder.setChecked(item.getChecked());
						listener.menuDelegate = this;
						holder.checkboxHolder.setOnCheckedChangeListener(listener);
					} else {
						holder.checkboxHolder.setVisibility(View.GONE);
					}
					
					
				}

				if (holder.imageHolder != null) {
					// Headers carry -1 and so never show an image.
					if (item.iconRes > 0) {
						holder.imageHolder.setVisibility(View.VISIBLE);
						holder.imageHolder.setImageResource(item.iconRes);
					} else {
						holder.imageHolder.setVisibility(View.GONE);
					}
				}
			}
		}

		return convertView;
	}

	public static class ViewHolder {
		public final TextView textHolder;
		public final ImageView imageHolder;
		public final CheckBox checkboxHolder;

		public ViewHolder(TextView text, ImageView image, CheckBox checkbox) {
			this.textHolder = text;
			this.imageHolder = image;
			this.checkboxHolder = checkbox;
		}
	}
}
