/*
 * Wraps a ZkClient connection and keeps a cache of child node names for each watched parent path.
 * ServiceRegister and ServiceMonitor use its node operations and subscriptions, and
 * ActiveMQHashRouterImpl reads the cache through getAliveNodeList. reloadAliveNode fills the cache
 * and the child listener updates it; these writes and the routing reads can come from different
 * threads, which is why the cache is a ConcurrentHashMap. init must run before any method that
 * touches zkClient.
 */
package org.dorvilix.tools.route.zk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class ZooKeeper {
    public static final Logger logger = LogManager.getLogger(ServiceRegister.class);
    /**
     * 实施环境的根节点名称
     */
    public static final String ZK_ROOT_NODE_PATH = "/implus";


    /**
     * zk client node
     */
    private ZkClient zkClient;

    /**
     * session timeout. default: 2000
     */
    private int sessionTimeout = 2000;

    /**
     * connection timeout
     */
    private int connectionTimeout = 30 * 1000;


    /**
     * Passed unchanged to ZkClient; init rejects a null or empty value.
     */
    private String zkConnectString;

    /**
     * moduleName -> Node Number list. aliveNodeMap
     */
    private Map<String, List<String>> aliveNodeMapping = new ConcurrentHashMap<String, List<String>>();


    /**
     * Creates the client only once, with the timeouts current at that moment, so setSessionTimeout
     * and setConnectionTimeout matter only before the first init; a second init keeps the existing
     * client.
     */
    public void init() {
        if (zkConnectString == null || zkConnectString.length() == 0) {
            throw new RuntimeException("zkConnectString is null...");
        }
        if (zkClient == null) {
            zkClient = new ZkClient(this.zkConnectString, sessionTimeout, connectionTimeout);
        }
        logger.info("ZooKeeper init finished...");
    }

    /**
     * 根据监听的节点路径，获得节点列表
     */
    public List<String> getAliveNodeList(String parentPath) {

        // A name without a leading slash is taken relative to the root, e.g. "Q" becomes
        // "/implus/Q"; a full path is used as given. Returns null for a path that is not in the
        // cache.
        if (!parentPath.startsWith("/")) {
            parentPath = new StringBuilder(ZK_ROOT_NODE_PATH).append("/").append(parentPath).toString();
        }
        return aliveNodeMapping.get(parentPath);

    }

    /**
     * 订阅Zk 事件
     *
     * @param fullPath
     */
    public void subscribeChildChanges(String fullPath) {
        zkClient.subscribeChildChanges(fullPath, new IZkChildListener() {
            @Override
            public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
                logger.info("[{}] child node changed, newNodeSize [{}].", parentPath, currentChilds == null ? null : currentChilds.size());
                // A null list leaves the previous entry in place, while an empty list replaces it,
                // after which getRoute falls back to the plain queue name.
                if (currentChilds != null) {
                    aliveNodeMapping.put(parentPath, currentChilds);
                }
            }
        });
    }

    /**
     * These listeners only log and change no state.
     */
    public void subscribeDataChanges(String fullPath) {
        zkClient.subscribeDataChanges(fullPath, new IZkDataListener() {
            public void handleDataDeleted(final String dataPath) throws Exception {
                logger.info("subscribeDataChanges:" + dataPath);
            }

            public void handleDataChange(final String dataPath, final Object data) throws Exception {
                logger.info("subscribeDataChanges:" + dataPath);
            }
        });
    }


    public void subscribeStateChanges() {
        zkClient.subscribeStateChanges(new IZkStateListener() {
            public void handleStateChanged(final Watcher.Event.KeeperState state) throws Exception {
                logger.info("subscribeStateChanges:" + state.name());
            }

            public void handleNewSession() throws Exception {
                logger.info("subscribeStateChanges: NewSession");
            }
        });
    }


    /**
     * 重新获取存活节点列表
     *
     * @param fullPath
     */
    public void reloadAliveNode(String fullPath) {
        // Unlike the child listener, this method does not store an empty child list, so the
        // previous entry stays; any exception is logged and not thrown.
        try {
            List<String> childNodeList = getChildren(fullPath);
            logger.info("[{}] has {} child node.", fullPath, childNodeList.size());
            if (childNodeList != null && childNodeList.size() > 0) {
                aliveNodeMapping.put(fullPath, childNodeList);
            }
        } catch (Exception e) {
            logger.error("getAliveNodeList#", e);
        }

    }


    public void createPersistent(String path) {
        // An existing node is no error.
        zkClient.createPersistent(path, true);
    }

    public void createEphemeral(String path) {
        zkClient.createEphemeral(path);
    }

    public boolean delete(String path) {
        return zkClient.delete(path);
    }

    public boolean exists(String path) {
        return zkClient.exists(path);
    }

    public void unsubscribeAll() {
        zkClient.unsubscribeAll();
    }

    public List<String> getChildren(String fullPath) {
        return zkClient.getChildren(fullPath);
    }

    /**
     * Clears the cache before closing the client, so getAliveNodeList returns null afterwards.
     */
    public void destroy() {
        if (aliveNodeMapping != null) {
            aliveNodeMapping.clear();
        }
        if (zkClient != null) {
            zkClient.close();
        }
    }

    /**
     * set session timeout.
     *
     * @param sessionTimeout
     */
    public void setSessionTimeout(int sessionTimeout) {
        // Read only when init creates the client.
        this.sessionTimeout = sessionTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }


    /**
     * 连接超时
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * get zookeeper connector string array. split by ",".
     */
    public String getZkConnectString() {
        return zkConnectString;
    }

    /**
     * set zookeeper connector string array. split by ",".
     *
     * @param zkConnectString
     */
    public void setZkConnectString(String zkConnectString) {
        this.zkConnectString = zkConnectString;
    }

}
