/*
 * Holds one Kafka message for a batch send: the topic it goes to and the raw value bytes, both
 * fixed at construction.
 */
package org.dorvilix.tools.kafka.model;

/**
 * 批量发送的一条Kafka消息
 */
public class ProducerData {

	private String topic;

	private byte[] value;

	public ProducerData(String topic, byte[] value) {
		this.topic = topic;
		this.value = value;
	}

	public String getTopic() {
		return topic;
	}

	public byte[] getValue() {
		return value;
	}
}
