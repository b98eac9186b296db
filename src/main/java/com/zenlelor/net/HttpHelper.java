/*
 * Fetches categories and merchants from a JSON web service with the async HTTP client and stores
 * each entry of the response's "results" array through DatabaseHelper. Results go back through the
 * UpdateActivity delegate. Every request sends a Basic Authorization header built from the fixed
 * credentials. The delegate must be set before a response arrives, since each callback uses it for
 * the database context and to report the result. getCategories ends in onFinishedCategoriesUpdate
 * in every outcome; both merchant requests end in startMap, calling onFinishedDownload first only
 * when the body parsed.
 */
package com.zenlelor.net;

import android.util.Base64;
import android.util.Log;

import com.zenlelor.db.DatabaseHelper;
import com.zenlelor.main.UpdateActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
	/**
	 * Null until the caller assigns it; every response handler calls it.
	 */
	public UpdateActivity delegate = null;
	
	// The system property merchants.url points the app at another service, e.g. a local stand-in.
	private static final String base_url = System.getProperty("merchants.url", "https://merchants.example/addbit1/JSON/JSON.php");
	
	final String username = "USERNAME";
	final String password = "PASSWORD";
	final String TAG = "HttpHelper";

	
	
	public void getCategories() {
		String url = base_url + "?action=getCategories";
		
		AsyncHttpClient client = new AsyncHttpClient();
        // NO_WRAP keeps the encoded "user:password" on one line with no trailing newline, as a
        // header value needs.
        client.addHeader("Authorization", "Basic " + Base64.encodeToString(
                (username + ":" + password).getBytes(),
                Base64.NO_WRAP));

        // On a failed request or an answer that can't be read, the stored categories are used.
        client.get(url, new AsyncHttpResponseHandler()  {

            @Override
            public void onSuccess(final String response) {
                try {
                    final JSONObject obj = new JSONObject(response);
                    // getJSONArray throws when "results" is missing. In that case the error is
                    // logged and the caller goes on with the categories already stored.
                    final JSONArray categories = obj.getJSONArray("results");
    

            		DatabaseHelper db_help = DatabaseHelper.getInstance(delegate.getAppContext());

                    
                    // Categories are stored one by one, so if a later element is not a JSON object
                    // the ones stored before it stay stored.
                    for (int i = 0; i < categories.length(); i++) {
                        final JSONObject categoryJSONObject = categories.getJSONObject(i);
                        db_help.createCategoryJSON(categoryJSONObject);
                        
                    }
                    delegate.onFinishedCategoriesUpdate();
                    
                } catch (JSONException e) {
                    Log.e(TAG, "error getting categories");
                    delegate.onFinishedCategoriesUpdate();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network or HTTP error is reported the same way as a finished update.
                delegate.onFinishedCategoriesUpdate();
            }
        });
	}
	
    /**
     * Get all merchants from the web service
     */
	public void getMerchants() {
		String url = base_url ;
		
		
		AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Authorization", "Basic " + Base64.encodeToString(
                (username + ":" + password).getBytes(),
                Base64.NO_WRAP));
        // Twenty seconds for the full download, against six seconds for an update.
        client.setTimeout(20000);

        client.get(url, new AsyncHttpResponseHandler()  {

            @Override
            public void onSuccess(final String response) {
                try {
                    final JSONObject obj = new JSONObject(response);
                    // optJSONArray gives null instead of throwing when "results" is missing or not
                    // an array, so such an answer stores nothing yet still counts as a finished
                    // download.
                    final JSONArray stores = obj.optJSONArray("results");
    

            		DatabaseHelper db_help = DatabaseHelper.getInstance(delegate.getAppContext());

                    
                    if (stores != null) {
                    	for (int i = 0; i < stores.length(); i++) {
                            final JSONObject merchantJSONObject = stores.getJSONObject(i);
                            db_help.createMerchantJSON(merchantJSONObject);
                        }
                    }
                    
                    // onFinishedDownload runs only when the whole body parsed; startMap follows in
                    // every outcome of this request.
                    delegate.onFinishedDownload();
                    delegate.startMap();
                    
                } catch (JSONException e) {
                    // On a parse error the map opens with the data already stored, as on a
                    // network failure.
                    Log.e(TAG, "error getting merchants");
                    delegate.startMap();
                }
                
                
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
            	// A failed request skips onFinishedDownload and opens the map with the stored
            	// data.
            	delegate.startMap();
            	
            	
            }
        });
	}
	
	 /**
     * Get merchants updated since the given timestamp from the web service
     */
	public void updateMerchants(long maxTimestamp) {
		// The timestamp is appended as a decimal number, e.g. maxTimestamp 1234 gives base_url +
		// "?action=updateStores&timestamp=1234".
		String url = base_url + "?action=updateStores&timestamp="+maxTimestamp;
		
		AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Authorization", "Basic " + Base64.encodeToString(
                (username + ":" + password).getBytes(),
                Base64.NO_WRAP));
        // Six seconds, so a slow update gives up early and the map opens with stored data.
        client.setTimeout(6000);

        client.get(url, new AsyncHttpResponseHandler()  {
        	
            @Override
            public void onSuccess(final String response) {
                try {
                    final JSONObject obj = new JSONObject(response);
                    final JSONArray stores = obj.optJSONArray("results");
    
                    
                    
            		DatabaseHelper db_help = DatabaseHelper.getInstance(delegate.getAppContext());                    
                    
                    // As in getMerchants, a missing array stores nothing but still reports a
                    // finished download.
                    if (stores != null) {
                		for (int i = 0; i < stores.length(); i++) {
                            final JSONObject merchantJSONObject = stores.getJSONObject(i);
                            db_help.createMerchantJSON(merchantJSONObject);
                        }
                	}
                    
                    delegate.onFinishedDownload();
                    delegate.startMap();
                    
                } catch (JSONException e) {
                    // Merchants stored before the failing element stay stored, and the map opens
                    // without onFinishedDownload.
                    Log.e(TAG, "error updating merchants");
                    delegate.startMap();
                }
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
            	// Same outcome as a parse error: the map opens with the stored data.
            	delegate.startMap();
            	
            }
        });
	}
	

}
