/*
 * Encodes a protobuf message with its length prefix and sends the bytes through one of two paths,
 * chosen by an integer middleware type. AMQ sends it as a JMS BytesMessage through the template,
 * and KAFKA sends it through a Kafka producer. setJmsTemplate must be called before any AMQ send.
 */
package com.yuntongxun.core;

import com.google.protobuf.MessageLite;
import com.yuntongxun.amq.BaseJmsTemplate;
import com.yuntongxun.common.protobuf.ProtobufCodecManager;

import java.io.IOException;
import java.util.Collections;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dorvilix.tools.kafka.KafkaFactory;
import org.dorvilix.tools.kafka.model.ProducerData;
import org.springframework.jms.core.MessageCreator;

public class MessageManager {

	private static final Logger log = LogManager.getLogger(MessageManager.class);

	public static final int AMQ = 1;
	public static final int KAFKA = 2;
	
	private BaseJmsTemplate jmsTemplate;

	/**
	 * A wareType other than AMQ or KAFKA sends nothing and logs nothing. An encoding failure is
	 * logged, and the method returns without sending.
	 */
	public void sendMessage(int wareType, String destinationName, MessageLite msgLite){
		final byte[] data;
		try {
			data = ProtobufCodecManager.encoder(msgLite);
		} catch (IOException e) {
			log.error("encoder#", e);
			return;
		}
		if (wareType == AMQ) {
			// The template resolves destinationName itself. The creator copies the already-encoded
			// bytes, including the length prefix, into the message body.
			jmsTemplate.send(destinationName, new MessageCreator() {
				@Override
				public Message createMessage(Session session) throws JMSException {
					BytesMessage message = session.createBytesMessage();
					message.writeBytes(data);
					return message;
				}
			});
		} else if (wareType == KAFKA) {
			// 没有 sessionId 可作两字节前缀，故走批量发送
			KafkaFactory.getInstance().sendMessage(Collections.singletonList(new ProducerData(destinationName, data)));
		}
	}

	public void setJmsTemplate(BaseJmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}
}
