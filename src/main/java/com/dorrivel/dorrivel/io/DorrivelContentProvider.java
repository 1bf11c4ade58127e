package com.dorrivel.dorrivel.io;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;

/**
 * Exposes the Dorrivel SQLite tables through content URIs. Each URI pattern selects one table; the
 * caller supplies selection and selection arguments, which go straight to SQLite.
 */
public class DorrivelContentProvider extends ContentProvider {
	
	private static final String TAG = "DorrivelContentProvider";

	//***********************************************************************
	// The integer values defined below are used as data matchers to verify
	// the requested data.
	//***********************************************************************
	// WIMessage table integer VALUES
	private static final int MESSAGES = 0;
	/**
	 * Match codes need only be distinct. Their order carries no meaning, which is why 11 sits
	 * among the message codes.
	 */
	private static final int GET_MESSAGE_ORDERBY_ID_DESC = 1;
	private static final int GET_MESSAGE_ORDERBY_ID_ASC  = 2;
	private static final int MESSAGE_WITHOUT_ENTERPRISE_INFOR = 11;
	// Comment table integer VALUE
	private static final int COMMENT = 3;
	// Enterprise table integer VALUE
	private static final int ENTERPRISE = 4;
	// Tag table integer VALUE
	private static final int ENTERPRISE_TAG = 5;
	// RelationEnterpriseTag table integer VALUE
	private static final int RELATION_ENTERPRISE_TAG = 6;
	// favorite message table integer VALUE
	private static final int FAVORITE_MESSAGE = 7;
	// SystemNotice table integer VALUE
	private static final int SYSTEM_NOTICE = 8;
	// PictureServer table integer VALUE
	private static final int IMAGE_SERVER = 9;
	// Gateway table integer VALUE
	private static final int GATEWAY = 10;
	// Catalog table integer VALUE
	private static final int CATALOG = 12;
	// Picture table integer VALUE
	private static final int PICTURE = 13;


	/**
	 * The number of messages that shall be loaded each time the user
	 * requests new messages.
	 */
	private static final Integer DEFAULT_LOAD_ITEMS = 25;

	/**
	 * URI matcher to identify incoming URIs
	 */
	private static final UriMatcher sUriMatcher;
	static {
		// NO_MATCH makes unknown URIs return -1. In delete, insert and update that matches no
		// case, so nothing is written but observers are still notified.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "messages", MESSAGES);
		// "messages/#" pages forward from an offset, while "messages_desc/#" loads the first N
		// rows. The number means something different in each.
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "messages/#", GET_MESSAGE_ORDERBY_ID_ASC);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "messages_desc/#", GET_MESSAGE_ORDERBY_ID_DESC);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "comment", COMMENT);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "enterprise", ENTERPRISE);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "enterprise_tag", ENTERPRISE_TAG);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "relation_enterprise_tag", RELATION_ENTERPRISE_TAG);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "favorite", FAVORITE_MESSAGE);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "notice", SYSTEM_NOTICE);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "imageserver", IMAGE_SERVER);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "gateway", GATEWAY);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "messagesWithoutEnterpriseInfor", MESSAGE_WITHOUT_ENTERPRISE_INFOR);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "category", CATALOG);
		sUriMatcher.addURI(DorrivelContentURI.AUTHORITY, "picture", PICTURE);
	}

	//***********************************************************************
	// Dorrivel database instance
	//***********************************************************************
	private DorrivelDB mDatabase = null;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Opens the database object in "write" mode.
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		int count = 0;
		DorrivelDebug.Log(TAG, "delete uri[" + uri + "]");
		// FAVORITE_MESSAGE, "messages/#" and MESSAGE_WITHOUT_ENTERPRISE_INFOR have no case here, so deleting through them
		// removes nothing and returns 0. "messages_desc/#" deletes from WIMessage, and its number
		// is ignored.
		switch(sUriMatcher.match(uri)) {
		case MESSAGES:
		case GET_MESSAGE_ORDERBY_ID_DESC:
			count = db.delete(
				"WIMessage",
				selection,
				selectionArgs);
			break;
		case COMMENT:
			count = db.delete(
				"Comment",
				selection,
				selectionArgs);
			break;
		case ENTERPRISE:
			count = db.delete(
				"Enterprise",
				selection,
				selectionArgs);
			break;
		case ENTERPRISE_TAG:
			count = db.delete(
				"Tag",
				selection,
				selectionArgs);
			break;
		case RELATION_ENTERPRISE_TAG:
			count = db.delete(
				"RelationEnterpriseTag",
				selection,
				selectionArgs);
			break;
		case SYSTEM_NOTICE:
			count = db.delete(
				"SystemMessages", 
				selection, 
				selectionArgs);
			break;
		case IMAGE_SERVER:
			count = db.delete(
				"PictureServer", 
				selection, 
				selectionArgs);
			break;
		case GATEWAY:
			count = db.delete(
				"Gateway", 
				selection, 
				selectionArgs);
			break;
		case CATALOG:
			count = db.delete(
					"Catalog",
					selection,
					selectionArgs);
			break;
		case PICTURE:
			count = db.delete(
					"Picture",
					selection,
					selectionArgs);
			break;
		}
		// Notifies observers registered against this provider that the data
		// changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		// Opens the database object in "write" mode.
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		long rowID = 0;
		DorrivelDebug.Log(TAG, "insert uri[" + uri + "]");
		// Validates the incoming URIs.
		switch(sUriMatcher.match(uri)) {
		// A message is upserted by MessageId instead of inserted blindly. The stored favorite flag
		// is kept, and the owner bits are OR-ed. For example, stored owner 1 and incoming 2 are
		// saved as 3.
		case MESSAGES: {
			String projection[] = {
				"_id",
				"MessageId",
				"FavoriteFlag",
				"MessageOwner" };
			Cursor c = db.query(
				"WIMessage", // table
				projection, //columns
				"MessageId=?", // selection
				new String[] { contentValues.getAsString("MessageId") }, // selection args
				null, // group by
				null, // having
				null); // sort order
			// An empty cursor means MessageId is new. Its close happens in this branch because the
			// else branch closes and returns early.
			if(c.getCount() <= 0) {
				rowID = db.insert(
					"WIMessage", // table
					null, // nullColumnHack
					contentValues); // values
				c.close();
			} else {
				// Already exists.
				c.moveToFirst();
				// Retrieves the 'favoriteFlag'
				contentValues.put(
					"FavoriteFlag", 
					c.getInt(c.getColumnIndex("FavoriteFlag")));
				// Retrieves the 'MessageOwner'
				contentValues.put(
					"MessageOwner", 
					c.getInt(c.getColumnIndex("MessageOwner")) 
					| contentValues.getAsInteger("MessageOwner"));
				c.close();
				db.update(
					"WIMessage", 
					contentValues, 
					"MessageId=?",
					new String[] { contentValues.getAsString("MessageId") });
				// Notifies observers registered against this provider that the data
				// changed.
				getContext().getContentResolver().notifyChange(uri, null);
				// On update the URI is returned without a row id, since update yields no new row.
				return uri;
			}
			break;
		}
		case COMMENT:
			rowID = db.insert(
				"Comment", 
				null, 
				contentValues);
			break;
		case ENTERPRISE:
			rowID = db.insert(
				"Enterprise", 
				null, 
				contentValues);
			break;
		case ENTERPRISE_TAG:
			rowID = db.insert(
				"Tag", 
				null, 
				contentValues);
			break;
		case RELATION_ENTERPRISE_TAG:
			rowID = db.insert(
				"RelationEnterpriseTag", 
				null, 
				contentValues);
			break;
		case SYSTEM_NOTICE:
			rowID = db.insert(
				"SystemMessages", 
				null, 
				contentValues);
			break;
		case CATALOG:
			rowID = db.insert(
					"Catalog", 
					null, 
					contentValues);
				break;
		case PICTURE:
			rowID = db.insert(
					"Picture",
					null,
					contentValues);
				break;
		}
		// Ensures the URI returned includes the ID of the newly added row,
		// if the database insert was successful.
		if (rowID > 0) {
			// For example, ".../comment" with row 7 becomes ".../comment/7".
			uri = ContentUris.withAppendedId(uri, rowID);
			// Notifies observers registered against this provider that the data
			// changed.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return uri;
	}

	@Override
	public boolean onCreate() {
		mDatabase = new DorrivelDB(getContext());
		return true;
	}

	@Override
	public Cursor query(
		Uri uri,
		String[] projection,
		String selection,
		String[] selectionArgs,
		String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String strLimit = null;
		
		switch(sUriMatcher.match(uri)) {
		case GET_MESSAGE_ORDERBY_ID_DESC:
		{
			// A cross join with no join condition pairs every message with every enterprise row.
			// The caller's selection must relate the two tables.
			qb.setTables("WIMessage cross join Enterprise");
			/*
			 * Loads the first N rows, N being taken from the URI.
			 */
			Integer limitCount = Integer.parseInt(uri.getPathSegments().get(1));
			// "0,N" is SQLite's offset,count form, so 40 gives the first 40 rows.
			strLimit = "0," + limitCount.toString();
			break;
		}
		case MESSAGES:
		{
			qb.setTables("WIMessage cross join Enterprise");
			// With no offset, the first 25 rows are loaded.
			strLimit = DEFAULT_LOAD_ITEMS.toString();
			break;
		}
		case GET_MESSAGE_ORDERBY_ID_ASC:
		{
			qb.setTables("WIMessage cross join Enterprise");
			// The number is an offset, so 50 gives "50,25", meaning rows 51 to 75.
			Integer start = Integer.parseInt(uri.getPathSegments().get(1));
			strLimit =
				start.toString()
				+ "," + DEFAULT_LOAD_ITEMS.toString();
			break;
		}
		case COMMENT:
			qb.setTables("Comment");
			break;
		case ENTERPRISE:
			qb.setTables("Enterprise");
			break;
		case ENTERPRISE_TAG:
			qb.setTables("Tag");
			break;
		case RELATION_ENTERPRISE_TAG:
			qb.setTables("RelationEnterpriseTag");
			break;
		case FAVORITE_MESSAGE:
			qb.setTables("WIMessage");
			break;
		case SYSTEM_NOTICE:
			qb.setTables("SystemMessages");
			break;
		case IMAGE_SERVER:
			qb.setTables("PictureServer");
			break;
		case GATEWAY:
			qb.setTables("Gateway");
			break;
		case MESSAGE_WITHOUT_ENTERPRISE_INFOR:
		{
			qb.setTables("WIMessage left join Enterprise ON WIMessage.[EnterpriseId]=Enterprise.[EnterpriseId]");
			// The returned string is discarded, so this call has no effect on the query.
			SQLiteQueryBuilder.buildQueryString(
				true, 
				qb.getTables(),
				projection,
				selection,
				null,
				null,
				null,
				null);
			break;
		}
		case CATALOG:
			qb.setTables("Catalog");
			break;
		case PICTURE:
			qb.setTables("Picture");
			break;
		// For an unmatched URI no table is set, and qb.query is still called below.
		default:
			DorrivelDebug.Log(TAG, "query default " + sUriMatcher.match(uri));
			break;
		}
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		// Retrieves the data from the database.
		Cursor c = qb.query(
			db,
			projection,
			selection,
			selectionArgs,
			null,
			null,
			sortOrder,
			strLimit);
		DorrivelDebug.Log(TAG, "query strLimit[" + strLimit + "] count[" + c.getCount() + "]");
		// Registers the cursor to watch for changes at the requested URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(
		Uri uri, 
		ContentValues values, 
		String selection,
		String[] selectionArgs) {
		int count = 0;
		// Opens the database object in "write" mode.
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		// Update has no case for either numbered message URI, the favorite URI, the image server
		// URI or the gateway URI. Those return 0.
		switch(sUriMatcher.match(uri)) {
		// We don't offer a way to update a specific message. 
		case MESSAGES:
			count = db.update(
				"WIMessage", 
				values, 
				selection, 
				selectionArgs);
			break;
		case COMMENT:
			count = db.update(
				"Comment",
				values,
				selection,
				selectionArgs);
			break;
		case ENTERPRISE:
			count = db.update(
				"Enterprise", 
				values, 
				selection, 
				selectionArgs);
			break;
		case ENTERPRISE_TAG:
			count = db.update(
				"Tag", 
				values, 
				selection, 
				selectionArgs);
			break;
		case RELATION_ENTERPRISE_TAG:
			count = db.update(
				"RelationEnterpriseTag", 
				values, 
				selection, 
				selectionArgs);
			break;
		case SYSTEM_NOTICE:
			count = db.update(
				"SystemMessages", 
				values, 
				selection, 
				selectionArgs);
			break;
		case CATALOG:
			count = db.update(
					"Catalog", 
					values, 
					selection, 
					selectionArgs);
				break;
		case PICTURE:
			count = db.update(
					"Picture", 
					values, 
					selection, 
					selectionArgs);
				break;
		}
		DorrivelDebug.Log(TAG, "update uri[" + uri + "]");
		// Notifies observers registered against this provider that the data
		// changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
		throws OperationApplicationException {
		// One outer transaction wraps every operation, so the batch commits together. An exception
		// before setTransactionSuccessful rolls back all of it.
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		db.beginTransaction();
		ContentProviderResult[] result;
		try {
			// The base implementation calls back into insert, update and delete, which reuse this
			// same writable database.
			result = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}
}
