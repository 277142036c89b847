/*
 * Holds one HTTP request copied from Netty's request head: method, protocol name, path, query
 * parameters and headers. It also holds a body that HttpNettyHandler grows chunk by chunk. The
 * body is kept as raw bytes and as text separately, and getBody prefers the bytes.
 */
package org.dorvilix.tools.protocol.http.model;

import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.dorvilix.tools.util.TextUtil;

/**
 * HTTP 请求封装对象
 */
public final class HttpRequest {
	
	/* 协议版本 */
	public static final String HTTP_1_1 = "HTTP_1_1";
	
	public static final String CONTENT_TYPE = "";

	/* 请求方法 */
	private String method;

	/* 请求路径	*/
	private String uri = "";

	/* 协议版本 */
	private String scheme;

	/* HTTP 请求头 */
	private HashMap<String, String> headers = new HashMap<String, String>();

	/* URL查询参数 */
	private HashMap<String, String> parameters = new HashMap<String, String>();

	/* 请求内容 */
	private StringBuilder body = new StringBuilder();

	/* 请求内容 */
	private byte[] bodyBytes;

	/**
	 * 构造函数
	 * 
	 * @param httpRequest
	 *            请求对象
	 */
	public HttpRequest(io.netty.handler.codec.http.HttpRequest httpRequest) {
		method = httpRequest.getMethod().name();
		scheme = httpRequest.getProtocolVersion().protocolName();
		setParameter(httpRequest.getUri());
		Iterator<String> iter = httpRequest.headers().names().iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			// Only the first value of a repeated header is kept, since get returns one value per
			// name.
			String value = httpRequest.headers().get(name);
			headers.put(name, value);
		}
	}

	/**
	 * 查询参数设置
	 * 
	 * @param url
	 *            路径
	 */

	private void setParameter(String url) {
		// With a null URL the path stays at its empty default.
		if (url == null) {
			return;
		}
		// For example, "/a?x=1&y" gives uri "/a" and parameters {x=1}. The "y" part has no '=' and
		// is skipped, and a repeated name keeps its last value.
		int pos = url.indexOf('?');
		if (pos == -1) {
			uri = url;
			return;
		}
		String temp = url.substring(pos + 1);
		String[] params = TextUtil.split(temp, "&");
		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				String str = params[i];
				if (str != null && str.indexOf("=") != -1) {
					String[] result = TextUtil.split(str, "=");
					String n = result[0].trim();
					String v = result[1].trim();
					parameters.put(n, v);
				}
			}
		}
		uri = url.substring(0, pos);
	}

	/**
	 * 请求是否保持长连接
	 */
	public boolean isKeepAlive() {
		// The map lookup uses the exact key "Connection". The value check ignores case and accepts
		// lists such as "keep-alive, Upgrade".
		String keepAlive = headers.get("Connection");
		return keepAlive != null && keepAlive.toLowerCase().contains("keep-alive");
	}

	/**
	 * 根据key 获取请求头
	 */
	public String getHeader(String key) {
		return headers.get(key);
	}

	/**
	 * 获取查询参数
	 * 
	 * @param key
	 *            key
	 */
	public String getParameter(String key) {
		return parameters.get(key);
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public synchronized String getBody() {
		try {
			// 没有字节内容时返回文本内容
			return bodyBytes == null ? body.toString() : new String(bodyBytes, CharsetUtil.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 增加请求内容
	 */
	public void addBody(String body) {
		this.body.append(body);
	}

	/**
	 * 增加请求内容
	 */
	public void addBody(byte[] b) {
		// The first chunk is kept by reference, not copied. Each later chunk allocates a new array
		// of the combined length, so with n chunks the first chunk's data is copied n-1 times.
		if (bodyBytes == null) {
			bodyBytes = b;
		} else {
			byte[] buffer = new byte[bodyBytes.length + b.length];
			System.arraycopy(bodyBytes, 0, buffer, 0, bodyBytes.length);
			System.arraycopy(b, 0, buffer, bodyBytes.length, b.length);
			bodyBytes = buffer;
		}
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void addHeaders(String header, String value) {
		headers.put(header, value);
	}

}
