/*
 * Polls the system's serial ports once a second on the thread that calls run, and tells observers
 * through a Notifier when the set of ports changes. Each port is tracked by its descriptive name
 * in a map local to run, and on every pass its entry moves between the attached, unknown and
 * removed states. When any port appears, reappears or disappears, a Notice wrapping that map is
 * sent through the Notifier, so observers run on the polling thread. terminate or close stops the
 * loop by clearing a volatile flag read at the top of each pass.
 */
package evvilix.eu.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import evvilix.eu.notifier.Notifier;

/**
 * @class SerialPortDiscoverer This class operates (should be called in
 *        dedicated thread) by checking regularly the available serial ports of
 *        the system and keeps a list of serial ports. It notifies whenever a
 *        serial port has been attached / removed. Application is responsible to
 *        identify proper device attached.
 */
public class SerialPortDiscoverer implements Runnable {
	private enum SerialPortState {
		PORT_UNKNOWN, PORT_ATTACHED, PORT_REMOVED
	}
	public enum SerialPortStatus {
		SERIAL_PORT_CHANGED
	}

	/* Executes a 1sec loop and scans serial ports while execute == true */
	private volatile boolean execute = true;

	/* Notifier where updates are received. */
	private final Notifier notifier;

	public SerialPortDiscoverer(Notifier notifier) {
		this.notifier = notifier;
	}

	@Override
	public void run() {
		HashMap<String, SerialPortBean> hashPorts = new HashMap<String, SerialPortBean>();
		while (execute) {
			boolean notify = false;

			// Marks every attached port as unknown so that any not seen in this scan can be told
			// apart below. Removed ports keep their state and are not reported again.
			for (Map.Entry<String, SerialPortBean> entry : hashPorts.entrySet()) {
				if (entry.getValue().getState() == SerialPortState.PORT_ATTACHED) {
					entry.getValue().setState(SerialPortState.PORT_UNKNOWN);
				}
			}

			HashMap<String, SerialPort> newHashedPorts = new HashMap<>();
			{
				SerialPort[] newSerialPortsArray = SerialPort.getCommPorts();
				for (SerialPort p : newSerialPortsArray) {
					// Ports that share a descriptive name collapse into one entry, and the last
					// one listed wins.
					newHashedPorts.put(p.getDescriptivePortName(), p);
				}
			}

			for (Map.Entry<String, SerialPort> entry : newHashedPorts.entrySet()) {
				String newPortKey = entry.getKey();
				SerialPortBean spb = hashPorts.get(newPortKey);
				if (spb != null) {
					// A port that returns after removal counts as a change, while one that simply
					// stays attached does not.
					if (spb.getState() == SerialPortState.PORT_REMOVED) {
						spb.setState(SerialPortState.PORT_ATTACHED);
						notify = true;
					} else {
						spb.setState(SerialPortState.PORT_ATTACHED);
					}
				} else {
					hashPorts.put(entry.getKey(), new SerialPortBean(entry.getValue(), SerialPortState.PORT_ATTACHED));
					notify = true;
				}
			}

			// Do not update state for attached or removed serial ports!
			for (Map.Entry<String, SerialPortBean> entry : hashPorts.entrySet()) {
				// For example, with A and B attached, a scan finding only A leaves B unknown here,
				// so B becomes removed and a notice goes out. Later scans keep B removed without
				// notifying again.
				if (entry.getValue().getState() == SerialPortState.PORT_UNKNOWN) {
					entry.getValue().setState(SerialPortState.PORT_REMOVED);
					notify = true;
				}
			}

			if (notify) {
				System.out.println();
				notifyUpdate(SerialPortStatus.SERIAL_PORT_CHANGED, "Serial ports changed", new SerialPortList(hashPorts));
			}

			try {
				// A terminate call takes effect at the latest after this sleep, so the loop can
				// run for up to about a second longer.
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				System.out.println("SerialPortsDiscoverer crashed due to an unexpected interrupt.");
				execute = false;
			}
		}

		System.out.println("SerialPortsDiscoverer thread terminated.");
	}

	public void terminate() {
		System.out.println("Killing SerialPortsDiscoverer thread.");
		execute = false;
	}

	public void close() {
		terminate();
	}

	public class SerialPortList {
		private final HashMap<String, SerialPortBean> hashPorts;

		public SerialPortList(HashMap<String, SerialPortBean> hashPorts) {
			// Keeps a reference to the live map that run keeps updating, so the lists reflect the
			// port states at the time they are read.
			this.hashPorts = hashPorts;
		}

		public List<SerialPort> getAttachedPortList() {
			List<SerialPort> list = new ArrayList<>();
			for (Map.Entry<String, SerialPortBean> entry : hashPorts.entrySet()) {
				if (entry.getValue().getState() == SerialPortState.PORT_ATTACHED) {
					list.add(entry.getValue().getPort());
				}
			}
			return list;
		}

		public List<SerialPort> getRemovedPortList() {
			List<SerialPort> list = new ArrayList<>();
			for (Map.Entry<String, SerialPortBean> entry : hashPorts.entrySet()) {
				if (entry.getValue().getState() == SerialPortState.PORT_REMOVED) {
					list.add(entry.getValue().getPort());
				}
			}
			return list;
		}

		public SerialPort getSerialPortByName(String name) {
			SerialPortBean spb = hashPorts.get(name);
			if (spb != null) {
				return spb.getPort();
			}
			return null;
		}

	}

	public class SerialPortBean {
		private SerialPortState state;
		private final SerialPort port;

		SerialPortBean(SerialPort port, SerialPortState state) {
			this.port = port;
			this.state = state;
		}

		public void setState(SerialPortState state) {
			this.state = state;
		}

		public SerialPortState getState() {
			return this.state;
		}

		public SerialPort getPort() {
			return port;
		}
	}

	public class Notice {
		public SerialPortStatus status;
		public String msg;
		SerialPortList serialPortList = null;

		public Notice(SerialPortStatus status, String msg, SerialPortList serialPortList) {
			this.status = status;
			this.msg = msg;
			this.serialPortList = serialPortList;
		}

		public SerialPortList getSerialPortList() {
			return serialPortList;
		}
	}

	private void notifyUpdate(SerialPortStatus status, String msg, SerialPortList serialPortList) {
		if (msg != null) {
			System.out.println(msg);
		}
		notifier.notifyChanges(new Notice(status, msg, serialPortList));
	}
}
