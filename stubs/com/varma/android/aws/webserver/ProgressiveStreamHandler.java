/*
 * Small stand-in for the outside Android web-server library com.varma.android.aws, written for
 * this app. It holds only what the app calls.
 */
package com.varma.android.aws.webserver;

import android.os.Handler;
import android.util.Log;

import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves processingFile, a video on the camera's card, to a local player: GET (or HEAD)
 * /<its name> is answered with HTTP/1.0 200, or 206 for a "Range: bytes=" request, and the bytes
 * are streamed from the card through DxtWiFi.sdCard.writeFileTo. Any other name gets 404.
 * processingHandler hears what 0 (obj = the entry) when a response has been sent in full, what 3
 * (arg1 = 1) when it broke off, and what 6 when a request has to wait for another one still
 * reading the card. The app sets complete when it gets 0 or 3; a new response clears it.
 */
public class ProgressiveStreamHandler {
	private static final String TAG = "ProgressiveStream";

	public static FsDirectoryEntry processingFile;
	public static Handler processingHandler;
	public static boolean complete = false;

	public static final int MSG_COMPLETE = 0;
	public static final int MSG_ERROR = 3;
	public static final int MSG_STILL_LOADING = 6;

	/**
	 * The card is read by one response at a time.
	 */
	private static final ReentrantLock cardLock = new ReentrantLock();

	/**
	 * Answers one connection and closes it.
	 */
	public static void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String requestLine = in.readLine();
			if (requestLine == null)
				return;
			String rangeHeader = null;
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range"))
					rangeHeader = line.substring(colon + 1).trim();
			}

			String[] parts = requestLine.split(" ");
			if (parts.length < 2) {
				sendStatus(out, "400 Bad Request");
				return;
			}
			String method = parts[0];
			boolean head = method.equals("HEAD");
			if (!head && !method.equals("GET")) {
				sendStatus(out, "501 Not Implemented");
				return;
			}

			FsDirectoryEntry entry = processingFile;
			String name = decodePath(parts[1]);
			if (entry == null || !entry.getName().equals(name)) {
				sendStatus(out, "404 Not Found");
				return;
			}
			if (DxtWiFi.sdCard == null) {
				sendStatus(out, "503 Service Unavailable");
				return;
			}

			long length = entry.getFile().getLength();
			long start = 0;
			long end = length - 1;
			boolean partial = false;
			if (rangeHeader != null && rangeHeader.startsWith("bytes=") && rangeHeader.indexOf(',') < 0) {
				String spec = rangeHeader.substring(6).trim();
				int dash = spec.indexOf('-');
				try {
					if (dash > 0) {
						start = Long.parseLong(spec.substring(0, dash).trim());
						String last = spec.substring(dash + 1).trim();
						if (last.length() > 0)
							end = Math.min(Long.parseLong(last), length - 1);
						partial = true;
					} else if (dash == 0) {
						// "bytes=-N" asks for the last N bytes.
						start = Math.max(0, length - Long.parseLong(spec.substring(1).trim()));
						partial = true;
					}
				} catch (NumberFormatException e) {
					start = 0;
					end = length - 1;
					partial = false;
				}
				if (partial && (start >= length || start > end)) {
					StringBuilder h = new StringBuilder();
					h.append("HTTP/1.0 416 Requested Range Not Satisfiable\r\n");
					h.append("Content-Range: bytes */").append(length).append("\r\n");
					h.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
					out.write(h.toString().getBytes("ISO-8859-1"));
					out.flush();
					return;
				}
			}
			long count = end - start + 1;

			StringBuilder header = new StringBuilder();
			header.append(partial ? "HTTP/1.0 206 Partial Content\r\n" : "HTTP/1.0 200 OK\r\n");
			header.append("Content-Type: ").append(contentType(name)).append("\r\n");
			header.append("Content-Length: ").append(count).append("\r\n");
			header.append("Accept-Ranges: bytes\r\n");
			if (partial)
				header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
			header.append("Connection: close\r\n\r\n");
			out.write(header.toString().getBytes("ISO-8859-1"));
			out.flush();
			if (head || count <= 0)
				return;

			if (!cardLock.tryLock()) {
				report(MSG_STILL_LOADING, 0, null);
				cardLock.lock();
			}
			try {
				complete = false;
				DxtWiFi.sdCard.writeFileTo(out, entry, start, count);
				out.flush();
				report(MSG_COMPLETE, 0, entry);
			} catch (Exception e) {
				// A player closing the connection (seek or stop) ends up here too.
				Log.w(TAG, "streaming " + name + " stopped: " + e);
				report(MSG_ERROR, 1, entry);
			} finally {
				cardLock.unlock();
			}
		} catch (IOException e) {
			Log.w(TAG, "request failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void report(int what, int arg1, Object obj) {
		Handler handler = processingHandler;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
	}

	private static void sendStatus(OutputStream out, String status) throws IOException {
		String response = "HTTP/1.0 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
		out.write(response.getBytes("ISO-8859-1"));
		out.flush();
	}

	/**
	 * "/A%20B.mp4?x=1" gives "A B.mp4". A '+' stays a '+'.
	 */
	private static String decodePath(String path) {
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		if (path.startsWith("/"))
			path = path.substring(1);
		try {
			return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return path;
		}
	}

	private static String contentType(String name) {
		String type = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US);
		if (type.equals("MP4") || type.equals("M4V"))
			return "video/mp4";
		if (type.equals("3GP"))
			return "video/3gpp";
		if (type.equals("3G2"))
			return "video/3gpp2";
		if (type.equals("M2T") || type.equals("MTS") || type.equals("M2TS"))
			return "video/mp2t";
		if (type.equals("MOV"))
			return "video/quicktime";
		if (type.equals("AVI"))
			return "video/x-msvideo";
		return "video/*";
	}
}
