/*
 * Starts three loopback servers that share one NIO event loop group. The TCP server gives each
 * connection idle detection, ping replies and a listener that prints each event. The HTTP server's
 * listener echoes the method, URI, "name" parameter and body back as a plain-text 200 reply. The
 * UDP socket prints each datagram as UTF-8. Ports come from the first three arguments, in TCP,
 * HTTP, UDP order. Each bind waits on sync, so the final message prints only once all three
 * sockets are listening.
 */
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import org.dorvilix.tools.protocol.http.HttpEventListener;
import org.dorvilix.tools.protocol.http.handler.HttpChannelInitializer;
import org.dorvilix.tools.protocol.http.model.HttpRequest;
import org.dorvilix.tools.protocol.http.model.HttpResponse;
import org.dorvilix.tools.protocol.tcp.TCPEventListener;
import org.dorvilix.tools.protocol.tcp.handler.TCPChannelInitializer;
import org.dorvilix.tools.protocol.udp.handler.UDPNettyHandler;

/**
 * Binds the TCP, HTTP and UDP handlers on 127.0.0.1.
 * Usage: java -cp CLASSPATH example/Example.java TCP_PORT HTTP_PORT UDP_PORT
 */
public class Example {

	public static void main(String[] args) throws Exception {
		EventLoopGroup group = new NioEventLoopGroup();

		TCPEventListener tcpListener = new TCPEventListener() {
			public void OnChannelActive(Channel channel) {
				System.out.println("tcp active: " + channel.remoteAddress());
			}

			public void OnChannelRead(Channel channel, Object object) {
				// The TCP pipeline has no decoder, so each read arrives as a raw ByteBuf holding
				// whatever bytes one socket read returned, not a whole message.
				System.out.println("tcp read: " + ((ByteBuf) object).toString(CharsetUtil.UTF_8));
			}

			public void OnChannelInActive(Channel channel) {
				System.out.println("tcp inactive: " + channel.remoteAddress());
			}

			public void OnExceptionCaught(Channel channel, Throwable cause) {
				System.out.println("tcp error: " + cause);
			}

			public void OnChannelBothIdle(Channel channel, IdleStateEvent evt) {
				System.out.println("tcp idle: " + channel.remoteAddress());
			}
		};
		HttpEventListener httpListener = new HttpEventListener() {
			public void OnHttpRequest(HttpRequest request, HttpResponse response) {
				String answer = request.getMethod() + " " + request.getUri() + " name=" + request.getParameter("name")
						+ " body=" + request.getBody();
				System.out.println("http: " + answer);
				response.write(answer + "\n");
			}
		};

		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new TCPChannelInitializer(tcpListener, 60)).bind("127.0.0.1", Integer.parseInt(args[0])).sync();
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new HttpChannelInitializer(httpListener)).bind("127.0.0.1", Integer.parseInt(args[1])).sync();
		new Bootstrap().group(group).channel(NioDatagramChannel.class)
				.handler(new UDPNettyHandler(bytes -> System.out.println("udp: " + new String(bytes, CharsetUtil.UTF_8))))
				.bind("127.0.0.1", Integer.parseInt(args[2])).sync();
		// main returns after this line, and the process keeps running on the group's non-daemon
		// event loop threads.
		System.out.println("listening on 127.0.0.1 ports " + args[0] + " (tcp), " + args[1] + " (http), " + args[2] + " (udp)");
	}
}
