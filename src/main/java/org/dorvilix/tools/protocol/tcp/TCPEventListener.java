/*
 * Callback contract for a TCP connection's lifecycle, with each method receiving the Netty channel
 * involved. TCPNettyHandler calls these methods on activation, on each read message, on
 * deactivation and on errors. OnChannelBothIdle is reached only for all-idle events, not for
 * reader-only or writer-only ones.
 */
package org.dorvilix.tools.protocol.tcp;

import io.netty.channel.Channel;
import io.netty.handler.timeout.IdleStateEvent;

public interface TCPEventListener {

	/**
	 * TCP ACTIVE
	 * @param channel
	 */
	public void OnChannelActive(Channel channel) throws Exception;
	
	/**
	 * TCP READ
	 * @param channel
	 * @param object
	 */
	public void OnChannelRead(Channel channel, Object object) throws Exception;
	
	/**
	 * TCP InActive
	 * @param channel
	 */
	public void OnChannelInActive(Channel channel) throws Exception;
	
	/**
	 * TCP Exception
	 * @param channel
	 * @param cause
	 */
	public void OnExceptionCaught(Channel channel,
			Throwable cause) throws Exception;
	
	/**
	 * TCP 空闲状态
	 * @param channel
	 * @param evt
	 */
	public void OnChannelBothIdle(Channel channel,
			IdleStateEvent evt) throws Exception;
	
}
