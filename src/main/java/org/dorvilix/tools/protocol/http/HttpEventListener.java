/*
 * Callback for a fully received HTTP request. HttpNettyHandler passes the assembled request and a
 * channel-bound response, then closes that response unless keep-alive was asked for.
 */
package org.dorvilix.tools.protocol.http;

import org.dorvilix.tools.protocol.http.model.HttpRequest;
import org.dorvilix.tools.protocol.http.model.HttpResponse;

public interface HttpEventListener {
	
	/**
	 * Http 请求监听
	 * @param httpRequest	请求对象
	 * @param httpResponse	响应对象
	 * @throws Exception
	 */
	public void OnHttpRequest(final HttpRequest httpRequest , final HttpResponse httpResponse) throws Exception;

}
