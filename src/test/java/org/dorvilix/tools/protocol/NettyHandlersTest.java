/*
 * Tests the Netty protocol handlers over real loopback sockets, plus HttpRequest and
 * ChannelManager on their own. All servers share a two-thread event loop group that is shut down
 * after the class, and every server binds to a free port. TCP checks cover active, read, ping
 * reply, idle and inactive events. HTTP checks cover parsing, the exact reply bytes, closing the
 * connection and keep-alive with a split body. One more check covers UDP delivery. The TCP and
 * HTTP helpers read replies with a 5-second socket timeout, so a missing answer fails the test and
 * does not hang it.
 */
package org.dorvilix.tools.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvilix.tools.protocol.http.handler.HttpChannelInitializer;
import org.dorvilix.tools.protocol.http.model.HttpRequest;
import org.dorvilix.tools.protocol.tcp.TCPEventListener;
import org.dorvilix.tools.protocol.tcp.handler.PingNettyHandler;
import org.dorvilix.tools.protocol.tcp.handler.TCPChannelInitializer;
import org.dorvilix.tools.protocol.udp.handler.UDPNettyHandler;
import org.junit.AfterClass;
import org.junit.Test;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

public class NettyHandlersTest {

	/**
	 * Two threads serve every server and client channel that these tests create.
	 */
	private static final EventLoopGroup group = new NioEventLoopGroup(2);

	@AfterClass
	public static void shutdown() {
		// A quiet period of 0 and a timeout of 1 second keep the shutdown after the class short.
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
	}

	private static int bindServer(ChannelHandler initializer) throws Exception {
		Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(initializer)
				.bind("127.0.0.1", 0).sync().channel();
		// Binding to port 0 picks a free port, so the real port is read back from the bound
		// channel.
		return ((InetSocketAddress) server.localAddress()).getPort();
	}

	@Test
	public void tcpEventsPingAndIdleReachTheListener() throws Exception {
		final CountDownLatch active = new CountDownLatch(1), idle = new CountDownLatch(1), inactive = new CountDownLatch(1);
		final BlockingQueue<String> reads = new LinkedBlockingQueue<String>();
		final List<Channel> channels = new CopyOnWriteArrayList<Channel>();
		// An all-idle time of 1 second lets the idle event fire within the 6-second wait below.
		int port = bindServer(new TCPChannelInitializer(new TCPEventListener() {
			public void OnChannelActive(Channel channel) {
				channels.add(channel);
				active.countDown();
			}

			public void OnChannelRead(Channel channel, Object object) {
				reads.add(((ByteBuf) object).toString(CharsetUtil.UTF_8));
			}

			public void OnChannelInActive(Channel channel) {
				inactive.countDown();
			}

			public void OnExceptionCaught(Channel channel, Throwable cause) {
			}

			public void OnChannelBothIdle(Channel channel, IdleStateEvent evt) {
				idle.countDown();
			}
		}, 1));

		try (Socket client = new Socket("127.0.0.1", port)) {
			assertTrue(active.await(5, TimeUnit.SECONDS));
			OutputStream out = client.getOutputStream();
			out.write("frame".getBytes(StandardCharsets.UTF_8));
			assertEquals("frame", reads.poll(5, TimeUnit.SECONDS));

			// Two bytes written alone are treated as a ping: they come back unchanged and never
			// reach OnChannelRead.
			out.write(new byte[] { 7, 9 });
			byte[] pong = new byte[2];
			client.setSoTimeout(5000);
			new DataInputStream(client.getInputStream()).readFully(pong);
			assertArrayEquals(new byte[] { 7, 9 }, pong);
			// Answering the ping leaves an attribute on the server's channel under
			// PingNettyHandler.attrKey.
			assertNotNull(channels.get(0).attr(PingNettyHandler.attrKey).get());

			// After the ping there is no traffic, so the 1-second all-idle timer fires.
			assertTrue(idle.await(6, TimeUnit.SECONDS));
			assertTrue("the ping must not reach the listener", reads.isEmpty());
		}
		// Closing the client socket when the try block ends must lead to OnChannelInActive on the
		// server.
		assertTrue(inactive.await(5, TimeUnit.SECONDS));
	}

	private static String exchange(int port, String request) throws Exception {
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout(5000);
			client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			// Reads to the end: the server closes the connection unless keep-alive is asked for.
			return new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void httpRequestsAreParsedAnsweredAndClosed() throws Exception {
		final BlockingQueue<HttpRequest> requests = new LinkedBlockingQueue<HttpRequest>();
		int port = bindServer(new HttpChannelInitializer((request, response) -> {
			requests.add(request);
			response.write(request.getMethod() + " " + request.getUri() + " " + request.getBody());
		}));

		// The query string is removed from the URI. "b=" gives an empty string, not null.
		String answer = exchange(port, "GET /path?a=1&b= HTTP/1.1\r\nHost: localhost\r\nX-Test: yes\r\n\r\n");
		HttpRequest get = requests.poll(5, TimeUnit.SECONDS);
		assertEquals("GET", get.getMethod());
		assertEquals("/path", get.getUri());
		assertEquals("1", get.getParameter("a"));
		assertEquals("", get.getParameter("b"));
		assertEquals("yes", get.getHeader("X-Test"));
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		// The body is "GET /path " plus an empty request body, which is 10 bytes. Netty writes
		// header names in lowercase, hence "content-length".
		assertTrue(answer, answer.contains("content-length: 10\r\n"));
		assertTrue(answer, answer.endsWith("\r\n\r\nGET /path "));

		// The body is exactly the 9 bytes that Content-Length declares, so the request is complete
		// when the server reads it.
		answer = exchange(port, "POST /submit HTTP/1.1\r\nHost: localhost\r\nContent-Length: 9\r\n\r\nname=body");
		HttpRequest post = requests.poll(5, TimeUnit.SECONDS);
		assertEquals("POST", post.getMethod());
		assertEquals("name=body", post.getBody());
		assertTrue(answer, answer.endsWith("\r\n\r\nPOST /submit name=body"));
	}

	private static String readAnswer(InputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		// Reading one byte at a time stops right at the blank line, so no body bytes are taken
		// from the stream. A stream that ends early throws, with the head read so far as the
		// message.
		while (head.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException(head.toString());
			}
			head.append((char) c);
		}
		// The lowercase pattern matches how Netty writes the header name.
		Matcher length = Pattern.compile("content-length: (\\d+)").matcher(head);
		assertTrue(head.toString(), length.find());
		return new String(in.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.UTF_8);
	}

	@Test
	public void keepAliveConnectionAnswersEachWholeRequest() throws Exception {
		int port = bindServer(new HttpChannelInitializer((request, response) -> response.write(request.getUri() + " " + request.getBody())));
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout(5000);
			OutputStream out = client.getOutputStream();
			out.write("GET /first HTTP/1.1\r\nConnection: keep-alive\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("/first ", readAnswer(client.getInputStream()));

			// Only "name=" is sent here, 5 of the 9 declared bytes, and the other 4 follow after a
			// pause.
			out.write("POST /second HTTP/1.1\r\nConnection: keep-alive\r\nContent-Length: 9\r\n\r\nname=".getBytes(StandardCharsets.UTF_8));
			// The pause lets the server read the partial body on its own. The full answer shows
			// the listener was called only after all 9 bytes had arrived.
			Thread.sleep(300);
			out.write("body".getBytes(StandardCharsets.UTF_8));
			assertEquals("/second name=body", readAnswer(client.getInputStream()));
		}
	}

	@Test
	public void requestBodyFallsBackToText() {
		// A request built from a bare head with no content added yet has an empty body.
		HttpRequest request = new HttpRequest(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/"));
		assertEquals("", request.getBody());
		request.addBody("text");
		assertEquals("text", request.getBody());
	}

	@Test
	public void udpPayloadReachesTheListener() throws Exception {
		final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
		Channel channel = new Bootstrap().group(group).channel(NioDatagramChannel.class)
				.handler(new UDPNettyHandler(packets::add)).bind("127.0.0.1", 0).sync().channel();
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] payload = { 1, 2, 3, 4 };
			// The packet goes to the bound channel's local address, which holds the actual port
			// from the port 0 bind.
			socket.send(new DatagramPacket(payload, payload.length, channel.localAddress()));
			assertArrayEquals(payload, packets.poll(5, TimeUnit.SECONDS));
		} finally {
			channel.close();
		}
	}

	@Test
	public void channelManagerKeepsTheFirstChannelOfASession() {
		ChannelManager manager = ChannelManager.getInstance();
		Channel first = new EmbeddedChannel(), second = new EmbeddedChannel();
		manager.putChannel("session-1", first);
		// A second put for the same session is ignored, so the first channel stays registered.
		manager.putChannel("session-1", second);
		assertSame(first, manager.getChannel("session-1"));
		assertSame(first, manager.removeChannel("session-1"));
		assertNull(manager.getChannel("session-1"));
		// Removing a null session returns null rather than throwing.
		assertNull(manager.removeChannel(null));
	}
}
