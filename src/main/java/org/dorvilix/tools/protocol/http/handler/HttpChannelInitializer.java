/*
 * Sets up each accepted HTTP connection. HttpServerCodec splits incoming bytes into a request head
 * and content parts, and HttpNettyHandler passes the request to the one listener that every
 * connection shares.
 */
package org.dorvilix.tools.protocol.http.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

import org.dorvilix.tools.protocol.http.HttpEventListener;

/**
 * HTTP 通道初始化：请求头与内容分开交给 HttpNettyHandler
 */
public class HttpChannelInitializer extends ChannelInitializer<SocketChannel> {

	private final HttpEventListener httpEventListener;

	public HttpChannelInitializer(HttpEventListener httpEventListener) {
		this.httpEventListener = httpEventListener;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		// The codec goes first so the handler after it sees decoded HTTP objects, and responses
		// written from the handler pass back through the codec to be encoded.
		ch.pipeline().addLast(new HttpServerCodec());
		ch.pipeline().addLast(new HttpNettyHandler(httpEventListener));
	}
}
