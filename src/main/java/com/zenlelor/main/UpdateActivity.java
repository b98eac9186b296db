package com.zenlelor.main;

import android.content.Context;

/**
 * Callbacks HttpHelper uses to report request results back to the caller.
 */
public interface UpdateActivity {
	
	// this interface helps to pass results from HttpHelper back to Activities
	public void onFinishedCategoriesUpdate();
	/**
	 * Called after merchant rows have been written to the database.
	 */
	public void onFinishedDownload();
	public void startMap();	
	Context getAppContext();
}
