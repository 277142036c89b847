package org.dorvilix.tools.route;

/**
 * router interface
 */
public interface Router {

    /**
     * Reloads route data from the router's source.
     */
    public void reloadRoute();

    /**
     * according to protocol and factor get hashed route queueName.
     *
     * @param protoType 协议类型
     * @param factor    路由因子，例如callId，sessionId等
     * @return 返回路由的队列名加分组序列号字符串，中间使用下划线连接
     */
    public String getRoute(int protoType, String factor);

    /**
     * Variant taking a client version string that implementations may use to choose a route.
     */
    public String getRoute(int protoType, String factor, String version);


    /**
     * 根据协议号来获取
     *
     * @param protoType 协议类型
     */
    public String getRoute(int protoType);

}
