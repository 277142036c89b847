/*
 * Holds one pending MINA close or write operation along with its session, the message to resend, a
 * session id for log context, and the time the task was created. CheckFutureManager later inspects
 * it and retries. futureType tells which of the two MINA future kinds ioFuture is expected to be.
 */
package com.yuntongxun.mina;

import com.google.protobuf.MessageLite;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.session.IoSession;

public class CheckFuture {

	public static final Logger log = LogManager.getLogger(CheckFuture.class);
	
	/**
	 * Type codes that CheckFutureManager reads to decide how to cast the future; with any other
	 * value the manager does nothing with the task.
	 */
	public static final int TYPE_CLOSE_FUTURE = 1;
	public static final int TYPE_WRITE_FUTURE = 2; 
	
	private int futureType;
	private IoSession ioSession;
	/**
	 * Only write checks resend this message; the short constructor leaves it null, which fits
	 * close checks.
	 */
	private MessageLite msgLite;
	private IoFuture ioFuture;
	/**
	 * Set once at construction; the manager waits until 300 ms after this time before checking the
	 * future.
	 */
	private final long timestamp;
	
	/**
	 * Starts at 1 and changes only through setRewriteTimes.
	 */
	private int rewriteTimes = 1;
	/**
	 * Pushed onto the log4j thread context while the manager checks this task, so those log lines
	 * carry the id.
	 */
	private String sessionid;

	/**
	 * 构造函数
	 * @param futureType
	 * @param ioSession
	 * @param ioFuture CloseFuture 或  WriteFuture
	 */
	public CheckFuture(int futureType,IoSession ioSession,IoFuture ioFuture) {
		// Delegates with no message and no session id, the shape used for close checks.
		this(futureType, ioSession, null, ioFuture, null);
	}
	
	/**
	 * 构造函数
	 * @param futureType 
	 * @param ioSession
	 * @param msgLite 消息写入时带上需要发送的消息
	 * @param ioFuture CloseFuture 或  WriteFuture
	 * @param sessionid sessionid
	 */
	public CheckFuture(int futureType,IoSession ioSession,MessageLite msgLite,IoFuture ioFuture,String sessionid) {
		// Recorded at creation, so the manager's 300 ms delay counts from when the operation was
		// handed over, not from when it is dequeued.
		timestamp = System.currentTimeMillis();
		this.futureType = futureType;
		this.ioSession = ioSession;
		this.msgLite = msgLite;
		this.ioFuture = ioFuture;
		this.sessionid = sessionid;
	}

	public int getRewriteTimes() {
		return rewriteTimes;
	}

	public void setRewriteTimes(int rewriteTimes) {
		this.rewriteTimes = rewriteTimes;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	public MessageLite getMsgLite() {
		return msgLite;
	}

	public void setMsgLite(MessageLite msgLite) {
		this.msgLite = msgLite;
	}

	public IoFuture getIoFuture() {
		return ioFuture;
	}

	public void setIoFuture(IoFuture ioFuture) {
		this.ioFuture = ioFuture;
	}

	public int getFutureType() {
		return futureType;
	}

	public void setFutureType(int futureType) {
		this.futureType = futureType;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
