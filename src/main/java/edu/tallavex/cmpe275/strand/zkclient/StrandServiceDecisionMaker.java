package edu.tallavex.cmpe275.strand.zkclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.I0Itec.zkclient.IZkChildListener;
import org.apache.log4j.Logger;

/**
 * Keeps one decider per strand name, mirroring the child nodes of that strand's ZooKeeper group.
 * It picks an instance to serve a user id, preferring the local node.
 */
public class StrandServiceDecisionMaker implements IZkChildListener {

	public static Logger LOG = Logger
			.getLogger(StrandServiceDecisionMaker.class);

	private Map<String, ZkStrandNodeData> _strandInstanceMap = new HashMap<String, ZkStrandNodeData>();

	private List<ZkStrandNodeData> _strandInstanceList = new ArrayList<ZkStrandNodeData>();

	private ZkStrandNodeData _defaultStrandInstance;

	private ZkStrandClient _zkStrandClient;

	private static Map<String, StrandServiceDecisionMaker> _sDeciders = new HashMap<String, StrandServiceDecisionMaker>();

	private static ZkServerStrandConfig _serverStrandConfig = null;

	private static ZkStrandNodeData _strandNodeData = null;

	private StrandServiceDecisionMaker(ZkStrandNodeData defaultStrandInstance,
			ZkStrandClient zkStrandClient) {
		_defaultStrandInstance = defaultStrandInstance;
		_zkStrandClient = zkStrandClient;
	}

	public ZkStrandClient getZkStrandClient() {
		return _zkStrandClient;
	}

	public ZkStrandNodeData getDefaultStrandInstance() {
		return _defaultStrandInstance;
	}

	public void setDefaultStrandInstance(ZkStrandNodeData defaultStrandInstance) {
		_defaultStrandInstance = defaultStrandInstance;
	}

	@Override
	public synchronized void handleChildChange(String parentPath,
			List<String> currentChilds) throws Exception {

		LOG.info("handleChildChange called for parentPath :" + parentPath);
		LOG.info("Current Children is :" + currentChilds);
		List<String> newChildren = new ArrayList<String>();
		// Every known child starts out as deleted. Children that are still present are taken out
		// of this set, so whatever remains has left the group.
		Set<String> deletedChildren = new HashSet<String>(
				_strandInstanceMap.keySet());

		for (String c : currentChilds) {
			if (!_strandInstanceMap.containsKey(c)) {
				newChildren.add(c);
				// Only new children are read from ZooKeeper. A child already in the map keeps its
				// first data even if that data later changes. A null from a failed read is stored,
				// and isEligibleStrand never selects it.
				ZkStrandNodeData node = _zkStrandClient.getNodeData(c);
				_strandInstanceMap.put(c, node);
			} else {
				deletedChildren.remove(c);
			}
		}

		for (String p : deletedChildren) {
			_strandInstanceMap.remove(p);
		}

		// The selection methods read this list rather than the map, so it is rebuilt after every
		// change to keep the two in step.
		_strandInstanceList = new ArrayList<ZkStrandNodeData>(
				_strandInstanceMap.values());
	}

	/**
	 * Returns a random strand instance which controls the provided userId. If
	 * the default strand instance is eligible for the userId, returns the
	 * default one.
	 * 
	 * @param userId
	 * @return a Random strand instance controlling the provided userId based on
	 *         the configured partition scheme. The returned node can be null
	 *         (if no suitable strand instances are found)
	 */
	public synchronized ZkStrandNodeData getRandomStrandInstanceWithDefaultPreferred(
			long userId) {
		if (isEligibleStrand(userId, _defaultStrandInstance)) {
			return _defaultStrandInstance;
		}

		return getRandomStrandInstance(userId);
	}

	/**
	 * Returns a random strand instance which controls the provided userId.
	 * 
	 * @param userId
	 * @return a Random strand instance controlling the provided userId based on
	 *         the configured partition scheme. The returned node can be null
	 *         (if no suitable strand instances are found)
	 */
	public synchronized ZkStrandNodeData getRandomStrandInstance(long userId) {
		ZkStrandNodeData ret = null;
		List<ZkStrandNodeData> nodeList = getAllEligibleStrandInstances(userId);
		if (null != nodeList && !nodeList.isEmpty()) {
			// Math.random() is in [0, 1), so the index stays in [0, size - 1]. For example, with
			// size 3 and 0.99 the index is 2.
			int randIndex = (int) (Math.random() * nodeList.size());
			ret = nodeList.get(randIndex);
		}

		return ret;
	}

	/**
	 * Returns the list of eligible strand instances which controls the provided
	 * userId.
	 * 
	 * @param userId
	 * @return list of eligible strand instances which controls the provided
	 *         userId or an empty one. This is never be null.
	 */
	public synchronized List<ZkStrandNodeData> getAllEligibleStrandInstances(
			long userId) {
		List<ZkStrandNodeData> strands = new ArrayList<ZkStrandNodeData>();
		for (ZkStrandNodeData s : _strandInstanceList) {
			if (isEligibleStrand(userId, s)) {
				strands.add(s);
			}
		}

		return strands;
	}

	/**
	 * Checks whether a strand instance is eligible to serve the corresponding
	 * user id
	 * 
	 * @param userId
	 * @param node
	 * @return true if the node is not null and either is not partitioned or
	 *         its user id range contains the userId
	 */
	public synchronized boolean isEligibleStrand(long userId,
			ZkStrandNodeData node) {
		boolean ret = false;

		if (null == node) {
			ret = false;
		} else if (node.isPartitioned()) {
			// The range is inclusive at both ends. Begin 100 and end 199 accept both 100 and 199.
			if (node.getBeginUserId() <= userId
					&& node.getEndUserId() >= userId) {
				ret = true;
			}
		} else {
			ret = true;
		}

		return ret;
	}

	public Map<String, ZkStrandNodeData> getStrandInstanceMap() {
		return _strandInstanceMap;
	}

	public void setStrandInstanceMap(
			Map<String, ZkStrandNodeData> strandInstanceMap) {
		this._strandInstanceMap = strandInstanceMap;
	}

	public List<ZkStrandNodeData> getStrandInstanceList() {
		return _strandInstanceList;
	}

	public void setStrandInstanceList(List<ZkStrandNodeData> strandInstanceList) {
		this._strandInstanceList = strandInstanceList;
	}

	public static void initialize(ZkServerStrandConfig config,
			ZkStrandNodeData localNode) {
		_serverStrandConfig = config;

		_strandNodeData = localNode;
	}

	public static boolean isInitialized() {
		// Both values must have been set through initialize.
		if (null != _serverStrandConfig && null != _strandNodeData) {
			return true;
		}

		return false;
	}

	/**
	 * This returns a decision maker which was pre-initialized with correct
	 * Strand group for the strand service names
	 * 
	 * @param strandName
	 *            (Basically a strand service name)
	 * @return the decision maker for the strand, created and registered on
	 *         first use
	 */
	public static synchronized StrandServiceDecisionMaker getInstance(
			String strandName) {
		StrandServiceDecisionMaker decider = _sDeciders.get(strandName);
		// initialize must run before any decider is handed out.
		if (null == _serverStrandConfig || null == _strandNodeData) {
			throw new RuntimeException(
					"StrandServiceDecisionMaker has not been initialized yet !!");
		}

		if (null == decider) {
			ZkStrandClient zkStrandClient = new ZkStrandClient(strandName,
					_serverStrandConfig);
			// The listener is subscribed before the local node registers, so the change caused by
			// that registration reaches this decider. The children already present are read here,
			// before that change. The default instance is passed as null here and set right after.
			decider = new StrandServiceDecisionMaker(null, zkStrandClient);
			List<String> children = zkStrandClient
					.subscribeToGroupNotification(decider);
			try {
				decider.handleChildChange(ZkStrandClient.ROOT_PATH + "/"
						+ strandName, children);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			decider.setDefaultStrandInstance(_strandNodeData);
			// This overload registers ephemerally, so the entry disappears when this client's
			// session ends.
			zkStrandClient.register(_strandNodeData);
			_sDeciders.put(strandName, decider);
		}

		return decider;
	}

}
