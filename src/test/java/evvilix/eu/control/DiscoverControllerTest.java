/*
 * Feeds hand-built discovery replies to one shared DiscoverController over UDP. It checks the
 * DeviceTableRow notified for each reply, that no row comes from truncated or unrecognised
 * packets, and how the Discover tab's table drops duplicates and clears. It also checks that a
 * discovery request goes out through an interface without a broadcast address. The controller, the
 * sending socket and the row queue are static, so they live across tests: the queue is emptied
 * before each test, and the tab test detaches its observer at the end.
 */
package evvilix.eu.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import evvilix.eu.SwingFind;
import evvilix.eu.model.DeviceTableRow;
import evvilix.eu.view.TabDiscoverer;

/**
 * The test JVM has loopback alone, so the controller broadcasts nothing; boards' replies are sent
 * to it on 127.0.0.1:30303. One test adds a tunnel of its own to that namespace.
 */
class DiscoverControllerTest {

	private static DiscoverController controller;
	private static DatagramSocket board;
	private static final BlockingQueue<DeviceTableRow> rows = new LinkedBlockingQueue<>();

	@BeforeAll
	static void start() throws Exception {
		controller = new DiscoverController();
		// The listener casts every notice to DeviceTableRow, so any other kind of notice from the
		// controller would throw here.
		controller.addObserver((o, arg) -> rows.add((DeviceTableRow) arg));
		board = new DatagramSocket();
	}

	@AfterAll
	static void stop() {
		board.close();
		controller.close();
	}

	@BeforeEach
	void drain() {
		// Without this, rows left from an earlier test would be polled as this test's result.
		rows.clear();
	}

	@Test
	void eachReplyBecomesARow() throws Exception {
		send(reply("SN1001", "BRD-1", 10, 231, 1, 2, 0x02));

		// The poll waits up to five seconds; the row's vector holds the serial, the model, the
		// dotted IPv4 address and the colon-separated MAC, in that order.
		DeviceTableRow row = rows.poll(5, TimeUnit.SECONDS);
		assertArrayEquals(new Object[] { "SN1001", "BRD-1", "10.231.1.2", "02:00:00:00:00:02" }, row.getVector());

		// The text's lines may end in \n alone
		send(reply("SN1005", "BRD-5", 10, 231, 5, 2, 0x05, "\n"));
		row = rows.poll(5, TimeUnit.SECONDS);
		assertArrayEquals(new Object[] { "SN1005", "BRD-5", "10.231.5.2", "02:00:00:00:00:05" }, row.getVector());
	}

	@Test
	void anInterfaceWithoutBroadcastAddressStopsNoRequest() throws Exception {
		Process tunnel = new ProcessBuilder("python3", "-c", TUNNEL).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(tunnel.getInputStream()));
			// Reading "up" blocks until the script has configured tun0, so the request below is
			// sent only once that interface exists.
			assertEquals("up", out.readLine());

			controller.sendDiscoverRequest();

			// The script ends only after reading the request text from the tunnel, so true here
			// means the request went out through tun0; the test needs python3, /dev/net/tun and
			// the right to run ip.
			assertTrue(tunnel.waitFor(5, TimeUnit.SECONDS));
		} finally {
			// In finally, so a script still waiting on the tunnel does not outlive a failed test.
			tunnel.destroy();
		}
	}

	@Test
	void aPacketCutShortOrOfUnknownTypeGivesNoRow() throws Exception {
		ByteArrayOutputStream cut = new ByteArrayOutputStream();
		// Two host-name records, then a record that starts with the same byte as the MAC record in
		// reply() but has only three bytes after it.
		for (int i = 0; i < 2; i++) {
			cut.write(4);
			cut.write("board-host-name1\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		cut.write(new byte[] { 2, 1, 2, 3 });
		send(cut.toByteArray());
		byte[] unknown = new byte[40];
		Arrays.fill(unknown, (byte) 'X');
		// Forty 'X' bytes, which start with none of the record bytes that reply() uses.
		send(unknown);
		send(reply("SN1003", "BRD-3", 10, 231, 3, 2, 0x03));

		// The first row is SN1003, so neither earlier packet produced a row before it; the short
		// poll then shows that no row came after it either.
		assertEquals("SN1003", rows.poll(5, TimeUnit.SECONDS).getSn());
		assertNull(rows.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void tabListsEachBoardOnceAndDiscoverClearsTheTable() throws Exception {
		// Null first two arguments are enough for the tab to build its panel; the tab becomes a
		// second observer beside the queue listener.
		TabDiscoverer tab = new TabDiscoverer(null, null, controller);
		controller.addObserver(tab);
		JPanel panel = tab.getTabPanel();
		JTable table = SwingFind.first(panel, JTable.class);

		send(reply("SN1001", "BRD-1", 10, 231, 1, 2, 0x01));
		send(reply("SN1002", "BRD-2", 10, 231, 2, 2, 0x02));
		send(reply("SN1001", "BRD-1", 10, 231, 9, 2, 0x09)); // serial listed
		send(reply("SN1009", "BRD-9", 10, 231, 2, 2, 0x09)); // IP listed
		send(reply("SN1009", "BRD-9", 10, 231, 9, 2, 0x02)); // MAC listed
		send(reply("SN1004", "BRD-4", 10, 231, 4, 2, 0x04));
		waitForRows(table, 3);
		assertEquals("SN1001", table.getValueAt(0, 0));
		assertEquals("SN1002", table.getValueAt(1, 0));
		assertEquals("SN1004", table.getValueAt(2, 0));

		// The panel's first button in layout order is the one that clears the table.
		SwingFind.first(panel, JButton.class).doClick();
		assertEquals(0, table.getRowCount());
		// A double click with no row selected opens nothing
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 2, false));

		// SN1002 is listed again after the clear, so the clear also forgets the boards seen before
		// it, not just the rows.
		send(reply("SN1002", "BRD-2", 10, 231, 2, 2, 0x02));
		waitForRows(table, 1);
		// Detached so that later tests, which share the controller, do not feed this tab.
		controller.deleteObserver(tab);
	}

	private static void waitForRows(JTable table, int count) throws InterruptedException {
		// Checks up to 50 times, 100 ms apart, which is about five seconds; the final assertion
		// needs the exact count, so extra rows also fail.
		for (int i = 0; i < 50 && table.getRowCount() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, table.getRowCount());
	}

	/* A board's reply: MAC, IPv4 address, then the text with model, ID and serial */
	private static byte[] reply(String sn, String model, int a, int b, int c, int d, int macEnd) throws Exception {
		// The text's lines end in \r\n unless a test passes another ending.
		return reply(sn, model, a, b, c, d, macEnd, "\r\n");
	}

	private static byte[] reply(String sn, String model, int a, int b, int c, int d, int macEnd, String eol)
			throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The six bytes after the first byte form the MAC: with macEnd 2 they read
		// 02:00:00:00:00:02.
		out.write(new byte[] { 2, 2, 0, 0, 0, 0, (byte) macEnd, '\r', '\n' });
		out.write(new byte[] { 5, (byte) a, (byte) b, (byte) c, (byte) d, '\r', '\n', '\r', '\n' });
		out.write(("name:" + model + eol + "ID:1" + eol + "SN:" + sn).getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	/* A tunnel in the test's own network namespace: point-to-point, so no broadcast address. It
	 * prints "up" once configured and ends when a discovery request comes out of it. */
	private static final String TUNNEL = "import fcntl, os, struct, subprocess\n"
			+ "fd = os.open('/dev/net/tun', os.O_RDWR)\n"
			// TUNSETIFF, IFF_TUN | IFF_NO_PI
			+ "fcntl.ioctl(fd, 0x400454ca, struct.pack('16sH', b'tun0', 0x1001))\n"
			+ "subprocess.run('ip addr add 192.0.2.1/30 dev tun0 && ip link set tun0 up', shell=True, check=True)\n"
			+ "print('up', flush=True)\n"
			+ "while b'Who is out there?' not in os.read(fd, 2048): pass\n";

	private static void send(byte[] data) throws Exception {
		// Every datagram goes to the loopback address on port 30303, where the controller receives
		// replies; the sending socket uses whatever local port the system gave it.
		board.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 30303));
	}
}
