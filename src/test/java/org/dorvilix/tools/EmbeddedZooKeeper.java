/*
 * Runs a ZooKeeper server in this process on a free loopback port. Snapshots and logs go to one
 * new temp directory, and connectString gives the port that was actually bound.
 */
package org.dorvilix.tools;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server, in-process on a free loopback port.
 */
public final class EmbeddedZooKeeper {

	private final ServerCnxnFactory factory;

	public EmbeddedZooKeeper() throws Exception {
		File dir = Files.createTempDirectory("zookeeper").toFile();
		// Port 0 picks a free port, and 100 is the maximum number of client connections. The
		// server below uses a 2000 ms tick time.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
	}

	public String connectString() {
		return "127.0.0.1:" + factory.getLocalPort();
	}

	public void shutdown() {
		factory.shutdown();
	}
}
