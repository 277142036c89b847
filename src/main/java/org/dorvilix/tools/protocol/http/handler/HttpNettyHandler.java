/*
 * Assembles an HTTP request from Netty's head and content messages and hands it, with a response
 * bound to the channel, to an HttpEventListener. channelRead0 stores the request, the response and
 * a callback flag as channel attributes. Content chunks append to the stored request, and the last
 * chunk clears the flag. channelReadComplete then calls the listener once and closes the response
 * unless the request asked for keep-alive. It then sets the flag back so that the next read batch
 * does not repeat the call.
 */
package org.dorvilix.tools.protocol.http.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import org.dorvilix.tools.protocol.http.HttpEventListener;
import org.dorvilix.tools.protocol.http.model.HttpRequest;
import org.dorvilix.tools.protocol.http.model.HttpResponse;

final class HttpNettyHandler extends SimpleChannelInboundHandler<Object> {

	/* HttpRequest */
	public static final AttributeKey<HttpRequest> KEY_HTTP_REQUEST = AttributeKey
			.valueOf("KEY_HTTP_REQUEST");

	/* HttpResponse */
	public static final AttributeKey<HttpResponse> KEY_HTTP_RESPONSE = AttributeKey
			.valueOf("KEY_HTTP_RESPONSE");

	/* 是否执行回调 */
	public static final AttributeKey<Boolean> KEY_CALLBACK_SIGN = AttributeKey
			.valueOf("KEY_CALLBACK_SIGN");

	/**
	 * Called once per completed request; when null, requests are still collected but never handed
	 * on.
	 */
	private HttpEventListener httpEventListener;

	public HttpNettyHandler(HttpEventListener httpEventListener) {
		this.httpEventListener = httpEventListener;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		// A new request head replaces any request and response left from the previous request on
		// this channel.
		if (msg instanceof io.netty.handler.codec.http.HttpRequest) {
			HttpRequest httpRequest = new HttpRequest((io.netty.handler.codec.http.HttpRequest) msg);
			HttpResponse httpResponse = new HttpResponse(ctx.channel());
			// 设置请求
			ctx.attr(KEY_HTTP_REQUEST).set(httpRequest);
			// 设置响应
			ctx.attr(KEY_HTTP_RESPONSE).set(httpResponse);
			// 请求内容收完之前不执行回调
			ctx.attr(KEY_CALLBACK_SIGN).set(true);
		} else if (msg instanceof HttpContent && !(msg instanceof LastHttpContent)) {

			// Relies on the head having arrived first on this channel; without it the stored
			// request is null.
			HttpRequest httpRequest = ctx.attr(KEY_HTTP_REQUEST).get();
			HttpContent httpContent = (HttpContent) msg;
			ByteBuf content = httpContent.content();
			int readBytes = content.readableBytes();
			byte[] b = new byte[readBytes];
			content.readBytes(b, 0, readBytes);
			httpRequest.addBody(b);

			if (content.isReadable()) {
				httpRequest.addBody(content.toString(CharsetUtil.UTF_8));
			}

		} else if (msg instanceof LastHttpContent) {
			HttpRequest httpRequest = ctx.attr(KEY_HTTP_REQUEST).get();
			LastHttpContent trailer = (LastHttpContent) msg;
			if (!trailer.trailingHeaders().isEmpty()) {
				// Trailer headers are merged into the request headers, and a repeated name keeps
				// only its last value.
				for (CharSequence name : trailer.trailingHeaders().names()) {
					for (CharSequence value : trailer.trailingHeaders().getAll(name)) {
						httpRequest.addHeaders(name.toString(), value.toString());
					}
				}

			}

			ByteBuf content = trailer.content();
			int readBytes = content.readableBytes();
			byte[] b = new byte[readBytes];
			content.readBytes(b, 0, readBytes);
			httpRequest.addBody(b);

			if (content.isReadable()) {
				httpRequest.addBody(content.toString(CharsetUtil.UTF_8));
			}
			// 请求已完整，可以执行回调
			ctx.attr(KEY_CALLBACK_SIGN).set(false);

		}

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
		// Any error closes the channel, ending the exchange in progress.
		ctx.channel().close();
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		Boolean isCallback = ctx.attr(KEY_CALLBACK_SIGN).get();
		// Runs only after the last chunk set the flag to false; a null flag means no request head
		// has been seen yet.
		if (httpEventListener != null && (isCallback != null && !isCallback)) {
			HttpRequest httpRequest = ctx.attr(KEY_HTTP_REQUEST).get();
			HttpResponse httpResponse = ctx.attr(KEY_HTTP_RESPONSE).get();
			httpEventListener.OnHttpRequest(httpRequest, httpResponse);
			boolean keepAlive = httpRequest.isKeepAlive();
			if (!keepAlive) {
				httpResponse.close();
			}
			// Resetting to true keeps later read-complete events from calling the listener again
			// for the same request.
			ctx.attr(KEY_CALLBACK_SIGN).set(true);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		ctx.channel().closeFuture().sync();
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		super.userEventTriggered(ctx, evt);
	}

}
