import edu.tallavex.cmpe275.strand.zkclient.StrandServiceDecisionMaker;
import edu.tallavex.cmpe275.strand.zkclient.ZkServerStrandConfig;
import edu.tallavex.cmpe275.strand.zkclient.ZkStrandNodeData;

/**
 * A strand server's part: register the local blog instance (users 0-999) with the ZooKeeper on
 * localhost:2181 and choose the instance that serves a few user ids.
 */
public class StrandDecisionExample {

	public static void main(String[] args) throws Exception {
		ZkStrandNodeData local = new ZkStrandNodeData("localhost:8001", true,
				0, 999, null);
		StrandServiceDecisionMaker.initialize(new ZkServerStrandConfig(
				"localhost", "2181"), local);
		StrandServiceDecisionMaker decider = StrandServiceDecisionMaker
				.getInstance("blog");

		// The decider adds its own instance when it hears of that registration.
		while (!decider.getStrandInstanceMap().containsKey(local.getNodeName())) {
			Thread.sleep(100);
		}

		for (long userId : new long[] { 500, 1500, 5000 }) {
			System.out.println("user " + userId + " -> "
					+ decider.getRandomStrandInstanceWithDefaultPreferred(userId));
		}
	}
}
