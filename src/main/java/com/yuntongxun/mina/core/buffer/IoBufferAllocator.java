package com.yuntongxun.mina.core.buffer;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * A {@link ByteBuffer} allocator used by {@link IoBuffer}.
 *
 */
public interface IoBufferAllocator {
	/**
	 * Returns the buffer which is capable of the specified size.
	 * 
	 * @param capacity the capacity of the buffer
	 * @param direct <tt>true</tt> to get a direct buffer, <tt>false</tt> to get a heap buffer.
	 */
	public IoBuffer allocate( int capacity, boolean direct );

	/**
	 * Returns the NIO buffer which is capable of the specified size.
	 * 
	 * @param capacity the capacity of the buffer
	 * @param direct <tt>true</tt> to get a direct buffer, <tt>false</tt> to get a heap buffer.
	 */
	public ByteBuffer allocateNioBuffer( int capacity, boolean direct );

	/**
	 * Wraps the specified NIO {@link ByteBuffer} into MINA buffer.
	 */
	public IoBuffer wrap( ByteBuffer nioBuffer );

	/**
	 * Dispose this allocator and releases all resources.
	 */
	public void dispose();
}
