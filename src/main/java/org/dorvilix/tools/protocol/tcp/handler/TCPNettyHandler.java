/*
 * Relays Netty channel events to one TCPEventListener, passing the channel so the listener can
 * tell connections apart. Because it is marked sharable, one instance may sit in many pipelines,
 * so it holds no per-channel state.
 */
package org.dorvilix.tools.protocol.tcp.handler;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dorvilix.tools.protocol.tcp.TCPEventListener;

@Sharable
final class TCPNettyHandler extends SimpleChannelInboundHandler<Object> {

	public final Logger logger = LogManager.getLogger(TCPNettyHandler.class);
	
	
	/**
	 * Required: every event calls it without a null check.
	 */
	private TCPEventListener tcpEventListener;
	
	public TCPNettyHandler(TCPEventListener tcpEventListener) {
		this.tcpEventListener = tcpEventListener;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		tcpEventListener.OnChannelActive(ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		tcpEventListener.OnChannelInActive(ctx.channel());
	}

	/**
	 * Left empty without calling super, so registration and unregistration events go no further
	 * down the pipeline.
	 */
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		tcpEventListener.OnExceptionCaught(ctx.channel(), cause);
	}

	@Override
	public void userEventTriggered(final ChannelHandlerContext ctx,
			final Object evt) throws Exception {
		//evt IdleStateEvent
		if (IdleStateEvent.FIRST_ALL_IDLE_STATE_EVENT == evt || IdleStateEvent.ALL_IDLE_STATE_EVENT == evt) {
			tcpEventListener.OnChannelBothIdle(ctx.channel() , (IdleStateEvent) evt);
		}
	}
	
	/**
	 * SimpleChannelInboundHandler releases reference-counted messages after this returns, so a
	 * listener that keeps one beyond the call must retain it.
	 */
	@Override
    protected void channelRead0(ChannelHandlerContext ctx, Object obj) throws Exception {
        // 当有数据到来时，会自动调用该方法,在此处进行数据处理操作。
        tcpEventListener.OnChannelRead(ctx.channel(), obj);
    }

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		super.channelReadComplete(ctx);
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx)
			throws Exception {
		super.channelWritabilityChanged(ctx);
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		super.handlerAdded(ctx);
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		super.handlerRemoved(ctx);
	}

}
