/*
 * Tests Redis-backed routing and ZooKeeper module registration against real servers. A
 * redis-server child process runs on a free port, and a ZooKeeper server runs in this process. The
 * router helper writes two JSON tables into Redis database 2. "ytx008|" plus the env type maps a
 * type number to a queue name. "ytx007|" plus the env type maps a queue name to its member
 * numbers. The registry tests use separate ZooKeeper clients so that one module's session can end
 * while another watches. waitFor covers changes that ZooKeeper reports asynchronously.
 */
package org.dorvilix.tools.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.data.Stat;
import org.dorvilix.tools.EmbeddedZooKeeper;
import org.dorvilix.tools.route.zk.ServiceMonitor;
import org.dorvilix.tools.route.zk.ServiceRegister;
import org.dorvilix.tools.route.zk.ZooKeeper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RouteTest {

	private static Process redis;
	private static int redisPort;
	private static Jedis jedis;
	private static EmbeddedZooKeeper zooKeeperServer;

	@BeforeClass
	public static void startServers() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			redisPort = socket.getLocalPort();
		}
		// Saving is turned off and append-only mode is off, so the Redis server writes nothing to
		// disk, and its output is discarded.
		redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		jedis = new Jedis("127.0.0.1", redisPort);
		waitFor(() -> {
			try {
				return "PONG".equals(jedis.ping());
			} catch (Exception e) {
				// Disconnecting drops a socket that failed while the server was still starting, so
				// the next ping tries a fresh connection.
				jedis.disconnect();
				return false;
			}
		});
		zooKeeperServer = new EmbeddedZooKeeper();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		jedis.close();
		redis.destroy();
		redis.waitFor();
		zooKeeperServer.shutdown();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// The condition is polled every 50 ms, and the test fails with "timed out" once 10
			// seconds have passed.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	private static ActiveMQHashRouterImpl router(int envType, String protoTypeRoute, String queueRoute) {
		// The select applies to the shared connection, and the router is set to read from the same
		// database index 2.
		jedis.select(2);
		jedis.set("ytx008|" + envType, protoTypeRoute);
		jedis.set("ytx007|" + envType, queueRoute);
		ActiveMQHashRouterImpl router = new ActiveMQHashRouterImpl();
		router.setHost("127.0.0.1");
		router.setPort(redisPort);
		router.setEnvType(envType);
		router.setSelectIndex(2);
		router.init();
		return router;
	}

	private static ZooKeeper zooKeeper() {
		ZooKeeper zooKeeper = new ZooKeeper();
		zooKeeper.setZkConnectString(zooKeeperServer.connectString());
		zooKeeper.init();
		return zooKeeper;
	}

	private static ServiceRegister register(ZooKeeper zooKeeper, String name, String no) {
		ServiceRegister register = new ServiceRegister();
		register.setZooKeeper(zooKeeper);
		register.setLocalModuleName(name);
		register.setLocalModuleNo(no);
		register.init();
		return register;
	}

	private static ServiceMonitor monitor(ZooKeeper zooKeeper, String path) {
		ServiceMonitor monitor = new ServiceMonitor();
		monitor.setZooKeeper(zooKeeper);
		monitor.setListenServicePath(new ArrayList<String>(Arrays.asList(path)));
		monitor.init();
		return monitor;
	}

	@Test
	public void routesFromRedisTables() throws Exception {
		ActiveMQHashRouterImpl router = router(1, "{\"10\":\"QUEUE_A\",\"11\":\"QUEUE_EMPTY\",\"127\":\"SIPGW\"}",
				"{\"QUEUE_A\":[\"1\",\"2\",\"3\"],\"QUEUE_EMPTY\":[],\"SIPGW\":[\"9\"]}");
		List<String> members = Arrays.asList("QUEUE_A_1", "QUEUE_A_2", "QUEUE_A_3");
		String route = router.getRoute(10, "call-1");
		assertTrue(route, members.contains(route));
		// The same call id must map to the same member on every call.
		assertEquals(route, router.getRoute(10, "call-1"));
		// A null call id still picks one of the members.
		assertTrue(members.contains(router.getRoute(10, null)));
		assertEquals(ActiveMQHashRouterImpl.NOT_FOUND, router.getRoute(99, "call-1"));
		assertEquals(ActiveMQHashRouterImpl.NOT_FOUND, router.getRoute(-1, "call-1"));
		// A queue whose member list is empty routes to the bare queue name, with no number suffix.
		assertEquals("QUEUE_EMPTY", router.getRoute(11, "call-1"));

		// For type 127, the version decides the target. "5.2.0" and "5.2" reach the member queue
		// "SIPGW_9". "5.1.8r3", "4.10.0" and a call with no version give YTX_SIPGW_QUEUE.
		assertEquals(ActiveMQHashRouterImpl.YTX_SIPGW_QUEUE, router.getRoute(127, "call-1", "5.1.8r3"));
		assertEquals("SIPGW_9", router.getRoute(127, "call-1", "5.2.0"));
		assertEquals("SIPGW_9", router.getRoute(127, "call-1", "5.2"));
		assertEquals(ActiveMQHashRouterImpl.YTX_SIPGW_QUEUE, router.getRoute(127, "call-1", "4.10.0"));
		assertEquals(ActiveMQHashRouterImpl.YTX_SIPGW_QUEUE, router.getRoute(127));

		jedis.set("ytx008|1", "{\"10\":\"QUEUE_B\"}");
		jedis.set("ytx007|1", "{\"QUEUE_B\":[\"7\"]}");
		// The tables are read at init and again on reloadRoute, so the changed Redis values take
		// effect only after this call.
		router.reloadRoute();
		assertEquals("QUEUE_B_7", router.getRoute(10, "call-1"));
	}

	@Test
	public void registryTracksLiveModules() throws Exception {
		ZooKeeper earlier = zooKeeper(), first = zooKeeper(), second = zooKeeper(), watcher = zooKeeper();
		register(earlier, "GATEWAY", "1");
		// A restart registers again before the earlier session is gone.
		register(first, "GATEWAY", "1");
		// The earlier session ends while a later registration for the same module and number is
		// still active.
		earlier.destroy();
		ZkClient client = new ZkClient(zooKeeperServer.connectString());
		try {
			assertEquals(0, statOf(client, "/implus").getEphemeralOwner());
			assertEquals(0, statOf(client, "/implus/GATEWAY").getEphemeralOwner());
			// readData fails on a missing node, so this also shows that the module node outlived
			// the earlier session. It is ephemeral, while its two parent nodes are persistent.
			assertNotEquals(0, statOf(client, "/implus/GATEWAY/1").getEphemeralOwner());
		} finally {
			client.close();
		}

		ServiceMonitor monitor = monitor(watcher, "/GATEWAY");
		// The monitor watches "/GATEWAY", and alive nodes are read by the bare module name.
		assertEquals(Arrays.asList("1"), watcher.getAliveNodeList("GATEWAY"));
		register(second, "GATEWAY", "2");
		// Joins and departures reach the watcher asynchronously, so the list is polled until it
		// matches.
		waitFor(() -> watcher.getAliveNodeList("GATEWAY").size() == 2);
		second.destroy();
		waitFor(() -> watcher.getAliveNodeList("GATEWAY").equals(Arrays.asList("1")));
		monitor.destroy();
		first.destroy();
		watcher.destroy();
	}

	private static Stat statOf(ZkClient client, String path) {
		Stat stat = new Stat();
		client.readData(path, stat);
		return stat;
	}

	@Test
	public void routerTakesMembersFromLiveNodes() throws Exception {
		ActiveMQHashRouterImpl router = router(2, "{\"20\":\"QUEUE_ZK\"}", "{\"QUEUE_ZK\":[\"9\"]}");
		ZooKeeper module = zooKeeper(), watcher = zooKeeper();
		register(module, "QUEUE_ZK", "5");
		monitor(watcher, "/QUEUE_ZK");
		router.setZooKeeper(watcher);
		// Redis lists member "9", but the route uses live node "5", so registered nodes take
		// precedence once a ZooKeeper is set.
		assertEquals("QUEUE_ZK_5", router.getRoute(20, "call-1"));
		router.destroy();
		module.destroy();
	}

	@Test
	public void registryRejectsMissingSettings() {
		// Each init throws when a required setting is missing: no connect string, no module name,
		// an empty module number, or a monitor with nothing configured.
		assertThrows(RuntimeException.class, () -> new ZooKeeper().init());
		ZooKeeper zooKeeper = zooKeeper();
		assertThrows(RuntimeException.class, () -> register(zooKeeper, null, "1"));
		assertThrows(RuntimeException.class, () -> register(zooKeeper, "NO_NUMBER", ""));
		assertThrows(RuntimeException.class, () -> new ServiceMonitor().init());
		zooKeeper.destroy();
	}
}
