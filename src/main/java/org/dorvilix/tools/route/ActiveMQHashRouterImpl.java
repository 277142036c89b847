/*
 * Routes a message to a queue name. loadRoute reads two JSON tables from Redis, one mapping
 * protocol numbers to queue names and one mapping queue names to member lists, and rebuilds the
 * in-memory maps from them. getRoute looks up the queue name first, then picks a member either
 * from the Redis member list or, when a ZooKeeper is set, from the live child nodes that ZooKeeper
 * caches, and joins the two with an underscore. Hashing the factor makes equal factors land on the
 * same member while the list stays unchanged. init or reloadRoute must run before getRoute can
 * find any route.
 */
package org.dorvilix.tools.route;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ming.sample.util.JSONUtil;
import org.ming.sample.util.Random;
import org.dorvilix.tools.util.TextUtil;
import org.dorvilix.tools.route.zk.ZooKeeper;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;

/**
 * A route of hash implements
 */
public class ActiveMQHashRouterImpl implements HashRouter {

    public static final Logger logger = LogManager.getLogger(ActiveMQHashRouterImpl.class);

    /**
     * Only this source is handled by loadRoute; any other value just logs and leaves the route
     * tables untouched.
     */
    public static final int ROUTE_SOURCE_REDIS = 1;


    /**
     * redis connector route mapping key
     */
    private static final String KEY_CONNECTOR_ROUTE = "ytx008|";

    /**
     * redis queue group mapping key
     */
    private static final String KEY_AMQ_QUEUE = "ytx007|";


    /**
     * Returned by getRoute(int, String) for a protocol number that is out of range or absent from
     * the protocol table.
     */
    public static final String NOT_FOUND = "NOT_FOUND_ROUTE";

    /**
     * Joins a queue name and the chosen member, e.g. queue "Q" and member "2" give "Q_2".
     */
    public static final String SEPARATOR = "_";

    public static final int Random_Policy = 1;

    public static final int Ordered_Policy = 2;

    /**
     * YTX_SIPGW_QUEUE route
     */
    public static final String YTX_SIPGW_QUEUE = "YTX_SIPGW_QUEUE";


    /**
     * connector route mapping
     */
    private final Map<Integer, String> connectorRouteMap = new HashMap<>();


    /**
     * queue route mapping
     */
    private final Map<String, List<String>> queueRouteMap = new HashMap<>();

    /**
     * zookeeper
     */
    private ZooKeeper zooKeeper;

    /**
     * jedis instance
     */
    private Jedis jedis;

    /**
     * route source
     */
    private int routeSource = ROUTE_SOURCE_REDIS;


    /**
     * Appended to both Redis key prefixes, so envType 1 reads the keys ending in "1"; changing it
     * selects another pair of tables on the next load.
     */
    private int envType = 1;

    /**
     * redis database
     */
    private int selectIndex = 1;

    /**
     * Applied to the Redis connection only when above zero, and only when loadRoute creates the
     * Jedis instance.
     */
    private int timeout = 10000;
    /**
     * Redis Host
     */
    private String host;
    /**
     * Redis Port
     */
    private int port;
    /**
     * Redis Password
     */
    private String password;

    /**
     * Throws a RuntimeException on a JVM whose java.class.version is below 51; a non-numeric
     * property would make parseFloat throw instead.
     */
    public ActiveMQHashRouterImpl() {
        String classVersion = System.getProperty("java.class.version");
        float cVersion = Float.parseFloat(classVersion);

        if (cVersion < 51) {
            throw new RuntimeException("Unsupported\u00a0major.minor\u00a0version\u00a051.0");
        }
    }

    /**
     * Performs the first load and throws if Redis yields an empty table, see setRouteData.
     */
    public void init() {
        loadRoute();
    }

    /**
     * Builds or reuses one Jedis connection, selects the database, reads both JSON strings and
     * hands them to setRouteData.
     */
    private void loadRoute() {
        if (routeSource == ROUTE_SOURCE_REDIS) {
            // The shard info is built on each call but used only when no Jedis exists yet, so
            // later changes to host, port, password or timeout do not reach an existing
            // connection.
            JedisShardInfo jedisShardInfo = new JedisShardInfo(host, port);
            if (password != null && password.length() > 0) {
                jedisShardInfo.setPassword(password);
            }
            if (timeout > 0) {
                jedisShardInfo.setTimeout(timeout);
            }
            if (jedis == null) {
                logger.info("jedis is null, then created it...");
                jedis = new Jedis(jedisShardInfo);
            }
            if (!jedis.isConnected()) {
                // 再次使其处于连接状态
                logger.info("jedis disconnect, then connect...");
                // 断开连接后，重新连
                jedis.connect();
            }
            // Selected on every load because the index may have changed through setSelectIndex,
            // and a reconnected socket starts at database 0 again.
            jedis.select(selectIndex);
            // The key is the prefix plus envType; a missing key makes get return null, and that
            // null is passed on to the JSON parser.
            String redisKey = new StringBuilder(KEY_CONNECTOR_ROUTE).append(envType).toString();
            String protoTypeRoute = jedis.get(redisKey);
            logger.info("protoTypeRoute:{}", protoTypeRoute);

            redisKey = new StringBuilder(KEY_AMQ_QUEUE).append(envType).toString();
            String queueRoute = jedis.get(redisKey);
            logger.info("queueRoute:{}", queueRoute);

            logger.info("route data load success from dataSource...");
            setRouteData(protoTypeRoute, queueRoute);

        } else {
            logger.info("Not Support...");
        }
    }

    /**
     * Rebuilds both tables from JSON text. The protocol table is an object with decimal protocol
     * numbers as keys and queue names as values, e.g. {"5":"Q"} gives 5 -> Q. The queue table maps
     * each queue name to an array of members, e.g. {"Q":["1","2"]}. Each map is cleared before it
     * is refilled, so an exception from parsing or from the checks at the end leaves the router
     * with emptied tables rather than the previous ones.
     */
    private void setRouteData(String protoTypeRoute, String queueRoute) {
        // 重置 protoType 与 队列映射的路由表
        connectorRouteMap.clear();
        Map<String, String> protoTypeQueueMap = JSONUtil.jsonToObj(protoTypeRoute, Map.class);
        Iterator<String> protoTypeIter = protoTypeQueueMap.keySet().iterator();
        while (protoTypeIter.hasNext()) {
            String key = protoTypeIter.next();
            String value = protoTypeQueueMap.get(key);
            logger.info("{} - {}", key, value);
            // A non-numeric key throws NumberFormatException here.
            connectorRouteMap.put(Integer.parseInt(key), value);
        }
        logger.info("transfer rule load finished, total {} records.", connectorRouteMap.size());

        // 重置 队列分组路由
        queueRouteMap.clear();
        Map<String, List<String>> queueMemberMap = JSONUtil.jsonToObj(queueRoute, Map.class);

        Iterator<String> queueIter = queueMemberMap.keySet().iterator();
        while (queueIter.hasNext()) {
            String key = queueIter.next();
            List<String> value = queueMemberMap.get(key);
            logger.info("{} - {}", key, value);
            queueRouteMap.put(key, value);
        }
        logger.info("module number load finished, total {} records.", queueRouteMap.size());

        // Both tables must end up non-empty; an empty JSON object for either one fails the load
        // with a RuntimeException.
        if (connectorRouteMap == null || connectorRouteMap.size() == 0) {
            throw new RuntimeException("route data load failed.");
        }
        if (queueRouteMap == null || queueRouteMap.size() == 0) {
            throw new RuntimeException("route data load failed.");
        }
        logger.info("Route data loading finished...\r\n");
    }

    /**
     * Clears both tables, shuts down the ZooKeeper and closes Redis; getRoute(int, String) then
     * returns NOT_FOUND until a reload.
     */
    public void destroy() {
        if (connectorRouteMap != null) {
            connectorRouteMap.clear();
        }
        if (queueRouteMap != null) {
            queueRouteMap.clear();
        }
        if (zooKeeper != null) {
            zooKeeper.destroy();
        }
        if (jedis != null) {
            jedis.close();
        }
    }

    @Override
    public void reloadRoute() {
        loadRoute();

    }


    /**
     * Resolves protoType to a queue name, then to a member of that queue's group; returns
     * NOT_FOUND for an unknown protocol and the bare queue name when no member list is available.
     */
    @Override
    public String getRoute(int protoType, String factor) {
        long t = System.currentTimeMillis();
        logger.info("protoType:{}, factor:{}.", protoType, factor);
        // Rejects negatives and Integer.MAX_VALUE; every other value goes on to the table lookup.
        if (protoType < 0 || protoType >= Integer.MAX_VALUE) {
            return NOT_FOUND;
        }
        // A 根据 proto type 获取队列名称
        String queueName = connectorRouteMap.get(protoType);
        logger.info("queueName:{}", queueName);
        if (queueName == null) {
            logger.info("protoType [{}] don't config default queue name.", protoType);
            return NOT_FOUND;
        }

        // Without a ZooKeeper, the members come from the Redis queue table loaded in setRouteData.
        if (zooKeeper == null) {
            // 采用固定路由
            logger.info("Default route...");
            List<String> queueList = queueRouteMap.get(queueName);
            if (queueList != null && queueList.size() != 0) {
                int size = queueList.size();
                int i = 0;
                if (factor != null) {
                    // The remainder lies between -(size-1) and size-1, so its absolute value is a
                    // valid index even for a negative hash code; e.g. factor "a" has hashCode 97,
                    // and with 3 members 97 % 3 = 1 selects the second member.
                    i = Math.abs(factor.hashCode() % size);
                } else {
                    // A null factor gets its index from Random.nextInt(size), so repeated calls
                    // can land on different members.
                    i = Random.nextInt(size);
                }
                logger.info("index:{}.", i);
                String s = queueName + SEPARATOR + queueList.get(i);
                logger.info("Select route: {}, cost {} ms.", s, (System.currentTimeMillis() - t));
                return s;
            }
            // A queue with a missing or empty member list is routed by its plain name, without a
            // separator.
            return queueName;
        }
        logger.info("ZK route...");
        // B 根据队列名称在注册中心获取可用的节点
        List<String> queueList = zooKeeper.getAliveNodeList(queueName);
        // The queue name has no leading slash, so getAliveNodeList looks it up under the ZooKeeper
        // root; a path that was never watched or has no cached children yields null, and the plain
        // queue name is returned.
        if (queueList == null || queueList.size() == 0) {
            logger.info("can't get queue numbers...");
            return queueName;
        }

        // C HASH获取一个
        int size = queueList.size();
        int i = 0;
        if (factor != null) {
            // Same hashing as the fixed route, but over the cached child node names, so the chosen
            // member can change when nodes join or leave.
            i = Math.abs(factor.hashCode() % size);
        } else {
            i = Random.nextInt(size);
        }
        logger.info("index:{}.", i);
        String s = queueName + SEPARATOR + queueList.get(i);
        logger.info("Select route: {}, cost {} ms.", s, (System.currentTimeMillis() - t));
        return s;
    }

    /**
     * Sends protocol 127 to YTX_SIPGW_QUEUE when its version is below 5.1.9 or fails to parse;
     * every other call falls through to getRoute(protoType, factor).
     */
    @Override
    public String getRoute(int protoType, String factor, String version) {
        // 127 路由到YTX_SIPGW_QUEUE
        if (protoType == 127 && version != null) {
            try {
                logger.info("version:{}", version);
                int p = version.indexOf("r");
                // The version is cut at the first "r" and compared part by part with 5.1.9, a
                // missing part counting as 0, e.g. "5.1.8r3" is below 5.1.9 and goes to YTX_SIPGW_QUEUE.
                String softVersion = p > -1 ? version.substring(0, p) : version;
                String[] versionArray = TextUtil.split(softVersion, ".");
                int[] minVersion = {5, 1, 9};
                int compare = 0;
                // The loop stops at the first part that differs: "5.10.0" gives 0 and then 1,
                // since 10 > 1, so it is not below the minimum and takes the normal route.
                for (int i = 0; i < minVersion.length && compare == 0; i++) {
                    compare = Integer.compare(i < versionArray.length ? Integer.parseInt(versionArray[i]) : 0, minVersion[i]);
                }

                if (compare < 0) {
                    logger.info("current version [{}] less than 5.1.8, return {}.", softVersion, YTX_SIPGW_QUEUE);
                    return YTX_SIPGW_QUEUE;
                }
            } catch (Exception e) {
                // A non-numeric part makes parseInt throw, and such a version is treated like an
                // old one.
                logger.error(e);
                return YTX_SIPGW_QUEUE;
            }
        }
        return getRoute(protoType, factor);
    }

    /**
     * Only protocol 127 has a fixed route here; any other number yields null rather than
     * NOT_FOUND.
     */
    @Override
    public String getRoute(int protoType) {
        if (protoType == 127) {
            return YTX_SIPGW_QUEUE;
        }
        return null;
    }

    public ZooKeeper getZooKeeper() {
        return zooKeeper;
    }

    public void setZooKeeper(ZooKeeper zooKeeper) {
        this.zooKeeper = zooKeeper;
    }

    public int getRouteSource() {
        return routeSource;
    }

    public void setRouteSource(int routeSource) {
        this.routeSource = routeSource;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getEnvType() {
        return envType;
    }

    public void setEnvType(int envType) {
        this.envType = envType;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }
}
