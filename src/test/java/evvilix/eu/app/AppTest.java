/*
 * Starts the whole program twice. The first run is in this JVM with a config path that does not
 * exist yet, and checks the window's title and tab order, the defaults written to that file, and
 * that closing the window frees UDP port 30303. The second run is a separate java process with an
 * unknown option, and checks its exit status and usage text.
 */
package evvilix.eu.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evvilix.eu.SwingFind;

class AppTest {

	@TempDir
	Path dir;

	@Test
	void startShowsTabsWritesDefaultsAndClosingFreesTheDiscoveryPort() throws Exception {
		File config = dir.resolve("new.prop").toFile();

		// The file does not exist before this call, so every property read back below was written
		// by the program itself.
		App.main(new String[] { "-c", config.getPath() });

		// Of the visible JFrames, the last one that getFrames returns is kept; if none is visible,
		// frame stays null and the title check throws.
		JFrame frame = null;
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && f instanceof JFrame) {
				frame = (JFrame) f;
			}
		}
		assertEquals("Discoverer - Example Vendor", frame.getTitle());
		JTabbedPane tabs = SwingFind.first(frame.getContentPane(), JTabbedPane.class);
		assertEquals(4, tabs.getTabCount());
		String[] titles = { "Device", "Flash", "Login", "About" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], tabs.getTitleAt(i));
		}

		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(config)) {
			props.load(in);
		}
		assertEquals("Discoverer", props.getProperty("prog.name"));
		assertEquals("0.1", props.getProperty("config.ver"));
		assertEquals("localhost", props.getProperty("login.host"));
		assertEquals("30304", props.getProperty("login.port"));

		// What the window's close button runs before the JVM exits: the discovery socket is freed.
		for (WindowListener listener : frame.getWindowListeners()) {
			// The listeners are called directly with a null event, so each one must cope with
			// that.
			listener.windowClosing(null);
		}
		frame.dispose();
		// Binding port 30303 throws a BindException if the program still holds the discovery
		// socket, which fails the test.
		new DatagramSocket(30303).close();
	}

	@Test
	void unknownOptionPrintsUsageAndExitsWithOne() throws Exception {
		File out = dir.resolve("out.txt").toFile();
		// The program ends its process with status 1, so it runs in its own JVM with this test's
		// class path; stderr is merged into the file so one read sees all the text.
		Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), App.class.getName(), "--bogus").redirectErrorStream(true)
				.redirectOutput(out).start();

		assertEquals(1, app.waitFor());
		String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// Each assertion passes the whole output as its message, so a failure shows what was
		// printed.
		assertTrue(output.contains("Unrecognized option: --bogus"), output);
		assertTrue(output.contains("usage: java -jar app.jar [-opt arg]"), output);
		assertTrue(output.contains("--config.file"), output);
	}
}
