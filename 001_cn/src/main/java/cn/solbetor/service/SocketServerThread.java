/*
 * Runs a TCP server on port 1234 and gives each accepted connection its own handler thread. Each
 * handler reads text chunks and forwards them to the DeviceController as message code 1. The text
 * goes under the "data" key and the socket goes in obj. The accept loop and the handlers both pass
 * the current socket to the controller through setSocket.
 */
package cn.solbetor.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import cn.solbetor.bluetooth.DeviceController;

@Deprecated
public class SocketServerThread extends Thread {

	private static final String TAG = SocketServerThread.class.getSimpleName();
	
	public DeviceController service;
	/**
	 * Volatile because setRunning is called from another thread; the loop only checks it between
	 * accepts.
	 */
	private volatile boolean isRunning = true;
	private volatile ServerSocket serverSocket;
	
	public SocketServerThread(DeviceController service) {
		this.service = service;
	}
	
	/** Stopping also closes the server socket, which ends a waiting accept and frees the port. */
	public void setRunning(boolean running) {
		this.isRunning = running;
		if (!running && serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		Socket socket = null;
		try {
			serverSocket = new ServerSocket(1234);
			while (isRunning) {
				// Blocks until a client connects; if setRunning(false) closes the socket
				// meanwhile, accept throws and control jumps to finally.
				socket = serverSocket.accept();
				ClientHandler clientHandler = new ClientHandler(socket);
				service.setSocket(socket);
				new Thread(clientHandler).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	private void notifyClient() {
		if (service.isConnected) {
			// Code 8 is sent only while the controller reports a connection; the handler calls
			// this before every read.
			service.sendEmptyMessage(8);
		}
	}

	public class ClientHandler implements Runnable {
		private Socket socket;

		public ClientHandler(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				while (true) {
					InputStream inputStream = socket.getInputStream();
					notifyClient();
					byte[] bs = new byte[1024];
					// Reads up to 1024 bytes; -1 means the peer closed the stream, which leaves
					// msgStr null and ends the loop. One read may hold part of a message or
					// several messages, and the text is decoded with the platform default charset.
					int length = inputStream.read(bs);
					String msgStr = null;
					if (length != -1) {
						msgStr = new String(bs, 0, length);
						Log.d(TAG, "run: " + msgStr);
					}
					if (msgStr != null) {
						service.setSocket(socket);
						Message msg = Message.obtain();
						Bundle bundle = new Bundle();
						bundle.putString("data", msgStr);
						msg.setData(bundle);
						msg.what = 1;
						// The reply goes back on the connection this message came on.
						msg.obj = socket;
						service.sendMessage(msg);
					} else {
						break;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
