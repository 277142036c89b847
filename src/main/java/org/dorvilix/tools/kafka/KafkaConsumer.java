/*
 * Consumes a list of Kafka topics through the ZooKeeper-based consumer connector and hands every
 * message to a ConsumerListener. The constructor stores the listener and topics, builds the
 * connector and a cached thread pool when properties are given, then calls start. start opens one
 * stream per topic and submits one ConsumerTask per stream, so each topic is read on its own pool
 * thread. Each task blocks on its stream and forwards messages until the stream ends or throws.
 * destroy clears the shared listener field, which tasks read once per message, then shuts down the
 * connector and the pool.
 */
package org.dorvilix.tools.kafka;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.javaapi.consumer.ZookeeperConsumerConnector;
import kafka.message.MessageAndMetadata;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class KafkaConsumer {
	
	public final static Logger logger = LogManager.getLogger(KafkaConsumer.class);
	
	private ConsumerConnector consumer;
	
	private ExecutorService executor;
	
	private Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap;
	
	private List<String> topicList;
	
	private ConsumerListener consumerListener;
	
	KafkaConsumer(ConsumerListener consumerListener, Properties consumerProperties, List<String> topicList) {
		
		this.consumerListener = consumerListener;
		
		this.topicList = topicList;
		
		if (consumerProperties != null) {
			
			this.consumer = new ZookeeperConsumerConnector(new ConsumerConfig(consumerProperties));
			
			this.executor = Executors.newCachedThreadPool();
		}
		
		start();
	}

	void start() {
		
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		
		for (final String name : topicList) {
			
			// Asking for exactly one stream per topic makes each list in the returned map hold one
			// stream, which is why the loop below takes index 0.
			topicCountMap.put(name, 1);
		}
		this.consumerMap = consumer.createMessageStreams(topicCountMap);
		
		for (final String topic : topicList) {
			
			List<KafkaStream<byte[], byte[]>> streams = this.consumerMap.get(topic);
			
			executor.submit(new ConsumerTask(streams.get(0)));
		}
	}
	
	/**
	 * Shuts the connector down, which ends the streams, so the tasks leave hasNext and finish.
	 */
	public void destroy() {
		// Messages already taken from a stream after this point are logged with a warning instead
		// of being delivered.
		consumerListener = null;
		consumer.shutdown();
		executor.shutdown();
	}
	
	class ConsumerTask implements Runnable {
		
		int i = 1;
		
		private KafkaStream<byte[], byte[]> stream;
		
		ConsumerTask(KafkaStream<byte[], byte[]> stream) {
			this.stream = stream;
		}
		
		@Override
		public void run() {
			try {
				ConsumerIterator<byte[], byte[]> it = stream.iterator();
				// hasNext blocks until a message arrives; it stops the loop once the connector is
				// shut down.
				while (it.hasNext()) {
					
					long t = System.currentTimeMillis();
					
					MessageAndMetadata<byte[], byte[]> meta = it.next();
					
					byte[] buffer = meta.message();
					
					String topic = meta.topic();
					
					logger.info("topic:{}, message length:{} bytes.",new Object[]{topic,buffer.length});
					
					// Resetting t here makes delta measure only the listener call, not the fetch
					// and logging above.
					t = System.currentTimeMillis();
					if (consumerListener != null)
						consumerListener.OnReceivedMessage(topic, buffer);
					else
						logger.warn("not set consumer...");
					
					long delta = System.currentTimeMillis() - t;
					logger.info("thread {} back {} ms.", new Object[]{Thread.currentThread().getName(), delta});
				}
			} catch (Exception e) {
				// Any exception, including one thrown by the listener, ends the loop, so this task
				// stops consuming its topic.
				logger.info("ConsumerTask#",e);
			}
			
		}
	}

	public List<String> getTopicList() {
		return topicList;
	}

	/**
	 * Only a later call to start reads the new list; streams already opened in the constructor are
	 * unchanged.
	 */
	public void setTopicList(List<String> topicList) {
		this.topicList = topicList;
	}
}
