/*
 * Extends Spring's JmsTemplate so that each low-level producer send is timed and its cost is
 * logged in milliseconds.
 */
package com.yuntongxun.amq;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.core.JmsTemplate;

public class BaseJmsTemplate extends JmsTemplate{

	private static final Logger log = LogManager.getLogger(BaseJmsTemplate.class);
	
	public BaseJmsTemplate(){
		
	}	
	
	public BaseJmsTemplate(ConnectionFactory connectionFactory){
		super(connectionFactory);
	}
	
	/**
	 * Always passes the template's delivery mode, priority and time-to-live explicitly, whatever
	 * the explicit-QoS setting. A JMSException from the send propagates without being logged.
	 */
	public void doSend(MessageProducer producer,Message message)throws JMSException{
		long t = System.currentTimeMillis();
		producer.send(message, getDeliveryMode(), getPriority(), getTimeToLive());
		log.info("JMS cost {} ms.", System.currentTimeMillis()-t);
	}
}
