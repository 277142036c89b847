/*
 * Answers small keep-alive pings before they reach later handlers.
 */
package org.dorvilix.tools.protocol.tcp.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.AttributeKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PingNettyHandler extends ChannelInboundHandlerAdapter {

	
	private static final Logger logger = LogManager.getLogger(PingNettyHandler.class);
	
	
	public static final AttributeKey<Object> attrKey = AttributeKey.valueOf("KEY_SESSION_PING_TIME");
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if(msg instanceof ByteBuf){
			ByteBuf result = (ByteBuf) msg;
			final int readableBytes = result.readableBytes();
			logger.info("ReadableBytes:{}" , readableBytes);
			// Any ByteBuf with two or fewer readable bytes, including an empty one, counts as a
			// ping. The receipt time is stored as a string under attrKey and the same buffer is
			// written back, so the ping is never passed on.
			if(readableBytes <= 2){
				logger.info("this is ping,ignore.");
				ctx.attr(attrKey).set(System.currentTimeMillis() + "");
				ctx.channel().writeAndFlush(msg);
				return;
			}
		}
		super.channelRead(ctx, msg);
	}
}
