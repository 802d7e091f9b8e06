/*
 * Checks the strand decider against a Curator TestingServer that is started once for the class:
 * getInstance must fail before initialize, initialize must register the local instance as an
 * ephemeral znode, the decider must follow instances that the command line program and a second
 * ZkStrandClient add or delete, and picks must go by user id range. Every test after the first
 * uses the decider that b_ initializes, and each one relies on the instances the earlier tests
 * leave behind.
 */
package edu.tallavex.cmpe275.strand.zkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.I0Itec.zkclient.ZkClient;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.data.Stat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A strand server's use of the decider against a real in-process ZooKeeper server. The decider
 * keeps static state, so the tests run in name order and build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StrandServiceDecisionMakerTest {

	/**
	 * The local instance, partitioned for users 100 through 199; test d probes both ends and 300,
	 * and expects this very object back from a pick.
	 */
	private static final ZkStrandNodeData LOCAL = new ZkStrandNodeData(
			"localhost:9001", true, 100, 199, null);

	/**
	 * A single server serves the whole class, so znodes written by one test are still there in the
	 * next.
	 */
	private static TestingServer _server;

	/**
	 * Kept as a string because both ZkServerStrandConfig and the -y option take the port as text.
	 */
	private static String _port;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		_server = new TestingServer();
		_port = String.valueOf(_server.getPort());
	}

	@AfterClass
	public static void stopZooKeeper() throws Exception {
		_server.close();
	}

	/**
	 * The decider's view changes only some time after a znode changes, so the tests poll every 50
	 * ms and fail with "timed out" after 10 seconds.
	 */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// The clock is checked only after a false result, so a condition that is already true
			// returns without sleeping.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void a_getInstanceBeforeInitializeThrows() {
		// This must run before b_, because nothing resets the static decider once it has been
		// initialized.
		try {
			StrandServiceDecisionMaker.getInstance("blog");
			fail("getInstance must throw before initialize");
		} catch (RuntimeException e) {
			assertEquals("StrandServiceDecisionMaker has not been initialized yet !!", e.getMessage());
		}
	}

	@Test
	public void b_initializeRegistersTheLocalInstanceEphemerally() throws Exception {
		StrandServiceDecisionMaker.initialize(new ZkServerStrandConfig(
				"localhost", _port), LOCAL);
		StrandServiceDecisionMaker decider = StrandServiceDecisionMaker
				.getInstance("blog");
		// Repeated getInstance calls with the same strand name return the same object.
		assertSame(decider, StrandServiceDecisionMaker.getInstance("blog"));

		// A separate session reads the znode at /CMPE275Prj/<strand>/<host:port>. A nonzero
		// ephemeralOwner marks an ephemeral node, which ZooKeeper removes when its owning session
		// ends.
		ZkClient other = new ZkClient(_server.getConnectString(), 5000);
		Stat stat = new Stat();
		other.readData("/CMPE275Prj/blog/localhost:9001", stat);
		other.close();
		assertNotEquals(0, stat.getEphemeralOwner());

		// The map can still lack the entry right after initialize returns.
		waitUntil(() -> decider.getStrandInstanceMap().containsKey("localhost:9001"));
		assertEquals(LOCAL, decider.getStrandInstanceMap().get("localhost:9001"));
	}

	@Test
	public void c_followsInstancesAddedAndDeletedByTheProgram() throws Exception {
		StrandServiceDecisionMaker decider = StrandServiceDecisionMaker
				.getInstance("blog");
		// Adding without -f stores hostB as unpartitioned with both bounds at -1, as the next
		// assertion shows.
		ZkStrandPartitionManager.main(new String[] { "-a", "-s", "blog", "-c",
				"hostB", "-p", "9002", "-x", "localhost", "-y", _port });
		// Two means LOCAL plus hostB.
		waitUntil(() -> decider.getStrandInstanceList().size() == 2);
		assertEquals(new ZkStrandNodeData("hostB:9002", false, -1, -1, null),
				decider.getStrandInstanceMap().get("hostB:9002"));

		// After -d the count drops back to 1, and only LOCAL is left.
		ZkStrandPartitionManager.main(new String[] { "-d", "-s", "blog", "-c",
				"hostB", "-p", "9002", "-x", "localhost", "-y", _port });
		waitUntil(() -> decider.getStrandInstanceList().size() == 1);
		assertTrue(decider.getStrandInstanceMap().containsKey("localhost:9001"));
	}

	@Test
	public void d_choosesAnEligibleInstancePreferringTheLocalOne() throws Exception {
		StrandServiceDecisionMaker decider = StrandServiceDecisionMaker
				.getInstance("blog");
		ZkStrandClient client = new ZkStrandClient("blog", "localhost", _port);
		client.register(false, new ZkStrandNodeData("hostC:9003", true, 200,
				299, null));
		// Two again, because test c deleted hostB: LOCAL plus hostC.
		waitUntil(() -> decider.getStrandInstanceList().size() == 2);

		// Both ends of a range are included; the local instance is handed out itself.
		assertSame(LOCAL, decider.getRandomStrandInstanceWithDefaultPreferred(100));
		// Ranges include both ends: 100 and 199 go to LOCAL, and 200 and 299 go to hostC.
		assertSame(LOCAL, decider.getRandomStrandInstanceWithDefaultPreferred(199));
		assertEquals("hostC:9003", decider.getRandomStrandInstanceWithDefaultPreferred(200).getNodeName());
		assertEquals("hostC:9003", decider.getRandomStrandInstanceWithDefaultPreferred(299).getNodeName());
		// 300 lies outside both ranges, so the pick is null and the eligible list is empty.
		assertNull(decider.getRandomStrandInstanceWithDefaultPreferred(300));
		assertTrue(decider.getAllEligibleStrandInstances(300).isEmpty());

		// An unpartitioned instance serves every id, yet the local one stays preferred.
		client.register(false, new ZkStrandNodeData("hostD:9004", false, -1,
				-1, null));
		waitUntil(() -> decider.getStrandInstanceList().size() == 3);
		// hostD is unpartitioned, so it now serves 300.
		assertEquals("hostD:9004", decider.getRandomStrandInstanceWithDefaultPreferred(300).getNodeName());
		// For 150 the eligible instances are LOCAL and hostD. hostC is left out because its range
		// is 200 to 299.
		assertEquals(2, decider.getAllEligibleStrandInstances(150).size());
		// Even with two instances eligible, the local one is returned.
		assertSame(LOCAL, decider.getRandomStrandInstanceWithDefaultPreferred(150));
	}
}
