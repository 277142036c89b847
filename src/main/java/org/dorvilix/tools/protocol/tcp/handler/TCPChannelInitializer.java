/*
 * Builds the pipeline for each accepted TCP connection: an all-idle timer, then the ping
 * responder, then the handler that forwards events to the TCPEventListener.
 */
package org.dorvilix.tools.protocol.tcp.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.dorvilix.tools.protocol.tcp.TCPEventListener;

/**
 * TCP 通道初始化：空闲检测、PING 应答，再交给 TCPEventListener
 */
public class TCPChannelInitializer extends ChannelInitializer<SocketChannel> {

	private final TCPNettyHandler tcpNettyHandler;

	private final int allIdleTimeSeconds;

	public TCPChannelInitializer(TCPEventListener tcpEventListener, int allIdleTimeSeconds) {
		// One handler instance is created here and added to every accepted channel. Netty allows
		// that only for a handler marked as sharable.
		this.tcpNettyHandler = new TCPNettyHandler(tcpEventListener);
		this.allIdleTimeSeconds = allIdleTimeSeconds;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		// The read and write idle times are 0, which turns them off, so only the all-idle event
		// fires. It passes through the ping handler and on to the listener handler.
		ch.pipeline().addLast(new IdleStateHandler(0, 0, allIdleTimeSeconds));
		ch.pipeline().addLast(new PingNettyHandler());
		ch.pipeline().addLast(tcpNettyHandler);
	}
}
