/*
 * Immutable holder for one device's serial number, model, IP and MAC, converted to and from a
 * table row.
 */
package evvilix.eu.model;

public class DeviceTableRow {
	
	private String sn;
	private String model;
	private String ip;
	private String mac;

	public DeviceTableRow(String sn, String model, String ip, String mac) {
		this.sn = sn;
		this.model = model;
		this.ip = ip;
		this.mac = mac;
	}

	/**
	 * The order must match the table's column order, which getRow reads back by the same indices.
	 */
	public Object[] getVector() {
		Object[] vector = new Object[4];
		vector[0] = sn;
		vector[1] = model;
		vector[2] = ip;
		vector[3] = mac;
		return vector;
	}
	
	public String getSn () {
		return sn;
	}
	
	public String getModel() {
		return model;
	}

	public String getIp() {
		return ip;
	}
	
	public String getMac() {
		return mac;
	}
}
