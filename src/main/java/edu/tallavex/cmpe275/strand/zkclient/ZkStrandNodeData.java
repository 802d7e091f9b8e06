/*
 * Describes one strand instance: its node name, whether it serves only a user id range, the
 * inclusive range bounds, and an opaque extra payload. ZkStrandClient writes it as JSON through
 * the getters and reads it back through the no-argument constructor and setters, and the decision
 * maker uses the range to pick instances for a user id.
 */
package edu.tallavex.cmpe275.strand.zkclient;

public class ZkStrandNodeData {

	private String nodeName;

	private boolean isPartitioned;

	/**
	 * Both bounds are inclusive and only consulted when isPartitioned is true; the command-line
	 * tool stores -1 for each otherwise.
	 */
	private long beginUserId;

	private long endUserId;

	private Object additionalNodeData;

	public boolean isPartitioned() {
		return isPartitioned;
	}

	public void setPartitioned(boolean isPartitioned) {
		this.isPartitioned = isPartitioned;
	}

	public long getBeginUserId() {
		return beginUserId;
	}

	public void setBeginUserId(long beginUserId) {
		this.beginUserId = beginUserId;
	}

	public long getEndUserId() {
		return endUserId;
	}

	public void setEndUserId(long endUserId) {
		this.endUserId = endUserId;
	}

	public Object getAdditionalNodeData() {
		return additionalNodeData;
	}

	public void setAdditionalNodeData(Object additionalNodeData) {
		this.additionalNodeData = additionalNodeData;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	@Override
	public String toString() {
		return "ZkStrandNodeData [nodeName=" + nodeName + ", isPartitioned="
				+ isPartitioned + ", beginUserId=" + beginUserId
				+ ", endUserId=" + endUserId + ", additionalNodeData="
				+ additionalNodeData + "]";
	}

	/**
	 * Combines all five fields with the usual 31 multiplier; a long is folded as x ^ (x >>> 32)
	 * and the boolean maps to 1231 or 1237, so objects equal under equals always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((additionalNodeData == null) ? 0 : additionalNodeData
						.hashCode());
		result = prime * result + (int) (beginUserId ^ (beginUserId >>> 32));
		result = prime * result + (int) (endUserId ^ (endUserId >>> 32));
		result = prime * result + (isPartitioned ? 1231 : 1237);
		result = prime * result
				+ ((nodeName == null) ? 0 : nodeName.hashCode());
		return result;
	}

	/**
	 * Lets Jackson create an empty instance in getNodeData before filling it through the setters.
	 */
	public ZkStrandNodeData() {
		super();
	}

	public ZkStrandNodeData(String nodeName, boolean isPartitioned,
			long beginUserId, long endUserId, Object additionalNodeData) {
		super();
		this.nodeName = nodeName;
		this.isPartitioned = isPartitioned;
		this.beginUserId = beginUserId;
		this.endUserId = endUserId;
		this.additionalNodeData = additionalNodeData;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ZkStrandNodeData other = (ZkStrandNodeData) obj;
		if (additionalNodeData == null) {
			if (other.additionalNodeData != null)
				return false;
		} else if (!additionalNodeData.equals(other.additionalNodeData))
			return false;
		if (beginUserId != other.beginUserId)
			return false;
		if (endUserId != other.endUserId)
			return false;
		if (isPartitioned != other.isPartitioned)
			return false;
		if (nodeName == null) {
			if (other.nodeName != null)
				return false;
		} else if (!nodeName.equals(other.nodeName))
			return false;
		return true;
	}

}
