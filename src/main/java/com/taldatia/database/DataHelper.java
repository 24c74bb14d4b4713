/*
 * Keeps the app's video records in a SQLite file, copied from the bundled library.sqlite asset the
 * first time a helper is built when no file exists yet. Each public operation opens the file
 * read-write, does its work and closes it again, reusing the one database field, so no connection
 * is left open between calls. insert, update and delete run inside a transaction and swallow
 * exceptions. The video methods build on them, and the two readers map rows of the video table to
 * Video objects, each with a VideoDetails holding the file size.
 */
package com.taldatia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taldatia.entity.Video;
import com.taldatia.entity.VideoDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DataHelper {

	//path + name of database
	public String databasePath = "";
	public String databaseName = "library.sqlite";

	public File databaseFile;

	//SQLITE Database Object
	public SQLiteDatabase database = null;

	// Variable other
	Context mContext;

	public DataHelper(Context context) {
		super();
		mContext = context;
		// The path is built as data/data/<package>/library.sqlite, and every open below uses this
		// same path.
		databasePath = "data/data/" + context.getPackageName() + "/" + databaseName;
		databaseFile = new File(databasePath);
		// The asset is copied only when no file exists, so an existing file and its rows are kept.
		// If the copy fails, the error is only printed.
		if (!databaseFile.exists()) {
			try {
				deployDataBase(databaseName, databasePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void deployDataBase(String databaseName, String targetPath) throws IOException {
		InputStream myInput = mContext.getAssets().open(databaseName);

		OutputStream myOutput = new FileOutputStream(targetPath);
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1 KB chunks until read signals the end of the asset.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * The path put here is built before the row has an id, while getFileName still gives temp.mp4.
	 * Once insert returns the id, the path is written again so that it names social_<id>.<ext>.
	 * For id 12 and a URL ending in clip.mp4, the row ends up with .../social_12.mp4.
	 */
	public long addVideo(Video video) {

		ContentValues queryValues = new ContentValues();
		queryValues.put("path", video.getFilePath());
		queryValues.put("url", video.getUrl());
		queryValues.put("network", video.getNetwork());
		queryValues.put("cover_url", video.getCoverPath());
		queryValues.put("filesize", video.getDetails().getFileSize());

		// SQLite's insert gives -1 when it rejects the row, and this helper gives 0 if insert
		// throws. Either way setId gets a non-positive id and the follow-up update matches no row.
		long id = this.insert(queryValues, "video");

		video.setId((int) id);
		this.setVideoField(video.getId(), "path", video.getFilePath());

		return id;
	}

	public boolean deleteVideo(Video video) {
		boolean isDeleted = this.delete("video", "id = \"" + video.getId() + "\"");
		return isDeleted;
	}

	public long insert(ContentValues values, String tablename) {
		long id = 0;
		this.database = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);

		// The transaction is marked successful only if insert returns normally. A throwing insert
		// is therefore rolled back by endTransaction, and 0 is returned.
		this.database.beginTransaction();
		try {
			id = this.database.insert(tablename, null, values);
			this.database.setTransactionSuccessful();
		} catch (Exception ex) {}
		this.database.endTransaction();

		this.database.close();
		return id;
	}

	public boolean update(ContentValues values, String tablename, String where) {
		this.database = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		int i = 0;
		this.database.beginTransaction();
		try {
			i = this.database.update(tablename, values, where, null);
			this.database.setTransactionSuccessful();
		} catch (Exception ex) {}
		this.database.endTransaction();
		this.database.close();

		boolean returnValue = false;
		// Returns true only when at least one row changed. A where clause that matches nothing, or
		// an update that throws, gives false.
		if (i > 0)
			returnValue = true;
		return returnValue;
	}

	public boolean delete(String tablename, String where) {
		boolean returnValue = false;
		this.database = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		int i = 0;
		this.database.beginTransaction();
		try {
			i = this.database.delete(tablename, where, null);
			this.database.setTransactionSuccessful();
		} catch (Exception ex) {}
		this.database.endTransaction();

		this.database.close();

		if (i > 0)
			returnValue = true;

		return returnValue;
	}

	public boolean setVideoField(int id, String field, String vl) {
		ContentValues cv = new ContentValues();
		cv.put(field, vl);
		boolean status = this.update(cv, "video", "id = \"" + id + "\"");
		return status;
	}

	public Video getVideoById(int videoId) {
		Video result = null;
		Video entity = new Video();
		this.database = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);

		String query = "SELECT * FROM video WHERE id = " + videoId + ";";

		Cursor cursor = this.database.rawQuery(query, null);

		// No matching row gives null rather than an empty Video.
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			int progress = cursor.getInt(cursor.getColumnIndex("progress"));
			entity = new Video();
			VideoDetails details = new VideoDetails();

			entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
			entity.setNetwork(cursor.getInt(cursor.getColumnIndex("network")));
			entity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			entity.setPath(cursor.getString(cursor.getColumnIndex("path")));
			entity.setCoverPath(cursor.getString(cursor.getColumnIndex("cover_url")));

			details.setFileSize(cursor.getInt(cursor.getColumnIndex("filesize")));

			// A video counts as completed only at progress 100, and downloading is true only when
			// its column holds 1.
			entity.setCompleted(progress == 100);
			entity.setDownloading(cursor.getInt(cursor.getColumnIndex("downloading")) == 1);
			entity.setProgress(progress);
			entity.setDetails(details);

			result = entity;
			cursor.close();
			this.database.close();
		} else {
			cursor.close();
			this.database.close();
		}

		return result;
	}

	public ArrayList<Video> getDownloadedVideos() {
		ArrayList<Video> dataList = new ArrayList<Video>();

		this.database = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);

		// Only finished rows that are no longer marked downloading are returned, newest id first.
		// No such rows gives an empty list, never null.
		String query = "SELECT * FROM video WHERE progress = 100 AND downloading = 0 ORDER BY id DESC;";

		Cursor cursor = this.database.rawQuery(query, null);
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			do {
				int progress = cursor.getInt(cursor.getColumnIndex("progress"));
				Video entity = new Video();
				VideoDetails details = new VideoDetails();

				entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
				entity.setNetwork(cursor.getInt(cursor.getColumnIndex("network")));
				entity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				entity.setCoverPath(cursor.getString(cursor.getColumnIndex("cover_url")));
				entity.setPath(cursor.getString(cursor.getColumnIndex("path")));

				details.setFileSize(cursor.getInt(cursor.getColumnIndex("filesize")));

				entity.setCompleted(progress == 100);
				entity.setDownloading(cursor.getInt(cursor.getColumnIndex("downloading")) == 1);
				entity.setProgress(progress);
				entity.setDetails(details);
				dataList.add(entity);

			} while (cursor.moveToNext());

			cursor.close();
			this.database.close();
			Log.d("JaneDoe", "query: " + query);
		} else {
			cursor.close();
			this.database.close();
		}

		return dataList;
	}

}
