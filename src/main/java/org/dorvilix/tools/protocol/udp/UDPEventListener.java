/*
 * Callback that receives a UDP datagram's payload bytes; it may throw.
 */
package org.dorvilix.tools.protocol.udp;

public interface UDPEventListener {
    void OnReceivedPacket(byte[] bytes) throws Exception;
}
