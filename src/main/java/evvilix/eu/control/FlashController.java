package evvilix.eu.control;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;

import evvilix.eu.notifier.Notifier;
import evvilix.eu.serial.SerialPortDiscoverer;
import evvilix.eu.serial.SerialPortManager;

/**
 * Class for flash controller.
 * 
 *
 */
public class FlashController extends Notifier {

    /**
     * Discovers serial ports in its own thread and reports to this controller.
     */
    private SerialPortDiscoverer serialPortDiscoverer;

    private Thread serialPortDiscovererThread;

    /**
     * Created by connect. It stays null until then.
     */
    private SerialPortManager serialPortManager;

    private Thread serialPortManagerThread;

    /**
     * Starts the service which monitors all new serial ports.
     */
    public void startSerialPortDiscoverer() {

        serialPortDiscoverer = new SerialPortDiscoverer(this);
        serialPortDiscovererThread = new Thread(serialPortDiscoverer);
        serialPortDiscovererThread.start();
    }

    /**
     * Stops the serial port discoverer and closes the opened serial port.
     */
    public void close() {

        if (serialPortDiscovererThread != null) {
            if (serialPortDiscovererThread.isAlive() == true) {
                serialPortDiscoverer.close();
                // Only the discoverer's close is called. Its thread is not joined.
                serialPortDiscovererThread = null;
            }
        }

        // The manager is disconnected only while its thread is still alive.
        if (serialPortManagerThread != null) {
            if (serialPortManagerThread.isAlive()) {
                serialPortManager.disconnect();
            }
        }

    }

    /**
     * Connects to a certain serial port.
     * 
     * @param serialPort The port to connect to
     */
    public void connect(SerialPort serialPort) {

        // Each call creates a new manager and thread. A previous manager still connected is
        // disconnected first.
        if (isConnected()) {
            serialPortManager.disconnect();
        }
        serialPortManager = new SerialPortManager(serialPort, this);
        serialPortManagerThread = new Thread(serialPortManager);
        serialPortManagerThread.start();
    }

    /**
     * Disconnect from the current serial port.
     */
    public void disconnect() {

        // Before any connect there is nothing to disconnect.
        if (serialPortManager != null) {
            serialPortManager.disconnect();
        }
    }

    /**
     * Check connection status of the current serial port.
     * 
     * @return Status of connection (connected = true and vice versa)
     */
    public boolean isConnected() {

        // Reports false before any connect.
        if (serialPortManager != null) {
            return serialPortManager.isConnected();
        }

        return false;
    }

    /**
     * Start flashing the current connected serial port with binary file.
     * 
     * @param binaryFile File containing the firmware
     */
    public void startFlash(File binaryFile) {

        // Precondition: connect has been called.
        serialPortManager.startFlash(binaryFile);
    }
}
