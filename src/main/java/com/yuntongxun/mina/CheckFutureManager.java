/*
 * Runs a single background thread that takes queued CheckFuture tasks in order and waits until
 * each is at least 300 ms old. It then rewrites the message if the write has not completed, or
 * closes the session again if the close has not completed. The only instance is created by the
 * static initializer, so getInstance returns it from class load on. addTask can be called from any
 * thread because the queue is a blocking queue.
 */
package com.yuntongxun.mina;

import com.google.protobuf.MessageLite;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.WriteFuture;

/**
 * 
 * 此类为了监控MINA写缓冲
 *
 */
public class CheckFutureManager {

	public static final Logger log = LogManager.getLogger(CheckFutureManager.class);
	/**
	 * Assigned in the private constructor, which the static block runs once at class load.
	 */
	private static CheckFutureManager instance;

	static {
		new CheckFutureManager();
	}
	
	/**
	 * The queue is unbounded, so offer never refuses a task and addTask never blocks.
	 */
	private final BlockingQueue<CheckFuture> queue = new LinkedBlockingQueue<CheckFuture>();
	/**
	 * With one thread, tasks are checked strictly in queue order, and a task that waits or awaits
	 * delays every task behind it.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	
	public static final long SLEEP_TIME = 300;
	
	private CheckFutureManager(){
		instance = this;
		
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// The loop never exits; exceptions are printed and the thread goes on taking
				// tasks.
				while (true) {
					try {
						log.debug("start check future...");
						CheckFuture checkfuture = queue.take();

						if (checkfuture != null) {
							// The wait that follows is relative to creation time: a task created
							// at t=1000 is checked at t>=1300, while one already 500 ms old when
							// taken is checked at once.
							ThreadContext.push(checkfuture.getSessionid());
							// 忙等待，直到任务创建后满300ms再检查
							while(!(System.currentTimeMillis() - checkfuture.getTimestamp() >= SLEEP_TIME)){
							}
							
							// 重写
							isFlushAndRewrite(checkfuture);
						}
						log.debug("CheckFutureQueueSize:{}.", queue.size());
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						ThreadContext.removeStack();
					}
				}
			}
		});
	}
	
	/**
	 * 是否断开重写处理
	 * @throws InterruptedException 
	 */
	private final void isFlushAndRewrite(CheckFuture checkFuture) throws InterruptedException{
		// Types other than write or close fall through both branches, and nothing happens.
		int futureType = checkFuture.getFutureType();
		if(futureType == CheckFuture.TYPE_WRITE_FUTURE){
			WriteFuture rf = (WriteFuture) checkFuture.getIoFuture();
			log.debug("write state: {}, done state: {}.",rf.isWritten(),rf.isDone());
			// Only isWritten matters here, so a write that is still pending or finished without
			// being written is sent again.
			if(!rf.isWritten()){
				log.info("maybe tcp channel disconnect or other reason, so push msglite again...\r\n");

				MessageLite msglite = checkFuture.getMsgLite();
				
				// 重新把写入超时的Message写到会话
				rf = checkFuture.getIoSession().write(msglite);
				// Waits at most 100 ms for the resend and ignores the outcome; the new future is
				// not queued again, so each task triggers at most one retry.
				rf.await(100);
			}
			
		}else if(futureType == CheckFuture.TYPE_CLOSE_FUTURE){
			CloseFuture rf = (CloseFuture) checkFuture.getIoFuture();
			log.debug("close state: {}, done state: {}.",rf.isClosed(),rf.isDone());
			if(!rf.isClosed()){
				log.info("maybe closed the tcp channel failed, so close again...\r\n");
				
				// close(true) closes the session immediately rather than after pending writes are
				// flushed.
				rf = checkFuture.getIoSession().close(true);
				rf.await(100);
			}
		}
	}
	
	public static CheckFutureManager getInstance(){
		return instance;
	}
	
	public void addTask(CheckFuture future){
		try{
			// offer on this unbounded queue succeeds for any non-null task; a null task throws
			// NullPointerException, which is printed here.
			queue.offer(future);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
