package org.dorvilix.tools.route.zk;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers this process as "/implus/<name>/<no>". Parent nodes are persistent; the leaf is
 * ephemeral, so it disappears when this client's session ends.
 */
public class ServiceRegister {

    public static final Logger logger = LogManager.getLogger(ServiceRegister.class);

    /**
     * local module name
     */
    private String localModuleName;

    /**
     * local module No
     */
    private String localModuleNo;

    /**
     * local module data. 如果要用于业务自定义模式的路由使用
     */
    private String localModuleData;

    private ZooKeeper zooKeeper;


    public void init() {
        try {
            if (zooKeeper == null) {
                throw new Exception("ZooKeeper is null.");
            }

            // Parents are created one level at a time; a parent that another instance creates at the
            // same moment is no error.
            if (!zooKeeper.exists(ZooKeeper.ZK_ROOT_NODE_PATH)) {
                zooKeeper.createPersistent(ZooKeeper.ZK_ROOT_NODE_PATH);
            }

            if (localModuleName == null || localModuleName.length() == 0) {
                throw new RuntimeException("local module name is null...");
            }

            // The module name becomes the parent path that ServiceMonitor watches for children.
            String moduleNamePath = new StringBuilder(ZooKeeper.ZK_ROOT_NODE_PATH).append("/").append(localModuleName).toString();
            logger.info("moduleNamePath:{}", moduleNamePath);
            if (!zooKeeper.exists(moduleNamePath)) {
                zooKeeper.createPersistent(moduleNamePath);
            }

            if (localModuleNo == null || localModuleNo.length() == 0) {
                throw new RuntimeException("module number is null...");
            }

            String moduleNoPath = new StringBuilder(moduleNamePath).append("/").append(localModuleNo).toString();
            logger.info("moduleNoPath:{}", moduleNoPath);
            // An existing leaf may still belong to an earlier session, which would take it away when
            // it expires, so it is replaced by one of this session.
            if (zooKeeper.exists(moduleNoPath)) {
                zooKeeper.delete(moduleNoPath);
            }
            zooKeeper.createEphemeral(moduleNoPath);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * No node is removed here; the ephemeral leaf goes away when the ZooKeeper client closes.
     */
    public void destroy() {
        // do nothing
    }

    public String getLocalModuleName() {
        return localModuleName;
    }

    public void setLocalModuleName(String localModuleName) {
        this.localModuleName = localModuleName;
    }

    public String getLocalModuleNo() {
        return localModuleNo;
    }

    public void setLocalModuleNo(String localModuleNo) {
        this.localModuleNo = localModuleNo;
    }

    public String getLocalModuleData() {
        return localModuleData;
    }

    public void setLocalModuleData(String localModuleData) {
        this.localModuleData = localModuleData;
    }

    public ZooKeeper getZooKeeper() {
        return zooKeeper;
    }

    public void setZooKeeper(ZooKeeper zooKeeper) {
        this.zooKeeper = zooKeeper;
    }
}
