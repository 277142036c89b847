/*
 * Receives JMS messages and hands each one to a worker pool, where the message body is read into a
 * byte array and the time taken is logged. The listener thread only logs a call counter and
 * submits the task, so slow reads do not block message delivery.
 */
package com.yuntongxun.amq;

import com.google.protobuf.MessageLite;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class AMQConsumer implements MessageListener {

	public static final Logger log = LogManager.getLogger(AMQConsumer.class);
	
	public static final String KEY_AMQ_CONNECTION_URL = "AMQ_CONNECTION_URL";
	
	private ExecutorService executor;
	private MessageLite messageLite;
	private AMQListener amqListener;
	private Properties attrs ;
	
	public AMQConsumer(){
		// The pool has one worker thread per available processor, and tasks beyond that wait in
		// the pool's queue.
		executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	}
	
	/**
	 * Counts onMessage calls for the log line, starting at 0 for each consumer instance.
	 */
	int i=0;
	@Override
	public void onMessage(final Message message) {
		try{
			log.info("i: "+i++);
			executor.execute(new Runnable(){
				@Override
				public void run() {
					try{
						long t = System.currentTimeMillis();
						// The cast assumes a BytesMessage; any other type throws
						// ClassCastException, which the catch below logs.
						BytesMessage bytesMessage = (BytesMessage)message;
						// The long body length is cast to int so that one readBytes call fills the
						// array with the whole body.
						byte[] bs = new byte[(int)bytesMessage.getBodyLength()];
						bytesMessage.readBytes(bs);
						log.info("push finished: [{}] ms.", System.currentTimeMillis()-t);
					}catch(Exception e){
						log.error("MessageTask#run()", e);
					}finally{
						log.info("-------------------------------[onMessage end]-------------------------------\r\n\r\n");
						// Clears the log4j thread context stack on the pooled thread so nothing
						// pushed there carries over into the next task run on that thread.
						ThreadContext.removeStack();
					}
				}
			});
		}catch(Exception e){
			log.error("onMessage#", e);
		}
	}
}
