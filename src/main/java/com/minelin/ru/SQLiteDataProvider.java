package com.minelin.ru;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLiteDataProvider extends SQLiteOpenHelper {

	private static final String DB_NAME = "qutodb.sqlite";

	private static final int DB_VERSION = 1;

	Context m_Context;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public SQLiteDataProvider(Context context) {

		super(context, DB_NAME, null, DB_VERSION);
		this.m_Context = context;

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {

		boolean dbExist = checkDataBase();

		if (dbExist) {

			// do nothing - database already exist

			Log.v("Database Exists", "Database Exists");

		} else {

			// By calling this method and empty database will be created into
			// the default system path of your application so we are gonna be
			// able
			// to overwrite that database with our database.
			this.getReadableDatabase().close();

			try {
				copyDataBase();
			} catch (IOException e) {
				Log.v("Cannot create database", "Cannot create database1");
				throw new Error("Error copying database");

			}

		}

	}

	public void createDataBase(String value) throws IOException {

		boolean dbExist = checkDataBase();

		if (dbExist) {

			// replace the existing database and settings with fresh copies

			File db = m_Context.getDatabasePath(DB_NAME);

			db.delete();
			
			File settings = new File(m_Context.getFilesDir(), "Settings.xml");

			settings.delete();
			
			SplashActivity.copySettings(m_Context);
			
			Log.v("Database Exists", "Database Exists");

			this.getReadableDatabase().close();

			try {
				copyDataBase();
			} catch (IOException e) {
				Log.v("Cannot create database", "Cannot create database1");
				throw new Error("Error copying database");

			}

		} else {

			// By calling this method and empty database will be created into
			// the default system path of your application so we are gonna be
			// able
			// to overwrite that database with our database.
			this.getReadableDatabase().close();

			try {
				copyDataBase();
			} catch (IOException e) {
				Log.v("Cannot create database", "Cannot create database1");
				throw new Error("Error copying database");

			}

		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean Exists = false;

		try {
			db = this.getReadableDatabase();
			c = db.rawQuery("SELECT _id FROM brands LIMIT 1", null);
			c.close();
			c = null;
			db.close();
			Exists = true;

		} catch (Exception e) {

			// database does't exist yet.
			if (c != null)
				c.close();
			if (db != null)
				db.close();

		}

		return Exists;

	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = m_Context.getAssets().open("qutodb.mp3");

		// Path to the just created empty db
		String outFileName = m_Context.getDatabasePath(DB_NAME).getPath();

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length = 0;

		while (length != -1) {
			try {
				length = myInput.read(buffer);
			} catch (Exception e) {

				Log.e("Cannot create database", e.getMessage());
				throw e;
			}
			if (length > 0) {

				myOutput.write(buffer, 0, length);

			}
		}
		myOutput.flush();

		myOutput.close();
		myInput.close();

	}

	public SQLiteDatabase openDataBase() throws SQLException {

		// Open the database
		String myPath = m_Context.getDatabasePath(DB_NAME).getPath();
		return SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		File dbFile = m_Context.getDatabasePath(DB_NAME);

		if (checkDataBase()) {

			dbFile.delete();
		}

		try {
			createDataBase();
		} catch (IOException e) {
			throw new Error(e.getMessage());
		}

	}

}
