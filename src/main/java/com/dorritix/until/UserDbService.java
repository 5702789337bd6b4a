/*
 * Keeps the logged-in user in a one-table SQLite database, through a single instance from
 * getInstance that owns the SQLiteOpenHelper. saveUser numbers users that have no id from the
 * current maximum, so clearing the table first makes the next saved user id 1; that is why screens
 * can fetch it with loadUser(1). The data methods open the database lazily through the helper.
 */
package com.dorritix.until;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorritix.dao.User;

/**
 * 本地保存登录用户（SQLite 表 user）。
 * 登录或注册成功时先 deleteAllUser() 再 saveUser()，各界面都用 loadUser(1) 取当前用户。
 */
public class UserDbService {
	private static final String DB_NAME = "southcoupon.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "user";
	private static final String COL_ID = "id";
	private static final String COL_PHONE = "phone";
	private static final String COL_PASSWORD = "password";

	private static UserDbService instance;
	private static Context appContext;

	private final DbHelper helper;

	private UserDbService(Context context) {
		helper = new DbHelper(context);
	}

	/**
	 * 取得单例，绑定到应用的 Context。应用 Context 变了（例如 Robolectric 每个测试新建 Application）
	 * 就关掉旧库重新建一个。
	 */
	public static synchronized UserDbService getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		// A different application context closes the old helper first, so its open connection does
		// not linger beside the new one for the same file.
		if (instance == null || appContext != app) {
			if (instance != null) {
				instance.helper.close();
			}
			appContext = app;
			instance = new UserDbService(app);
		}
		return instance;
	}

	/**
	 * @return 该 id 的用户，没有时返回 null
	 */
	public User loadUser(long id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Selects by primary key, so at most one row comes back; the columns are read by position,
		// in the order of this projection.
		Cursor cursor = db.query(TABLE, new String[] { COL_ID, COL_PHONE, COL_PASSWORD },
				COL_ID + "=?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			User user = new User();
			user.setId(cursor.getLong(0));
			user.setPhone(cursor.getString(1));
			user.setPassWord(cursor.getString(2));
			return user;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 保存用户。没有 id 的用户取表中最大 id + 1，所以清空表后保存的用户就是 id 1。
	 * 同 id 的记录会被替换。保存后把 id 写回 user。
	 */
	public void saveUser(User user) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		if (user.getId() != null) {
			id = user.getId();
		} else {
			id = 1;
			// MAX over an empty table yields one row holding NULL, which the isNull check turns
			// into id 1. With ids 1 and 3 stored, the new id is 4.
			Cursor cursor = db.rawQuery("SELECT MAX(" + COL_ID + ") FROM " + TABLE, null);
			try {
				if (cursor.moveToFirst() && !cursor.isNull(0)) {
					id = cursor.getLong(0) + 1;
				}
			} finally {
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put(COL_ID, id);
		values.put(COL_PHONE, user.getPhone());
		values.put(COL_PASSWORD, user.getPassWord());
		// CONFLICT_REPLACE removes any row with the same id before inserting, so saving a user
		// with id 1 overwrites the current one.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		user.setId(id);
	}

	/** 删除所有用户（退出登录或重新登录前） */
	public void deleteAllUser() {
		helper.getWritableDatabase().delete(TABLE, null, null);
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY, "
					+ COL_PHONE + " TEXT, " + COL_PASSWORD + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, so the stored user is lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
