/*
 * Keeps one SQLite table of local videos per user and tracks how many bytes of each have been
 * uploaded. The constructor picks a database file named from the current user id. onCreate builds
 * the table and its indexes from the COLUMNS name/type pairs, and onUpgrade applies schema steps
 * one version at a time. Each read or write method opens a database, runs one statement matched by
 * local id or by the pending condition FILE_SIZE > UPLOAD, and closes it before returning.
 * getVideoInstance and getContentValues convert between rows and Video objects.
 */
package com.sx.temobi.video.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sx.temobi.video.model.Video;
import com.sx.temobi.video.utils.DateUtils;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VideoService extends BaseService {

	public static final String DATABASE_NAME = "local_db";
	public static final int VERSION = 3;
	public static final String TABLE_NAME = "local_video";
	private static final String TAG = VideoService.class.getSimpleName();
	/**
	 * Each column constant is a pair: index 0 is the column name used in queries, and index 1 is
	 * the SQL type clause that onCreate appends after it.
	 */
	public static final String[] COLUMN_LOCAL_ID = { "ID", "TEXT PRIMARY KEY" };
	public static final String[] COLUMN_FILE_NAME = { "FILE_NAME",
			"TEXT NOT NULL" };
	public static final String[] COLUMN_FILE_SIZE = { "FILE_SIZE",
			"NUMERIC NOT NULL DEFAULT 0" };
	public static final String[] COLUMN_UPLOAD_ID = { "UPLOAD_ID", "TEXT" };
	public static final String[] COLUMN_UPLOAD = { "UPLOAD",
			"NUMERIC NOT NULL DEFAULT 0" };
	public static final String[] COLUMN_VIDEO_ID = { "VIDEO_ID", "TEXT" };

	public static final String[] COLUMN_TITLE = { "TITLE", "TEXT" };
	public static final String[] COLUMN_DESC = { "DESC", "TEXT" };
	public static final String[] COLUMN_LOCATION_LAT = { "LOCATION_LAT",
			"NUMERIC" };
	public static final String[] COLUMN_LOCATION_LON = { "LOCATION_LON",
			"NUMERIC" };
	public static final String[] COLUMN_LOCATION = { "LOCATION", "TEXT" };
	public static final String[] COLUMN_SPACE_ID = { "SPACE_ID", "TEXT" };

	public static final String[] COLUMN_CREATE_TIME = { "CREATE_TIME",
			"DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" };
	public static final String[] COLUMN_UPDATE_TIME = { "UPDATE_TIME",
			"DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" };
	public static final String[] COLUMN_ISUPLOAD = { "ISUPLOAD", "NUMERIC" };
	/**
	 * The order here is the column order of CREATE TABLE. A database created earlier gains a new
	 * column only if onUpgrade adds it, as case 2 does for ISUPLOAD.
	 */
	public static final Object[] COLUMNS = new Object[] { COLUMN_LOCAL_ID,
			COLUMN_FILE_NAME, COLUMN_FILE_SIZE, COLUMN_UPLOAD_ID,
			COLUMN_UPLOAD, COLUMN_VIDEO_ID, COLUMN_TITLE, COLUMN_DESC,
			COLUMN_LOCATION_LAT, COLUMN_LOCATION_LON, COLUMN_LOCATION,
			COLUMN_SPACE_ID, COLUMN_CREATE_TIME, COLUMN_UPDATE_TIME,
			COLUMN_ISUPLOAD };
	/**
	 * These pieces are joined with spaces into SQL. A row is pending while its uploaded byte count
	 * is below its file size, so a row whose FILE_SIZE is 0 never counts as pending.
	 */
	private final String[] SELECT_UPLOAD_COMMAND = { "SELECT * FROM",
			TABLE_NAME, "WHERE", COLUMN_FILE_SIZE[0], ">", COLUMN_UPLOAD[0] };
	private final String[] SELECT_UPLOAD_COMMAND_FOR_SPACE = { "SELECT * FROM",
			TABLE_NAME, "WHERE", COLUMN_FILE_SIZE[0], ">", COLUMN_UPLOAD[0],
			"AND", COLUMN_SPACE_ID[0], "=?" };
	private final String[] COUNT_UPLOAD_COMMAND = { "SELECT COUNT(*) AS C FROM",
			TABLE_NAME, "WHERE", COLUMN_FILE_SIZE[0], ">", COLUMN_UPLOAD[0] };
	private final String[] SELECT_GET_COMMAND = { "SELECT * FROM", TABLE_NAME,
			"WHERE", COLUMN_LOCAL_ID[0], "=?" };

	/**
	 * User id "42" gives "42_local_db". Every blank or missing id maps to the same "0_local_db"
	 * file.
	 */
	private static String getName(Context context) {
		String userId = PrefUtils.getUserId(context);
		return (StringUtils.isNotBlank(userId) ? userId : "0") + "_"
				+ DATABASE_NAME;
	}

	public VideoService(Context context) {
		super(context, getName(context), null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Each pair becomes one definition, for example "TITLE TEXT".
		ArrayList<String> columns = new ArrayList<String>();
		for (Object column : COLUMNS) {
			columns.add(StringUtils.join((String[]) column, " "));
		}

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ StringUtils.join(columns, ",") + ")");
		// The index name is concatenated with no separator, giving IDX_local_videoCREATE_TIME.
		db.execSQL("CREATE INDEX IF NOT EXISTS IDX_" + TABLE_NAME
				+ COLUMN_CREATE_TIME[0] + " ON " + TABLE_NAME
				+ "(" + COLUMN_CREATE_TIME[0] + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS IDX_" + TABLE_NAME
				+ COLUMN_VIDEO_ID[0] + " ON " + TABLE_NAME + "("
				+ COLUMN_VIDEO_ID[0] + ")");
		db.execSQL("CREATE INDEX IF NOT EXISTS IDX_" + TABLE_NAME
				+ COLUMN_UPLOAD_ID[0] + " ON " + TABLE_NAME + "("
				+ COLUMN_UPLOAD_ID[0] + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps run in ascending order from oldVersion+1. A version 1 database opened at version 3
		// runs case 2 and then the empty default for 3.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
			case 2:
				db.execSQL("alter table " + TABLE_NAME + " add "
						+ COLUMN_ISUPLOAD[0] + " " + COLUMN_ISUPLOAD[1]);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * getContentValues can throw, and that exception reaches the caller before anything is
	 * written.
	 */
	public void append(Video video) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_NAME, null, getContentValues(video));
		db.close();
	}

	/**
	 * 依据LocalId删除一组本地文件表记录
	 * 
	 * @param localId
	 */
	public boolean deleteByLocalId(String localId) {
		// Any exception while opening or deleting gives false. A local id with no matching row
		// still gives true.
		boolean isOk = true;
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(TABLE_NAME, COLUMN_LOCAL_ID[0] + "=?",
					new String[] { localId });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			isOk = false;
		}

		return isOk;
	}

	/**
	 * 查询所有等待上传的文件列表
	 */
	public List<Video> uploadList() {
		List<Video> list = new ArrayList<Video>();
		SQLiteDatabase db = getReadableDatabase();
		// The argument array is empty because this statement has no placeholders.
		Cursor cursor = db.rawQuery(
				StringUtils.join(SELECT_UPLOAD_COMMAND, " "),
				new String[] {});
		while (cursor.moveToNext()) {
			list.add(getVideoInstance(cursor));
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 查询指定空间下所有等待上传的文件列表
	 * 
	 * @param spaceId
	 */
	public List<Video> uploadList(String spaceId) {
		List<Video> list = new ArrayList<Video>();
		SQLiteDatabase db = getReadableDatabase();
		// spaceId binds to the single trailing placeholder.
		Cursor cursor = db.rawQuery(
				StringUtils.join(SELECT_UPLOAD_COMMAND_FOR_SPACE, " "),
				new String[] { spaceId });
		while (cursor.moveToNext()) {
			list.add(getVideoInstance(cursor));
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 等待上传记录总数
	 */
	public int uploadCount() {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				StringUtils.join(COUNT_UPLOAD_COMMAND, " "),
				new String[] {});
		// COUNT(*) always yields exactly one row, so this loop runs once and count takes its
		// value.
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * 依据LocalId查询一条本地文件表记录
	 * 
	 * @param localId
	 */
	public Video get(String localId) {
		Video video = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(StringUtils.join(SELECT_GET_COMMAND, " "),
				new String[] { localId });
		// Only the first row is used because of the break. null is returned when no row has this
		// local id.
		while (cursor.moveToNext()) {
			video = getVideoInstance(cursor);
			break;
		}
		cursor.close();
		db.close();
		return video;
	}

	/**
	 * Updates UPLOAD_ID and UPDATE_TIME on the row with this local id. If no row matches, the
	 * table is left unchanged.
	 */
	public void setUploadId(String localId, String uploadId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_UPLOAD_ID[0], uploadId);
		values.put(COLUMN_UPDATE_TIME[0], dateFormatter.format(new Date()));
		db.update(TABLE_NAME, values, COLUMN_LOCAL_ID[0] + "=?",
				new String[] { localId });
		db.close();
	}

	/**
	 * Works the same way as setUploadId, but writes VIDEO_ID.
	 */
	public void setVideoId(String localId, String videoId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_VIDEO_ID[0], videoId);
		values.put(COLUMN_UPDATE_TIME[0], dateFormatter.format(new Date()));
		db.update(TABLE_NAME, values, COLUMN_LOCAL_ID[0] + "=?",
				new String[] { localId });
		db.close();
	}

	public void setUploadProgress(String localId, Long progress) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// progress is a byte count stored in the same column that is read back as UploadedBytes.
		// Once it reaches FILE_SIZE, the row drops out of both uploadList methods and uploadCount.
		values.put(COLUMN_UPLOAD[0], progress);
		values.put(COLUMN_UPDATE_TIME[0], dateFormatter.format(new Date()));
		db.update(TABLE_NAME, values, COLUMN_LOCAL_ID[0] + "=?",
				new String[] { localId });
		db.close();
	}

	public Long getUploadProgress(String localId) {
		// The result stays 0 when no row matches, or when getLongField falls back to its 0L
		// default.
		Long progress = 0L;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.query(TABLE_NAME, new String[] { COLUMN_UPLOAD[0] },
				COLUMN_LOCAL_ID[0] + "=?", new String[] { localId }, null, null,
				null);
		while (cur.moveToNext()) {
			progress = getLongField(cur, COLUMN_UPLOAD[0], 0L);
			break;
		}
		cur.close();
		db.close();
		return progress;
	}

	/**
	 * Fills a Video from the cursor's current row. It also derives uploadProgress, so callers must
	 * have moved the cursor onto a row first.
	 */
	private Video getVideoInstance(Cursor cur) {
		Video v = new Video();
		v.LocalId = getStringField(cur, COLUMN_LOCAL_ID[0], null);
		v.CreateTime = getDateField(cur, COLUMN_CREATE_TIME[0], null);
		v.FileName = getStringField(cur, COLUMN_FILE_NAME[0], null);
		v.FileSize = getLongField(cur, COLUMN_FILE_SIZE[0], 0L);
		v.Location = getStringField(cur, COLUMN_LOCATION[0], null);
		v.LocationLon = getDoubleField(cur, COLUMN_LOCATION_LON[0], null);
		v.LocationLat = getDoubleField(cur, COLUMN_LOCATION_LAT[0], null);
		v.SpaceId = getStringField(cur, COLUMN_SPACE_ID[0], null);
		v.Title = getStringField(cur, COLUMN_TITLE[0], null);
		v.Desc = getStringField(cur, COLUMN_DESC[0], null);
		v.UploadId = getStringField(cur, COLUMN_UPLOAD_ID[0], null);
		v.UploadedBytes = getLongField(cur, COLUMN_UPLOAD[0], 0L);
		v.IsUpload = getIntField(cur, COLUMN_ISUPLOAD[0], null);
		v.VideoId = getStringField(cur, COLUMN_VIDEO_ID[0], null);
		// Multiplying before dividing keeps the integer percent accurate. For example, 1023 bytes
		// of 2048 gives 102300 / 2048 = 49. A FileSize of 0 or less gives 0 and skips the
		// division.
		v.uploadProgress = v.FileSize > 0 ? (int) (v.UploadedBytes
				* 100 / v.FileSize) : 0;
		return v;
	}

	protected ContentValues getContentValues(Video video) throws Exception {
		ContentValues values = new ContentValues();
		// UPDATE_TIME is set to the write moment on every conversion, whatever the Video holds.
		values.put(COLUMN_UPDATE_TIME[0], dateFormatter.format(new Date()));
		// A missing CreateTime is stored as the insert moment. This column uses
		// DateUtils.toLongDate, while UPDATE_TIME uses dateFormatter.
		values.put(
				COLUMN_CREATE_TIME[0],
				video.CreateTime == null ? DateUtils.toLongDate(new Date())
						: DateUtils.toLongDate(video.CreateTime));
		// LocalId fills the TEXT PRIMARY KEY column that deleteByLocalId, get and the setters
		// match on.
		values.put(COLUMN_LOCAL_ID[0], video.LocalId);
		values.put(COLUMN_FILE_NAME[0], video.FileName);
		values.put(COLUMN_FILE_SIZE[0], video.FileSize);
		values.put(COLUMN_LOCATION[0], video.Location);
		values.put(COLUMN_LOCATION_LON[0], video.LocationLon);
		values.put(COLUMN_LOCATION_LAT[0], video.LocationLat);
		values.put(COLUMN_TITLE[0], video.Title);
		values.put(COLUMN_DESC[0], video.Desc);
		values.put(COLUMN_SPACE_ID[0], video.SpaceId);
		values.put(COLUMN_UPLOAD_ID[0], video.UploadId);
		// UploadedBytes is stored as given. A Video appended with a nonzero count starts partway
		// through, and one equal to FileSize is never listed as pending.
		values.put(COLUMN_UPLOAD[0], video.UploadedBytes);
		values.put(COLUMN_VIDEO_ID[0], video.VideoId);
		values.put(COLUMN_ISUPLOAD[0], video.IsUpload);

		return values;
	}

}
