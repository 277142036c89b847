/*
 * Subscribes a ZooKeeper wrapper to each configured service path and seeds its live-node cache, so
 * that routers reading the cache see the current members. init needs the ZooKeeper set first and
 * wraps any failure in a RuntimeException.
 */
package org.dorvilix.tools.route.zk;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceMonitor {

    public static final Logger logger = LogManager.getLogger(ServiceRegister.class);

    private List<String> listenServicePath;

    private ZooKeeper zooKeeper;

    public void init() {
        try {
            if (zooKeeper == null) {
                throw new Exception("ZooKeeper is null.");
            }
            if (listenServicePath != null) {
                for (String path : listenServicePath) {
                    // Each entry is appended to the root without a separator, so it must start
                    // with "/"; "/Q" gives "/implus/Q", the same key that getAliveNodeList builds
                    // for "Q".
                    String fullPath = new StringBuilder(ZooKeeper.ZK_ROOT_NODE_PATH).append(path).toString();
                    logger.info("listen fullPath:{}.", fullPath);
                    zooKeeper.subscribeChildChanges(fullPath);
                    zooKeeper.subscribeDataChanges(fullPath);
                    // This is called once per path, so a new state listener is registered on each
                    // pass.
                    zooKeeper.subscribeStateChanges();

                    // The child listener fires only on later changes, so the current children are
                    // read once here.
                    zooKeeper.reloadAliveNode(fullPath);
                }
            } else {
                logger.warn("nothing subscribe events...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void destroy() {
        if (zooKeeper != null) {
            zooKeeper.unsubscribeAll();
        }
        if (listenServicePath != null) {
            // Clears the very list passed to setListenServicePath, since the setter keeps the
            // caller's reference.
            listenServicePath.clear();
        }

    }
    /**
     * 监听的服务路径
     */
    public List<String> getListenServicePath() {
        return listenServicePath;
    }

    public void setListenServicePath(List<String> listenServicePath) {
        this.listenServicePath = listenServicePath;
    }

    public ZooKeeper getZooKeeper() {
        return zooKeeper;
    }

    public void setZooKeeper(ZooKeeper zooKeeper) {
        this.zooKeeper = zooKeeper;
    }
}
