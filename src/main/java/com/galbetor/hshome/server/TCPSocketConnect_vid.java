/*
 * Keeps a TCP connection to a set host and port alive on the thread that runs it, while a separate
 * writer thread drains a queue of outgoing byte arrays. setAddress must be called first. run then
 * connects, retrying every 6 seconds on failure, starts a writer thread and blocks in mSocket.read
 * until the link drops, then loops to reconnect. write only enqueues. disconnect clears isConnect
 * and wakes the retry wait so the loop ends, and resetConnect stops the writer and closes the
 * socket.
 */
package com.galbetor.hshome.server;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * TCP连接类----------
 * 在原有的socket(TCP)基础上加了一个发送队列，实现带缓冲区发送
 * 意义：从UI线程发的所有信息都进发送队列，发送队列在子线程执行，这样就不用开多个线程去发送数据了
 */
public class TCPSocketConnect_vid implements Runnable {
	//队列中，实现充当缓冲区的功能
	private Vector<byte[]> datas = new Vector<byte[]>();
	private boolean isConnect = false;
	private boolean isWrite = false;
	/**
	 * Guards connecting and the retry wait; disconnect notifies it to cut the 6-second wait short.
	 */
	private Object lock = new Object();
	private String ip = null;
	/**
	 * -1 means no address was set; run returns at once in that case.
	 */
	private int port = -1;
	private WriteRunnable writeRunnable;
	private TCPSocketFactory_vid mSocket;

	public TCPSocketConnect_vid(TCPSocketCallback_vid callback) {
		mSocket = new TCPSocketFactory_vid(callback);
		// One WriteRunnable is reused, and a new Thread wraps it after each successful connect.
		writeRunnable = new WriteRunnable();
	}
	@Override
	public void run() {
		if (ip == null || port == -1) {
			return;
		}
		isConnect = true;
		// 连接成功后进入循环读取TCP数据，断开后重新连接
		while (isConnect) {
			// 连接服务器
			synchronized (lock) {
				try {
					Log.d("img", ">TCP连接服务器<");
					mSocket.connect(ip, port);
				} catch (Exception e) {// 连接异常中断并延时重连
					try {
						Log.d("img", ">TCP连接服务器失败, 6秒后重新连接<");
						resetConnect();
						// The wait releases lock, letting disconnect clear isConnect and notify;
						// continue then re-checks isConnect.
						lock.wait(6000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
			}
			// 连接正常
			Log.d("img", ">TCP连接服务器成功<");
			// isWrite must be true before the thread starts, or the writer loop exits immediately.
			isWrite = true;
			new Thread(writeRunnable).start();
			// 通信, 在回调函数tcp_receive处理接收数据
			try {
				mSocket.read();
			} catch (Exception e) {
				Log.d("img", ">TCP连接异常<", e);
			} finally {
				Log.d("img", ">TCP连接中断<");
				// The reset always runs, so the writer stops and the socket closes before the next
				// connect attempt.
				resetConnect();
			}
		}
		Log.d("img", ">=TCP结束连接线程=<");
	}
	/** 中断TCP **/
	public void disconnect() {
		if (mSocket != null) {
			synchronized (lock) {
				isConnect = false;
				lock.notify();
				resetConnect();
			}
		}
	}
	/** 重置连接**/
	public void resetConnect() {
		Log.d("img", ">TCP重置连接<");
		writeRunnable.stop();
		mSocket.disconnect();
	}

	public void write(byte[] buffer){
		writeRunnable.write(buffer);
	}
	/** 设置服务器地址**/
	public void setAddress(String host, int port) {
		this.ip = host;
		this.port = port;
	}
	/**写出数据，连接上则返回true : 否则，返回false**/
	private boolean writes(byte[] buffer){
		boolean res = true;
		try {
			mSocket.write(buffer);
			Thread.sleep(1);//连续发送需要延时，用于粘包处理
		} catch (Exception e) {
			resetConnect();
			res = false;
		}
		return res;
	}

	/**实现用“ ”补齐
	 * @param s 要补齐的字符串
	 * @param len 要补齐长度
	 * @return 补齐后的字符串
	 */
	public String updateString(String s, int len) {
		// Pads with spaces up to len: "ab" with 4 becomes "ab  ", and longer strings are returned
		// unchanged.
		while (s.length() < len) {
			s = s + " ";
		}
		return s;
	}
	/**
	 * 获取日期
	 * @return yyyy-MM-dd HH:mm:ss格式
	 */
	@SuppressLint("SimpleDateFormat")
	private String getDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}
	/**
	 * 发送线程
	 */
	private class WriteRunnable implements Runnable{
		private Object wlock = new Object();
		@Override
		public void run() {
			Log.d("img", ">TCP发送线程开启<");
			//----队列方式----循环判断，只要队列中有数据则发送
			while (isWrite) {
				synchronized (wlock) {
					// The writer sleeps only when the queue is empty; if stop woke it, the inner
					// loop is skipped and the outer loop sees isWrite false.
					if (datas.size() <= 0) {
						try {
							wlock.wait();
						} catch (InterruptedException e) {
							continue;
						}
					}
					while(datas.size() > 0){
						byte[] buffer = datas.remove(0);//每次移除第一个，获取第一个
						// After stop, the remaining buffers are still removed from the queue but
						// not sent.
						if (isWrite) {
							writes(buffer);
						}else{
							wlock.notify();
						}
					}
				}
			}
			Log.d("img", ">TCP发送线程结束<");
		}
		
		/**
		 * Buffers queued while no writer runs stay in datas and are sent by the next writer
		 * thread.
		 */
		public void write(byte[] buffer) {
			synchronized (wlock) {
				datas.add(buffer);
				wlock.notify();
			}
		}
		public void stop() {
			synchronized (wlock) {
				isWrite = false;
				wlock.notifyAll();
			}
		}
	}
}
