/*
 * Small stand-in for the outside Android web-server library com.varma.android.aws, written for
 * this app. It holds only what the app calls.
 */
package com.varma.android.aws.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.varma.android.aws.webserver.ProgressiveStreamHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A local HTTP server on 127.0.0.1, port 8080 (or the system property "aws.port"). Each
 * connection is answered by ProgressiveStreamHandler on its own thread. Stopped by stopSelf,
 * which closes the listening socket.
 */
public class HTTPService extends Service {
	private static final String TAG = "HTTPService";
	public static final int DEFAULT_PORT = 8080;

	public static boolean serviceRunning = false;
	public static HTTPService instance;

	private ServerSocket serverSocket;
	private Thread acceptThread;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		serviceRunning = true;
		final int port = Integer.getInteger("aws.port", DEFAULT_PORT);
		try {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
			serverSocket = socket;
		} catch (IOException e) {
			Log.e(TAG, "cannot listen on port " + port, e);
			return;
		}
		acceptThread = new Thread("HTTPService") {
			public void run() {
				acceptLoop();
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The port actually bound, or -1 when the server is not listening.
	 */
	public int getPort() {
		ServerSocket socket = serverSocket;
		return socket != null ? socket.getLocalPort() : -1;
	}

	private void acceptLoop() {
		ServerSocket socket = serverSocket;
		while (socket != null && !socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Thread worker = new Thread("HTTPService-client") {
					public void run() {
						ProgressiveStreamHandler.serve(client);
					}
				};
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// accept fails once the socket is closed in onDestroy.
				if (!socket.isClosed())
					Log.w(TAG, "accept failed", e);
			}
		}
	}

	@Override
	public void onDestroy() {
		serviceRunning = false;
		if (instance == this)
			instance = null;
		ServerSocket socket = serverSocket;
		serverSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
}
