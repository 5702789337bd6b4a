/*
 * Gives read-only access to the bundled city database. openDatabase copies the asset into the
 * app's database directory on first use and then opens it; the caller reads it through getDatabase
 * until closeDatabase. A database file that is already present is never copied again, so a changed
 * asset only reaches devices that lack the file.
 */
package com.dorritix.until;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 省市数据库管理：首次使用时把 assets 中的 china_city.db 复制到应用的数据库目录，再以只读方式打开。
 */
public class DBManager {
	// assets 中的数据库文件名，也是复制后的文件名
	public static final String DB_NAME = "china_city.db";
	private static final int BUFFER_SIZE = 8192;

	private Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	// 打开数据库（不存在时先从 assets 复制）
	public void openDatabase() {
		File dbFile = context.getDatabasePath(DB_NAME);
		try {
			if (!dbFile.exists()) {
				copyDatabase(dbFile);
			}
			database = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (IOException e) {
			Log.e("DBManager", "copy database failed", e);
		}
	}

	// 关闭数据库
	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Creates the database directory first, since it may not exist yet on a fresh install. A
	 * leftover .tmp file is simply overwritten by the new stream.
	 */
	private void copyDatabase(File dbFile) throws IOException {
		File parent = dbFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// 先写临时文件，完整复制后再改名，避免留下半个数据库
		File tmp = new File(dbFile.getPath() + ".tmp");
		InputStream is = context.getAssets().open(DB_NAME);
		FileOutputStream fos = new FileOutputStream(tmp);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
		} finally {
			fos.close();
			is.close();
		}
		if (!tmp.renameTo(dbFile)) {
			tmp.delete();
			throw new IOException("rename failed: " + dbFile);
		}
	}
}
