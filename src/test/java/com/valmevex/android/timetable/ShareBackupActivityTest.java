/*
 * Robolectric tests run ShareBackupActivity against a live BackupServer on a free localhost port,
 * with the server's files kept in a JUnit temporary folder. startServer points
 * TimeTableUtility.BACKUP_SERVER_PROPERTY at that server and makes AsyncTask background work run
 * inline. It also fixes ANDROID_ID, so a stored backup lives at root/abc123/name. open() reaches
 * the activity through TimeTableActivity's backup menu and keeps its controller, so stopServer can
 * tear the activity down before stopping the server. send() types a name and uploads, and the
 * tests then check the status text, the link, the enabled states and the intents the share buttons
 * start.
 */
package com.valmevex.android.timetable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valmevex.backupserver.BackupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareBackupActivityTest {

	/**
	 * JUnit gives each test a new empty root folder and deletes it afterwards, so no record from
	 * one test is seen by the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackupServer server;
	private String address;
	/**
	 * Matches the ANDROID_ID set in startServer; under it the server keeps one folder per device.
	 */
	private String id;
	/**
	 * Holds the activity built by open() so stopServer can tear it down; it stays null when a test
	 * builds nothing through open().
	 */
	private ActivityController<ShareBackupActivity> controller;

	@Before
	public void startServer() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a free port number for BackupServer
		// to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new BackupServer(port, folder.getRoot());
		server.start();
		address = "http://127.0.0.1:" + port;
		// The app resolves the server address from this property, so the link shown after an
		// upload starts with this address.
		System.setProperty(TimeTableUtility.BACKUP_SERVER_PROPERTY, address);
		// The tasks' background work runs at execute(); their results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		// The helper is a process-wide singleton; a fresh one opens this test's database.
		MyDatabaseHelper.getInstance(context).close();
		// A fixed ANDROID_ID makes the server folder name known in advance.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
		id = "abc123";
	}

	@After
	public void stopServer() {
		// The activity is paused, stopped and destroyed before the server stops, and the property
		// is cleared so the next test sets its own.
		if (controller != null)
			controller.pause().stop().destroy();
		System.clearProperty(TimeTableUtility.BACKUP_SERVER_PROPERTY);
		server.stop();
	}

	/** TimeTableActivity, as MainActivity opens it, then its backup menu's "share online". */
	private ShareBackupActivity open() {
		Intent tt = new Intent(RuntimeEnvironment.getApplication(), TimeTableActivity.class);
		TimeTableActivity timetable = Robolectric.buildActivity(TimeTableActivity.class, tt).setup().get();
		// Row 3 of the backup menu's list dialog is "share online", which must start
		// ShareBackupActivity; the activity is then built from that very intent.
		shadowOf(timetable).clickMenuItem(R.id.menu_backup_restore);
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		list.getListView().performItemClick(null, 3, 3);
		Intent share = shadowOf(timetable).getNextStartedActivity();
		assertEquals(ShareBackupActivity.class.getName(), share.getComponent().getClassName());
		controller = Robolectric.buildActivity(ShareBackupActivity.class, share).setup();
		// The status lookup's background work already ran inline; idling delivers its result on
		// the main looper, so the status text is final on return.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static String text(ShareBackupActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idling after the click delivers the upload result before the caller reads the link and the
	 * button states.
	 */
	private ShareBackupActivity send(String name) {
		ShareBackupActivity activity = open();
		((EditText) activity.findViewById(R.id.share_filename)).setText(name);
		activity.findViewById(R.id.share_backup_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void openingWithoutStoredBackupShowsNoRecord() {
		ShareBackupActivity activity = open();
		EditText name = (EditText) activity.findViewById(R.id.share_filename);
		// With no file under root/abc123, the status reads "No record found", the name field is
		// empty with its hint, and sending stays enabled.
		assertEquals("No record found", text(activity, R.id.share_filename_status));
		assertEquals("", name.getText().toString());
		assertEquals("name of your time table", name.getHint().toString());
		assertTrue(activity.findViewById(R.id.share_backup_button).isEnabled());
	}

	@Test
	public void openingWithStoredBackupShowsItsName() throws Exception {
		// An empty file named math in the device folder is enough for the status to read "record
		// found" and for the name field to be filled with "math".
		new File(folder.getRoot(), id).mkdirs();
		new FileOutputStream(new File(folder.getRoot(), id + "/math")).close();
		ShareBackupActivity activity = open();
		assertEquals("record found", text(activity, R.id.share_filename_status));
		assertEquals("math", text(activity, R.id.share_filename));
	}

	/** A server that answers the status with nothing: no record, and sending is allowed. */
	@Test
	public void emptyStatusAnswerShowsNoRecord() throws Exception {
		// Port 0 again picks a free port; sendResponseHeaders with -1 answers 200 with no body,
		// and stopServer clears the property afterwards.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		System.setProperty(TimeTableUtility.BACKUP_SERVER_PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort());
		try {
			ShareBackupActivity activity = open();
			assertEquals("No record found", text(activity, R.id.share_filename_status));
			assertTrue(activity.findViewById(R.id.share_backup_button).isEnabled());
		} finally {
			empty.stop(0);
		}
	}

	/** Left while the status lookup still runs: the next opening looks the status up again. */
	@Test
	public void leavingDuringTheLookupLetsTheNextOpeningLookAgain() {
		// The executor first collects the status lookup instead of running it, and the activity is
		// destroyed before it runs.
		List<Runnable> lookup = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(lookup::add);
		Intent share = new Intent(RuntimeEnvironment.getApplication(), ShareBackupActivity.class);
		Robolectric.buildActivity(ShareBackupActivity.class, share).setup().pause().stop().destroy();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The collected lookup then runs late and its result is delivered after the destroy; the
		// next open() must still run its own lookup and show "No record found".
		lookup.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		ShareBackupActivity activity = open();
		assertEquals("No record found", text(activity, R.id.share_filename_status));
		assertTrue(activity.findViewById(R.id.share_backup_button).isEnabled());
	}

	@Test
	public void sendUploadsDatabaseAndShowsLink() throws Exception {
		ShareBackupActivity activity = send("math");
		// The uploaded file must match the local database byte for byte, and the link is
		// address/id/name.
		byte[] database = Files.readAllBytes(activity.getDatabasePath(MyDatabaseHelper.DATABASE_NAME).toPath());
		assertArrayEquals(database, Files.readAllBytes(new File(folder.getRoot(), id + "/math").toPath()));
		assertEquals(address + "/" + id + "/math", text(activity, R.id.share_link));
		assertTrue(activity.findViewById(R.id.share_share_button).isEnabled());
		// After a successful upload the name field and the send button are disabled and the share
		// button is enabled.
		assertFalse(activity.findViewById(R.id.share_filename).isEnabled());
		assertFalse(activity.findViewById(R.id.share_backup_button).isEnabled());
	}

	@Test
	public void failedUploadShowsErrorAndKeepsSharingOff() {
		// With the server stopped, the upload fails with the write error toast, sharing stays off
		// and the name stays editable.
		server.stop();
		ShareBackupActivity activity = send("math");
		assertEquals(activity.getString(R.string.backup_error_write), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.share_share_button).isEnabled());
		assertTrue(activity.findViewById(R.id.share_filename).isEnabled());
	}

	@Test
	public void shareButtonsSendLinkToTheirTargets() {
		// Each registered package lets the matching button pin its ACTION_SEND to that package.
		addTarget("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
		addTarget("com.twitter.android", "com.twitter.android.PostActivity");
		addTarget("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		ShareBackupActivity activity = send("math");
		String link = address + "/" + id + "/math";
		int[] buttons = { R.id.share_button_facebook, R.id.share_button_twitter, R.id.share_button_gmail };
		String[] targets = { "com.facebook.katana", "com.twitter.android", "com.google.android.gm" };
		// Each button must start an ACTION_SEND aimed at its own target package, with the link as
		// EXTRA_TEXT.
		for (int i = 0; i < buttons.length; i++) {
			((Button) activity.findViewById(buttons[i])).performClick();
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(targets[i], sent.getComponent().getPackageName());
			assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
		}
		// The generic share button instead wraps the same text in a chooser.
		activity.findViewById(R.id.share_share_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** An installed app with an activity that takes text/plain ACTION_SEND. */
	private static void addTarget(String packageName, String className) {
		// The package manager shadow resolves a text/plain ACTION_SEND to this ResolveInfo; the
		// activity info carries the package and class name, and its application info repeats the
		// package.
		ActivityInfo info = new ActivityInfo();
		info.packageName = packageName;
		info.name = className;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = info;
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, resolve);
	}
}
