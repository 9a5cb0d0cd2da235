package evvilix.eu.control;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import evvilix.eu.model.DeviceTableRow;
import evvilix.eu.notifier.Notifier;

/**Class for discover controller.
 * 
 *
 */
public class DiscoverController extends Notifier {

	/* THe socket for the discover controller */
	private DatagramSocket socket;

	/* Runnable for listening to UDP messages i.e. DISCOVERY */
	private DiscoverReceiver discoverReceiver;
	
	/* Runnable for sending UDP messages i.e. DISCOVERY */
	private DiscoverSender discoverSender;

	/* The Sender and Receiver Threads */
	private Thread recvThread, sendThread;

	/* Broadcast type used for the announce socket */
	public enum ANNOUNCE_SOCKET_BCAST_TYPE {

		/**
		 * Only NETWORK_DIRECTED gets per-interface broadcasts. Any other value, NONE included,
		 * sends one packet to 255.255.255.255.
		 */
		ANNOUNCE_UDP_BCAST_NONE,
		ANNOUNCE_UDP_BCAST_NETWORK_LIMITED,
		ANNOUNCE_UDP_BCAST_NETWORK_DIRECTED
	}

	/* The string sent to the broadcast address, this is a discovery request */
	private final String discvStr = "Discovery: Who is out there?\0\n";

	/* The broadcast type used when sending discovery requests */
	private ANNOUNCE_SOCKET_BCAST_TYPE annceBcastType = ANNOUNCE_SOCKET_BCAST_TYPE.ANNOUNCE_UDP_BCAST_NETWORK_DIRECTED;

	/*
	 *  Discover controller constructs and sets up the discover procedure:
	 *  it starts the receiver thread and sends a first discover request.
	 */
	public DiscoverController() {

		/*
		 * Setup socket to broadcast DISCOVERY requests and receive responses
		 */
		try {

			/* Setup the socket, binds to a local port to receive DISCOVERY ACK
			 * i.e. DISCOVERIES */
			socket = new DatagramSocket(30303);
			// Port 30303 is both the local bind port and the destination of requests, so replies
			// arrive on this same socket. Broadcast must be enabled before sending to broadcast
			// addresses. A second running instance fails to bind here.
			socket.setBroadcast(true);

		} catch (SocketException e) {

			String optionStr = "<html>Unable to transmit discovery message. <br> "
								+ "Check network connectivity and ensure that no other instances of this program are running.";
			// Show error dialog and exit
			JOptionPane.showMessageDialog(null, optionStr, "Error", JOptionPane.ERROR_MESSAGE);
			// At this point no receiver thread exists, so close only deals with the socket. The
			// process then exits with status 0.
			close();
			System.exit(0);
		}

		/* Create locker for communication between receiver and sender thread */
		ReentrantLock lock = new ReentrantLock();

		/* Create and start receiver thread */
		discoverReceiver = new DiscoverReceiver(lock);
		// The lock is handed only to the receiver, which holds it while parsing each reply.
		recvThread = new Thread(discoverReceiver);
        recvThread.start();
        
        /* Create and start sender thread */
        sendDiscoverRequest();
	}
	
	/**
	 * Method for sending a discover request
	 */
	public void sendDiscoverRequest() {
		System.out.println("Send discover request");
		// Each call starts a fresh sender thread, so discoverSender and sendThread refer only to
		// the latest request.
		discoverSender = new DiscoverSender();
		sendThread = new Thread(discoverSender);
		sendThread.start();
	}

	/**
	 * Method to convert IPv6 Address from numeric to text
	 * 
	 * @param src the 16 bytes of the IPv6 address
	 * @return the address as colon separated hex groups
	 */
	static String ipv6NumericToTextFormat(byte[] src) {

		// Capacity 39 is 8 groups of up to 4 hex digits plus 7 colons. src needs at least 16
		// bytes.
		StringBuilder sb = new StringBuilder(39);
		for (int i = 0; i < 8; i++) {
			// Masking undoes byte sign extension. For example, bytes 0xfe,0x80 give 0xfe80 rather
			// than a negative value. toHexString drops leading zeros, so 0x00,0x0a prints as "a".
			sb.append(Integer.toHexString(src[(i << 1)] << 8 & 0xff00 | src[(i << 1) + 1] & 0xff));
			if (i < 7) {
				sb.append(":");
			}
		}

		return sb.toString();
	}

	/**
	 * Closes all sockets and threads
	 */
	public void close() {

		// Setting the flag does not unblock a pending socket.receive. Closing the socket below
		// makes that receive throw, which ends the receiver thread.
		if (recvThread != null) {
			if (recvThread.isAlive() == true) {

				/* If thread is alive, close receiver */
				discoverReceiver.close();

				/* Make sure receiver is properly closed */
                recvThread = null;
			}
		}

        /* Close local socket */
		if (socket != null) {
			// close is also reached from the receiver's finally block and from the sender's error
			// path, so the open check lets it run more than once.
			if (!socket.isClosed()) {

				/* If socket is still open, close socket */
				socket.close();
			}
		}
	}

	/**
	 * {@code DiscoverSender} sends a DISCOVERY request through the UDP socket
	 * 
	 */
	private class DiscoverSender implements Runnable{

	    
        public DiscoverSender() {
        }

        @Override
        public void run() {
            /*
             * Variable to store all network interfaces
             */
            ArrayList<NetworkInterface> interfaces;

            /*
             * The IP address from a socked that is going to be prepared to be
             * sent
             */
            InetAddress bcast_address;

            /*
             * The UDP packet used to send DISCOVER requests
             */
            DatagramPacket packet;

            try {
                /*
                 * Add Network Interface Address to a list in order to be managed
                 * more efficiently
                 */
                interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

                /*
                 * byte array that's going to hold Broadcast Address when using
                 * Network Directed Address broadcasting
                 */
                byte[] result = new byte[4];

                /* Byte array to hold netmask */
                byte[] netmask = new byte[4];

                /* Store the CIDR netmask dynamically */
                int mask;

                // One request goes to each non-loopback IPv4 address of every interface that is
                // up. The request text is ASCII, so its char count equals its byte count.
                if (annceBcastType == ANNOUNCE_SOCKET_BCAST_TYPE.ANNOUNCE_UDP_BCAST_NETWORK_DIRECTED) {

                    /*
                     * Broadcast Packet using Network Directed Address logic
                     * 
                     * Loop through every Network Interface in the current
                     * machine
                     */
                    for (NetworkInterface iface : interfaces) {

                        /*
                         * Broadcast only if Network Interface is up and running
                         */
                        if (iface.isUp()) {

                            /*
                             * Loop through every Interface Address for every Network Interface in the list
                             */
                            for (InterfaceAddress addr : iface.getInterfaceAddresses()) {

                                /*
                                 * Create an inet address for the current
                                 * address, so we can manipulate it easier
                                 */
                                InetAddress i = addr.getAddress();

                                /*
                                 * Since the Broadcast Packet sent is an IP
                                 * Broadcast, there is no point in
                                 * sending for Local Host and anything other than
                                 * an IPv4 address
                                 */
								if ((i instanceof Inet4Address) && (i.isLoopbackAddress() == false)) {

									/*
									 * Get Network Interface IPv4 Address as
									 * bytes
									 */
									byte[] ipAddrs = i.getAddress();

									/*
									 * Check the given subnet prefix length
									 */
									if (addr.getNetworkPrefixLength() == -1) {

										/*
										 * Subnet Prefix is unavailable
										 * 
										 * Discard all the work at the current
										 * iteration and proceed to the next
										 * item
										 */
										continue;
									}

									/*
									 * Shift all ones left by the number of
									 * host bits to get the netmask.
									 */

									mask = 0xFFFFFFFF << (32
													- addr.getNetworkPrefixLength());

									/* Store every independent byte of the full 32
										   bit length mask */
									netmask[0] = (byte) (mask >> 24);
									// An address with an unknown prefix length (-1) was skipped
									// above. With prefix 0, Java masks the shift distance 32 to 0,
									// so mask stays all ones and the built address equals the
									// interface address.
									netmask[1] = (byte) (mask >> 16);
									netmask[2] = (byte) (mask >> 8);
									netmask[3] = (byte) mask;

									/*
									 * Implement OR logic to get the networkDirected broadcast address host bits.
									 * Network bits keep the address bit value,
									 * host bits are all set to 1
									 */
									result[0] = (byte) (ipAddrs[0] | ~netmask[0]);
									result[1] = (byte) (ipAddrs[1] | ~netmask[1]);
									result[2] = (byte) (ipAddrs[2] | ~netmask[2]);
									result[3] = (byte) (ipAddrs[3] | ~netmask[3]);

									/*
									 * Set the bcast_address from all the
									 * results of the OR logic
									 */
									bcast_address = InetAddress.getByAddress(result);

									/* Print used network interface address information */
									System.out.println("Interface address: " + addr.getAddress());
									// A point-to-point interface has no broadcast address (null).
									System.out.println(
											"Broadcast address: " + (addr.getBroadcast() != null ? addr.getBroadcast().getHostName() : null));
									System.out.println("Broadcast string address: " + addr.getBroadcast());
									System.out.println("Prefixlen: " + addr.getNetworkPrefixLength());
									System.out.println("Built broadcast address: " + bcast_address.getHostAddress());

									/*
									 * Initialize the DISCOVER packet, passing it
									 * the calculated IP
									 * Broadcast address
									 */
									packet = new DatagramPacket(discvStr.getBytes(), discvStr.length(), bcast_address,
											30303);

									/*
									 * Send the packet to the broadcast address
									 */
									socket.send(packet);
								}
                            }
                        }
                    }
                } else {

                    /*
                     * Broadcast Packet using Limited Address logic
                     * 
                     * Defined Inet4Address variable for limited broadcasting
                     */
                    bcast_address = InetAddress.getByName("255.255.255.255");

                    /*
                     * Initialize the DISCOVER packet, passing it the
                     * IP Broadcast address
                     */
                    packet = new DatagramPacket(discvStr.getBytes(), discvStr.length(), bcast_address,
                            30303);

                    /*
                     * Send the packet to the broadcast address
                     */
                    socket.send(packet);
                }
            } catch (IOException e) {
                // Any IOException, including one from a single interface, stops the remaining
                // sends, closes the socket and ends the whole process.
                String optionStr = "<html>Unable to transmit discovery message. <br> "
                                    + "Check network connectivity and ensure that no other instances of this program are running.";
                // Show error dialog and exit
                JOptionPane.showMessageDialog(null, optionStr, "Error", JOptionPane.ERROR_MESSAGE);
                close();
                e.printStackTrace();
                System.exit(0);
            }
            
        }
	    
	}
	
	/*
	 * The DiscoverReceiver class provides listening services to all interested
	 * discovery clients
	 */
	private class DiscoverReceiver implements Runnable {

		/* The close variable so we can shutdown the Announce Socket */
		private boolean close;

		/* Lock instance */
		private ReentrantLock lock;

		/* DiscoverReceiver public constructor */
		public DiscoverReceiver(ReentrantLock lock) {

			this.lock = lock;
			this.close = false;
		}

		/**
		 * Method for parsing through a Discovery Packet
		 * 
		 * @param receivedPacket the received discovery response
		 */
		public void parseEntry(DatagramPacket receivedPacket) {

			/* Dynamic buffer to store discovery packet */
			byte[] paktBuf;

			/* Length of current discovery packet */
			int packetLen;

			/* The counter that points into the packet */
			int dataCnt;

			/* Index used for many purposes */
			int i;

			/* List of strings to store lines of UDP packet into various fields */
			String macAddress, macType, hostName;
			String ipAddr, multicastAddr;
			String defaultRouter, defaultGateway;
			String harmonyNodeName;
			String message;

			/* Local multicast address string (byte format) */
			byte[] multicastListener;

			/* Initialize the fields */
			macAddress = "";
			macType = "";
			hostName = "";
			ipAddr = "";
			multicastAddr = "";

			defaultRouter = "Default Router - ";
			defaultGateway = "Default Gateway - ";
			harmonyNodeName = "Harmony - ";
			message = "";

			i = 0;

			multicastListener = new byte[] { (byte) 0xff, (byte) 0x2, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
					(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x1, (byte) 0xff, };

			/* Start parsing the package */

			/* Get the first byte */
			paktBuf = receivedPacket.getData();
			packetLen = receivedPacket.getLength();
			dataCnt = 0;

			while (dataCnt < packetLen) {

				/* Start of the packet */
				switch (paktBuf[dataCnt]) {

				// Each field is a type byte and its value, optionally followed by \r and \n. Type
				// 1 ends parsing. Every return in this switch leaves parseEntry without reporting
				// a row.
				case 1:
					return;

				/* This is the mac addresses case */
				case 2: {

				    /* Temporary array so we can convert a hex encoded sequence */
                    byte[] temp;
                    // Fixed-size field: the type byte plus 6 bytes must fit inside packetLen, or
                    // parsing stops.
                    temp = new byte[6];

                    /* Stop if the packet is too short for the field */
					if (dataCnt + 1 + temp.length > packetLen) {
						return;
					}

                    /* Sets temp at position zero */
					dataCnt++;
					i = 0;

					/* Construct MAC address */
					while (i < 6) {

						temp[i++] = paktBuf[dataCnt++];
					}

					/*
					 * Start reconstructing MAC address with ':' delimiters
					 */
					StringBuilder sb = new StringBuilder(22);

					for (byte b : temp) {
						if (sb.length() > 0)
							sb.append(':');
						// %02x prints a Byte as unsigned, so 0xAB gives "ab" and the result looks
						// like aa:bb:cc:dd:ee:ff.
						sb.append(String.format("%02x", b));
					}

					// Repeated MAC fields are appended with no separator between them.
					macAddress = macAddress.concat(sb.toString());

					break;
				}

				/* This is the MAC type case */
				case 3: {

					byte[] temp = new byte[16];
					dataCnt++;

					i = 0;
					// Copies at most 15 bytes and keeps the last slot for the '\n' written below.
					// Copying stops at \r, or when the next byte is \n. The final byte of the
					// packet is never copied.
					while (i < temp.length - 1 && dataCnt + 1 < packetLen
							&& paktBuf[dataCnt] != '\r' && paktBuf[dataCnt + 1] != '\n') {

						temp[i++] = paktBuf[dataCnt++];
					}
					temp[i] = (byte) '\n';

					// Decoded with the platform charset. Cutting at byte count i matches only for
					// single-byte text.
					String byteToStr = new String(temp);
					/* Trim all the NULL characters out of the string */
					byteToStr = byteToStr.substring(0, i);
					// Repeated type 3 fields are appended.
					macType = macType.concat(byteToStr);

					break;
				}

				/* This is the host name case */
				case 4: {
					byte[] temp = new byte[16];
					dataCnt++;

					i = 0;
					// Up to 16 bytes with no terminator slot. A later host name field replaces an
					// earlier one.
					while (i < temp.length && dataCnt + 1 < packetLen
							&& paktBuf[dataCnt] != '\r' && paktBuf[dataCnt + 1] != '\n') {

						temp[i++] = paktBuf[dataCnt++];
					}

					String byteToStr = new String(temp);
					/* Trim all the NULL characters out of the string */
					byteToStr = byteToStr.substring(0, i);

					hostName = byteToStr;
					break;
				}

				case 5: {

					byte[] temp = new byte[4];
					if (dataCnt + 1 + temp.length > packetLen) {
						return;
					}
					dataCnt++;

					for (i = 0; i < 4; i++) {
						temp[i] = paktBuf[dataCnt++];
					}

					StringBuilder sb = new StringBuilder(22);

					for (byte b : temp) {
						if (sb.length() > 0)
							sb.append('.');
						// Masking with 0xff maps the signed byte to 0..255, so byte -64 prints as
						// 192.
						sb.append(String.format("%d", b & 0xff));
					}

					ipAddr = String.valueOf(sb);

					break;
				}

				case 6: {

					byte[] temp = new byte[16];
					if (dataCnt + 1 + temp.length > packetLen) {
						return;
					}
					dataCnt++;

					for (i = 0; i < 16; i++) {
						temp[i] = paktBuf[dataCnt++];
					}

					// Type 6 is only printed, and types 7 and 8 are converted but not kept. Type 9
					// is stored as the multicast address.
					String ipv6AddressStr = ipv6NumericToTextFormat(temp);
					System.out.println("IPv6:" + ipv6AddressStr);

					break;
				}

				case 7: {

					byte[] temp = new byte[16];
					if (dataCnt + 1 + temp.length > packetLen) {
						return;
					}
					dataCnt++;

					for (i = 0; i < 16; i++) {
						temp[i] = paktBuf[dataCnt++];
					}

					String ipv6AddressStr = ipv6NumericToTextFormat(temp);

					break;
				}

				case 8: {

					byte[] temp = new byte[16];
					if (dataCnt + 1 + temp.length > packetLen) {
						return;
					}
					dataCnt++;

					for (i = 0; i < 16; i++) {
						temp[i] = paktBuf[dataCnt++];
					}

					String ipv6AddressStr = ipv6NumericToTextFormat(temp);

					break;
				}

				/* This is the multicast address case */
				case 9: {

					byte[] temp = new byte[16];
					if (dataCnt + 1 + temp.length > packetLen) {
						return;
					}
					dataCnt++;

					for (i = 0; i < 16; i++) {
						temp[i] = paktBuf[dataCnt++];
					}

					String ipv6AddressStr = ipv6NumericToTextFormat(temp);

					multicastAddr = ipv6AddressStr;
					break;
				}

				// An unknown type byte ends parsing without reporting a row.
				default:
					System.out.println("Default");
					return;
				}

				// The separator after a field may be \r\n, \r, \n or nothing.
				if (dataCnt < packetLen && paktBuf[dataCnt] == '\r') {
					dataCnt++;
				}

				if (dataCnt < packetLen && paktBuf[dataCnt] == '\n') {
					dataCnt++;
				}

				/*
				 * Not sure if the dataCnt around here will ever trigger the
				 * array out of bounds exception
				 */
				if (dataCnt + 1 < packetLen && paktBuf[dataCnt] == '\r' && paktBuf[dataCnt + 1] == '\n') {

					/*
					 * Set the dataCount to the beginning of the message and
					 * copy the rest of the packet
					 */
					dataCnt += 2;
					// A second \r\n starts the free text. At most 100 bytes are kept and the bytes
					// copied are decoded as UTF-8. If more bytes remain, the outer loop resumes and
					// reads the next byte as a field type.
					byte[] temp = new byte[100];

					i = 0;
					while (dataCnt < packetLen) {

						temp[i++] = paktBuf[dataCnt++];

						/* Stop when the message buffer is full */
						if (i == 100) {
							break;
						}
					}

					String msgBuf = new String(temp, 0, i, StandardCharsets.UTF_8);
					message = msgBuf;
					System.out.println(msgBuf);
				}
			}

			/* Print out the values */
			System.out.println();
			System.out.println(macAddress);
			System.out.println(macType);
			System.out.println(hostName);
			System.out.println(ipAddr);
			System.out.println(multicastAddr);

			System.out.println(defaultGateway);

			System.out.println(harmonyNodeName);
			System.out.println(message);
			
			/*
			 * Regex computations
			 */
            
            /* We limit the parsing for the name regex to the proper start, unto 
             * the end of the string, but the whitespace detection doesn't limit.
             * If there are whitespace characters in the Device Name parameter, this
             *  needs to go away. */
			String regex = "(?:name:(.*)(?:\\s|$))?(?:ID:(.*)(?:\\s|$))?(?:SN:(.*))?(?:\\s|$)";
			
			/*
			 * Make the regular expression multiline so that '$' matches at
			 * every line end
			 */
			Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
			// The pattern can match an empty string, so find nearly always succeeds.
			Matcher matcher = pattern.matcher(message);

			/* Temporary values to hold actual formated values on the strings */
			String name = "";
			String id = "";
			String sn = "";

			// Each find continues after the previous match. Lines ending in \r\n give one field a
			// match, lines ending in \n alone can give all three in one, so each field is taken from
			// the match that holds it. A group that took no part in its match yields null.
			while (matcher.find()) {

				if (matcher.group(1) != null) {
					name = matcher.group(1);
				}

				if (matcher.group(2) != null) {
					id = matcher.group(2);
				}

				if (matcher.group(3) != null) {
					sn = matcher.group(3);
				}
			}

			// A row is built even when nothing was parsed, using the empty-string defaults.
			DeviceTableRow row = new DeviceTableRow(sn, name, ipAddr, macAddress);
			
			// Reached only when the loop runs out of bytes.
			notifyChanges(row);
		}

		/**
		 * This method is used to shutdown the receiver socket
		 */
		public void close() {
			// Sets the flag only. The run loop checks it after each receive returns.
			this.close = true;
		}

		/**
		 * This is the thread procedure for the receiver since it should run
		 * independently
		 */
		public void run() {

			/* Buffer to store received data through discover request */
			byte[] buf;

			/* UDP packet used to receive from Announce Socket */
			DatagramPacket packet;

			try {

				/* Receive buffer, size is the maximum UDP payload in a 1500 byte frame */
				buf = new byte[1472];
				// 1472 = 1500 minus a 20-byte IPv4 header and an 8-byte UDP header. Spaces make an
				// empty receive trim to length zero.
				Arrays.fill(buf, (byte) ' ');
				
				/* We put it inside the packet and receive from the socket */
				packet = new DatagramPacket(buf, buf.length);
				// The first datagram is usually our own request, which is too short to parse. A
				// board's reply that comes first is parsed like any later one.
				socket.receive(packet);
				if (packet.getLength() >= 35) {
					lock.lock();
					parseEntry(packet);
					lock.unlock();
				}
				
				while (close == false) {
					
					/* Clean before and at the end of the inner loop */
					Arrays.fill(buf, (byte) ' ');
					packet = new DatagramPacket(buf, buf.length);
					
					try {
						// On a timeout the buffer stays blank, so the trim check below skips it.
						socket.receive(packet);
					} catch (SocketTimeoutException ste) {
						// Do nothing
					}
					
					if (new String(packet.getData()).trim().length() == 0) {
						continue;
					}

					// The discovery request is 30 bytes, so this check drops our own broadcast
					// when it arrives on port 30303.
					if (packet.getLength() < 35) {
						continue;
					}
					
					lock.lock();
					parseEntry(packet);
					lock.unlock();
				}

			} catch (IOException ioe) {
				// Closing the socket makes receive throw here, which ends the thread. The finally
				// block sets the close flag.
				return;

			} finally {
				close();
			}

		}

	}

}
