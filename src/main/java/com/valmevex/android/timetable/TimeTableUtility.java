package com.valmevex.android.timetable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Static helpers shared by the screens and widgets: day and hour texts, locale, toasts, backups.
 */
public class TimeTableUtility {

	/** Number of lesson slots seeded in the database; set by setMaxHours before any seeding. */
	public static int MAX_HOURS = 12;

	/** The address of the backup server that ShareBackupActivity uploads to. */
	public static final String BACKUP_SERVER_PROPERTY = "timetable.backup.server";

	private static final String BACKUP_FOLDER = "valmevex/stt";

	private static Context sContext;

	/**
	 * Keeps MAX_HOURS at or above the largest lesson count HoursActivity allows on this screen
	 * (12 when wider than 900 px in either orientation, else 10) and keeps the context for backups.
	 */
	public static void setMaxHours(Context context) {
		sContext = context.getApplicationContext();
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
		MAX_HOURS = Math.max(dm.widthPixels, dm.heightPixels) > 900 ? 12 : 10;
	}

	/** Row of a cell in a grid of hoursNum + 1 columns: 0 = Monday ... 6 = Sunday. */
	private static int getRow(int position, int hoursNum) {
		return (position / (hoursNum + 1)) % 7;
	}

	public static String getDay(MyDatabaseHelper db, int week, Context context, int position, int hoursNum) {
		String[] names = db.getDayName(week == 1 ? "DAYSNAMES" : "DAYSNAMES_N");
		return names[getRow(position, hoursNum)];
	}

	/** The Calendar.DAY_OF_WEEK of a cell's row. */
	public static int getDayNum(Resources res, int position, int hoursNum) {
		int row = getRow(position, hoursNum);
		return row == 6 ? Calendar.SUNDAY : row + 2;
	}

	public static String getFullDay(Resources res, int position, int hoursNum) {
		return getFullDayName(res, getRow(position, hoursNum));
	}

	public static String getFullDayName(Resources res, int day) {
		return res.getStringArray(R.array.timetable_days_full)[day % 7];
	}

	/** The lesson number of a cell; column 0 holds the day. */
	public static String getHour(Resources res, int position, int hoursNum) {
		return String.valueOf(position % (hoursNum + 1));
	}

	public static String getStartHours(int hour, int minute) {
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	public static String getHours(int hour1, int minute1, int hour2, int minute2) {
		return getStartHours(hour1, minute1) + " - " + getStartHours(hour2, minute2);
	}

	public static String getSimpleDateCell(Context context) {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DATE) + "." + (calendar.get(Calendar.MONTH) + 1) + ".";
	}

	public static String getYearCell() {
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	}

	/** The ISO week of the year, Monday first. */
	public static int getWeek(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}

	/** Avoids undesirable touch effect: swallows moves so the grids do not scroll, lets taps through. */
	public static View.OnTouchListener getSamsungListener() {
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		};
	}

	public static void showCustomToast(Activity activity, String text) {
		showCustomToast(activity, text, false);
	}

	public static void showCustomToast(Activity activity, String text, boolean longDuration) {
		Toast.makeText(activity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** Applies the stored key_language, if any, to the activity's resources. */
	public static void setSharedLocale(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
		String language = preferences.getString("key_language", "");
		if (!"".equals(language)) {
			Configuration config = activity.getResources().getConfiguration();
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			config.locale = locale;
			activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getAdBannerType(Activity activity) {
		return "ADMOB";
	}

	/** 0 when external storage can be written, 3 when it is read-only, 4 when there is none. */
	private static int checkStorage() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return 0;
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? 3 : 4;
	}

	private static File getDatabaseFile() {
		return sContext.getDatabasePath(MyDatabaseHelper.DATABASE_NAME);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
	}

	/** Copies the stream to the file and closes both. */
	private static void copy(InputStream in, File to) throws IOException {
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Copies the database to <external storage>/valmevex/stt/fileName: 0 ok, 2 write error, 3 not writable, 4 no SD card. */
	public static int makeBackup(String fileName) {
		int storage = checkStorage();
		if (storage != 0)
			return storage;
		File folder = new File(Environment.getExternalStorageDirectory(), BACKUP_FOLDER);
		try {
			folder.mkdirs();
			copy(new FileInputStream(getDatabaseFile()), new File(folder, fileName));
			return 0;
		} catch (IOException e) {
			return 2;
		}
	}

	/** Copies <external storage>/valmevex/stt/fileName over the database: 0 ok, 1 error, 4 no SD card, 5 not readable. */
	public static int makeRestore(String fileName) {
		int storage = checkStorage();
		if (storage == 4)
			return 4;
		File backup = new File(new File(Environment.getExternalStorageDirectory(), BACKUP_FOLDER), fileName);
		if (!backup.canRead())
			return 5;
		try {
			copy(new FileInputStream(backup), getDatabaseFile());
			deleteJournals();
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	/** Writes an opened backup over the database: 0 ok, 1 error. */
	public static int restoreFromAttachment(InputStream in) {
		try {
			copy(in, getDatabaseFile());
			deleteJournals();
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	private static void deleteJournals() {
		for (String suffix : new String[] { "-journal", "-wal", "-shm" })
			new File(getDatabaseFile().getPath() + suffix).delete();
	}

	/** Writes a JPEG of the view to <external storage>/fileName: 200 ok, 2 write error, 3 not writable, 4 no SD card. */
	public static int saveAsPicture(View view, String fileName) {
		int storage = checkStorage();
		if (storage != 0)
			return storage;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try {
			OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), fileName));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return 200;
		} catch (IOException e) {
			return 2;
		}
	}

	static String getBackupServer() {
		return System.getProperty(BACKUP_SERVER_PROPERTY, "http://share.example");
	}

	/** Uploads the database as remoteName ("<device id>.<name>"): 0 ok, 2/3/4 as makeBackup, 6 upload failed. */
	public static int makeBackupToServer(Context context, String remoteName) {
		int storage = checkStorage();
		if (storage != 0)
			return storage;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(getBackupServer() + "/upload/"
					+ URLEncoder.encode(remoteName, "UTF-8")).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");
			InputStream in = new FileInputStream(context.getDatabasePath(MyDatabaseHelper.DATABASE_NAME));
			try {
				OutputStream out = connection.getOutputStream();
				copy(in, out);
				out.close();
			} finally {
				in.close();
			}
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 0 : 6;
		} catch (IOException e) {
			return 6;
		}
	}

	/** The server's status of a device, "<device id>:<stored name>:<count>"; "<device id>::0" when it cannot be read. */
	public static String retrieveBackupStatus(String deviceId) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(getBackupServer() + "/status/"
					+ URLEncoder.encode(deviceId, "UTF-8")).openConnection();
			InputStream in = connection.getInputStream();
			try {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				copy(in, out);
				return out.toString("UTF-8").trim();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return deviceId + "::0";
		}
	}
}
