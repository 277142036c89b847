/*
 * Netty inbound handler for datagrams that copies each packet's readable bytes into a new array
 * and hands that array to the listener given at construction; an exception from the listener goes
 * back to the Netty pipeline.
 */
package org.dorvilix.tools.protocol.udp.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import org.dorvilix.tools.protocol.udp.UDPEventListener;

public class UDPNettyHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private UDPEventListener udpEventListener;

    public UDPNettyHandler(UDPEventListener udpEventListener){
        this.udpEventListener = udpEventListener;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, DatagramPacket datagramPacket) throws Exception {
        ByteBuf byteBuf = datagramPacket.content();
        // The copy is needed because SimpleChannelInboundHandler releases the packet, and with it
        // this buffer, once channelRead0 returns.
        byte[] b = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(b);
        udpEventListener.OnReceivedPacket(b);

    }
}
