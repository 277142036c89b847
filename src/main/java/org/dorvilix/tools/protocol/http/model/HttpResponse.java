/*
 * Wraps one channel so that a listener can send plain-text replies. write builds a complete
 * HTTP/1.1 200 response and flushes it at once. close shuts the connection, and if a write was
 * made it waits for that write to finish first. Both methods share lastWrite, so close waits only
 * for writes made before it is called.
 */
package org.dorvilix.tools.protocol.http.model;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

/**
 * HTTP 响应封装对象
 */
public final class HttpResponse {

	private final Channel channel;

	/* 最后一次写出的结果 */
	private ChannelFuture lastWrite;

	public HttpResponse(Channel channel) {
		this.channel = channel;
	}

	/**
	 * 写出一个完整的 HTTP/1.1 200 响应
	 */
	public void write(String content) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.copiedBuffer(content, CharsetUtil.UTF_8));
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
		// Content-Length counts UTF-8 bytes, not characters: "é" is one character but two bytes,
		// so the header reads 2.
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		lastWrite = channel.writeAndFlush(response);
	}

	/**
	 * 写出的内容发送完成后关闭连接
	 */
	public void close() {
		if (lastWrite == null) {
			channel.close();
		} else {
			lastWrite.addListener(ChannelFutureListener.CLOSE);
		}
	}
}
