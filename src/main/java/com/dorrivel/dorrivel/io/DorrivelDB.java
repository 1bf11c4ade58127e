package com.dorrivel.dorrivel.io;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrivel.dorrivel.R;
import com.dorrivel.dorrivel.net.DorrivelIPAddress;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.EnterpriseBusinessCard;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.EnterpriseTag;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WICatalogItem;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIEUnReadMsgCountItem;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIEnterprise;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WINewsComment;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIPictureItem;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Local SQLite store for gateways, picture servers, enterprises, messages, comments, tags,
 * catalogs and pictures. Each public method opens its own database handle and closes it before
 * returning.
 */
public class DorrivelDB extends SQLiteOpenHelper {
	private static final String TAG = "DorrivelDB";
	private static final String NAME = "dorrivel.db";
	/**
	 * Any change to this number runs onUpgrade on existing installs. That drops every table,
	 * clears the stored user info, and recreates empty tables. No data is carried over.
	 */
	private static final int VERSION = 9;
	
	private Context mContext = null;
	
	private static final String CREATE_TABLE_GATEWAY 		= "CREATE TABLE Gateway(_id INTEGER PRIMARY KEY AUTOINCREMENT,Ip VARCHAR(20),Port INTEGER)";
	private static final String CREATE_TABLE_PIC_SERVER 	= "CREATE TABLE PictureServer(_id INTEGER PRIMARY KEY AUTOINCREMENT,Ip VARCHAR(20),Port INTEGER)";
	
	private static final String CREATE_TABLE_ENTERPRISE			= "CREATE TABLE Enterprise(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
																+ "EnterpriseId INTEGER,"		// EnterpriseId
																+ "LogoUrl VARCHAR(32),"		// LogoUrl
																+ "LogoImage VARCHAR(128),"		// LogoImage
																+ "HomePage VARCHAR(128),"		// HomePage
																+ "EnterpriseName VARCHAR(64),"	// EnterpriseName
																+ "Subscribed INTEGER,"			// Subscribed
																+ "ServerName VARCHAR(8),"		// ServerName
																+ "ListenerCount INTEGER,"		// ListenerCount
																+ "CatalogId INTEGER,"			// CatalogId
																+ "Verified INTEGER,"			// Verified
																+ "OrderId INTEGER,"			// OrderId
																+ "Tel VARCHAR(16),"			// Tel
																+ "Address VARCHAR(256),"		// Address
																+ "Desc VARCHAR(256),"			// Desc
																+ "MessageCount INTEGER,"		// MessageCount
																+ "EnterpriseOwner INTEGER,"	// EnterpriseOwner
																+ "EnterpriseIndex INTEGER," 	// eIndex
																+ "GroupChangeFlag INTEGER," 	// GroupChangeFlag
																+ "UnreadMsgCount INTEGER," 	// UnreadMsgCount
																+ "EnterpriseGrade REAL," 		// EnterpriseGrade
																+ "EnterpriseIsClosed INTEGER," 		// EnterpriseIsClosed
																+ "NotificationState INTEGER," 			// NotificationState
																+ "EnterpriseIsSuperAdmin INTEGER)";	// EnterpriseIsSuperAdmin
	private static final String CREATE_TABLE_WIMESSAGE 		= "CREATE TABLE WIMessage(_id INTEGER PRIMARY KEY,"
																+ "EnterpriseId INTEGR,"	// EId
																+ "MessageId INTEGER,"		// MId
																+ "MessageContent VARCHAR(256)," 	// Content
																+ "PictureUrl VARCHAR(128)," 		// PictureUrl
																+ "PicturePath VARCHAR(128)," 		// PicturePath
																+ "VedioPreview VARCHAR(128)," 	// VedioPreview
																+ "VedioUrl VARCHAR(128)," 		// VedioUrl 
																+ "ReleaseTime INTEGER," 			// ReleaseTime
																+ "ExpireFlag INTEGER," 			// ExpireFlag
																+ "StartTime INTEGER," 			// StartTime
																+ "EndTime INTEGER," 				// EndTime
																+ "NewMessageFlag INTEGER," 		// NewMessageFlag
																+ "CommentNum INTEGER," 			// CommentNum
																+ "FavoriteFlag INTEGER," 			// FavoriteFlag
																+ "FavoriteNum INTEGER," 			// FavoriteNum
																+ "IsSuccession INTEGER," 			// IsSuccession
																+ "MessageOwner INTEGER," 			// MessageOwner
																+ "MessageSender VARCHAR(32))"; 	// MessageSender
	private static final String CREATE_TABLE_COMMENT			= "CREATE TABLE Comment(_id INTEGER PRIMARY KEY,"	
																+ "EnterpriseId INTEGER,"	// EnterpriseId
																+ "MessageId INTEGER,"	// MessageId
																+ "CommentId INTEGER,"	// CommentId
																+ "CommentContent VARCHAR(256),"	// CommentContent
																+ "ReplyCommentId INTEGER,"	// ReplyCommentId
																+ "CommentState INTEGER,"	// CommentState
																+ "CommentVersion INTEGER,"	// CommentVersion
																+ "IsAnonymous INTEGER,"	// IsAnonymous
																+ "Nickname VARCHAR(16),"	// Nickname
																+ "CommmentOwner INTEGER,"	// CommmentOwner
																+ "CommentTime INTEGER,"	// CommentTime
																+ "ReplyNickname VARCHAR(16),"	// ReplyNickname
																+ "ReplyContent VARCHAR(256),"	// ReplyContent
																+ "IsSuccession INTEGER)";	// IsSuccession
	private static final String CREATE_TABLE_TAG				= "CREATE TABLE Tag(_id INTEGER PRIMARY KEY,Id INTEGER,Text VARCHAR(16))";
	private static final String CREATE_TABLE_RELATION_ENTERPRISE_TAG	= "CREATE TABLE RelationEnterpriseTag(_id INTEGER PRIMARY KEY,EnterpriseId INTEGER,Id INTEGER)";
	private static final String CREATE_TABLE_SYSTEM_MESSAGES	= "CREATE TABLE SystemMessages(_id INTEGER PRIMARY KEY,"
																+ "NoticePriority INTEGER,"
																+ "NoticeType INTEGER,"
																+ "NoticeContent TEXT,"
																+ "NoticeTime INTEGER,"
																+ "MId INTEGER,"
																+ "EId INTEGER,"
																+ "CId INTEGER,"
																+ "sid INTEGER,"
																+ "IsDone INTEGER)";
	private static final String CREATE_TABLE_CATALOG			= "CREATE TABLE Catalog(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
																+ "CatalogId INTEGER,"
																+ "Name VARCHAR(32),"
																+ "Pic VARCHAR(128),"
																+ "OrderId INTEGER,"
																+ "ServiceCount INTEGER)";
	private static final String CREATE_TABLE_PICTURE			= "CREATE TABLE Picture(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
																+ "EnterpriseId INTEGER,"
																+ "PictureUrl VARCHAR(128),"
																+ "PictureId INTEGER,"
																+ "PictureOwner INTEGER)";
	
	private static final String DROP_TABLE_GATEWAY 			= "DROP TABLE IF EXISTS Gateway";
	private static final String DROP_TABLE_PIC_SERVER			= "DROP TABLE IF EXISTS PictureServer";
	private static final String DROP_TABLE_ENTERPRISE			= "DROP TABLE IF EXISTS Enterprise";
	private static final String DROP_TABLE_WIMESSAGE			= "DROP TABLE IF EXISTS WIMessage";
	private static final String DROP_TABLE_COMMENT				= "DROP TABLE IF EXISTS Comment";
	private static final String DROP_TABLE_TAG					= "DROP TABLE IF EXISTS Tag";
	private static final String DROP_TABLE_RELATION_ENTERPRISE_TAG	= "DROP TABLE IF EXISTS RelationEnterpriseTag";
	private static final String DROP_TABLE_SYSTEM_MESSAGES		= "DROP TABLE IF EXISTS SystemMessages";
	private static final String DROP_TABLE_CATALOG				= "DROP TABLE IF EXISTS Catalog";
	private static final String DROP_TABLE_PICTURE				= "DROP TABLE IF EXISTS Picture";

	public static final String TABLE_GATEWAY 				= "Gateway";
	public static final String TABLE_PICTURE_SERVER 		= "PictureServer";
	public static final String TABLE_ENTERPRISE 			= "Enterprise";
	public static final String TABLE_WIMESSAGE 				= "WIMessage";
	public static final String TABLE_COMMENT 				= "Comment";
	public static final String TABLE_ENTERPRISE_TAG 		= "Tag";
	public static final String TABLE_RELATION_ENTERPRISE_TAG	= "RelationEnterpriseTag";
	public static final String TABLE_SYSTEM_MESSAGES 		= "SystemMessages";
	public static final String TABLE_CATALOG 				= "Catalog";
	public static final String TABLE_PICTURE 				= "Picture";
	
	public static final String FIELD_ID 				= "_id";
	public static final String FIELD_IP 				= "Ip";
	public static final String FIELD_PORT 				= "Port";
	public static final String FIELD_NOTICE_PRIORITY 	= "NoticePriority";
	public static final String FIELD_NOTICE_TYPE 		= "NoticeType";
	public static final String FIELD_NOTICE_CONTENT 	= "NoticeContent";
	public static final String FIELD_NOTICE_TIME 		= "NoticeTime";
	public static final String FIELD_NOTICE_MESSAGEID 	= "MId";
	public static final String FIELD_NOTICE_ENTERPIRSEID 	= "EId";
	public static final String FIELD_NOTICE_COMMENTID 	= "CId";
	public static final String FIELD_NOTICE_SID 		= "sid";
	public static final String FIELD_NOTICE_IS_DONE 	= "IsDone";
	
	public static final String FIELD_ENTERPRISE_ID 				= "EnterpriseId";
	public static final String FIELD_LOGO_URL 					= "LogoUrl";
	public static final String FIELD_LOGO_IMAGE 				= "LogoImage";
	public static final String FIELD_HOME_PAGE 					= "HomePage";
	public static final String FIELD_ENTERPRISE_NAME 			= "EnterpriseName";
	public static final String FIELD_SUBSCRIBED 				= "Subscribed";
	public static final String FIELD_SERVER_NAME 				= "ServerName";
	public static final String FIELD_LISTENER_COUNT 			= "ListenerCount";
	public static final String FIELD_CATALOG_ID 				= "CatalogId";
	public static final String FIELD_VERIFIED 					= "Verified";
	public static final String FIELD_ORDER_ID 					= "OrderId";
	public static final String FIELD_ENTERPRISE_TEL 			= "Tel";
	public static final String FIELD_ENTERPRISE_ADDRESS 		= "Address";
	public static final String FIELD_ENTERPRISE_DESC 			= "Desc";
	public static final String FIELD_ENTERPRISE_MSG_COUNT 		= "MessageCount";
	public static final String FIELD_ENTERPRISE_OWNER 			= "EnterpriseOwner";
	public static final String FIELD_ENTERPRISE_INDEX 			= "EnterpriseIndex";
	public static final String FIELD_GROUP_CHANGED 				= "GroupChangeFlag";
	public static final String FIELD_UNREAD_MSG_COUNT			= "UnreadMsgCount";
	public static final String FIELD_ENTERPRISE_GRADE 			= "EnterpriseGrade";
	public static final String FIELD_SERVICE_IS_CLOSED 			= "EnterpriseIsClosed";
	public static final String FIELD_NOTIFICATION_STATE 		= "NotificationState";
	public static final String FIELD_SERVICE_IS_ADMIN 			= "EnterpriseIsSuperAdmin";
	
	public static final String FIELD_MESSAGE_ID 		= "MessageId";
	public static final String FIELD_MESSAGE_CONTENT 	= "MessageContent";
	public static final String FIELD_PICTURE_URL 		= "PictureUrl";
	public static final String FIELD_PICTURE_PATH 		= "PicturePath";
	public static final String FIELD_VIDEO_PREVIEW 		= "VedioPreview";
	public static final String FIELD_VIDEO_URL 			= "VedioUrl";
	public static final String FIELD_RELEASE_TIME 		= "ReleaseTime";
	public static final String FIELD_EXPIRE_FLAG 		= "ExpireFlag";
	public static final String FIELD_START_TIME 		= "StartTime";
	public static final String FIELD_END_TIME 			= "EndTime";
	public static final String FIELD_NEW_MESSAGE_FLAG 	= "NewMessageFlag";
	public static final String FIELD_COMMENT_NUM 		= "CommentNum";
	public static final String FIELD_FAVORITE_FLAG 		= "FavoriteFlag";
	public static final String FIELD_FAVORITE_NUM 		= "FavoriteNum";
	public static final String FIELD_MESSAGE_IS_SUCCESSION = "IsSuccession";
	public static final String FIELD_MESSAGE_OWNER 		= "MessageOwner";
	public static final String FIELD_MESSAGE_SENDER 	= "MessageSender";
	
	public static final String FIELD_COMMENT_ID 		= "CommentId";
	public static final String FIELD_COMMENT_CONTENT 	= "CommentContent";
	public static final String FIELD_REPLY_COMMENT_ID 	= "ReplyCommentId";
	public static final String FIELD_COMMENT_STATE 		= "CommentState";
	public static final String FIELD_COMMENT_VERSION 	= "CommentVersion";
	public static final String FIELD_COMMENT_IS_ANONYMOUS 	= "IsAnonymous";
	public static final String FIELD_COMMENT_NICKNAME 		= "Nickname";
	public static final String FIELD_COMMENT_OWNER 			= "CommmentOwner";
	public static final String FIELD_COMMENT_TIME 			= "CommentTime";
	public static final String FIELD_REPLY_NICK_NAME 		= "ReplyNickname";
	public static final String FIELD_REPLY_CONTENT 			= "ReplyContent";
	public static final String FIELD_COMMENT_IS_SUCCESSION 	= "IsSuccession";
	
	public static final String FIELD_TAG_ID 			= "Id";
	public static final String FIELD_TAG_TEXT 			= "Text";
	
	public static final String FIELD_CATALOG_NAME 			= "Name";
	public static final String FIELD_CATALOG_PICTURE_URL 	= "Pic";
	public static final String FIELD_CATALOG_ORDER_ID 		= "OrderId";
	public static final String FIELD_CATALOG_SERVICE_COUNT 	= "ServiceCount";
	
	public static final String FIELD_PICTURE_OWNER 			= "PictureOwner";
	public static final String FIELD_PICTURE_ID 			= "PictureId";
	
	public static final String FIELD_IS_NEW 				= "IsNew";
	
	/**
	 * Picture owner bits. Picture rows are filtered with a bitwise AND, so these values must stay
	 * distinct powers of two.
	 */
	public static final int PICTURE_OWNER_ENTERPRISE 		= 0x01;
	public static final int PICTURE_OWNER_PERSON 			= 0x02;
	
	/**
	 * Message owner bits. One row can belong to several lists at once, and clearWiMessageOwner
	 * removes a single bit without touching the others.
	 */
	public static final int MESSAGE_OWNER_FAVORITE 			= 0x01;
	public static final int MESSAGE_OWNER_COMPANY			= 0x02;
	public static final int MESSAGE_OWNER_HOMEPAGE 			= 0x04;
	/**
	 * This is the union of the three bits above: 0x01 | 0x02 | 0x04 = 0x07.
	 */
	public static final int MESSAGE_OWNER_SET 				= 0x07;
	
	/**
	 * Comment owner bits. insertComment ORs the owner into CommmentOwner, so a comment keeps every
	 * list it was ever stored for.
	 */
	public static final int COMMENT_OWNER_OTHER 		= 0x01;
	public static final int COMMENT_OWNER_MY_COMMENT 	= 0x02;
	public static final int COMMENT_OWNER_REPLY_ME 		= 0x04;
	
	/**
	 * Enterprise owner bits. An enterprise row shared by several lists carries the OR of their
	 * bits, for example SUBSCRIBED | FAVORITE = 0x11.
	 */
	public static final int ENTERPRISE_OWNER_SUBSCRIBED 		= 0x01;
	public static final int ENTERPRISE_OWNER_WI_SQUARE 			= 0x02;
	public static final int ENTERPRISE_OWNER_BUSINESS_CARD		= 0x04;
	public static final int ENTERPRISE_OWNER_SEARCH 			= 0x08;
	public static final int ENTERPRISE_OWNER_FAVORITE 			= 0x10;
	public static final int ENTERPRISE_OWNER_MY_SERVICE 		= 0x20;
	
	public DorrivelDB(Context context) {
		super(context, NAME, null, VERSION);
		mContext = context;
		DorrivelDebug.Log(TAG, "DorrivelDB");
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		DorrivelDebug.Log(TAG, "onCreate");
		// All tables are created in one transaction. On an SQLException the transaction is not
		// marked successful, so endTransaction rolls back and no partial schema is left.
		db.beginTransaction();
		try {
			db.execSQL(CREATE_TABLE_GATEWAY);
			db.execSQL(CREATE_TABLE_PIC_SERVER);
			db.execSQL(CREATE_TABLE_ENTERPRISE);
			db.execSQL(CREATE_TABLE_WIMESSAGE);
			db.execSQL(CREATE_TABLE_COMMENT);
			db.execSQL(CREATE_TABLE_TAG);
			db.execSQL(CREATE_TABLE_RELATION_ENTERPRISE_TAG);
			db.execSQL(CREATE_TABLE_SYSTEM_MESSAGES);
			db.execSQL(CREATE_TABLE_CATALOG);
			db.execSQL(CREATE_TABLE_PICTURE);
			db.setTransactionSuccessful();
		} catch (SQLException e) { }
		db.endTransaction();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DorrivelDebug.Log(TAG, "onUpgrade");
		db.beginTransaction();
		try {
			// Every table is dropped, not migrated. Cached server data and user data are lost on
			// any version change.
			db.execSQL(DROP_TABLE_GATEWAY);
			db.execSQL(DROP_TABLE_PIC_SERVER);
			db.execSQL(DROP_TABLE_ENTERPRISE);
			db.execSQL(DROP_TABLE_WIMESSAGE);
			db.execSQL(DROP_TABLE_COMMENT);
			db.execSQL(DROP_TABLE_TAG);
			db.execSQL(DROP_TABLE_RELATION_ENTERPRISE_TAG);
			db.execSQL(DROP_TABLE_SYSTEM_MESSAGES);
			db.execSQL(DROP_TABLE_CATALOG);
			db.execSQL(DROP_TABLE_PICTURE);
			db.setTransactionSuccessful();
		} catch (SQLException e) { }
		db.endTransaction();
		
		// The profile is cleared together with the tables so the stored user info stays consistent
		// with the emptied database.
		DorrivelProfile profile = DorrivelProfile.getInstance(mContext);
		profile.clearUserInfo();
		
		// Recreates the schema inside the same database handle that SQLiteOpenHelper passed in for
		// the upgrade.
		onCreate(db);
	}
	
	public DorrivelIPAddress getGateway() {
		DorrivelDebug.Log(TAG, "getGateway");
		DorrivelIPAddress ipStruct = null;
		SQLiteDatabase sqld = this.getReadableDatabase();
		// Only the first Gateway row is used, even when insertGateways stored several. The method
		// returns null when the table is empty.
		Cursor cursor = sqld.rawQuery("SELECT * FROM Gateway", null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0)
		{
			ipStruct = new DorrivelIPAddress(cursor.getString(cursor.getColumnIndex(FIELD_IP)), 
					cursor.getInt(cursor.getColumnIndex(FIELD_PORT)));
		}
		cursor.close();
		sqld.close();
        return ipStruct;
	}
	
	public boolean insertGateways(ArrayList<DorrivelIPAddress> gateways) {
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.beginTransaction();
		try {
			Iterator<DorrivelIPAddress> iter = gateways.iterator();
			DorrivelIPAddress gateway = null;
			while (iter.hasNext()) {
				gateway = iter.next();
				// Bound arguments keep the address text out of the SQL string. All rows commit
				// together, or none do if any insert throws.
				sqld.execSQL("INSERT INTO Gateway(Ip, Port) VALUES(?,?)", 
						new Object[] { gateway.getIP(), gateway.getPort() });
			}
			sqld.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		}
		sqld.endTransaction();
		sqld.close();
		
		return result;
	}
	
	public boolean clearGateway() {
		return clearTable(TABLE_GATEWAY);
	}
	
	public boolean insertPicServer(ArrayList<String> ips) {
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.beginTransaction();
		try {
			Iterator<String> iter = ips.iterator();
			String ip = null;
			while (iter.hasNext()) {
				ip = iter.next();
				// Picture servers are stored by address only. Port is always written as 0.
				sqld.execSQL("INSERT INTO PictureServer(Ip, Port) VALUES(?, 0)", 
						new String[] { ip });
			}
			sqld.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		}
		sqld.endTransaction();
		sqld.close();
		
		return result;
	}
	
	public boolean clearPicServer() {
		return clearTable(TABLE_PICTURE_SERVER);
	}
	
	/**
	 * The table name is concatenated into the SQL, so callers pass one of the TABLE_ constants.
	 * The method returns true in every case because no exception is caught here.
	 */
	public boolean clearTable(String tableName) {
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.execSQL("DELETE FROM " + tableName);
		sqld.close();
		return true;
	}
	
	/**
	 * Clears user data in one transaction. Gateway, PictureServer and Picture are not touched.
	 */
	public boolean clearUserTable() {
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.beginTransaction();
		try {
			sqld.execSQL("DELETE FROM " + TABLE_COMMENT);
			sqld.execSQL("DELETE FROM " + TABLE_ENTERPRISE);
			sqld.execSQL("DELETE FROM " + TABLE_ENTERPRISE_TAG);
			sqld.execSQL("DELETE FROM " + TABLE_RELATION_ENTERPRISE_TAG);
			sqld.execSQL("DELETE FROM " + TABLE_SYSTEM_MESSAGES);
			sqld.execSQL("DELETE FROM " + TABLE_WIMESSAGE);
			sqld.execSQL("DELETE FROM " + TABLE_CATALOG);
			sqld.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		}
		sqld.endTransaction();
		sqld.close();
		DorrivelDebug.Log(TAG, "clearUserTable result[" + result + "]");
		return result;
	}
	
	public int getMaxEnterpriseId(){
		int maxId = 0;
		SQLiteDatabase sqld = this.getReadableDatabase();
		Cursor cursor = sqld.rawQuery("SELECT MAX(" 
				+ FIELD_ENTERPRISE_ID + ") AS max_id FROM " 
				+ TABLE_ENTERPRISE, null);
		DorrivelDebug.Log(TAG, "getMaxEnterpriseId getCount[" + cursor.getCount() + "]");
		// MAX over zero rows still yields one row holding NULL. getInt then reads it as 0, which
		// is also the default used here.
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			maxId = cursor.getInt(cursor.getColumnIndex("max_id"));
		}
		cursor.close();
		sqld.close();
		DorrivelDebug.Log(TAG, "getMaxEnterpriseId maxId[" + maxId + "]");
		return maxId;
	}
	
	public int getMaxEnterpriseId(int catalogId, int owner){
		int maxId = 0;
		SQLiteDatabase sqld = this.getReadableDatabase();
		Cursor cursor = sqld.rawQuery("SELECT MAX(" 
				+ FIELD_ENTERPRISE_ID + ") AS max_id FROM " 
				+ TABLE_ENTERPRISE + " WHERE " + FIELD_CATALOG_ID + "=" + catalogId
				+ " AND (" + FIELD_ENTERPRISE_OWNER + "&" + owner + ")=" + owner, null);
		DorrivelDebug.Log(TAG, "getMaxEnterpriseId getCount[" + cursor.getCount() + "]");
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			maxId = cursor.getInt(cursor.getColumnIndex("max_id"));
		}
		cursor.close();
		sqld.close();
		DorrivelDebug.Log(TAG, "getMaxEnterpriseId maxId[" + maxId + "]");
		return maxId;
	}
	
	public boolean clearWiMessageOwner(int owner, int enterprise_id) {
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		String sql = "UPDATE WIMessage SET MessageOwner=MessageOwner & ";
		// ~owner clears only the given bits. For owner 0x02, ~owner is -3, and MessageOwner 0x07
		// becomes 0x05.
		sql += ~owner;
		sql += " WHERE EnterpriseId=";
		sql += enterprise_id;
		
		try {
			sqld.execSQL(sql);
		} catch (SQLException e) {
			result = false;
		}
		sqld.close();
		DorrivelDebug.Log(TAG, "clearWiMessageOwner result[" + result + "]");
		return result;
	}
	
	public boolean clearEnterpriseOwner(int owner, int catalog_id) {
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		String sql;
		// With catalog_id 0, the owner bit is removed from every row that has it. With any other
		// value, it is removed from every row in that catalog, whatever bits those rows carry.
		// Either way, EnterpriseIndex is reset to 0 on the affected rows.
		if (0 == catalog_id){
			sql = "UPDATE Enterprise SET " + FIELD_ENTERPRISE_OWNER + "=" + "EnterpriseOwner & " 
				+ ~owner + "," + FIELD_ENTERPRISE_INDEX + "=0" + " WHERE " + owner + "=" + "EnterpriseOwner&" + owner;
		}else{
			sql = "UPDATE Enterprise SET " + FIELD_ENTERPRISE_OWNER + "=" + FIELD_ENTERPRISE_OWNER + " & " 
				+ ~owner + "," + FIELD_ENTERPRISE_INDEX + "=0" + " WHERE " + FIELD_CATALOG_ID + "=" + catalog_id;
		}
		
		try {
			sqld.execSQL(sql);
		} catch (SQLException e) {
			result = false;
		}
		sqld.close();
		DorrivelDebug.Log(TAG, "clearEnterpriseOwner result[" + result + "]");
		return result;
	}
	
	public boolean insertEnterprise(WIEnterprise[] enterprises, int owner) {
		// A catalog_id of -1 means no list position is computed. Existing rows keep their
		// Subscribed value and EnterpriseIndex, and new rows start from index 0.
		return insertEnterprise(enterprises, owner, -1);
	}
	
	/**
	 * 把企业信息插入本地库表
	 */
	public boolean insertEnterprise(WIEnterprise[] enterprises, int owner, int catalog_id) {
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		
		Cursor cursor = null;
		int enterpriseIndex = 0;
		// With catalog_id 0, numbering continues from the highest index among rows that carry all
		// the owner bits. Any other value except -1 continues from the highest index in that
		// catalog. This query runs before the transaction begins.
		if (0 == catalog_id) {
			cursor = sqld.rawQuery("SELECT MAX(" 
					+ FIELD_ENTERPRISE_INDEX + ") AS " + FIELD_ENTERPRISE_INDEX + " FROM " 
					+ TABLE_ENTERPRISE + " WHERE " + owner + "=" + FIELD_ENTERPRISE_OWNER + "&" + owner, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// An empty match reads as NULL and becomes 0. Items are numbered enterpriseIndex +
				// i, so with a maximum of 5, three items get 5, 6 and 7.
				enterpriseIndex = cursor.getInt(cursor.getColumnIndex(FIELD_ENTERPRISE_INDEX));
			}
			cursor.close();
		}else if (catalog_id != -1) {
			cursor = sqld.rawQuery("SELECT MAX(" 
					+ FIELD_ENTERPRISE_INDEX + ") AS " + FIELD_ENTERPRISE_INDEX + " FROM " 
					+ TABLE_ENTERPRISE + " WHERE " + FIELD_CATALOG_ID + " = " + catalog_id, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				enterpriseIndex = cursor.getInt(cursor.getColumnIndex(FIELD_ENTERPRISE_INDEX));
			}
			cursor.close();
		}
		
		sqld.beginTransaction();
		try {
			int size = enterprises.length;
			WIEnterprise enterprise = null;
			for (int i = 0; i < size; i++) {
				enterprise = enterprises[i];
				// EnterpriseId alone decides between update and insert, whatever owner or catalog
				// the existing row has.
				cursor = sqld.rawQuery("SELECT * FROM " + TABLE_ENTERPRISE + " WHERE " 
						+ FIELD_ENTERPRISE_ID + " = " + enterprise.mEnterpriseId, null);
				String sql = null;
				String[] values = null;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					sql = "UPDATE " + TABLE_ENTERPRISE
									+ " SET "
									+ FIELD_LOGO_URL + "=?"
									+ "," + FIELD_HOME_PAGE + "=?"
									+ "," + FIELD_ENTERPRISE_NAME + "=?"
									+ "," + FIELD_SUBSCRIBED + "=" + (-1 == catalog_id ? Integer.toString(enterprise.mSubscribedFlag) : FIELD_SUBSCRIBED)
									+ "," + FIELD_SERVER_NAME + "=?"
									+ "," + FIELD_LISTENER_COUNT + "=?"
									+ "," + FIELD_CATALOG_ID + "=?"
									+ "," + FIELD_VERIFIED + "=?"
									+ "," + FIELD_ORDER_ID + "=?"
									+ "," + FIELD_ENTERPRISE_OWNER + "=" + FIELD_ENTERPRISE_OWNER + "|?"
									+ "," + FIELD_ENTERPRISE_INDEX + "=" + (-1 == catalog_id ? FIELD_ENTERPRISE_INDEX : Integer.toString(enterpriseIndex + i))
									+ "," + FIELD_ENTERPRISE_GRADE + "=?"
									+ "," + FIELD_SERVICE_IS_CLOSED + "=" + (enterprise.mIsClosed ? "1" : "0")
									+ "," + FIELD_NOTIFICATION_STATE + "=" + enterprise.mNState
									+ "," + FIELD_SERVICE_IS_ADMIN + "=" + (ENTERPRISE_OWNER_MY_SERVICE == owner ? (enterprise.mIsSuperAdmin ? "1" : "0") : FIELD_SERVICE_IS_ADMIN);
					// Business cards also carry Tel, Address, Desc and MessageCount. Plain
					// enterprises leave those columns as they are.
					if (enterprise instanceof EnterpriseBusinessCard) {
						sql += "," + FIELD_ENTERPRISE_TEL + "=?"
							+ "," + FIELD_ENTERPRISE_ADDRESS + "=?"
							+ "," + FIELD_ENTERPRISE_DESC + "=?"
							+ "," + FIELD_ENTERPRISE_MSG_COUNT + "=?";
						// Order follows the placeholders: 10 in the base SET, 4 card fields, then
						// the id for WHERE, giving 15.
						values = new String[15];
						values[0] = enterprise.mLogoUrl;
						values[1] = enterprise.mHomePage;
						// EnterpriseName gets mERName and ServerName gets mName. getEnterpriseById
						// reads them back the same way round.
						values[2] = enterprise.mERName;
						values[3] = enterprise.mName;
						values[4] = Integer.toString(enterprise.mListenerCount);
						values[5] = Integer.toString(enterprise.mCatalogId);
						values[6] = enterprise.mVerified ? "1" : "0";
						values[7] = Integer.toString(enterprise.mOrderId);
						values[8] = Integer.toString(owner);
						values[9] = Float.toString(enterprise.mRate);
						values[10] = ((EnterpriseBusinessCard) enterprise).mTel;
						values[11] = ((EnterpriseBusinessCard) enterprise).mAddress;
						values[12] = ((EnterpriseBusinessCard) enterprise).mDesc;
						values[13] = Integer.toString(((EnterpriseBusinessCard) enterprise).mMessageCount);
						values[14] = Integer.toString(enterprise.mEnterpriseId);
					}else{
						// Ten SET placeholders plus the WHERE id give 11 values.
						values = new String[11];
						values[0] = enterprise.mLogoUrl;
						values[1] = enterprise.mHomePage;
						values[2] = enterprise.mERName;
						values[3] = enterprise.mName;
						values[4] = Integer.toString(enterprise.mListenerCount);
						values[5] = Integer.toString(enterprise.mCatalogId);
						values[6] = enterprise.mVerified ? "1" : "0";
						values[7] = Integer.toString(enterprise.mOrderId);
						values[8] = Integer.toString(owner);
						values[9] = Float.toString(enterprise.mRate);
						values[10] = Integer.toString(enterprise.mEnterpriseId);
					}
					sql += " WHERE " + FIELD_ENTERPRISE_ID + " = ?";
				}else {
					sql = "INSERT INTO " + TABLE_ENTERPRISE 
							+ "(" + FIELD_ENTERPRISE_ID
							+ "," + FIELD_LOGO_URL
							+ "," + FIELD_HOME_PAGE
							+ "," + FIELD_ENTERPRISE_NAME
							+ "," + FIELD_SUBSCRIBED
							+ "," + FIELD_SERVER_NAME
							+ "," + FIELD_LISTENER_COUNT
							+ "," + FIELD_CATALOG_ID
							+ "," + FIELD_VERIFIED
							+ "," + FIELD_ORDER_ID
							+ "," + FIELD_ENTERPRISE_OWNER
							+ "," + FIELD_ENTERPRISE_INDEX
							+ "," + FIELD_UNREAD_MSG_COUNT
							+ "," + FIELD_ENTERPRISE_GRADE
							+ "," + FIELD_SERVICE_IS_CLOSED
							+ "," + FIELD_NOTIFICATION_STATE
							+ "," + FIELD_SERVICE_IS_ADMIN;
					if (enterprise instanceof EnterpriseBusinessCard) {
						sql += "," + FIELD_ENTERPRISE_TEL
								+ "," + FIELD_ENTERPRISE_ADDRESS
								+ "," + FIELD_ENTERPRISE_DESC
								+ "," + FIELD_ENTERPRISE_MSG_COUNT
								+ ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
						values = new String[21];
						values[0] = Integer.toString(enterprise.mEnterpriseId);
						values[1] = enterprise.mLogoUrl;
						values[2] = enterprise.mHomePage;
						values[3] = enterprise.mERName;
						values[4] = Integer.toString(enterprise.mSubscribedFlag);
						values[5] = enterprise.mName;
						values[6] = Integer.toString(enterprise.mListenerCount);
						values[7] = Integer.toString(enterprise.mCatalogId);
						values[8] = enterprise.mVerified ? "1" : "0";
						values[9] = Integer.toString(enterprise.mOrderId);
						values[10] = Integer.toString(owner);
						// A new row takes the same enterpriseIndex + i position that an update
						// would assign.
						values[11] = Integer.toString(enterpriseIndex + i);
						// The unread count starts at 0. updateEnterpriseUnreadMsgCount only ever
						// adds to it.
						values[12] = Integer.toString(0);
						values[13] = Float.toString(enterprise.mRate);
						values[14] = enterprise.mIsClosed ? "1" : "0";
						values[15] = Integer.toString(enterprise.mNState);
						values[16] = enterprise.mIsSuperAdmin ? "1" : "0";
						values[17] = ((EnterpriseBusinessCard) enterprise).mTel;
						values[18] = ((EnterpriseBusinessCard) enterprise).mAddress;
						values[19] = ((EnterpriseBusinessCard) enterprise).mDesc;
						values[20] = Integer.toString(((EnterpriseBusinessCard) enterprise).mMessageCount);
					}else {
						sql += ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
						values = new String[17];
						values[0] = Integer.toString(enterprise.mEnterpriseId);
						values[1] = enterprise.mLogoUrl;
						values[2] = enterprise.mHomePage;
						values[3] = enterprise.mERName;
						values[4] = Integer.toString(enterprise.mSubscribedFlag);
						values[5] = enterprise.mName;
						values[6] = Integer.toString(enterprise.mListenerCount);
						values[7] = Integer.toString(enterprise.mCatalogId);
						values[8] = enterprise.mVerified ? "1" : "0";
						values[9] = Integer.toString(enterprise.mOrderId);
						values[10] = Integer.toString(owner);
						values[11] = Integer.toString(enterpriseIndex + i);
						values[12] = Integer.toString(0);
						values[13] = Float.toString(enterprise.mRate);
						values[14] = enterprise.mIsClosed ? "1" : "0";
						values[15] = Integer.toString(enterprise.mNState);
						values[16] = enterprise.mIsSuperAdmin ? "1" : "0";
					}
				}
				sqld.execSQL(sql, values);

				// Tags and enterprise-tag links are only added here. A tag dropped from the list
				// keeps its link row.
				if (null != enterprise.mTagList) {
					insertEnterpriseTag(sqld, enterprise.mEnterpriseId, enterprise.mTagList);
				}
				
				// replace the enterprise's own pictures
				sqld.execSQL("DELETE FROM " + TABLE_PICTURE + " WHERE " + FIELD_ENTERPRISE_ID + "=" + enterprise.mEnterpriseId + " AND (" + FIELD_PICTURE_OWNER + "&" + PICTURE_OWNER_ENTERPRISE + "=" + PICTURE_OWNER_ENTERPRISE + ")");
				if (null != enterprise.mImages) {
					insertPicture(sqld, enterprise.mEnterpriseId, enterprise.mImages, PICTURE_OWNER_ENTERPRISE);
				}
								
				cursor.close();
			}
			// Any SQLException leaves the transaction unmarked, so the whole batch, including tags
			// and pictures, is rolled back.
			sqld.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		}
		sqld.endTransaction();
		sqld.close();
		
		DorrivelDebug.Log(TAG, "insertEnterprise result[" + result + "] enterpriseIndex[" + enterpriseIndex + "]");
		return result;
	}
	
	/**
	 * Runs inside the caller's transaction and rethrows SQLException, so a failure rolls back the
	 * enterprise write as well.
	 */
	private void insertEnterpriseTag(SQLiteDatabase sqld, int enterpriseId, EnterpriseTag[] tags) throws SQLException {
		int size = tags.length;
		Cursor cursor = null;
		for (int i = 0; i < size; i++) {
			EnterpriseTag tag = tags[i];
			// Tags are shared across enterprises and keyed by Id. An existing tag only gets its
			// text refreshed.
			cursor = sqld.rawQuery("SELECT " + FIELD_TAG_ID + " FROM " + TABLE_ENTERPRISE_TAG + " WHERE "
					+ FIELD_TAG_ID + "=" + tag.mId, null);
			if (cursor.getCount() > 0) {
				String sql = "UPDATE " + TABLE_ENTERPRISE_TAG + " SET "
						+ FIELD_TAG_ID + "=?"
						+ "," + FIELD_TAG_TEXT + "=?"
						+ " WHERE " + FIELD_TAG_ID + " = ?";
				sqld.execSQL(sql, new String[] {
						Integer.toString(tag.mId),
						tag.mText,
						Integer.toString(tag.mId),
						});
			}else {
				String sql = "INSERT INTO " + TABLE_ENTERPRISE_TAG 
						+ "(" + FIELD_TAG_ID 
						+ "," + FIELD_TAG_TEXT
						+ ") VALUES(?, ?)";
				sqld.execSQL(sql, new String[] {
						Integer.toString(tag.mId),
						tag.mText,
						});
			}
			insertRelationEnterpriseTag(sqld, enterpriseId, tag.mId);
			cursor.close();
		}	
	}
	
	/**
	 * Appends a row for every item without checking for duplicates. Callers delete the old rows
	 * first.
	 */
	private void insertPicture(SQLiteDatabase sqld, int enterpriseId, WIPictureItem[] pics, int owner) throws SQLException {
		DorrivelDebug.Log(TAG, "insertPicture enterpriseId[" + enterpriseId + "] owner[" + owner + "]");
		int size = pics.length;
		for (int i = 0; i < size; i++) {
			WIPictureItem picItem = pics[i];
			String sql = "INSERT INTO " + TABLE_PICTURE 
					+ "(" + FIELD_ENTERPRISE_ID 
					+ "," + FIELD_PICTURE_URL
					+ "," + FIELD_PICTURE_ID
					+ "," + FIELD_PICTURE_OWNER
					+ ") VALUES(?, ?, ?, ?)";
			sqld.execSQL(sql, new String[] {
					Integer.toString(enterpriseId),
					picItem.mUrl,
					Integer.toString(picItem.mPId),
					Integer.toString(owner),
					});
		}	
	}
	
	private void insertRelationEnterpriseTag(SQLiteDatabase sqld, int enterpriseId, int tagId) throws SQLException {
		Cursor cursor = sqld.rawQuery("SELECT " + FIELD_TAG_ID + " FROM " + TABLE_RELATION_ENTERPRISE_TAG + " WHERE "
				+ FIELD_TAG_ID + "=" + tagId + " AND " + FIELD_ENTERPRISE_ID + "=" + enterpriseId, null);
		// The existence check keeps one link row per tag and enterprise pair.
		if (cursor.getCount() == 0) {
			String sql = "INSERT INTO " + TABLE_RELATION_ENTERPRISE_TAG 
					+ "(" + FIELD_TAG_ID 
					+ "," + FIELD_ENTERPRISE_ID
					+ ") VALUES(?, ?)";
			sqld.execSQL(sql, new String[] {Integer.toString(tagId), Integer.toString(enterpriseId),});
		}
		cursor.close();
	}
	
	public void insertWIMessageItemToTable(ContentValues values){
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.beginTransaction();

		// insert returns -1 on failure. That result is only logged, and the transaction is still
		// marked successful.
		long ret = sqld.insert(TABLE_WIMESSAGE, null, values);
		DorrivelDebug.Log(TAG, "insertWIMessageItemToTable ret[" + ret + "]");
		
		sqld.setTransactionSuccessful();
		sqld.endTransaction();
		sqld.close();
	}
	
	public int getWIMessageItems(){
		SQLiteDatabase sqld = this.getReadableDatabase();
		sqld.beginTransaction();
		
		sqld.setTransactionSuccessful();
		sqld.endTransaction();
		sqld.close();
		return 0;
	}
	
	public boolean updateEnterpriseSubscribedById(int enterprise_id, int subscribed) {
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.beginTransaction();
		try {
			sqld.execSQL("UPDATE " + TABLE_ENTERPRISE + " SET "
					+ FIELD_SUBSCRIBED + " = ? WHERE " + FIELD_ENTERPRISE_ID + " = ?", 
					new String[] {Integer.toString(subscribed), Integer.toString(enterprise_id)});
			sqld.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		}
		sqld.endTransaction();
		sqld.close();
		DorrivelDebug.Log(TAG, "updateEnterpriseSubscribedById result[" + result + "] id[" + enterprise_id + "] subscribed[" + subscribed + "]");
		return result;
	}
	
	public EnterpriseBusinessCard getEnterpriseById(int id) {
		// This never returns null. When no row matches, the caller gets an object whose fields
		// were never filled.
		EnterpriseBusinessCard enterprise = new EnterpriseBusinessCard();
		SQLiteDatabase sqld = this.getReadableDatabase();
		Cursor cursor = sqld.rawQuery("SELECT * FROM " + TABLE_ENTERPRISE + " WHERE "
				+ FIELD_ENTERPRISE_ID + " = ?", 
				new String[]{Integer.toString(id)});
		DorrivelDebug.Log(TAG, "getEnterpriseById" + " getCount[" + cursor.getCount() + "]");
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			enterprise.mEnterpriseId = cursor.getInt(cursor.getColumnIndex(FIELD_ENTERPRISE_ID));
			enterprise.mLogoUrl = cursor.getString(cursor.getColumnIndex(FIELD_LOGO_URL));
			enterprise.mHomePage = cursor.getString(cursor.getColumnIndex(FIELD_HOME_PAGE));
			// ServerName holds mName, matching the mapping used in insertEnterprise.
			enterprise.mName = cursor.getString(cursor.getColumnIndex(FIELD_SERVER_NAME));
			// The stored Subscribed value is narrowed to a byte, so only values from -128 to 127
			// read back unchanged.
			enterprise.mSubscribedFlag = (byte) cursor.getInt(cursor.getColumnIndex(FIELD_SUBSCRIBED));
			
			// get enterprise tags
			Cursor tagCursor = sqld.rawQuery("SELECT * FROM " + TABLE_ENTERPRISE_TAG + " WHERE "
					+ FIELD_TAG_ID + " IN " 
					+ "(SELECT " + FIELD_TAG_ID 
					+ " FROM " + TABLE_RELATION_ENTERPRISE_TAG + " WHERE " + FIELD_ENTERPRISE_ID + "=" + id + ")", 
					null);
			int tagCount = tagCursor.getCount();
			DorrivelDebug.Log(TAG, "getEnterpriseById tagCount[" + tagCount + "]");
			if (tagCount > 0) {
				enterprise.mTagList = new EnterpriseTag[tagCursor.getCount()];
				
				for (int i = 0; i < tagCount; i++) {
					enterprise.mTagList[i] = new EnterpriseTag();
					tagCursor.moveToPosition(i);
					enterprise.mTagList[i].mId = tagCursor.getInt(tagCursor.getColumnIndex(FIELD_TAG_ID));
					enterprise.mTagList[i].mText = tagCursor.getString(tagCursor.getColumnIndex(FIELD_TAG_TEXT));
				}
			}
			tagCursor.close();
			
			enterprise.mListenerCount = cursor.getInt(cursor.getColumnIndex(FIELD_LISTENER_COUNT));
			// CatalogId is narrowed to a short here.
			enterprise.mCatalogId = (short) cursor.getInt(cursor.getColumnIndex(FIELD_CATALOG_ID));
			enterprise.mVerified = 1 == cursor.getInt(cursor.getColumnIndex(FIELD_VERIFIED)) ? true : false;
			enterprise.mOrderId = cursor.getInt(cursor.getColumnIndex(FIELD_ORDER_ID));
			enterprise.mERName = cursor.getString(cursor.getColumnIndex(FIELD_ENTERPRISE_NAME));
			// These card columns are NULL for enterprises that were only ever stored as plain
			// WIEnterprise, and getString then returns null.
			enterprise.mTel = cursor.getString(cursor.getColumnIndex(FIELD_ENTERPRISE_TEL));
			enterprise.mAddress = cursor.getString(cursor.getColumnIndex(FIELD_ENTERPRISE_ADDRESS));
			enterprise.mDesc = cursor.getString(cursor.getColumnIndex(FIELD_ENTERPRISE_DESC));
			enterprise.mMessageCount = cursor.getInt(cursor.getColumnIndex(FIELD_ENTERPRISE_MSG_COUNT));
			
			enterprise.mRate = cursor.getFloat(cursor.getColumnIndex(FIELD_ENTERPRISE_GRADE));
			enterprise.mIsClosed = 1 == cursor.getInt(cursor.getColumnIndex(FIELD_SERVICE_IS_CLOSED)) ? true : false;
			enterprise.mNState = (byte) cursor.getInt(cursor.getColumnIndex(FIELD_NOTIFICATION_STATE));
			enterprise.mIsSuperAdmin = 1 == cursor.getInt(cursor.getColumnIndex(FIELD_SERVICE_IS_ADMIN)) ? true : false;
			
			DorrivelDebug.Log(TAG, "getEnterpriseById mRate[" + enterprise.mRate + "] mIsClosed[" + enterprise.mIsClosed + "] " +
					"mIsSuperAdmin[" + enterprise.mIsSuperAdmin + "]");
		}
		
		cursor.close();
		
		sqld.close();
        return enterprise;
	}
	
	public boolean insertComment(WINewsComment[] comments, int owner) {
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.beginTransaction();
		try {
			int size = comments.length;
			Cursor cursor = null;
			WINewsComment comment = null;
			for (int i = 0; i < size; i++ ) {
				comment = comments[i];
				// CommentId alone decides between update and insert.
				cursor = sqld.rawQuery("SELECT * FROM " 
						+ TABLE_COMMENT + " WHERE " + FIELD_COMMENT_ID
						+ "=" + comment.mCommentId, null);
				
				String sql = null;
				String[] values = null;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					sql = "UPDATE " + TABLE_COMMENT
							+ " SET "
							+ FIELD_ENTERPRISE_ID + "=?"
							+ "," + FIELD_MESSAGE_ID + "=?"
							+ "," + FIELD_COMMENT_CONTENT + "=?"
							+ "," + FIELD_REPLY_COMMENT_ID + "=?"
							+ "," + FIELD_COMMENT_STATE + "=?"
							+ "," + FIELD_COMMENT_VERSION + "=?"
							+ "," + FIELD_COMMENT_IS_ANONYMOUS + "=?"
							+ "," + FIELD_COMMENT_NICKNAME + "=?"
							+ "," + FIELD_COMMENT_OWNER + "=" + FIELD_COMMENT_OWNER + "|?"
							+ "," + FIELD_COMMENT_TIME + "=?"
							+ "," + FIELD_REPLY_NICK_NAME + "=?"
							+ "," + FIELD_REPLY_CONTENT + "=?"
							+ "," + FIELD_COMMENT_IS_SUCCESSION + "=?"
							+ " WHERE " + FIELD_COMMENT_ID + "=?";
					values = new String[14];
					values[0] = Integer.toString(comment.mEId);
					values[1] = Integer.toString(comment.mMId);
					values[2] = comment.mCommentContent;
					values[3] = Integer.toString(comment.mReplyCommentId);
					values[4] = Integer.toString(comment.mState);
					values[5] = Integer.toString(comment.mCommentVersion);
					values[6] = comment.mIsAnonymous ? "1" : "0";
					values[7] = comment.mNickname;
					values[8] = Integer.toString(owner);
					values[9] = Integer.toString(comment.mCommentTime);
					// An anonymous reply is stored with the localized anonymous label in place of
					// the replier's nickname.
					values[10] = comment.mReplyIsAnonymous ? mContext.getString(R.string.comment_anonymous) : comment.mReplyNickname;
					values[11] = comment.mReplyContent;
					// IsSuccession is always stored as 1, whatever the comment holds.
					values[12] = Integer.toString(1);
					// The last value binds the WHERE clause, so its position must follow all the
					// SET placeholders.
					values[13] = Integer.toString(comment.mCommentId);
				}else {
					sql = "INSERT INTO " + TABLE_COMMENT 
						+ "(" + FIELD_ENTERPRISE_ID
						+ "," + FIELD_MESSAGE_ID
						+ "," + FIELD_COMMENT_ID
						+ "," + FIELD_COMMENT_CONTENT
						+ "," + FIELD_REPLY_COMMENT_ID
						+ "," + FIELD_COMMENT_STATE
						+ "," + FIELD_COMMENT_VERSION
						+ "," + FIELD_COMMENT_IS_ANONYMOUS
						+ "," + FIELD_COMMENT_NICKNAME
						+ "," + FIELD_COMMENT_OWNER
						+ "," + FIELD_COMMENT_TIME
						+ "," + FIELD_REPLY_NICK_NAME
						+ "," + FIELD_REPLY_CONTENT
						+ "," + FIELD_COMMENT_IS_SUCCESSION
						+ ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					values = new String[14];
					values[0] = Integer.toString(comment.mEId);
					values[1] = Integer.toString(comment.mMId);
					values[2] = Integer.toString(comment.mCommentId);
					values[3] = comment.mCommentContent;
					values[4] = Integer.toString(comment.mReplyCommentId);
					values[5] = Integer.toString(comment.mState);
					values[6] = Integer.toString(comment.mCommentVersion);
					values[7] = comment.mIsAnonymous ? "1" : "0";
					values[8] = comment.mNickname;
					values[9] = Integer.toString(owner);
					values[10] = Integer.toString(comment.mCommentTime);
					values[11] = comment.mReplyIsAnonymous ? mContext.getString(R.string.comment_anonymous) : comment.mReplyNickname;
					values[12] = comment.mReplyContent;
					values[13] = Integer.toString(1);
				}
				sqld.execSQL(sql, values);
				cursor.close();
			}
			sqld.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		}
		sqld.endTransaction();
		sqld.close();
		DorrivelDebug.Log(TAG, "insertComment result[" + result + "] owner[" + owner + "]");
		return result;
	}
	
	public boolean updateEnterpriseUnreadMsgCount(WIEUnReadMsgCountItem[] items) {
		// A null array counts as success and opens no database.
		if (null == items) {
			return true;
		}
		
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.beginTransaction();
		try {
			int size = items.length;
			WIEUnReadMsgCountItem item = null;
			for (int i = 0; i < size; i++) {
				item = items[i];
				sqld.execSQL("UPDATE " + TABLE_ENTERPRISE + " SET "
						+ FIELD_UNREAD_MSG_COUNT + "=" + FIELD_UNREAD_MSG_COUNT + "+?"
						+ " WHERE " + FIELD_ENTERPRISE_ID + "=?", new String[] {
								Integer.toString(item.mMsgCount),
								Integer.toString(item.mEId),
								});
			}
			sqld.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		}
		sqld.endTransaction();
		sqld.close();
		DorrivelDebug.Log(TAG, "updateEnterpriseUnreadMsgCount result[" + result + "]");
		return result;
	}
	
	public boolean insertCatalog(WICatalogItem[] items) {
		// A null array counts as success and opens no database.
		if (null == items) {
			return true;
		}
		
		boolean result = true;
		SQLiteDatabase sqld = this.getWritableDatabase();
		sqld.beginTransaction();
		try {
			int size = items.length;
			Cursor cursor = null;
			WICatalogItem item = null;
			for (int i = 0; i < size; i++) {
				item = items[i];
				
				// Catalogs are matched on CatalogId, not _id. Existing rows are refreshed in
				// place.
				cursor = sqld.rawQuery("SELECT * FROM " + TABLE_CATALOG + " WHERE "
						+ FIELD_CATALOG_ID + "=" + item.mCId, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					String sql = "UPDATE " + TABLE_CATALOG
								+ " SET "
								+ FIELD_CATALOG_NAME + "=?"
								+ "," + FIELD_CATALOG_PICTURE_URL + "=?"
								+ "," + FIELD_CATALOG_ORDER_ID + "=?"
								+ "," + FIELD_CATALOG_SERVICE_COUNT + "=?"
								+ " WHERE " + FIELD_CATALOG_ID + "=?";
					sqld.execSQL(sql, new String[] {
							item.mName,
							item.mPic,
							Integer.toString(item.mOrderId),
							Integer.toString(item.mServiceCount),
							Integer.toString(item.mCId),
							});
				}else {
					String sql = "INSERT INTO " + TABLE_CATALOG
							+ "(" + FIELD_CATALOG_ID
							+ "," + FIELD_CATALOG_NAME
							+ "," + FIELD_CATALOG_PICTURE_URL
							+ "," + FIELD_CATALOG_ORDER_ID
							+ "," + FIELD_CATALOG_SERVICE_COUNT
							+ ") VALUES(?, ?, ?, ?, ?)";
					sqld.execSQL(sql, new String[] {
							Integer.toString(item.mCId),
							item.mName,
							item.mPic,
							Integer.toString(item.mOrderId),
							Integer.toString(item.mServiceCount),
							});
				}
				cursor.close();
			}
			sqld.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		}
		sqld.endTransaction();
		sqld.close();
		DorrivelDebug.Log(TAG, "insertCatalog result[" + result + "]");
		return result;
	}
}
