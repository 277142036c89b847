package com.yuntongxun.core;

import com.google.protobuf.MessageLite;

public class MessageManager {

	/**
	 * Values for the wareType argument of sendMessage.
	 */
	public static final int AMQ = 1;
	public static final int KAFKA = 2;
	
	public void sendMessage(int wareType, String destinationName, MessageLite msgLite){
	}
}
