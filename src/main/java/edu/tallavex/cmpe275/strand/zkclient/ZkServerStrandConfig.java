package edu.tallavex.cmpe275.strand.zkclient;

/**
 * Host and port of the ZooKeeper server that keeps the strand groups.
 */
public class ZkServerStrandConfig {

	private String serverHost;

	private String serverPort;

	public ZkServerStrandConfig(String serverHost, String serverPort) {
		super();
		this.serverHost = serverHost;
		this.serverPort = serverPort;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getServerPort() {
		return serverPort;
	}

	@Override
	public String toString() {
		return "ZkServerStrandConfig [serverHost=" + serverHost
				+ ", serverPort=" + serverPort + "]";
	}

}
