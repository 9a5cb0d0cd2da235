/*
 * Drives the Flash tab with hand-made notices. The first test builds SerialPortDiscoverer's port
 * list by reflection over temporary files, and checks that the device list, its selection and the
 * Open button follow ports being attached and removed. The second test checks that a
 * verification-start notice leaves the progress bar at zero.
 */
package evvilix.eu.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fazecast.jSerialComm.SerialPort;

import evvilix.eu.SwingFind;
import evvilix.eu.control.FlashController;
import evvilix.eu.serial.SerialPortDiscoverer;
import evvilix.eu.serial.SerialPortDiscoverer.SerialPortBean;
import evvilix.eu.serial.SerialPortDiscoverer.SerialPortStatus;
import evvilix.eu.serial.SerialPortManager;
import evvilix.eu.serial.SerialPortManager.SerialPortManagerStatus;

/**
 * The machine's own serial ports never all go away, so the port list notices come from the test,
 * built as SerialPortDiscoverer builds them, through a FlashController the tab observes.
 */
class TabFlashTest {

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void portsThatComeAndGoAreListedAndOpenFollows(@TempDir Path dir) throws Exception {
		// The tab is built on a controller that is closed at once, so only the notices sent
		// through the second controller below reach it.
		FlashController scanning = new FlashController();
		TabFlash tab = new TabFlash(null, null, scanning);
		scanning.close();
		FlashController controller = new FlashController();
		controller.addObserver(tab);
		JPanel panel = tab.getTabPanel();
		JComboBox<?> devices = SwingFind.first(panel, JComboBox.class);
		JButton open = null;
		// Keeps the last button whose text is Open; with no port listed it starts disabled.
		for (JButton button : SwingFind.all(panel, JButton.class)) {
			open = "Open".equals(button.getText()) ? button : open;
		}
		assertFalse(open.isEnabled());

		SerialPortDiscoverer discoverer = new SerialPortDiscoverer(controller);
		// SerialPortState and the bean constructor cannot be reached from this package, so both
		// are taken by reflection; the constructor takes the enclosing discoverer as its first
		// argument.
		Class stateType = Class.forName(SerialPortDiscoverer.class.getName() + "$SerialPortState");
		Constructor<SerialPortBean> newBean = SerialPortBean.class.getDeclaredConstructor(SerialPortDiscoverer.class,
				SerialPort.class, stateType);
		newBean.setAccessible(true);
		Method setState = SerialPortBean.class.getMethod("setState", stateType);
		Object attached = Enum.valueOf(stateType, "PORT_ATTACHED");
		Object removed = Enum.valueOf(stateType, "PORT_REMOVED");
		// A plain temporary file is enough for getCommPort to make a port object.
		SerialPort port = SerialPort.getCommPort(Files.createFile(dir.resolve("ttyTEST0")).toString());
		SerialPortBean bean = newBean.newInstance(discoverer, port, attached);
		HashMap<String, SerialPortBean> ports = new HashMap<>();
		// Keyed by the descriptive name, which is also the text the combo box shows.
		ports.put(port.getDescriptivePortName(), bean);
		// As in SerialPortDiscoverer, the list wraps the live map, so one notice serves every change.
		SerialPortDiscoverer.Notice changed = discoverer.new Notice(SerialPortStatus.SERIAL_PORT_CHANGED,
				"Serial ports changed", discoverer.new SerialPortList(ports));

		controller.notifyChanges(changed);

		assertEquals(1, devices.getItemCount());
		assertEquals(port.getDescriptivePortName(), devices.getItemAt(0));
		assertTrue(open.isEnabled());

		// jSerialComm names every port made from a plain file alike, so the second one is renamed.
		SerialPort other = SerialPort.getCommPort(Files.createFile(dir.resolve("ttyTEST1")).toString());
		Field friendlyName = SerialPort.class.getDeclaredField("friendlyName");
		friendlyName.setAccessible(true);
		friendlyName.set(other, "Test Port 1");
		SerialPortBean otherBean = newBean.newInstance(discoverer, other, attached);
		// If both ports had kept the same name, this put would replace the first bean and the list
		// would still hold one entry.
		ports.put(other.getDescriptivePortName(), otherBean);
		controller.notifyChanges(changed);

		assertEquals(2, devices.getItemCount());
		assertEquals(port.getDescriptivePortName(), devices.getItemAt(0));
		assertEquals(other.getDescriptivePortName(), devices.getItemAt(1));
		// Adding a port leaves the selection on the first one.
		assertEquals(port.getDescriptivePortName(), devices.getSelectedItem());

		// Removed beans stay in the map and the tab leaves them out by their state, so only the
		// other port remains and Open stays enabled.
		setState.invoke(bean, removed);
		controller.notifyChanges(changed);

		assertEquals(1, devices.getItemCount());
		assertEquals(other.getDescriptivePortName(), devices.getItemAt(0));
		assertTrue(open.isEnabled());

		setState.invoke(otherBean, removed);
		controller.notifyChanges(changed);

		assertEquals(1, devices.getItemCount());
		// With every port removed, the box holds only the No devices placeholder and Open is
		// disabled.
		assertEquals("No devices", devices.getItemAt(0));
		assertFalse(open.isEnabled());
	}

	@Test
	void verificationStartedIsNotShownAsVerified() {
		FlashController controller = new FlashController();
		TabFlash tab = new TabFlash(null, null, controller);
		// Closed before the tab observes it, so the notice below is the only one the tab sees.
		controller.close();
		controller.addObserver(tab);
		JPanel panel = tab.getTabPanel();

		// A SerialPortManager with a null port is made here only to build its inner Notice.
		controller.notifyChanges(new SerialPortManager(null, controller).new Notice(
				SerialPortManagerStatus.APP_VERIFICATION_START, "Sending application verification command"));

		// The bar stays at zero even though verification has started.
		assertEquals(0, SwingFind.first(panel, JProgressBar.class).getValue());
	}
}
