/*
 * Runs JMS messaging classes against a real ActiveMQ broker that runs in this process. One
 * non-persistent broker, one connection and one auto-acknowledge session are shared by all tests
 * for the whole class. Each test uses its own queue name, so messages from one test never reach
 * another. The tests check that a queued message gets consumed, that priority and the
 * length-prefixed protobuf body survive a send, and that AbstractHandler's send, decode and
 * channel attribute helpers work.
 */
package com.yuntongxun.amq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.dorvilix.tools.protocol.AbstractHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.protobuf.StringValue;
import com.yuntongxun.common.protobuf.ProtobufCodecManager;
import com.yuntongxun.core.MessageManager;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.AttributeKey;

public class JmsTest {

	private static BrokerService broker;
	private static ActiveMQConnectionFactory connectionFactory;
	private static Connection connection;
	private static Session session;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		// A non-persistent broker with no JMX keeps no data on disk and registers no management
		// beans between runs.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the broker pick a free port, and clients connect with the string the
		// connector publishes instead of a fixed address.
		String uri = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
		broker.start();
		broker.waitUntilStarted();
		connectionFactory = new ActiveMQConnectionFactory(uri);
		connection = connectionFactory.createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		connection.close();
		broker.stop();
		broker.waitUntilStopped();
	}

	@Test
	public void amqConsumerConsumesWhatTheTemplateSent() throws Exception {
		// The message is sent before any consumer exists, so it waits on the queue until
		// AMQConsumer is attached on the next line.
		new BaseJmsTemplate(connectionFactory).send("amq.consumer", s -> {
			BytesMessage message = s.createBytesMessage();
			message.writeBytes(new byte[] { 1, 2, 3 });
			return message;
		});
		session.createConsumer(session.createQueue("amq.consumer")).setMessageListener(new AMQConsumer());
		long deadline = System.currentTimeMillis() + 5000;
		long dequeued = 0;
		// The loop polls the broker's dequeue count every 50 ms and stops once it is nonzero or
		// after 5 seconds. The assertion then requires exactly one dequeue.
		while (dequeued == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			dequeued = broker.getDestination(new ActiveMQQueue("amq.consumer")).getDestinationStatistics().getDequeues().getCount();
		}
		assertEquals(1, dequeued);
	}

	@Test
	public void messageManagerSendsTheEncodedMessageWithTheTemplatesQos() throws Exception {
		BaseJmsTemplate template = new BaseJmsTemplate(connectionFactory);
		// Priority 7 is set only on the template, so the received priority shows that
		// MessageManager sends through the template's settings.
		template.setPriority(7);
		MessageManager manager = new MessageManager();
		manager.setJmsTemplate(template);
		StringValue sent = StringValue.of("to amq");
		manager.sendMessage(MessageManager.AMQ, "message.manager", sent);

		BytesMessage received = (BytesMessage) session.createConsumer(session.createQueue("message.manager")).receive(5000);
		assertEquals(7, received.getJMSPriority());
		byte[] bytes = new byte[(int) received.getBodyLength()];
		received.readBytes(bytes);
		// The body is a length-prefixed frame, so it must be decoded with the matching decoder,
		// not parsed as plain protobuf.
		assertEquals(sent, ProtobufCodecManager.decoder(StringValue.getDefaultInstance(), bytes));
	}

	@Test
	public void abstractHandlerSendsDecodesAndKeepsAttributes() throws Exception {
		AbstractHandler handler = new AbstractHandler();
		handler.setJmsTemplate(new BaseJmsTemplate(connectionFactory));
		Queue queue = session.createQueue("abstract.handler");
		MessageProducer producer = session.createProducer(queue);
		// The producer and message come from the test's own session, and the handler sends them
		// through the template it was given.
		handler.sendMessage(producer, session.createTextMessage("through the template"));
		Message received = session.createConsumer(queue).receive(5000);
		assertEquals("through the template", ((TextMessage) received).getText());

		StringValue frame = StringValue.of("frame");
		assertEquals(frame, handler.decoder(StringValue.getDefaultInstance(), ProtobufCodecManager.encoder(frame)));

		EmbeddedChannel channel = new EmbeddedChannel();
		AttributeKey<String> key = AttributeKey.valueOf("abstract.handler.key");
		handler.setAttribute(channel, key, "value");
		assertEquals("value", handler.getAttribute(channel, key));
		// After removal, the attribute reads back as null and not as the old value.
		handler.removeAttribute(channel, key);
		assertNull(handler.getAttribute(channel, key));
	}
}
