/*
 * Chat TCP connection: it passes its callback to the parent connection class and adds nothing
 * else.
 */
package com.galbetor.hshome.server;

/**
 * 聊天TCP连接类：与TCPSocketConnect_vid相同，回调为TCPSocketCallback
 */
public class TCPSocketConnect extends TCPSocketConnect_vid {

	public TCPSocketConnect(TCPSocketCallback callback) {
		super(callback);
	}
}
