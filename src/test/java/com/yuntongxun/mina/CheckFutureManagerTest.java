/*
 * Checks how CheckFutureManager handles pending MINA futures on a dummy session. The session's
 * handler records each message reported as sent and the time it was sent. Tasks whose futures are
 * already done cause no write and no close. An unfinished write future has its message written
 * again, no sooner than SLEEP_TIME after the task's timestamp. An unfinished close future ends
 * with the session closed.
 */
package com.yuntongxun.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.DefaultCloseFuture;
import org.apache.mina.core.future.DefaultWriteFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;

import com.google.protobuf.StringValue;

public class CheckFutureManagerTest {

	@Test
	public void unfinishedWritesAreWrittenAgainAndUnclosedSessionsClosed() throws Exception {
		final BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();
		final BlockingQueue<Long> sentAt = new LinkedBlockingQueue<Long>();
		DummySession session = new DummySession();
		// The send queue and the time queue are filled together, so the head of each describes the
		// same write.
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				sentAt.add(System.currentTimeMillis());
				sent.add(message);
			}
		});
		CheckFutureManager manager = CheckFutureManager.getInstance();

		// Futures already done: nothing is written again and the session stays open.
		DefaultCloseFuture closed = new DefaultCloseFuture(session);
		closed.setClosed();
		manager.addTask(new CheckFuture(CheckFuture.TYPE_CLOSE_FUTURE, session, closed));
		manager.addTask(new CheckFuture(CheckFuture.TYPE_WRITE_FUTURE, session, StringValue.of("written"),
				DefaultWriteFuture.newWrittenFuture(session), "s1"));

		StringValue lost = StringValue.of("lost");
		WriteFuture neverWritten = new DefaultWriteFuture(session);
		CheckFuture rewrite = new CheckFuture(CheckFuture.TYPE_WRITE_FUTURE, session, lost, neverWritten, "s1");
		manager.addTask(rewrite);
		assertEquals(lost, sent.poll(5, TimeUnit.SECONDS));
		// The rewrite must come at least SLEEP_TIME milliseconds after the task was stamped, so
		// the manager waits before it acts on a future.
		assertTrue(sentAt.poll() - rewrite.getTimestamp() >= CheckFutureManager.SLEEP_TIME);
		// Only one message was sent, so the already written "written" future was not written
		// again.
		assertTrue(sent.isEmpty());
		assertTrue(session.isConnected());

		// A new close future that has not been closed yet leads the manager to close the session
		// itself, and the test waits up to 5 seconds for that.
		manager.addTask(new CheckFuture(CheckFuture.TYPE_CLOSE_FUTURE, session, new DefaultCloseFuture(session)));
		assertTrue(session.getCloseFuture().await(5, TimeUnit.SECONDS));
		assertFalse(session.isConnected());
	}
}
