/*
 * Runs a local server on a free port that reads one line per connection, answers OK only for alice
 * with the expected hash and DENIED otherwise, and records each line in a queue. The Login tab is
 * wired to a LoginController that points at this server. The tests click the tab's button and
 * check the button text and the status label for login, logout, refusal and an unreachable server.
 */
package evvilix.eu.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import evvilix.eu.SwingFind;
import evvilix.eu.control.LoginController;

class TabLoginTest {

	private ServerSocket server;
	/* What the server saw: each line received, then "closed" when a logged in client leaves */
	private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
	/* SHA-256 of "secret" */
	private final String good = "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b";
	private JTextField username;
	private JPasswordField password;
	private JButton button;
	private JLabel status;

	@BeforeEach
	void startServerAndTab() throws Exception {
		server = new ServerSocket(0);
		Thread serverThread = new Thread(() -> {
			try {
				while (true) {
					// accept throws once the server is closed after each test, and the catch then
					// ends the loop.
					Socket client = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
					String line = in.readLine();
					seen.add(line);
					boolean ok = line.equals("alice " + good);
					client.getOutputStream().write((ok ? "OK\n" : "DENIED\n").getBytes(StandardCharsets.UTF_8));
					// After OK the server blocks until the client closes its socket, so a logout
					// shows up as closed in the queue, and no other client is served meanwhile.
					if (ok && in.read() == -1) {
						seen.add("closed");
					}
					client.close();
				}
			} catch (Exception ended) {
			}
		});
		// Daemon, so a server thread that is still blocked does not keep the JVM alive.
		serverThread.setDaemon(true);
		serverThread.start();

		LoginController controller = new LoginController("127.0.0.1", server.getLocalPort());
		TabLogin tab = new TabLogin(null, null, controller);
		controller.addObserver(tab);
		JPanel panel = tab.getTabPanel();
		// JPasswordField is also a JTextField, so this relies on the username field coming first
		// in layout order.
		username = SwingFind.first(panel, JTextField.class);
		password = SwingFind.first(panel, JPasswordField.class);
		button = SwingFind.first(panel, JButton.class);
		// The status label is the third label in layout order.
		status = SwingFind.all(panel, JLabel.class).get(2);
	}

	@AfterEach
	void stopServer() throws Exception {
		server.close();
	}

	@Test
	void loginThenLogOutWithTheTabsButton() throws Exception {
		username.setText("alice");
		password.setText("secret");

		// The assertions follow the click with no waiting, so the tab must update within doClick.
		button.doClick();

		// The line sent is the username, a space, then the lowercase hex hash of the password.
		assertEquals("alice " + good, seen.poll(5, TimeUnit.SECONDS));
		assertEquals("Log out", button.getText());
		assertEquals("Logged in as alice", status.getText());

		button.doClick();

		assertEquals("closed", seen.poll(5, TimeUnit.SECONDS));
		assertEquals("Login", button.getText());
		assertEquals("Logged out", status.getText());
	}

	@Test
	void wrongPasswordIsRefusedAndTheButtonStaysLogin() throws Exception {
		username.setText("alice");
		password.setText("wrong");

		button.doClick();

		assertEquals("Login", button.getText());
		assertEquals("Login refused", status.getText());
	}

	@Test
	void unreachableServerIsReported() throws Exception {
		// With the server closed the connection fails and the status names the host and port;
		// getLocalPort still returns the port after close because the socket was bound.
		server.close();
		username.setText("alice");
		password.setText("secret");

		button.doClick();

		assertEquals("Login", button.getText());
		assertEquals("Server 127.0.0.1:" + server.getLocalPort() + " unreachable", status.getText());
	}
}
