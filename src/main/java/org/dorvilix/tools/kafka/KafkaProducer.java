/*
 * Sends byte-array messages to Kafka through the producer API, with String keys and byte[] values.
 * The producer is built only when properties are given; without it both send methods return
 * without sending. The single send prefixes the payload with two session-id bytes, while the batch
 * send passes each ProducerData's topic and value through unchanged in one send call. destroy
 * clears isinitialized, which both send methods check.
 */
package org.dorvilix.tools.kafka;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dorvilix.tools.kafka.model.ProducerData;

public final class KafkaProducer {

	public final static Logger logger = LogManager.getLogger(KafkaProducer.class);

	private Producer<String, byte[]> producer;

	private boolean isinitialized = false;

	KafkaProducer(Properties producerProperties) {

		// isinitialized is always false on a new instance, so only the properties null check
		// decides whether a producer is built.
		if (!isinitialized && producerProperties != null){

			this.producer = new Producer<String, byte[]>(new ProducerConfig(producerProperties));

			isinitialized = true;
		}
	}
	/*** 发送单条Kafka消息*/
	public void sendMessage(String topic, byte[] data, byte[] sessionId) {
		
		if (this.producer == null)
			return;

		if (!isinitialized)
			return;

		// Frame layout is two session bytes then the data; a 5-byte payload becomes a 7-byte
		// message with the data at offsets 2 to 6. sessionId needs at least two bytes, and any
		// bytes beyond the second are ignored.
		byte[] b = new byte[data.length + 2];

		System.arraycopy(sessionId, 0, b, 0, 2);
		System.arraycopy(data, 0, b, 2, data.length);

		this.producer.send(new KeyedMessage<String, byte[]>(topic,b));
	}

	/*** 批量发送Kafka消息*/
	public void sendMessage(List<ProducerData> dataList){

		if (this.producer == null)
			return;

		if (!isinitialized)
			return;
		
		List<KeyedMessage<String, byte[]>> keyedMsgList= new ArrayList<KeyedMessage<String, byte[]>>();
		
		for(ProducerData data: dataList){
			// Unlike the single send, batch messages get no session-id prefix.
			keyedMsgList.add(new KeyedMessage<String, byte[]>(data.getTopic(), data.getValue()));
		}
		
		producer.send(keyedMsgList);
		
	}
	/**
	 * Closes the producer; later sends return without sending anything.
	 */
	public void destroy() {
		
		isinitialized = false;
		if (producer != null)
			producer.close();
	}
}
