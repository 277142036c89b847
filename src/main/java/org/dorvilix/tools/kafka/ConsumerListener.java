/*
 * Callback that receives the topic and raw bytes of each consumed Kafka message.
 */
package org.dorvilix.tools.kafka;

public interface ConsumerListener {

	public void OnReceivedMessage(String topic, byte[] message);
	
}
