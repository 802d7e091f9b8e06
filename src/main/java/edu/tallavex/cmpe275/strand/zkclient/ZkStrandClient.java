/*
 * Wraps a ZooKeeper connection for one strand group, kept at ROOT_PATH/<strand> with one child per
 * instance named by its node name. Construction connects and ensures the group node exists;
 * register stores a ZkStrandNodeData as JSON in a child, getNodeData parses it back, and
 * subscribeToGroupNotification watches the children and returns the current list.
 */
package edu.tallavex.cmpe275.strand.zkclient;

import java.util.List;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ZkStrandClient {

	public static Logger LOG = Logger.getLogger(ZkStrandClient.class);

	public static String ROOT_PATH = "/CMPE275Prj";

	private ZkClient _zk;

	private String _strand;

	private String _connectString;

	private ObjectMapper _objMapper;

	public ZkStrandClient(String strand, ZkServerStrandConfig conf) {
		this(strand, conf.getServerHost(), conf.getServerPort());
	}

	public ZkStrandClient(String strand, String hostname, String port) {
		this._strand = strand;
		this._connectString = hostname + ":" + port;
		this._objMapper = new ObjectMapper();
		// 5000 is the ZkClient connection timeout in milliseconds; the group node is checked only
		// once the connection is made.
		this._zk = new ZkClient(_connectString, 5000);
		createStrandGroupIfNotExist();
	}

	private void createStrandGroupIfNotExist() {

		String path = ROOT_PATH + "/" + _strand;
		// Another process may create the group between exists and createPersistent; the caught
		// ZkNodeExistsException covers that race, and the true argument also creates ROOT_PATH if
		// missing.
		if (!_zk.exists(path)) {
			System.out.println("Group (" + path + ") does not exist yet");
			try {
				_zk.createPersistent(path, true);
			} catch (ZkNodeExistsException zke) {
				zke.printStackTrace();
			}
		}
	}

	public boolean deregister(String host, String port) {
		String childName = host + ":" + port;
		String path = ROOT_PATH + "/" + _strand + "/" + childName;
		return _zk.delete(path);
	}

	/**
	 * Always ephemeral, so the child vanishes when this client's session ends.
	 */
	public ZkStrandNodeData register(ZkStrandNodeData node) {

		return register(node.isPartitioned(), node.getBeginUserId(),
				node.getEndUserId(), node.getNodeName(),
				node.getAdditionalNodeData(), true);
	}

	public ZkStrandNodeData register(boolean ephemeral, ZkStrandNodeData node) {

		return register(node.isPartitioned(), node.getBeginUserId(),
				node.getEndUserId(), node.getNodeName(),
				node.getAdditionalNodeData(), ephemeral);
	}

	public ZkStrandNodeData register(boolean isPartitioned, long beginUserId,
			long endUserId, String childName, Object additionalNodeData,
			boolean ephemeral) {
		String path = ROOT_PATH + "/" + _strand + "/" + childName;

		ZkStrandNodeData node = new ZkStrandNodeData();
		node.setPartitioned(isPartitioned);
		node.setBeginUserId(beginUserId);
		node.setEndUserId(endUserId);
		node.setAdditionalNodeData(additionalNodeData);
		node.setNodeName(childName);

		String json = null;
		try {
			json = _objMapper.writeValueAsString(node);
		} catch (Exception ex) {
			throw new RuntimeException("Cannot write the data of node ("
					+ path + ") as JSON", ex);
		}

		// If the child already exists its stored data is left unchanged, yet the freshly built
		// node is still returned, so the result can differ from what ZooKeeper holds.
		if (ephemeral) {
			try {
				_zk.createEphemeral(path, json.getBytes());
			} catch (ZkNodeExistsException ex) {
				LOG.error("Ephemeral Node ("
						+ path
						+ ") already exists. Not a terminating error !!");
			}
		} else {
			try {
				_zk.createPersistent(path, json.getBytes());
			} catch (ZkNodeExistsException ex) {
				LOG.error("Persistent Node ("
						+ path
						+ ") already exists. Not a terminating error !!");
			}
		}

		return node;
	}

	public List<String> subscribeToGroupNotification(IZkChildListener listener) {
		String path = ROOT_PATH + "/" + _strand;
		return _zk.subscribeChildChanges(path, listener);
	}

	public ZkStrandNodeData getNodeData(String child) {

		String path = ROOT_PATH + "/" + _strand + "/" + child;
		// With false, readData throws if the child is gone instead of returning null; a JSON parse
		// failure below yields null instead.
		byte[] data = _zk.readData(path, false);
		ZkStrandNodeData node = null;
		try {
			node = _objMapper.readValue(data, ZkStrandNodeData.class);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return node;
	}
}
