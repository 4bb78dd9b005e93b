/*
 * Wraps one TCP socket. connect opens the socket with a ten-second timeout and publishes its
 * streams. read blocks, splits incoming bytes into lines and hands each line to the callback.
 * write sends and flushes, and disconnect closes the socket and clears all state. connect and
 * disconnect change the socket, the streams and the connected flag under the object's lock. read
 * and write copy the stream field once and throw IOException when it is null. The order is connect
 * first, then read on its own thread, write from any thread, and disconnect to end.
 */
package com.galbetor.hshome.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP socket封装----------
 * 连接、按行读取(每行以\r\n结束, UTF-8)、写出、断开，事件交给回调
 */
public class TCPSocketFactory_vid {
	private TCPSocketCallback_vid callback;
	private Socket mSocket;
	private InputStream in;
	private OutputStream out;
	private boolean connected = false;

	public TCPSocketFactory_vid(TCPSocketCallback_vid callback) {
		this.callback = callback;
	}

	/** 连接服务器，成功后回调tcp_connected **/
	public void connect(String ip, int port) throws IOException {
		Socket socket = new Socket();
		// The timeout is in milliseconds. The fields are assigned only after connect returns, so a
		// failed attempt leaves the earlier state as it was.
		socket.connect(new InetSocketAddress(ip, port), 10000);
		synchronized (this) {
			mSocket = socket;
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			connected = true;
		}
		// The callback runs after the state is published and outside the lock, so it can already
		// call write.
		callback.tcp_connected();
	}

	/** 阻塞读取，每收到一行(去掉行尾)回调一次tcp_receive，连接结束时返回 **/
	public void read() throws IOException {
		// Local copy, because disconnect may null the field while this loop runs. Closing the
		// socket then makes the blocked read throw or end.
		InputStream input = in;
		if (input == null) {
			throw new IOException("not connected");
		}
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Bytes after the last newline are dropped if the stream ends without one. The bytes are
		// passed on raw and are not decoded here.
		while ((b = input.read()) != -1) {
			if (b != '\n') {
				line.write(b);
				continue;
			}
			byte[] buf = line.toByteArray();
			line.reset();
			int len = buf.length;
			// Only one trailing CR is stripped. "ab\r\n" gives "ab", and a bare "\n" gives an
			// empty array, which is still delivered.
			if (len > 0 && buf[len - 1] == '\r') {
				byte[] data = new byte[len - 1];
				System.arraycopy(buf, 0, data, 0, len - 1);
				buf = data;
			}
			callback.tcp_receive(buf);
		}
	}

	/** 写出数据 **/
	public void write(byte[] buffer) throws IOException {
		OutputStream output = out;
		if (output == null) {
			throw new IOException("not connected");
		}
		output.write(buffer);
		output.flush();
	}

	/** 断开连接，每次断开只回调一次tcp_disconnect **/
	public void disconnect() {
		boolean lost;
		synchronized (this) {
			// Reading and clearing the flag under the lock makes tcp_disconnect fire once, even if
			// disconnect is called twice or from two threads.
			lost = connected;
			connected = false;
			if (mSocket != null) {
				try {
					// Close errors are ignored so that the fields below are cleared in every case.
					mSocket.close();
				} catch (IOException e) {
				}
			}
			mSocket = null;
			in = null;
			out = null;
		}
		if (lost) {
			callback.tcp_disconnect();
		}
	}
}
