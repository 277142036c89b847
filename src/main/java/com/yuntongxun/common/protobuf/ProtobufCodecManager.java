/*
 * Frames protobuf lite messages with a varint32 length prefix. The encoder writes the prefix and
 * then the serialized body. The decoder reads the prefix, checks that the array holds the whole
 * frame, and parses the body into a new builder of the prototype's type.
 */
package com.yuntongxun.common.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class ProtobufCodecManager {

	/**
	 * 消息解码
	 * 
	 * @param prototypeLite
	 *            消息原型
	 * @param byteArray
	 *            消息二进制数据（带长度前缀）
	 * @return PB消息，数据不完整时返回null
	 */
	@SuppressWarnings("deprecation")
	public static MessageLite decoder(MessageLite prototypeLite, byte[] byteArray) throws IOException {
		IoBuffer in = IoBuffer.wrap(byteArray);
		// Reads the varint length from at most the first 5 bytes, the largest size a varint32 can
		// have. It then adds the prefix's own size to get the frame length: a 200-byte body has a
		// 2-byte prefix, so size is 202.
		int size = computeTotal(CodedInputStream.newInstance(in.array(), in.position(), 5).readRawVarint32());
		// A shorter array means an incomplete frame, which is reported as null rather than as an
		// exception.
		if (in.remaining() < size) {
			return null;
		}
		try {
			MessageLite.Builder b = prototypeLite.newBuilderForType();
			// readMessage consumes the varint prefix itself and then the body, which is why the
			// stream spans the whole frame from the current position.
			getInputStream(in, size).readMessage(b, ExtensionRegistry.getEmptyRegistry());
			return b.build();
		} finally {
			// Moves the position past the whole frame whether or not parsing succeeded.
			in.position(in.position() + size);
		}
	}

	static CodedInputStream getInputStream(IoBuffer in, int size) {
		return CodedInputStream.newInstance(in.array(), in.position(), size);
	}

	static int computeTotal(int size) {
		return size + CodedOutputStream.computeRawVarint32Size(size);
	}
	
	/**
	 * 消息编码
	 * @param messageLite
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public static byte[] encoder(MessageLite messageLite) throws IOException{
        ByteArrayOutputStream baos = null;
        try {
        	baos = new ByteArrayOutputStream();
	        CodedOutputStream os = CodedOutputStream.newInstance(baos);
	        // This prefix is exactly what the decoder's readMessage expects in front of the body.
	        os.writeRawVarint32(messageLite.getSerializedSize());
			messageLite.writeTo(os);
			// CodedOutputStream buffers internally; without this flush, trailing bytes could be
			// missing from baos.
			os.flush();
			
        	return baos.toByteArray();
        } finally {
        	if(baos!=null){
        		baos.close();
        	}
        }
	}
}
