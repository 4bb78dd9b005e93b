/*
 * Callback contract for TCP events, namely received bytes, connect and disconnect. It redeclares
 * the same status constants 0 to 2 and the same methods as TCPSocketCallback_vid.
 */
package com.galbetor.hshome.server;

/**
 * TCP回调函数
 */
public interface TCPSocketCallback extends TCPSocketCallback_vid {
	// [常量]-----------------------------
	public static final int TCP_DISCONNECTED = 0x00;		// 返回值：TCP断开
	public static final int TCP_CONNECTED = 0x01;			// 返回值：TCP连接成功
	public static final int TCP_DATA = 0x02;				// 返回值：TCP数据

	// [方法]-----------------------------
	public void tcp_receive(byte[] buf);					// TCP中间处理的数据
	public void tcp_connected();							// TCP连接成功
	public void tcp_disconnect();							// TCP断开
}
