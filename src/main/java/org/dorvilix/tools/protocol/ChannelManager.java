/*
 * Process-wide registry that maps session ids to Netty channels, held in a ConcurrentHashMap and
 * reached through a lazily created singleton. putChannel keeps the first channel registered for a
 * session id and reports any later duplicate on standard error.
 */
package org.dorvilix.tools.protocol;

import io.netty.channel.Channel;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager {
	
	private ConcurrentHashMap<String, Channel> clientSessionMap  = new ConcurrentHashMap<String, Channel>();

	/**
	 * 私有的默认构造子
	 */
	private ChannelManager() {
	}

	/**
	 * 静态内部类，用于延迟加载单例
	 * 
	 */
	private static class ChannelManagerHolder {
		/**
		 * The JVM initializes this holder class on the first getInstance call, which creates the
		 * singleton lazily and only once.
		 */
		private static ChannelManager instance = new ChannelManager();
	}
	
	public static ChannelManager getInstance(){
		return ChannelManagerHolder.instance;
	}
	
	public void putChannel(String sessionId, Channel channel) {
		// When the id is already present, the existing channel stays and the new one is not
		// stored.
		if (!clientSessionMap.containsKey(sessionId)) {
			clientSessionMap.put(sessionId, channel);
		}else{
			System.err.println(new StringBuilder("samed sessionId:").append(sessionId).toString());
		}
	}
	
	public Iterator<Channel> getAllChannel(){
		// The iterator is weakly consistent: it never throws ConcurrentModificationException while
		// channels are added or removed.
		return this.clientSessionMap.values().iterator();
	}
	
	public Channel getChannel(String sessionId){
		return clientSessionMap.get(sessionId);
	}
	
	public Channel removeChannel(String sessionId) {
		
		// ConcurrentHashMap rejects null keys, so a null id returns null here instead of throwing.
		if (sessionId != null)
			return clientSessionMap.remove(sessionId);
		
		return null;
	}
	
	public int getAllChannelSize(){
		return this.clientSessionMap.size();
	}
}
