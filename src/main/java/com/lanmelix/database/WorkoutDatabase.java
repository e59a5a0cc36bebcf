/*
 * Stores workout records in one SQLite table, workouts, where every column is text and start is
 * the primary key. The constructor opens the database at once, which runs onCreate on first use,
 * then adds the indoor and ele columns when an existing table lacks them. insertWorkout fills a
 * row from a comma-separated record with ele set to "0", updateElevation replaces ele later, and
 * the getters and deleteWorkout find rows by their start value.
 */
package com.lanmelix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class WorkoutDatabase extends SQLiteOpenHelper {
	public WorkoutDatabase(Context context) {
		super(context, "trainer.db", null, 1);
		// Opening here makes sure the table exists before hasColumn inspects it; with the version
		// fixed at 1, onUpgrade is not called, so these ALTER statements are how a table from an
		// older schema gains the two columns while keeping its rows.
		SQLiteDatabase db = openWritable();
		if (!hasColumn(db, "workouts", "indoor"))
			db.execSQL("ALTER TABLE workouts ADD COLUMN indoor text");
		if (!hasColumn(db, "workouts", "ele"))
			db.execSQL("ALTER TABLE workouts ADD COLUMN ele text");
	}

	private synchronized SQLiteDatabase openWritable() {
		return getWritableDatabase();
	}

	public int getWorkoutCount() {
		int count = 0;
		// Counts by loading every row.
		Cursor c = getReadableDatabase().rawQuery("select * from workouts", null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	/**
	 * A one-row query is enough because the cursor knows its column names even when the table is
	 * empty; any exception, such as for a missing table, leaves the result false.
	 */
	public boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
		Cursor c = null;
		boolean hasColumn = false;
		try {
			c = db.rawQuery("Select * from " + tableName + " limit 1", null);
			int colIndex = c.getColumnIndex(columnName);
			if (colIndex != -1)
				hasColumn = true;
		} catch (Exception e) {

		} finally {
			if (null != c)
				try {
					c.close();
				} catch (Exception e) {
				}
		}
		return hasColumn;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table workouts " +
				"(type text," +
				"desc text," +
				"duration text," +
				"start text primary key, " +
				"end text," +
				"slt text," +
				"slg text," +
				"dlt text," +
				"dlg text," +
				"dist text," +
				"indoor text," +
				"ele text" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored workout is lost here, since the table is dropped and rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS workouts");
		onCreate(db);
	}

	public boolean insertWorkout(String workout) {
		SQLiteDatabase db = openWritable();
		ContentValues contentValues = new ContentValues();
		// Field 0 is skipped and fields 1 to 11 fill type through indoor, so a record with fewer
		// than 12 fields throws ArrayIndexOutOfBoundsException, and split drops trailing empty
		// fields, so "a,b,," counts as two fields; the method returns true whatever insert
		// reports, including for a start already stored.
		String[] temp = workout.split(",");
		contentValues.put("type", temp[1]);
		contentValues.put("desc", temp[2]);
		contentValues.put("duration", temp[3]);
		contentValues.put("start", temp[4]);
		contentValues.put("end", temp[5]);
		contentValues.put("slt", temp[6]);
		contentValues.put("slg", temp[7]);
		contentValues.put("dlt", temp[8]);
		contentValues.put("dlg", temp[9]);
		contentValues.put("dist", temp[10]);
		contentValues.put("indoor", temp[11]);
		contentValues.put("ele", "0");
		db.insert("workouts", null, contentValues);
		return true;
	}

	public boolean updateElevation(String startTime, String ele) {
		SQLiteDatabase db = openWritable();
		ContentValues contentValues = new ContentValues();
		contentValues.put("ele", ele);
		db.update("workouts", contentValues, "start = ? ", new String[]{startTime});
		return true;
	}

	public String getIndoor(String startTime) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<String> startTimes = getStartTimes();
		String indoor = "0";
		Cursor res = db.rawQuery("select * from workouts where start=?", new String[]{String.valueOf(startTime)});
		// A missing row or a null indoor value both give "0".
		if ((res != null) && (res.getCount() != 0)) {
			res.moveToFirst();
			indoor = res.getString(res.getColumnIndex("indoor"));
			indoor = (indoor == null ? "0" : indoor);
		}
		if (res != null) res.close();
		return indoor;
	}

	public ArrayList<String> getStartTimes() {
		ArrayList<String> startTimes = new ArrayList<String>();
		Cursor res = getReadableDatabase().rawQuery("select * from workouts", null);
		// On an empty table moveToFirst finds no row and isAfterLast is already true, so the list
		// comes back empty.
		res.moveToFirst();
		while (!res.isAfterLast()) {
			startTimes.add(res.getString(res.getColumnIndex("start")));
			res.moveToNext();
		}
		res.close();
		return startTimes;
	}

	public String getElevation(String startTime) {
		SQLiteDatabase db = getReadableDatabase();
		String ele = "";
		Cursor res = db.rawQuery("select * from workouts where start=?", new String[]{String.valueOf(startTime)});
		// Unlike getIndoor, a missing row or a null value gives the empty string here.
		if ((res != null) && (res.getCount() != 0)) {
			res.moveToFirst();
			ele = res.getString(res.getColumnIndex("ele"));
			ele = (ele == null ? "" : ele);
		}
		if (res != null) res.close();
		return ele;
	}

	public int countByType(String type) {
		int count = 0;
		Cursor res = getReadableDatabase().rawQuery("select * from workouts where type=?", new String[]{String.valueOf(type)});
		if (res != null) {
			count = res.getCount();
			res.close();
		}
		return count;
	}

	public Integer deleteWorkout(String startTime) {
		// Returns how many rows were removed, which is 0 or 1 because start is the primary key.
		return openWritable().delete("workouts",
				"start = ? ",
				new String[]{startTime});
	}
}
