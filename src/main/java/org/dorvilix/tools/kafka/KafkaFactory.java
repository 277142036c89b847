/*
 * Collects Kafka settings through setters, builds one producer and one consumer from them in init,
 * and forwards sends and shutdown to those two objects. The setters must run before init, because
 * the consumer is given the listener, consumer properties and topic list when it is built and
 * starts consuming at once. The constructor records itself in a static field, so getInstance
 * returns the most recently constructed factory, or null before any exists.
 */
package org.dorvilix.tools.kafka;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dorvilix.tools.kafka.model.ProducerData;

public class KafkaFactory {
	
	public final static Logger logger = LogManager.getLogger(KafkaFactory.class);
	
	private static KafkaFactory instance;
	
	private List<String> topicList;
	
	private Properties producerProperties;
	
	private Properties consumerProperties;
	
	private ConsumerListener consumerListener;
	
	private KafkaProducer kafkaProducer;
	
	private KafkaConsumer kafkaConsumer;
	
	/**
	 * Each new factory overwrites the static instance, so with several factories getInstance
	 * returns the last one built.
	 */
	public KafkaFactory() {
		instance = this;
	}
	
	public static KafkaFactory getInstance() {
		return instance;
	}
	
	/**
	 * Both sendMessage overloads and destroy call the objects created here, so init must come
	 * first.
	 */
	public void init() {
		kafkaProducer = new KafkaProducer(producerProperties);
		kafkaConsumer = new KafkaConsumer(consumerListener, consumerProperties, topicList);
	}

	public void sendMessage(String topic, byte[] data, byte[] sessionId) {
		kafkaProducer.sendMessage(topic, data, sessionId);
	}

	public void sendMessage(List<ProducerData> dataList) {
		kafkaProducer.sendMessage(dataList);
	}

	public void destroy() {
		kafkaProducer.destroy();
		kafkaConsumer.destroy();
		// The consumer's own copy of the listener was already cleared by its destroy; this clears
		// the factory's reference.
		consumerListener = null;
	}
	
	public List<String> getTopicList() {
		return topicList;
	}

	public void setTopicList(List<String> topicList) {
		this.topicList = topicList;
	}

	public Properties getProducerProperties() {
		return producerProperties;
	}

	public void setProducerProperties(Properties producerProperties) {
		this.producerProperties = producerProperties;
	}

	public Properties getConsumerProperties() {
		return consumerProperties;
	}

	public void setConsumerProperties(Properties consumerProperties) {
		this.consumerProperties = consumerProperties;
	}

	public ConsumerListener getConsumerListener() {
		return consumerListener;
	}

	public void setConsumerListener(ConsumerListener consumerListener) {
		this.consumerListener = consumerListener;
	}
}
