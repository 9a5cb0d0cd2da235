package evvilix.eu.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import evvilix.eu.notifier.Notifier;

/**
 * Class for login controller: logs in to the remote server with a username and a password hash,
 * and notifies each outcome to the observers as a message.
 */
public class LoginController extends Notifier {

	/* Address of the remote login server */
	private final String host;
	private final int port;

	/* The connection, open only while logged in */
	private Socket socket;

	public LoginController(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Sends one line "username hash" and reads one line: OK means logged in and the connection
	 * stays open; any other answer, or no connection, means not logged in.
	 */
	public void connect(String username, String hashPassword) {
		Socket s = new Socket();
		String answer = null;
		try {
			s.connect(new InetSocketAddress(host, port), 5000);
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			out.write(username + " " + hashPassword + "\n");
			out.flush();
			answer = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))
					.readLine();
		} catch (IOException e) {
			close(s);
			notifyChanges("Server " + host + ":" + port + " unreachable");
			return;
		}

		if ("OK".equals(answer)) {
			socket = s;
			notifyChanges("Logged in as " + username);
		} else {
			close(s);
			notifyChanges("Login refused");
		}
	}

	/**
	 * Closes the connection to the remote server.
	 */
	public void disconnect() {
		close(socket);
		socket = null;
		notifyChanges("Logged out");
	}

	/**
	 * Check the login status.
	 * 
	 * @return Status of connection (logged in = true and vice versa)
	 */
	public boolean isConnected() {
		return socket != null;
	}

	private void close(Socket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException ignored) {
		}
	}
}
