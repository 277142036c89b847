/*
 * Empty interface with no methods; AMQConsumer keeps a field of this type.
 */
package com.yuntongxun.amq;

public interface AMQListener {

}
