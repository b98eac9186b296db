/*
 * Keeps a local SQLite copy of merchants and their categories, fills it from JSON objects, and
 * reads it back as Merchant and Category models. One shared instance from getInstance owns the
 * database; onCreate builds three tables, and onUpgrade drops and rebuilds them.
 * createMerchantJSON and createCategoryJSON replace rows by the ids the JSON carries. getMerchant
 * and getAllMerchants join merchants to categories on the merchant's cat_id, while
 * getAllMerchantsByCategory goes through the link table that createMerchantJSON fills.
 * getAllMerchants can narrow results to a latitude/longitude box computed by
 * calculateDerivedPosition, and getMerchantLastTimestamp reports the largest stored updated_at.
 */
package com.zenlelor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;
import android.util.Log;

import com.zenlelor.helpers.Tools;
import com.zenlelor.models.Category;
import com.zenlelor.models.Merchant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private constructor and getInstance keep a single static instance, and every method opens
 * the database lazily through getReadableDatabase or getWritableDatabase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Tag for the Log.e calls that print each SELECT built by the merchant readers.
	 */
	private static final String LOG = DatabaseHelper.class.getName();

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "zenlelor";

	// Table Names
	private static final String TABLE_MERCHANT = "merchants";
	private static final String TABLE_CATEGORY = "categories";
	/**
	 * Pairs a merchant _id with a category _id; createMerchantJSON writes one row per merchant,
	 * and only getAllMerchantsByCategory reads it.
	 */
	private static final String TABLE_MERCHANT_CATEGORY = "merchants_categories";

	// Common column names
	private static final String KEY_ID = "_id";
	private static final String KEY_CREATED_AT = "created_at";
	/**
	 * The timestamp columns hold different forms depending on the writer: getDateTime strings from
	 * createCategory, updateCategory and updateMerchant, and the JSON's numeric updated_at from
	 * createMerchantJSON.
	 */
	private static final String KEY_UPDATED_AT = "updated_at";


	// MERCHANTS Table - column names
	private static final String KEY_MERCHANT_NAME = "name";
	/**
	 * The merchant's primary category, joined against categories._id by getMerchant and
	 * getAllMerchants and filtered by the cat_ids list.
	 */
	private static final String KEY_MERCHANT_CAT_ID = "cat_id";
        /**
         * Read by merchantDBResult and written by updateMerchant; createMerchantJSON does not set
         * it.
         */
        private static final String KEY_MERCHANT_SUBCAT_ID = "subcat_id";
        /**
         * Holds the JSON "subcat" text as given.
         */
        private static final String KEY_MERCHANT_SUBCATEGORY = "subcategory";
	private static final String KEY_MERCHANT_STREET = "street";
	private static final String KEY_MERCHANT_CITY = "city";
	private static final String KEY_MERCHANT_ZIP = "zip";
	private static final String KEY_MERCHANT_COUNTRY = "country";
	private static final String KEY_MERCHANT_DESCRIPTION = "description";
	private static final String KEY_MERCHANT_PHONE = "phone";
	/**
	 * Latitude and longitude in degrees; the radius filter compares them against the edges of the
	 * computed box.
	 */
	private static final String KEY_MERCHANT_LAT = "lat";
	private static final String KEY_MERCHANT_LON = "lon";
	private static final String KEY_MERCHANT_EMAIL = "email";
	private static final String KEY_MERCHANT_ACTIVE = "active";
        /**
         * Starts at 0 through the column default; setFavouriteMerchant is the only writer, and
         * updateMerchant leaves it as it is.
         */
        private static final String KEY_MERCHANT_FAVOURITE = "favourite";


	// CATEGORY Table - column names
	private static final String KEY_CATEGORY_NAME = "catname";
	/**
	 * Holds another category's id as given by the JSON "parent" field; the schema does not check
	 * that such a row exists.
	 */
	private static final String KEY_CATEGORY_PARENT = "parent";

	// Merchant_Category Table - column names
	private static final String KEY_MERCHANT_ID = "merchant_id";
	private static final String KEY_CATEGORY_ID = "category_id";


	// Table Create Statements
	// Merchant table create statement
        private static final String CREATE_TABLE_MERCHANT = "CREATE TABLE "
            + TABLE_MERCHANT + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_MERCHANT_NAME + " TEXT," + KEY_MERCHANT_CAT_ID + " INTEGER,"
            + KEY_MERCHANT_STREET + " TEXT,"
            + KEY_MERCHANT_CITY  + " TEXT,"
            + KEY_MERCHANT_ZIP  + " TEXT,"
            + KEY_MERCHANT_COUNTRY  + " TEXT,"
            + KEY_MERCHANT_DESCRIPTION  + " TEXT,"
            + KEY_MERCHANT_PHONE  + " TEXT,"
            + KEY_MERCHANT_LAT  + " FLOAT,"
            + KEY_MERCHANT_LON  + " FLOAT,"
            + KEY_MERCHANT_EMAIL  + " TEXT,"
            + KEY_MERCHANT_SUBCATEGORY + " TEXT,"
            + KEY_MERCHANT_SUBCAT_ID + " INTEGER,"
            + KEY_MERCHANT_ACTIVE  + " BOOLEAN,"
            + KEY_MERCHANT_FAVOURITE  + " BOOLEAN DEFAULT 0,"
            + KEY_CREATED_AT + " DATETIME,"
            + KEY_UPDATED_AT + " DATETIME" + ")";           

	// Category table create statement
	private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE " + TABLE_CATEGORY
			+ "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CATEGORY_NAME + " TEXT,"
			+ KEY_CATEGORY_PARENT + " INTEGER,"
			+ KEY_CREATED_AT + " DATETIME,"
			+ KEY_UPDATED_AT + " DATETIME" + ")";

	// Merchant-category table create statement
	private static final String CREATE_TABLE_MERCHANT_CATEGORY = "CREATE TABLE "
			+ TABLE_MERCHANT_CATEGORY + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_MERCHANT_ID + " INTEGER," + KEY_CATEGORY_ID + " INTEGER,"
			+ KEY_CREATED_AT + " DATETIME" + ")";



    /**
     * Created by the first getInstance call and returned to every later caller.
     */
    private static DatabaseHelper sInstance = null;

    /**
     * Wraps the application context, so the helper never holds an Activity; only the first call's
     * context is used, and later calls return the same object whatever context they pass.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance =  new DatabaseHelper(context.getApplicationContext());

        return sInstance;
    }

    /**
     * Only records the name and version; the file is opened and created on the first get*Database
     * call.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	/**
	 * Runs once, when the database file does not exist yet; the three tables have no foreign keys,
	 * so links and parents are kept consistent only by the code that writes them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// creating required tables
		db.execSQL(CREATE_TABLE_MERCHANT);
		db.execSQL(CREATE_TABLE_CATEGORY);
		db.execSQL(CREATE_TABLE_MERCHANT_CATEGORY);
	}

	/**
	 * Runs only when DATABASE_VERSION is raised above the stored version; every table is dropped,
	 * so favourites and all imported rows are lost and must be imported again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_CATEGORY);



		// create new tables
		onCreate(db);
	}

	/*
	 * Creating a merchant from JSON input
	 */

	public long createMerchantJSON(JSONObject merchantJSONObject) {
	    	// Stays 0 when parsing fails before the insert, so a 0 return means nothing was
	    	// written.
	    	long merchant_id = 0;

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		try {
		    
		    // Reading cat_id first makes a missing or non-numeric cat_id throw JSONException
		    // before any value is collected; the returned value itself is discarded.
		    merchantJSONObject.getLong("cat_id");
		    // Any positive "active" value counts as true; 0 or a negative value counts as false.
		    boolean active = (merchantJSONObject.getInt("active") > 0);

		    // The JSON id becomes _id, so importing the same merchant again hits the primary key
		    // and triggers the replace below.
		    values.put(KEY_ID, merchantJSONObject.getLong("id"));
		    values.put(KEY_MERCHANT_NAME, merchantJSONObject.getString("name"));
		    values.put(KEY_MERCHANT_CAT_ID, merchantJSONObject.getLong("cat_id"));
		    values.put(KEY_MERCHANT_SUBCATEGORY, merchantJSONObject.getString("subcat"));
		    values.put(KEY_MERCHANT_STREET, merchantJSONObject.getString("street"));
		    values.put(KEY_MERCHANT_CITY, merchantJSONObject.getString("city"));
		    values.put(KEY_MERCHANT_ZIP, merchantJSONObject.getString("zip"));
		    values.put(KEY_MERCHANT_COUNTRY, merchantJSONObject.getString("country"));
		    values.put(KEY_MERCHANT_DESCRIPTION, merchantJSONObject.getString("description"));
		    values.put(KEY_MERCHANT_PHONE, merchantJSONObject.getString("phone"));
		    // Latitude and longitude arrive as strings; text that is not a number makes
		    // Float.valueOf throw NumberFormatException, which the JSONException handler does not
		    // catch.
		    values.put(KEY_MERCHANT_LAT, Float.valueOf(merchantJSONObject.getString("latitude")));
		    values.put(KEY_MERCHANT_LON, Float.valueOf(merchantJSONObject.getString("longitude")));
		    values.put(KEY_MERCHANT_ACTIVE, active); 
		    // The service's change time, which getMerchantLastTimestamp hands back to it.
		    values.put(KEY_UPDATED_AT, merchantJSONObject.optLong("updated_at"));

		    // CONFLICT_REPLACE deletes the old row and inserts the new one, so columns not put
		    // here (favourite, email, subcat_id, created_at) go back to their default or null on
		    // every re-import; the call returns the rowid, which equals the JSON id because _id is
		    // INTEGER PRIMARY KEY, or -1 on error.
		    merchant_id = db.insertWithOnConflict(TABLE_MERCHANT, null, values, SQLiteDatabase.CONFLICT_REPLACE);

		    // One link row per merchant, keyed by its id, so a re-import replaces it.
		    ContentValues link = new ContentValues();
		    link.put(KEY_ID, merchant_id);
		    link.put(KEY_MERCHANT_ID, merchant_id);
		    // Only the primary cat_id is linked; the subcategory gets no link row.
		    link.put(KEY_CATEGORY_ID, merchantJSONObject.getLong("cat_id"));
		    db.insertWithOnConflict(TABLE_MERCHANT_CATEGORY, null, link, SQLiteDatabase.CONFLICT_REPLACE);
		    
		} catch (JSONException e) {
		}

		return merchant_id;
	}
	
	/*
	 * creating a category from JSON input
	 */
	public long createCategoryJSON(JSONObject catJSONObject) {
	    	// Stays 0 when a JSON field is missing, so 0 means nothing was written.
	    	long cat_id = 0;

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
		    // The JSON cat_id becomes _id, so importing the same category again replaces its row
		    // rather than adding one.
		    values.put(KEY_ID, catJSONObject.getLong("cat_id"));
		    values.put(KEY_CATEGORY_PARENT, catJSONObject.getLong("parent"));
		    values.put(KEY_CATEGORY_NAME, catJSONObject.getString("catname"));
		    // created_at and updated_at are not supplied, so imported categories keep them null.
		    cat_id = db.insertWithOnConflict(TABLE_CATEGORY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (JSONException e ) {}

		return cat_id;
	}
	
	/**************************************** MERCHANTS TABLE ************************************/
	
	/*
	 * Get a merchant 
	 */
	public Merchant getMerchant(long merchant_id) {
		 ArrayList<Merchant> merchants = new ArrayList<Merchant>();
		// Inner join: a merchant whose cat_id has no matching category row is dropped, so
		// getMerchant returns null even though the merchant row exists.
		String selectQuery = "SELECT "+TABLE_MERCHANT+".*,"+TABLE_CATEGORY+"."+KEY_CATEGORY_NAME+" as category_name FROM " + TABLE_MERCHANT+" JOIN "+TABLE_CATEGORY+" ON "+KEY_MERCHANT_CAT_ID+" = "+TABLE_CATEGORY+"."+KEY_ID+" WHERE "+TABLE_MERCHANT+"."+KEY_ID+" = "+ merchant_id;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
                // The shared reader starts with moveToNext on a fresh cursor at position -1, so
                // the first row is read.
                List<Merchant> result_list = merchantDBResultWithCatName(merchants, cursor);
                cursor.close();
                // _id is the primary key, so at most one row can come back.
                if (!result_list.isEmpty()) {
                    return result_list.get(0);
                }

		return null;
	}

	/*
	 * get all merchants
	 */
	public List<Merchant> getAllMerchants(Collection cat_ids) {
	    // A radius of 0 skips the location filter, so the 0 latitude and longitude are never used.
	    return getAllMerchants(cat_ids, 0, 0, 0);
	}
	
	/*
	 * get all merchants based on a cat and within a certain radius
	 */
	public List<Merchant> getAllMerchants(Collection cat_ids, double lat, double lon, float radius) {

		// Only merchants.* plus the aliased category name are selected, so _id and created_at come
		// from the merchants table alone.
		String selectQuery = "SELECT "+TABLE_MERCHANT+".*,"+TABLE_CATEGORY+"."+KEY_CATEGORY_NAME+" as category_name FROM "+TABLE_MERCHANT+" JOIN "+TABLE_CATEGORY+" ON "+KEY_MERCHANT_CAT_ID+" = "+TABLE_CATEGORY+"."+KEY_ID;
		// An empty collection applies no category filter; cat_ids must not be null, and whatever
		// Tools.joinArray returns for the ids and "," is placed unquoted inside IN (...).
		if (!cat_ids.isEmpty()) {
		    String cat_ids_joined = Tools.joinArray(cat_ids, ",");
		    selectQuery = selectQuery + " WHERE "+KEY_MERCHANT_CAT_ID+" IN ("+cat_ids_joined + ")";
		}
		if (radius > 0) {
		    // PointF x carries latitude and y longitude, the same order calculateDerivedPosition
		    // expects and returns.
		    PointF userPoint = new PointF((float) lat, (float) lon);
		    // Four points at the given radius due north, east, south and west. For a radius of
		    // 1000 m the arc is 1000 / 6371000 ≈ 0.000157 rad ≈ 0.009°, so at latitude 0 north.x ≈
		    // 0.009 and south.x ≈ -0.009.
		    PointF north = calculateDerivedPosition(userPoint, radius, 0); // 0 = north
		    PointF east = calculateDerivedPosition(userPoint, radius, 90); // 90 = east
		    PointF south = calculateDerivedPosition(userPoint, radius, 180); // 180 = south
		    PointF west = calculateDerivedPosition(userPoint, radius, 270); // 270 = west
		    
		    // Filters by a box, not a circle, so merchants near the corners, up to √2 times the
		    // radius away, also pass; the comparisons are strict, so points exactly on an edge are
		    // excluded; WHERE or AND depends on whether the category clause was added.
		    selectQuery = selectQuery + (cat_ids.isEmpty() ? " WHERE " : " AND ")+KEY_MERCHANT_LAT + " > "+String.valueOf(south.x)+" AND "+KEY_MERCHANT_LAT + " < "+String.valueOf(north.x)+" AND "+KEY_MERCHANT_LON+" < "+String.valueOf(east.y)+" AND "+KEY_MERCHANT_LON+" > "+String.valueOf(west.y);
		}

		Log.e(LOG, selectQuery);

        List<Merchant> merchants = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // No selection arguments: every value is already embedded in the SQL text.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to lists
        if (cursor.moveToFirst()) {
            do {
                Merchant merchant = new Merchant();
                merchant.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                merchant.setName(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_NAME)));
                merchant.setCreatedAt(cursor.getString(cursor
                        .getColumnIndex(KEY_CREATED_AT)));
                merchant.setCat_id(cursor.getLong(cursor.getColumnIndex(KEY_MERCHANT_CAT_ID)));
                merchant.setStreet(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_STREET)));
                merchant.setCity(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_CITY)));
                merchant.setZip(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_ZIP)));
                merchant.setCountry(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_COUNTRY)));
                merchant.setDescription(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_DESCRIPTION)));
                merchant.setPhone(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_PHONE)));
                merchant.setLat(cursor.getFloat(cursor
                        .getColumnIndex(KEY_MERCHANT_LAT)));
                merchant.setLon(cursor.getFloat(cursor
                        .getColumnIndex(KEY_MERCHANT_LON)));
                merchant.setActive((cursor.getInt(cursor
                        .getColumnIndex(KEY_MERCHANT_ACTIVE)) > 0));
                merchant.setIsFavourite((cursor.getInt(cursor
                        .getColumnIndex(KEY_MERCHANT_FAVOURITE)) > 0));
                // Reads the alias from the SELECT; this loop and merchantDBResultWithCatName are
                // the only readers that set the category name.
                merchant.setCategoryName(cursor.getString(cursor
                        .getColumnIndex("category_name")));
                merchant.setCreatedAt(cursor.getString(cursor
                        .getColumnIndex(KEY_CREATED_AT)));
                merchant.setUpdatedAt(cursor.getString(cursor
                        .getColumnIndex(KEY_UPDATED_AT)));
                merchant.setEmail(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_EMAIL)));
                merchant.setSubcategory(cursor.getString(cursor
                        .getColumnIndex(KEY_MERCHANT_SUBCATEGORY)));


                merchants.add(merchant);
            } while (cursor.moveToNext());
        }
        cursor.close();

		return merchants;
	}
	
	/**
	 * Reads rows from a query that selects the category_name alias. The cursor must not have been
	 * moved yet, because the loop starts with moveToNext, and the caller must close it. The raw
	 * List types mean callers get an unchecked List back.
	 */
	private List merchantDBResultWithCatName(List merchants
                , Cursor cursor) {
		while (cursor.moveToNext()) {
			Merchant merchant = new Merchant();
			merchant.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
			merchant.setName(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_NAME)));
			merchant.setCreatedAt(cursor.getString(cursor
					.getColumnIndex(KEY_CREATED_AT)));
			merchant.setCat_id(cursor.getLong(cursor.getColumnIndex(KEY_MERCHANT_CAT_ID)));
			merchant.setStreet(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_STREET)));
			merchant.setCity(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_CITY)));
			merchant.setZip(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_ZIP)));
			merchant.setCountry(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_COUNTRY)));
			merchant.setDescription(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_DESCRIPTION)));
			merchant.setPhone(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_PHONE)));
			merchant.setLat(cursor.getFloat(cursor
					.getColumnIndex(KEY_MERCHANT_LAT)));
			merchant.setLon(cursor.getFloat(cursor
					.getColumnIndex(KEY_MERCHANT_LON)));
			merchant.setActive((cursor.getInt(cursor
					.getColumnIndex(KEY_MERCHANT_ACTIVE)) > 0));
        	merchant.setIsFavourite((cursor.getInt(cursor
        			.getColumnIndex(KEY_MERCHANT_FAVOURITE)) > 0));
        	merchant.setCategoryName(cursor.getString(cursor
        			.getColumnIndex("category_name")));
			merchant.setCreatedAt(cursor.getString(cursor
					.getColumnIndex(KEY_CREATED_AT)));
			merchant.setUpdatedAt(cursor.getString(cursor
					.getColumnIndex(KEY_UPDATED_AT)));
			merchant.setEmail(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_EMAIL)));
			merchant.setSubcategory(cursor.getString(cursor
					.getColumnIndex(KEY_MERCHANT_SUBCATEGORY)));


			merchants.add(merchant);
		}
		
		return merchants;
	}

    /**
     * An empty set and the zero radius from the overload return every merchant that has a matching
     * category row.
     */
    public List<Merchant> getAllMerchants()	{
        Collection cat_ids = Collections.emptySet();
        return getAllMerchants(cat_ids);
    }

    /**
     * Computes the point reached from userPoint (x latitude, y longitude, both in degrees) after
     * going range metres along bearing, in degrees clockwise from north, on a sphere. At bearing
     * 90 from latitude 0, cos(course) is 0, so the latitude stays 0 and dlon equals the arc
     * length.
     */
    public static PointF calculateDerivedPosition(PointF userPoint, double range, double bearing)
    {
        double EarthRadius = 6371000; // m

        double latA = Math.toRadians(userPoint.x);
        double lonA = Math.toRadians(userPoint.y);
        // Converts metres into radians of arc on the sphere; for example, 1000 m gives about
        // 0.000157.
        double angularDistance = range / EarthRadius;
        double trueCourse = Math.toRadians(bearing);

        // Destination latitude from the start latitude, the arc and the course; a northward course
        // adds the whole arc.
        double lat = Math.asin( Math.sin(latA) * Math.cos(angularDistance) +
                Math.cos(latA) * Math.sin(angularDistance)
                        * Math.cos(trueCourse) );

        // Longitude change, scaled by cos(latA), so the same range spans more degrees of longitude
        // farther from the equator.
        double dlon = Math.atan2( Math.sin(trueCourse) * Math.sin(angularDistance)
                        * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat) );

        // Wraps sums past the antimeridian: lonA + dlon = π + ε becomes (2π + ε) % 2π - π = -π +
        // ε.
        double lon = ( (lonA + dlon + Math.PI) % (2*Math.PI) ) - Math.PI;

        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);
        // The result is narrowed to float, so its precision is that of PointF.
        return new PointF((float)lat, (float)lon);
    }

	/*
	 * Get all merchants by category name
	 */
	public List<Merchant> getAllMerchantsByCategory(String category_name) {
		List<Merchant> merchants = new ArrayList<Merchant>();
		// Joins through the link table and matches the category by exact name, so every category
		// sharing that name matches, and merchants without a link row are not found even if their
		// cat_id points at the category.
		String selectQuery = "SELECT * FROM " + TABLE_MERCHANT + " td, "
				+ TABLE_CATEGORY + " tg, " + TABLE_MERCHANT_CATEGORY + " tt WHERE tg."
				+ KEY_CATEGORY_NAME + " = ?" + " AND tg." + KEY_ID
				+ " = " + "tt." + KEY_CATEGORY_ID + " AND td." + KEY_ID + " = "
				+ "tt." + KEY_MERCHANT_ID;

		SQLiteDatabase db = this.getReadableDatabase();
		// String.valueOf turns a null name into the text "null", which is then matched literally.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(category_name) });

		// The cast is needed because merchantDBResult works on a raw List.
		merchants = (List<Merchant>) merchantDBResult(merchants, cursor);
		cursor.close();
		return merchants;
	}

	/**
	 * Reader for plain merchant rows: it sets subcat_id but no category name, and reads ids with
	 * getInt. It starts with moveToNext on an unmoved cursor and appends to the list it is given;
	 * the caller must close the cursor.
	 */
	private List merchantDBResult( List merchants ,
            Cursor cursor) {
		while (cursor.moveToNext()) {
            Merchant merchant = new Merchant();
            merchant.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            merchant.setName(cursor.getString(cursor
            .getColumnIndex(KEY_MERCHANT_NAME)));
            merchant.setCreatedAt(cursor.getString(cursor
            .getColumnIndex(KEY_CREATED_AT)));
            merchant.setStreet(cursor.getString(cursor
            .getColumnIndex(KEY_MERCHANT_STREET)));
            merchant.setCity(cursor.getString(cursor
            .getColumnIndex(KEY_MERCHANT_CITY)));
            merchant.setZip(cursor.getString(cursor
            .getColumnIndex(KEY_MERCHANT_ZIP)));
            merchant.setCountry(cursor.getString(cursor
            .getColumnIndex(KEY_MERCHANT_COUNTRY)));
            merchant.setDescription(cursor.getString(cursor
            .getColumnIndex(KEY_MERCHANT_DESCRIPTION)));
            merchant.setPhone(cursor.getString(cursor
            .getColumnIndex(KEY_MERCHANT_PHONE)));
            merchant.setLat(cursor.getFloat(cursor
            .getColumnIndex(KEY_MERCHANT_LAT)));
            merchant.setLon(cursor.getFloat(cursor
            .getColumnIndex(KEY_MERCHANT_LON)));
            merchant.setEmail(cursor.getString(cursor
            .getColumnIndex(KEY_MERCHANT_EMAIL)));
            merchant.setSubcat_id(cursor.getLong(cursor.getColumnIndex(KEY_MERCHANT_SUBCAT_ID)));
            merchant.setActive((cursor.getInt(cursor
                    .getColumnIndex(KEY_MERCHANT_ACTIVE)) > 0));
            merchant.setIsFavourite((cursor.getInt(cursor
                            .getColumnIndex(KEY_MERCHANT_FAVOURITE)) > 0));
            merchant.setCreatedAt(cursor.getString(cursor
                    .getColumnIndex(KEY_CREATED_AT)));
            merchant.setUpdatedAt(cursor.getString(cursor
                    .getColumnIndex(KEY_UPDATED_AT)));
            merchant.setCat_id(cursor.getInt(cursor
                    .getColumnIndex(KEY_MERCHANT_CAT_ID)));
            merchant.setSubcategory(cursor.getString(cursor
                    .getColumnIndex(KEY_MERCHANT_SUBCATEGORY)));
            
            merchants.add(merchant);

		}

		return merchants;

	}

        /*
         * gets all favourite merchants
         */
        public List<Merchant> getFavouriteMerchants() {
            ArrayList<Merchant> merchants = new ArrayList<Merchant>();
            // Matches rows that setFavouriteMerchant set to 1; the 0 default excludes every other
            // row.
            String selectQuery = "SELECT * FROM " + TABLE_MERCHANT + " WHERE "+KEY_MERCHANT_FAVOURITE + " > 0";

            Log.e(LOG, selectQuery);
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // The rows are appended into merchants itself, so the return value is not needed.
            merchantDBResult(merchants, cursor);
            cursor.close();
            return merchants;
        }

        /*
         * returns count of all merchants
         */
    public int getMerchantCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        // Counts by loading every row and asking the cursor for its size; an empty table gives 0.
        String countQuery = "SELECT * FROM " + TABLE_MERCHANT;

        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

        /**
         * Returns the latest updated timestamp of all merchants currently stored in the DB
         */
        public long getMerchantLastTimestamp() {
            SQLiteDatabase db = this.getReadableDatabase();
            String countQuery = "SELECT MAX(updated_at) FROM " + TABLE_MERCHANT;

            Cursor cursor = db.rawQuery(countQuery, null);
            // After moveToFirst the position is 0, so getPosition() selects column 0, which is the
            // single MAX value.
            cursor.moveToFirst();
            long maxUpdatedAt = cursor.getLong(cursor.getPosition());
            cursor.close();

            return maxUpdatedAt;
        }

	/*
	 * updated a merchant
	 */
	public int updateMerchant(Merchant merchant) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Every field except favourite and subcategory is written, so a merchant's favourite flag
		// survives this update.
		values.put(KEY_MERCHANT_NAME, merchant.getName());
		values.put(KEY_MERCHANT_CAT_ID, merchant.getCat_id());
		values.put(KEY_MERCHANT_STREET, merchant.getStreet());
		values.put(KEY_MERCHANT_CITY, merchant.getCity());
		values.put(KEY_MERCHANT_ZIP, merchant.getZip());
		values.put(KEY_MERCHANT_COUNTRY, merchant.getCountry());
		values.put(KEY_MERCHANT_DESCRIPTION, merchant.getDescription());
		values.put(KEY_MERCHANT_PHONE, merchant.getPhone());
		values.put(KEY_MERCHANT_LAT, merchant.getLat());
		values.put(KEY_MERCHANT_LON, merchant.getLon());
		values.put(KEY_MERCHANT_EMAIL, merchant.getEmail());
		values.put(KEY_MERCHANT_SUBCAT_ID, merchant.getSubcat_id());
		values.put(KEY_MERCHANT_ACTIVE, merchant.getActive());
		values.put(KEY_CREATED_AT, merchant.getCreatedAt());
		values.put(KEY_UPDATED_AT, merchant.getUpdatedAt());
		
		// A merchant without a creation time gets the current local time in "yyyy-MM-dd HH:mm:ss".
		if (merchant.getCreatedAt() == null) values.put(KEY_CREATED_AT, getDateTime());

		// updating row
		return db.update(TABLE_MERCHANT, values, KEY_ID + " = ?",
				new String[] { String.valueOf(merchant.getId()) });
	}

        /*
         * updates a favourite merchant
         */
        public int setFavouriteMerchant(Merchant merchant) {

            SQLiteDatabase db = this.getWritableDatabase();

            // Returns 1 as soon as the statement has run, whether or not any row matched; the row
            // is chosen by merchant.get_id(), not getId().
            if (db != null) {
                // %d writes the flag as 0 or 1 and the id straight into the SQL text.
                String query = String.format(
                        "UPDATE %s SET %s = %d WHERE %s = %d",
                        TABLE_MERCHANT,
                        KEY_MERCHANT_FAVOURITE,
                        (merchant.getIsFavourite() ? 1 : 0),
                        KEY_ID,
                        merchant.get_id()
                );
                db.execSQL(query);
                return 1;
            }

            return 0;
        }
	/*
	 * delete a merchant
	 */
	public void deleteMerchant(long merchant_id) {
		// Removes only the merchants row; the link row for that merchant stays in
		// merchants_categories.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_MERCHANT, KEY_ID + " = ?",
				new String[] { String.valueOf(merchant_id) });
	}

	/**************************************** CATEGORIES TABLE ************************************/

	/*
	 * creating a category
	 */
	public long createCategory(Category category) {
		// No _id is given, so SQLite assigns the next rowid; the return is that id, or -1 if the
		// insert fails.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CATEGORY_NAME, category.getCatname());
		values.put(KEY_CATEGORY_PARENT, category.getParent());
		// Both timestamps get the same current local time string.
		values.put(KEY_CREATED_AT, getDateTime());
		values.put(KEY_UPDATED_AT, getDateTime());

		// insert row
		long category_id = db.insert(TABLE_CATEGORY, null, values);

		return category_id;
	}

	/*
	 * get all category
	 */
	public List<Category> getAllCategorys() {
		// An empty table skips the loop and returns an empty list.
		List<Category> cats = new ArrayList<Category>();
		String selectQuery = "SELECT * FROM " + TABLE_CATEGORY;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to lists
		if (cursor.moveToFirst()) {
			do {
				Category cat = new Category();
				cat.set_id(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
				cat.setCatname(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)));
				cat.setParent(cursor.getLong(cursor.getColumnIndex(KEY_CATEGORY_PARENT)));

				cats.add(cat);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return cats;
	}

	/*
	 * updating a category
	 */
	public int updateCategory(Category category) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CATEGORY_NAME, category.getCatname());
		values.put(KEY_CATEGORY_PARENT, category.getParent());
		// created_at is overwritten with the current time on every update, just like updated_at.
		values.put(KEY_CREATED_AT, getDateTime());
		values.put(KEY_UPDATED_AT, getDateTime());

		// updating row
		return db.update(TABLE_CATEGORY, values, KEY_ID + " = ?",
				new String[] { String.valueOf(category.get_id()) });
	}

	/*
	 * Deleting a category
	 */
	public void deleteCategory(Category category, boolean should_delete_category_merchants) {
		SQLiteDatabase db = this.getWritableDatabase();

		// before deleting category
		// check if merchants under this category should also be deleted
		if (should_delete_category_merchants) {
			// get all merchants under this category
			List<Merchant> allCategoryMerchants = getAllMerchantsByCategory(category.getCatname());

			// delete all merchants
			for (Merchant merchant : allCategoryMerchants) {
				// delete merchant
				deleteMerchant(merchant.getId());
			}
		}

		// now delete the category
		db.delete(TABLE_CATEGORY, KEY_ID + " = ?",new String[] { String.valueOf(category.get_id()) });
	}

	/**************************************** DATABASE HELPERS *******************************************/

    public void closeDB() {
        // getReadableDatabase opens the database if it is closed, then this closes it; the next
        // get*Database call reopens it on the same instance.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    @Override
    public synchronized void close() {
        // Closes the connection and then lets SQLiteOpenHelper release it; the static instance
        // stays, so later calls reopen the database.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            db.close();
            super.close();
        }
    }

	/**
	 * get datetime
	 * */
	private String getDateTime() {
		// A new formatter on each call avoids sharing one SimpleDateFormat between threads; it
		// formats the current time in the default time zone as "yyyy-MM-dd HH:mm:ss".
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

}
