/*
 * Base helper for protocol handlers. It reads, writes and removes String attributes on Netty
 * channels, decodes protobuf bytes through ProtobufCodecManager, sends JMS messages through an
 * injected BaseJmsTemplate, and logs a Throwable's stack trace frame by frame. setJmsTemplate must
 * be called before sendMessage. The attribute, decoder and stack-trace helpers are final, so
 * subclasses inherit them unchanged.
 */
package org.dorvilix.tools.protocol;

import com.google.protobuf.MessageLite;
import com.yuntongxun.amq.BaseJmsTemplate;
import com.yuntongxun.common.protobuf.ProtobufCodecManager;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 标准报文的抽象处理器*/
public class  AbstractHandler{

	private static final Logger log = LogManager.getLogger(AbstractHandler.class);

	private BaseJmsTemplate jmsTemplate;

	public void setJmsTemplate(BaseJmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}

	public final void setAttribute(Channel channel, AttributeKey<String> attrKey, String attributeValue) {
		// channel.attr returns the same attribute slot for a given key on a given channel, so this
		// value is what getAttribute later reads and removeAttribute clears.
		channel.attr(attrKey).set(attributeValue);
	}
	
	public final String getAttribute(Channel channel, AttributeKey<String> attrKey) {
		return channel.attr(attrKey).get();
	}
	
	public final void removeAttribute(Channel channel, AttributeKey<String> attrKey) {
		channel.attr(attrKey).remove();
	}

	public final MessageLite decoder(MessageLite messageLite,byte[] source) throws IOException{
		return ProtobufCodecManager.decoder(messageLite, source);
	}
	
	//JMS MQ
	public void sendMessage(MessageProducer producer,Message message){
		try {
			// A JMSException is logged and swallowed, so the caller is not told that the send
			// failed.
			jmsTemplate.doSend(producer, message);
		} catch (JMSException e) {
			log.error("sendMessage#", e);
		}
	}

	public final void handleStackTraceElement(Logger logger,Throwable ex) {
		
		StackTraceElement[] ste = ex.getStackTrace();
		if (ste != null) {
			// 打印所有调用堆栈
			for (StackTraceElement s : ste) {
				// One info line per frame, starting with the innermost frame where the exception
				// was created.
				logger.info(
						"Exception Location [ClassName: {}, MethodName: {}, LineNumber: {}]",
						new Object[] {s.getClassName(), s.getMethodName(),
								s.getLineNumber()});
			}
			// A blank line after the frames separates consecutive traces in the log.
			logger.info("\r\n");
		}
		
	}

}
