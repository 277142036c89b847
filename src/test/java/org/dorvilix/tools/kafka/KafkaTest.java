/*
 * Tests KafkaFactory and MessageManager against a real Kafka broker that runs on an embedded
 * ZooKeeper. Both servers start once for the whole class. Each test builds its own factory with a
 * separate consumer group, so committed offsets never carry over between tests. Messages are
 * checked as the listener receives them. The session prefix, batch sends and shutdown are covered,
 * including how many broker connections destroy closes, counted from the Linux socket tables.
 */
package org.dorvilix.tools.kafka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dorvilix.tools.EmbeddedZooKeeper;
import org.dorvilix.tools.kafka.model.ProducerData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.protobuf.StringValue;
import com.yuntongxun.common.protobuf.ProtobufCodecManager;
import com.yuntongxun.core.MessageManager;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

public class KafkaTest {

	private static EmbeddedZooKeeper zooKeeper;
	private static KafkaServerStartable kafka;
	private static int kafkaPort;

	@BeforeClass
	public static void startServers() throws Exception {
		zooKeeper = new EmbeddedZooKeeper();
		// The socket is opened only to learn a free port and is closed right away so that the
		// broker can bind to that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			kafkaPort = socket.getLocalPort();
		}
		Properties broker = new Properties();
		broker.put("broker.id", "0");
		broker.put("host.name", "127.0.0.1");
		broker.put("port", String.valueOf(kafkaPort));
		broker.put("zookeeper.connect", zooKeeper.connectString());
		broker.put("log.dirs", Files.createTempDirectory("kafka").toString());
		// Automatic topic creation lets the first send to a new topic create it, with no separate
		// setup step.
		broker.put("auto.create.topics.enable", "true");
		kafka = new KafkaServerStartable(new KafkaConfig(broker));
		kafka.startup();
	}

	@AfterClass
	public static void stopServers() {
		kafka.shutdown();
		kafka.awaitShutdown();
		zooKeeper.shutdown();
	}

	private static KafkaFactory startFactory(String group, ConsumerListener listener, String... topics) {
		Properties producer = new Properties();
		producer.put("metadata.broker.list", "127.0.0.1:" + kafkaPort);
		producer.put("serializer.class", "kafka.serializer.DefaultEncoder");
		producer.put("request.required.acks", "1");
		Properties consumer = new Properties();
		consumer.put("zookeeper.connect", zooKeeper.connectString());
		consumer.put("group.id", group);
		// With "smallest", a new group starts at the oldest offset, so messages sent before the
		// consumer's first fetch are still delivered.
		consumer.put("auto.offset.reset", "smallest");
		KafkaFactory factory = new KafkaFactory();
		factory.setTopicList(Arrays.asList(topics));
		factory.setProducerProperties(producer);
		factory.setConsumerProperties(consumer);
		factory.setConsumerListener(listener);
		factory.init();
		return factory;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Open client connections of this process to the broker, from /proc/self/net. */
	private static long connectionsToBroker() throws Exception {
		// The socket tables write ports as four uppercase hex digits after a colon. For example,
		// port 40000 becomes ":9C40".
		String remote = String.format(":%04X", kafkaPort);
		long count = 0;
		for (String table : new String[] { "/proc/self/net/tcp", "/proc/self/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				// Field 2 is the remote address and field 3 is the state, where "01" means
				// established. The header line never matches, because its fields are column names.
				if (fields[2].endsWith(remote) && fields[3].equals("01")) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void factorySendsWithSessionPrefixAndInBatchesUntilDestroyed() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		KafkaFactory factory = startFactory("factory", (topic, message) -> received.add(topic + ":" + new String(message, StandardCharsets.UTF_8)),
				"topic.a", "topic.b");

		factory.sendMessage("topic.a", bytes("one"), bytes("s1-session"));
		// The assertions fix the prefix format: session "s1-session" with value "one" arrives as
		// "s1one", and "s2-session" with "two" arrives as "s2two".
		assertEquals("topic.a:s1one", received.poll(30, TimeUnit.SECONDS));
		factory.sendMessage("topic.b", bytes("two"), bytes("s2-session"));
		assertEquals("topic.b:s2two", received.poll(30, TimeUnit.SECONDS));

		factory.sendMessage(Arrays.asList(new ProducerData("topic.a", bytes("three")), new ProducerData("topic.b", bytes("four"))));
		// Messages on two topics can arrive in either order, so they are compared as a set. Batch
		// messages carry no session prefix.
		Set<String> batch = new HashSet<String>(Arrays.asList(received.poll(10, TimeUnit.SECONDS), received.poll(10, TimeUnit.SECONDS)));
		assertEquals(new HashSet<String>(Arrays.asList("topic.a:three", "topic.b:four")), batch);

		long connections = connectionsToBroker();
		factory.destroy();
		// The producer's and the consumer fetcher's connections are closed.
		assertEquals(connections - 2, connectionsToBroker());
		// A send after destroy must not throw, and nothing may reach the listener within 2
		// seconds.
		factory.sendMessage("topic.a", bytes("late"), bytes("s3"));
		assertNull(received.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void messageManagerSendsTheEncodedMessageToTheTopic() throws Exception {
		final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
		startFactory("manager", (topic, message) -> received.add(message), "message.manager");
		StringValue sent = StringValue.of("to kafka");
		new MessageManager().sendMessage(MessageManager.KAFKA, "message.manager", sent);
		// The bytes on the topic must be exactly the encoder's length-prefixed frame, not the bare
		// protobuf body.
		assertArrayEquals(ProtobufCodecManager.encoder(sent), received.poll(30, TimeUnit.SECONDS));
	}
}
