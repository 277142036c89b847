/*
 * Converts protobuf messages to and from a byte array framed as a varint length followed by the
 * message bytes. encoder writes one such frame. decoder reads one frame from the start of an
 * array: computeTotal works out how many bytes the prefix and body take together, and
 * getInputStream reads straight from the backing array.
 */
package org.dorvilix.tools.protocol.codec;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public final class ProtobufCodecManager {
	
	private ProtobufCodecManager() {
	}
	
	
	/**
	 * @param prototypeLite		消息原型
	 * @param byteArray			消息字节
	 */
	public static MessageLite decoder(MessageLite prototypeLite , byte[] byteArray) throws IOException {
		IoBuffer in = IoBuffer.wrap(byteArray);
        // Reads the length prefix from a view of at most five bytes, the most a 32-bit varint
        // takes, then adds the prefix size. For example, a 300-byte body has a 2-byte prefix, so
        // size is 302.
        final int size = computeTotal(getInputStream(in, 5).readRawVarint32());
        if (in.remaining() >= size) {
            try {
                final MessageLite.Builder builder = prototypeLite.newBuilderForType();
                getInputStream(in, size).readMessage(builder, ExtensionRegistry.getEmptyRegistry());
                return builder.build();
            } finally {
                in.position(in.position() + size);
            }
        }
        // Null means the array holds fewer bytes than the frame claims.
        return null;
	}
	
	static CodedInputStream getInputStream(IoBuffer in, int size) {
        return CodedInputStream.newInstance(in.array(), in.position(), size);
    }

    static int computeTotal(int size) {
        return size + CodedOutputStream.computeRawVarint32Size(size);
    }

	
	public static byte[] encoder(MessageLite messageLite) throws IOException {
		ByteArrayOutputStream baos = null;
		try{
			baos = new ByteArrayOutputStream();
			final CodedOutputStream os = CodedOutputStream.newInstance(baos);
            final int length = messageLite.getSerializedSize();
            os.writeRawVarint32(length);
            messageLite.writeTo(os);
            os.flush();
            return baos.toByteArray();
		}finally{
			if(null != baos){
				baos.close();
			}
		}
	}
}
