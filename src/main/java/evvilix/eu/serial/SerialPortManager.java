/*
 * Flashes a binary image into a device's bootloader over a serial port, with all port traffic done
 * by the thread that runs run(). startFlash reads the file, pads it, computes its CRC-32 and
 * queues ENTER_BOOTLOADER. Each step run() takes from the command queue puts the next command on
 * success or TERMINATE on failure: trigger, wait, unlock, transfer, verify, reboot. Every step
 * reports a Notice to the notifier. The application and crc fields are written by the startFlash
 * caller before the queue put and read by the worker after take, so the queue hand-off orders
 * those writes before the reads.
 */
package evvilix.eu.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import evvilix.eu.notifier.Notifier;

public class SerialPortManager implements Runnable {
	/**
	 * Worker commands; the switch in run() has no case for NOTHING, so a queued NOTHING would be
	 * taken and dropped.
	 */
	private enum SerialPortCmd {
		NOTHING,
		ENTER_BOOTLOADER,
		UNLOCK_MEMORY,
		WAIT_TIMEOUT,
		SEND_APPLICATION,
		VERIFY_APPLICATION,
		REBOOT_APPLICATION,
		TERMINATE
	}

	public enum SerialPortManagerStatus {
		PORT_OPENING,
		PORT_OPEN_FAIL,
		PORT_OPEN_SUCCESS,
		PORT_CLOSING,
		PORT_CLOSED,

		APPLICATION_OPENING,
		APPLICATION_FILE_NOT_EXISTENT,
		APPLICATION_FILE_EMPTY,
		APPLICATION_READING,
		APPLICATION_OPEN_SUCCESS,

		BOOTLOADER_ENTERING,
		BOOTLOADER_ENTERING_PROGRESS,
		BOOTLOADER_FAILED,
		BOOTLOADER_TIMEOUT,
		BOOTLOADER_ACTIVE,

		WAIT_TIMEOUT_START,
		WAIT_TIMEOUT_END,
		WAIT_TIMEOUT_FAILED,

		UNLOCK_MEMORY_UNLOCKING,
		UNLOCK_MEMORY_FAILED,
		UNLOCK_MEMORY_SUCCESS,

		APP_TRANSFER_START,
		APP_TRANSFER_IN_PROGRESS,
		APP_TRANSFER_FAILED,
		APP_TRANSFER_SUCCESS,

		APP_VERIFICATION_START,
		APP_VERIFICATION_SUCCESS,
		APP_VERIFICATION_FAILED,

		APP_REBOOT_SUCCESS,
		APP_REBOOT_FAILED
	}

	/**
	 * Status report handed to the notifier; progress and limit are null unless the four-argument
	 * constructor is used.
	 */
	public class Notice {
		public SerialPortManagerStatus status;
		public String msg;
		public Integer progress;
		public Integer limit;

		public Notice(SerialPortManagerStatus status, String msg) {
			this.status = status;
			this.progress = null;
			this.msg = msg;
		}

		public Notice(SerialPortManagerStatus status, String msg, Integer progress, Integer limit) {
			this.status = status;
			this.msg = msg;
			this.progress = progress;
			this.limit = limit;
		}
	}

	private final SerialPort serialPort;
	private final Notifier notifier;
	/**
	 * Set only by the worker on TERMINATE; ends the run() loop, after which the port is closed.
	 */
	private boolean close;
	/**
	 * Image padded with 0xFF to a whole number of ERASE_SIZE blocks, so every transfer chunk is
	 * full.
	 */
	private byte[] application;
	private int crc;
	/**
	 * Bounded to 10 entries; put blocks when full, and each step queues exactly one follow-up
	 * command.
	 */
	private final BlockingQueue<SerialPortCmd> cmds;

	private final byte BL_CMD_UNLOCK = (byte)0xa0;
	private final byte BL_CMD_DATA = (byte)0xa1;
	private final byte BL_CMD_VERIFY = (byte)0xa2;
	private final byte BL_CMD_RESET = (byte)0xa3;
	private final byte BL_CMD_BKSWAP_RESET = (byte)0xa4;
	private final byte BL_RESP_OK = 0x50;
	private final byte BL_RESP_ERROR = 0x51;
	private final byte BL_RESP_INVALID = 0x52;
	private final byte BL_RESP_CRC_OK = 0x53;
	private final byte BL_RESP_CRC_FAIL = 0x54;
	private final int ERASE_SIZE = 16 * 1024;
	/**
	 * Written little-endian as the first four bytes of every request frame.
	 */
	private final int BL_GUARD = 0x5048434D;
	private final int applicationAddress = 0x9D000000;

	public SerialPortManager(SerialPort serialPort, Notifier notifier) {
		this.serialPort = serialPort;
		this.notifier = notifier;
		this.close = false;
		// Capacity 10 limits how many commands callers can queue ahead of the worker.
		this.cmds = new LinkedBlockingDeque<>(10);
	}

	@Override
	public void run() {
		notifyUpdate(SerialPortManagerStatus.PORT_OPENING, "Opening " + this.serialPort.getSystemPortName());

		if (this.serialPort.openPort()) {
			notifyUpdate(SerialPortManagerStatus.PORT_OPEN_SUCCESS, this.serialPort.getSystemPortName() + " opened successfully");
			this.serialPort.setBaudRate(115200);
			// Reads wait at most 100 ms; unlockMemory later raises this to 1000 ms for the rest of
			// the session.
			this.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 0);

			while (!this.close) {
				try {
					SerialPortCmd cmd = cmds.take();

					switch (cmd) {
						case ENTER_BOOTLOADER:
							// Each case queues its successor itself, so a single ENTER_BOOTLOADER
							// drives the whole sequence to TERMINATE.
							this.cmds.put(this.triggerBootloader() ? SerialPortCmd.WAIT_TIMEOUT : SerialPortCmd.TERMINATE);
							break;

						case WAIT_TIMEOUT:
							this.cmds.put(this.waitUartTimeout() ? SerialPortCmd.UNLOCK_MEMORY : SerialPortCmd.TERMINATE);
							break;

						case UNLOCK_MEMORY:
							this.cmds.put(this.unlockMemory() ? SerialPortCmd.SEND_APPLICATION : SerialPortCmd.TERMINATE);
							break;

						case SEND_APPLICATION:
							this.cmds.put(this.sendApplication() ? SerialPortCmd.VERIFY_APPLICATION : SerialPortCmd.TERMINATE);
							break;

						case VERIFY_APPLICATION:
							this.cmds.put(this.sendVerification() ? SerialPortCmd.REBOOT_APPLICATION : SerialPortCmd.TERMINATE);
							break;

						case REBOOT_APPLICATION:
							// The reboot result is ignored; TERMINATE follows whether or not the
							// device acknowledged.
							this.sendRebootCommand();
							this.cmds.put(SerialPortCmd.TERMINATE);
							break;

						case TERMINATE:
							this.close = true;
							break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (this.serialPort.isOpen()) {
				notifyUpdate(SerialPortManagerStatus.PORT_CLOSING, "Closing " + this.serialPort.getDescriptivePortName());
				this.serialPort.closePort();
			}

			notifyUpdate(SerialPortManagerStatus.PORT_CLOSED, this.serialPort.getDescriptivePortName() + " closed successfully");
		} else {
			notifyUpdate(SerialPortManagerStatus.PORT_OPEN_FAIL, "Cannot open: " + this.serialPort.getDescriptivePortName());
		}
	}

	public boolean isConnected() {
		if (this.serialPort != null) {
			return this.serialPort.isOpen();
		}

		return false;
	}

	public void disconnect() {
		// Routes through the reboot step, which sends a reset frame and then queues TERMINATE, so
		// the port closes afterwards.
		try {
			this.cmds.put(SerialPortCmd.REBOOT_APPLICATION);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void notifyUpdate(SerialPortManagerStatus status, String msg, int progress, int limit) {
		if (msg != null) {
			System.out.println(msg);
		}

		this.notifier.notifyChanges(new Notice(status, msg, progress, limit));
	}

	private void notifyUpdate(SerialPortManagerStatus status, String msg) {
		if (msg != null) {
			System.out.println(msg);
		}

		this.notifier.notifyChanges(new Notice(status, msg));
	}

	public void startFlash(File file) {
		try {
			notifyUpdate(SerialPortManagerStatus.APPLICATION_OPENING, "Opening " + file.getName());

			if (file.exists()) {
				notifyUpdate(SerialPortManagerStatus.APPLICATION_READING, "Reading " + file.getName() + " binary content");
				byte[] bytes = Files.readAllBytes(Paths.get(file.getAbsolutePath()));

				if (bytes.length > 0) {
					int length;

					// Round the image size up to a whole number of erase blocks
					for (length = bytes.length; length % ERASE_SIZE > 0; ++length);

					this.application = new byte[length];

					for (int i = 0; i < this.application.length; ++i) {
						this.application[i] = i < bytes.length ? bytes[i] : (byte)0xFF;
					}

					// The table is rebuilt on every call; the CRC covers the padded image, padding
					// included.
					int[] crcTab = this.crc32TabGen();
					this.crc = this.crc32(crcTab, this.application);
					notifyUpdate(SerialPortManagerStatus.APPLICATION_OPEN_SUCCESS, file.getName() + " hash " + String.format("%x", this.crc));
					// Queued only after application and crc are set, so the worker never sees a
					// half-built image.
					this.cmds.put(SerialPortCmd.ENTER_BOOTLOADER);
				} else {
					notifyUpdate(SerialPortManagerStatus.APPLICATION_FILE_EMPTY, file.getAbsolutePath() + " is empty");
				}
			} else {
				notifyUpdate(SerialPortManagerStatus.APPLICATION_FILE_NOT_EXISTENT, file.getAbsolutePath() + " does not exist");
			}
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
		}
	}

	private boolean triggerBootloader() {
		this.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 0);
		String triggerSignal = ">";
		byte[] writeBuffer = triggerSignal.getBytes();
		byte[] readBuffer = new byte[1024];
		notifyUpdate(SerialPortManagerStatus.BOOTLOADER_ENTERING, "Triggering bootloader, attach the power or perform a reset");
		int tries = 1200;

		// Up to 1200 tries, each waiting up to 100 ms for a byte (plus 100 ms more if a different
		// byte arrives), so roughly two minutes or more while the user powers or resets the
		// device.
		for (int i = 0; i < tries; ++i) {
			notifyUpdate(SerialPortManagerStatus.BOOTLOADER_ENTERING_PROGRESS, "Triggering bootloader, attach the power or perform a reset", i, tries);
			int written = this.serialPort.writeBytes(writeBuffer, 1);

			if (written == 1) {
				int read = this.serialPort.readBytes(readBuffer, 1);

				if (read == 1) {
					// The bootloader counts as active once it answers the trigger with the error
					// code 0x51; any other byte means keep trying.
					if (readBuffer[0] == BL_RESP_ERROR) {
						notifyUpdate(SerialPortManagerStatus.BOOTLOADER_ACTIVE, "The bootloader has been activated");
						return true;
					} else {
						try {
							TimeUnit.MILLISECONDS.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// A failed write is reported but the loop keeps trying.
				notifyUpdate(SerialPortManagerStatus.BOOTLOADER_FAILED, "Cannot write bytes into serial adapter");
			}
		}

		notifyUpdate(SerialPortManagerStatus.BOOTLOADER_TIMEOUT, "Bootloader timeout, try again");
		return false;
	}

	private boolean waitUartTimeout() {
		try {
			notifyUpdate(SerialPortManagerStatus.WAIT_TIMEOUT_START, "Waiting bootloader waking up");
			// Fixed two-second pause before the first framed command.
			TimeUnit.SECONDS.sleep(2);
			notifyUpdate(SerialPortManagerStatus.WAIT_TIMEOUT_END, "Bootloader ready");
			return true;
		} catch (InterruptedException e) {
			notifyUpdate(SerialPortManagerStatus.WAIT_TIMEOUT_FAILED, "Bootloader waiting failed");
			e.printStackTrace();
			return false;
		}
	}

	private boolean unlockMemory() {
		this.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 0);
		int rounds = 5;
		Byte resp = null;

		// All five rounds always run; the inner loop leaves a round on the first OK after a 1.5 s
		// pause, and success is judged only by the last response.
		for (int j = 0; j < rounds; ++j) {
			notifyUpdate(SerialPortManagerStatus.UNLOCK_MEMORY_UNLOCKING, "Unlocking memory round " + (j+1) + " of " + rounds, j, rounds);

			for (int i = 0; i < 5; ++i) {
				// Frame size 8 covers the 4 address bytes plus the 4-byte image length taken from
				// a separate uint32 buffer.
				resp = this.sendRequest(BL_CMD_UNLOCK, this.uint32(8), this.uint32(this.applicationAddress), this.uint32(this.application.length), 0, 4);

				if (resp != null && resp == BL_RESP_OK) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException interruptedException) {
						interruptedException.printStackTrace();
					}
					break;
				}
			}
		}

		if (resp != null && resp == BL_RESP_OK) {
			notifyUpdate(SerialPortManagerStatus.UNLOCK_MEMORY_SUCCESS, "Unlock memory success");
			return true;
		}

		notifyUpdate(SerialPortManagerStatus.UNLOCK_MEMORY_FAILED, "Unlock memory failed");
		return false;
	}

	private boolean sendApplication() {
		notifyUpdate(SerialPortManagerStatus.APP_TRANSFER_START, "Start sending application");

		// Sends one ERASE_SIZE block per frame at applicationAddress + i; the first non-OK or
		// missing reply aborts the transfer.
		for (int i = 0; i < this.application.length; i += ERASE_SIZE) {
			// The byte count shown is the end of the chunk being sent, e.g. 16384 for the first
			// chunk.
			notifyUpdate(SerialPortManagerStatus.APP_TRANSFER_IN_PROGRESS, "Application transfer in progress " + (i + ERASE_SIZE) + " of " + this.application.length + " bytes", i, this.application.length);
			Byte resp = this.sendRequest(BL_CMD_DATA, this.uint32(4 + ERASE_SIZE), this.uint32(this.applicationAddress + i), this.application, i, ERASE_SIZE);

			if (resp == null || resp != BL_RESP_OK) {
				notifyUpdate(SerialPortManagerStatus.APP_TRANSFER_FAILED, "Invalid response code " + String.format("%x", resp));
				return false;
			}
		}

		notifyUpdate(SerialPortManagerStatus.APP_TRANSFER_SUCCESS, "Application transfer success, send verification command");
		return true;
	}

	private boolean sendVerification() {
		notifyUpdate(SerialPortManagerStatus.APP_VERIFICATION_START, "Sending application verification command");
		// The frame carries only the CRC in the address field and no payload, so its size is 4.
		Byte resp = this.sendRequest(BL_CMD_VERIFY, this.uint32(4), this.uint32(this.crc), null, 0, 0);

		// Only BL_RESP_CRC_OK passes; a null response is formatted by %x as "null".
		if (resp == null || resp != BL_RESP_CRC_OK) {
			notifyUpdate(SerialPortManagerStatus.APP_VERIFICATION_FAILED, "Application verification failed " + String.format("%x", resp));
			return false;
		}

		notifyUpdate(SerialPortManagerStatus.APP_VERIFICATION_SUCCESS, "Application verified successfully");
		return true;
	}

	private boolean sendRebootCommand() {
		byte[] data = new byte[16];
		// The CRC goes in the address field, followed by 16 zero payload bytes. As in every other
		// frame, the size counts the 4 address bytes plus the payload.
		Byte resp = this.sendRequest(BL_CMD_RESET, this.uint32(4 + data.length), this.uint32(this.crc), data, 0, data.length);

		if (resp == null || resp != BL_RESP_OK) {
			notifyUpdate(SerialPortManagerStatus.APP_REBOOT_FAILED, "Application reboot failed " + String.format("%x", resp));
			return false;
		}

		notifyUpdate(SerialPortManagerStatus.APP_REBOOT_SUCCESS, "Application rebooted successfully");
		return true;
	}

	private int[] crc32TabGen() {
		int[] res = new int[256];

		for (int i = 0; i < 256; ++i) {
			int value = i;

			for (int j = 0; j < 8; ++j) {
				if ((value & 1) == 1) {
					// Reflected CRC-32 polynomial; the unsigned shift keeps the top bit zero
					// before the XOR.
					value = value >>> 1 ^ 0xEDB88320;
				} else {
					value >>>= 1;
				}
			}

			res[i] = value;
		}

		return res;
	}

	private int crc32(int[] tab, byte[] data) {
		// Starts at all ones and is returned without the final complement, so the value is the
		// bitwise NOT of the usual CRC-32 of the same bytes.
		int crc = -1;

		for (byte datum : data) {
			// The & 255 strips the sign extension from the byte before it indexes the 256-entry
			// table.
			crc = tab[(crc ^ datum) & 255] ^ crc >>> 8;
		}

		return crc;
	}

	/**
	 * Little-endian, low 32 bits only; the negative int 0x9D000000 widens to a long with high bits
	 * set, but the masks give bytes 00 00 00 9D.
	 */
	private byte[] uint32(long value) {
		byte[] data = new byte[4];
		data[0] = (byte) (value & 0xFF);
		data[1] = (byte) ((value >>> 8) & 0xFF);
		data[2] = (byte) ((value >>> 16) & 0xFF);
		data[3] = (byte) ((value >>> 24) & 0xFF);
		return data;
	}

	/**
	 * Frame layout is guard(4) + size(4) + cmd(1) + address(4) + payload. The reply is the first
	 * byte read, or null if the write is short or five read attempts return nothing.
	 */
	private Byte sendRequest(byte cmd, byte[] size, byte[] address, byte[] payload, int payloadOffset, int payloadSize) {
		// 16400 bytes fits the largest frame: 13 header bytes plus one 16384-byte block gives
		// 16397.
		byte[] writeBytes = new byte[16400];
		byte[] readBuffer = new byte[1024];
		int writeOffset = 0;

		byte[] guard = this.uint32(BL_GUARD);
		for (byte b : guard) {
			writeBytes[writeOffset++] = b;
		}

		for (byte b : size) {
			writeBytes[writeOffset++] = b;
		}

		writeBytes[writeOffset++] = cmd;

		for (byte b : address) {
			writeBytes[writeOffset++] = b;
		}

		for (int i = 0; i < payloadSize; ++i) {
			// Payload is read from payloadOffset; the caller must ensure offset + size stays
			// within the array, and a null payload is allowed only with size 0.
			writeBytes[writeOffset++] = payload[payloadOffset + i];
		}

		int written = this.serialPort.writeBytes(writeBytes, writeOffset);

		if (written == writeOffset) {
			// Each read waits for the current port timeout, then 200 ms more, so up to five
			// timeouts plus one second before giving up.
			for (int i = 0; i < 5; ++i) {
				int read = this.serialPort.readBytes(readBuffer, 1);

				if (read > 0) {
					System.out.println("Received " + read + " bytes " + String.format("%x", readBuffer[0]));
					return readBuffer[0];
				} else {
					System.out.println("Nothing is received, sleep for 200 ms");
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			System.out.println("Failed to write");
		}

		return null;
	}
}
