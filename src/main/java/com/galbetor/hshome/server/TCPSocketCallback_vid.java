package com.galbetor.hshome.server;

/**
 * TCP回调函数
 */
public interface TCPSocketCallback_vid {
	// [常量]-----------------------------
	int TCP_DISCONNECTED = 0x00;		// 返回值：TCP断开
	/**
	 * Status values mirroring TCPSocketCallback.
	 */
	int TCP_CONNECTED = 0x01;			// 返回值：TCP连接成功
	int TCP_DATA = 0x02;				// 返回值：TCP数据

	// [方法]-----------------------------
	void tcp_receive(byte[] buf);					// TCP中间处理的数据
	void tcp_connected();							// TCP连接成功
	void tcp_disconnect();							// TCP断开
}
