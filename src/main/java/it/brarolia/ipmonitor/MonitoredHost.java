/*
 * Holds one monitored host: its address as typed, the InetAddress resolved once at construction, a
 * display name, and the UP/DOWN status and timestamps that IpMonitor updates each pass.
 * Construction fails with UnknownHostException if the address cannot be resolved, and a new host
 * always starts as DOWN.
 */
package it.brarolia.ipmonitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class MonitoredHost {
	public enum Status {
		UP, DOWN
	}

	private final String address;

	private final InetAddress inetAddress;

	private final String name;
	private Date lastChange = null;
	private Long lastRemind = null;
	private Status status;

	public MonitoredHost(String address, String name)
			throws UnknownHostException {
		super();
		this.address = address;
		this.inetAddress = InetAddress.getByName(address);
		this.status = Status.DOWN;
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public Date getLastChange() {
		return lastChange;
	}

	public Long getLastRemind() {
		return lastRemind;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}

	public void setLastChange(Date lastChange) {
		this.lastChange = lastChange;
		// Marks a state change as the latest reminder too, in milliseconds, so reminders count
		// from the change. The argument must not be null.
		this.lastRemind = lastChange.getTime();
	}

	public void setLastRemind(Long lastRemind) {
		this.lastRemind = lastRemind;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Rendered as "name (address)" and used as the notification title.
		return name + " (" + address + ")";
	}

}
