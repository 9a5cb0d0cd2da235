/*
 * For each test, runs a python bootloader script on a pseudo-terminal, opens it through that
 * test's FlashController, and collects the controller's notices as a queue of statuses. One test
 * flashes a random file and compares what the script stored with the file padded with 0xFF. The
 * other checks the exact statuses for a missing file, an empty file and a disconnect.
 */
package evvilix.eu.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fazecast.jSerialComm.SerialPort;

import evvilix.eu.serial.SerialPortManager.Notice;
import evvilix.eu.serial.SerialPortManager.SerialPortManagerStatus;

/**
 * Flashes through FlashController and SerialPortManager, as the Flash tab drives them, into
 * stubs/bootloader.py on a pseudo-terminal.
 */
class FlashControllerTest {

	@TempDir
	Path dir;

	private Process bootloader;
	private final FlashController controller = new FlashController();
	private final BlockingQueue<SerialPortManagerStatus> notices = new LinkedBlockingQueue<>();

	@BeforeEach
	void openPortOnTheStandIn() throws Exception {
		File link = dir.resolve("ttyBOOT").toFile();
		// The script gets the link path it creates and the file where it stores what it receives.
		bootloader = new ProcessBuilder("python3", "stubs/bootloader.py", link.getPath(),
				dir.resolve("flashed.bin").toString()).inheritIO().start();
		// Waits up to about five seconds for the script to create the link before the port is
		// opened.
		for (int i = 0; i < 50 && !link.exists(); i++) {
			Thread.sleep(100);
		}
		// The observer is added before connect so the open notice is not missed; each notice is
		// cast to Notice and only its status is kept.
		controller.addObserver((o, arg) -> notices.add(((Notice) arg).status));
		controller.connect(SerialPort.getCommPort(link.getPath()));
		awaitStatus(SerialPortManagerStatus.PORT_OPEN_SUCCESS);
	}

	@AfterEach
	void stopStandIn() throws Exception {
		bootloader.destroy();
		// Waits for the script to end, so the next test's script starts on a fresh link.
		bootloader.waitFor();
	}

	@Test
	void flashWritesTheFilePaddedToWholeBlocks() throws Exception {
		byte[] application = new byte[20000];
		// A fixed seed makes the 20000 bytes the same on every run.
		new Random(7).nextBytes(application);
		File file = dir.resolve("firmware.app").toFile();
		Files.write(file.toPath(), application);

		controller.startFlash(file);

		// awaitStatus skips any statuses between these two.
		awaitStatus(SerialPortManagerStatus.APP_REBOOT_SUCCESS);
		awaitStatus(SerialPortManagerStatus.PORT_CLOSED);
		// The stored image is 32768 bytes: the 20000 file bytes followed by 12768 bytes of 0xFF.
		byte[] expected = Arrays.copyOf(application, 32768);
		Arrays.fill(expected, application.length, expected.length, (byte) 0xFF);
		assertArrayEquals(expected, Files.readAllBytes(dir.resolve("flashed.bin")));
	}

	@Test
	void missingOrEmptyFileStartsNothingAndCloseSendsTheReset() throws Exception {
		File empty = dir.resolve("empty.app").toFile();
		empty.createNewFile();
		// Close before any Open has nothing to do
		new FlashController().disconnect();

		controller.startFlash(dir.resolve("missing.app").toFile());
		controller.startFlash(empty);
		controller.disconnect();

		// The list must match exactly. PORT_OPEN_SUCCESS was already consumed in setup, a missing
		// file stops right after the opening notice, an empty file stops after reading, and
		// disconnect reports the reboot before it closes the port.
		assertEquals(Arrays.asList(SerialPortManagerStatus.APPLICATION_OPENING,
				SerialPortManagerStatus.APPLICATION_FILE_NOT_EXISTENT, SerialPortManagerStatus.APPLICATION_OPENING,
				SerialPortManagerStatus.APPLICATION_READING, SerialPortManagerStatus.APPLICATION_FILE_EMPTY, SerialPortManagerStatus.APP_REBOOT_SUCCESS,
				SerialPortManagerStatus.PORT_CLOSING, SerialPortManagerStatus.PORT_CLOSED),
				awaitStatus(SerialPortManagerStatus.PORT_CLOSED));
	}

	/* The statuses notified until the one awaited, that one included */
	private List<SerialPortManagerStatus> awaitStatus(SerialPortManagerStatus awaited) throws Exception {
		List<SerialPortManagerStatus> seen = new ArrayList<>();
		SerialPortManagerStatus status;
		do {
			// Each status may take up to 60 seconds; a timeout fails with the statuses seen so
			// far.
			status = notices.poll(60, TimeUnit.SECONDS);
			assertTrue(status != null, "no " + awaited + " after " + seen);
			seen.add(status);
		} while (status != awaited);
		return seen;
	}
}
