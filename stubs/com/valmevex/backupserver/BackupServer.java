/*
 * Stand-in for the backup server that ShareBackupActivity talks to, which can't be had here: a small
 * HTTP server on this machine that keeps the uploaded backups in a folder. It answers the two calls
 * TimeTableUtility makes:
 *   PUT /upload/<"<device id>.<name>", URL-encoded>  body = the backup; stored as <folder>/<id>/<name>
 *   GET /status/<device id>  "<id>:<name>:<count>" for the latest stored backup and the number stored,
 *                            "<id>::0" when there is none
 * Start: java -cp target/classes com.valmevex.backupserver.BackupServer <port> <folder>
 */
package com.valmevex.backupserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackupServer {

	private final File mFolder;
	private final HttpServer mServer;

	public BackupServer(int port, File folder) throws IOException {
		mFolder = folder.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new BackupServer(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("Backup server stand-in on http://127.0.0.1:" + args[0] + ", folder " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String method = exchange.getRequestMethod();
			if (method.equals("PUT") && path.startsWith("/upload/")) {
				upload(exchange, decode(path.substring("/upload/".length())));
			} else if (method.equals("GET") && path.startsWith("/status/")) {
				String id = decode(path.substring("/status/".length()));
				reply(exchange, 200, status(id).getBytes("UTF-8"));
			} else {
				reply(exchange, 404, new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	/** Stores the body under <folder>/<id>/<name>, where remoteName is "<id>.<name>". */
	private void upload(HttpExchange exchange, String remoteName) throws IOException {
		int dot = remoteName.indexOf('.');
		File file = dot > 0 ? backupFile(remoteName.substring(0, dot), remoteName.substring(dot + 1)) : null;
		if (file == null) {
			read(exchange.getRequestBody());
			reply(exchange, 400, new byte[0]);
			return;
		}
		byte[] body = read(exchange.getRequestBody());
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(body);
		} finally {
			out.close();
		}
		reply(exchange, 200, new byte[0]);
	}

	/** "<id>:<name>:<count>" for the device's latest stored backup, "<id>::0" when it has none. */
	private String status(String id) throws IOException {
		File device = deviceFolder(id);
		File[] files = device == null ? null : device.listFiles(File::isFile);
		if (files == null || files.length == 0) {
			return id + "::0";
		}
		File latest = files[0];
		for (File file : files) {
			if (file.lastModified() > latest.lastModified()) {
				latest = file;
			}
		}
		return id + ":" + latest.getName() + ":" + files.length;
	}

	/** <folder>/<id>/<name>, or null when id or name is empty or leads out of that folder. */
	private File backupFile(String id, String name) throws IOException {
		File device = deviceFolder(id);
		if (device == null || name.isEmpty()) {
			return null;
		}
		File file = new File(device, name).getCanonicalFile();
		return file.getParentFile().equals(device) ? file : null;
	}

	/** <folder>/<id>, or null when id is empty or leads out of the folder. */
	private File deviceFolder(String id) throws IOException {
		File device = new File(mFolder, id).getCanonicalFile();
		return !id.isEmpty() && mFolder.equals(device.getParentFile()) ? device : null;
	}

	private static String decode(String raw) throws IOException {
		return URLDecoder.decode(raw, "UTF-8");
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}
}
