/*
 * Shows a tab for writing an application file to a device over a serial port, and reflects the
 * state that a FlashController reports. The constructor builds every widget and starts port
 * discovery, so getTabPanel only arranges widgets that already exist. Notices come back through
 * update: discovery notices refill the device list, and port-manager notices enable or lock the
 * buttons and drive the progress bar. Clicks reach the controller through three listeners that
 * connect or disconnect, pick a file, or start flashing. The main shared state is serialPortList,
 * which each discovery notice replaces and handleConnection reads to resolve the selected name.
 */
package evvilix.eu.view;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import evvilix.eu.control.FlashController;
import evvilix.eu.serial.SerialPortDiscoverer;
import evvilix.eu.serial.SerialPortManager;
import evvilix.eu.utils.Configs;

/**
 * Implements Observer so controller notices arrive through update; the tab is usable only after it
 * has been added as an observer of the FlashController.
 */
public class TabFlash implements TabInterface, Observer {

    /*===============================================================================
     * Start <Attributes>
     *=============================================================================*/
    /* For initial device */
    private final String noDevices = "No devices";
    /**
     * Parent window for every error and warning dialog this tab shows.
     */
    private final JFrame frame;
    private final Configs config;

    /**
     * Handles discovery, connection and flashing; the tab calls it and learns the results only
     * through update.
     */
    private final FlashController flashController;
    /**
     * Stays null until the first SERIAL_PORT_CHANGED notice, and until then handleConnection
     * ignores clicks; each later notice replaces it.
     */
    private SerialPortDiscoverer.SerialPortList serialPortList;

    /* For device and file selection */
    private JComboBox<String> comboBoxPorts;
    /**
     * Its label switches between "Open" and "Close" in update on PORT_OPEN_SUCCESS and
     * PORT_CLOSED.
     */
    private JButton buttonOpenClose;
    private JButton buttonSelect;
    /**
     * Built once in initComponents, so it keeps the last folder browsed between selections.
     */
    private JFileChooser fileChooser;
    /**
     * Holds the path that FlashListener passes to the controller; the user may also type a path
     * here by hand.
     */
    private JTextField textApplication;

    /* For flashing */
    private JButton buttonStartFlash;
    /**
     * Shows the current flashing phase or its result, above the bar.
     */
    private JLabel progressLabel;
    private JProgressBar jProgress;
    /**
     * preProgress names the running step and postProgress shows its percentage or a fixed text;
     * both are set by updateProgress.
     */
    private JLabel preProgress;
    private JLabel postProgress;

    /* For status */
    private JLabel labelStatus;
    /*=============================================================================
     * End <Attributes>
     *=============================================================================*/


    /*===============================================================================
     * Start <General>
     *=============================================================================*/
    public TabFlash(JFrame frame, Configs config, FlashController flashController){
        // Runs before initComponents because initComponents calls flashController.
        this.frame = frame;
        this.config = config;
        this.flashController = flashController;

        // Must run before getTabPanel, whose panels add these fields; it also starts serial port
        // discovery, so notices may reach update from here on.
        initComponents();
    }

    @Override
    public String getTabName(){
        return "Flash";
    }

    @Override
    public Icon getTabIcon(){
        return null;
    }

    @Override
    public String getTabDescriprion(){
        return "About this program";
    }

    @Override
    public JPanel getTabPanel(){
        // Adds the same component instances on each call; Swing gives a component only one parent,
        // so a second call moves them into the newer panel.
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(createPanelNorth(), BorderLayout.NORTH);
        panel.add(createPanelCenter(), BorderLayout.CENTER);
        panel.add(createPanelSouth(), BorderLayout.SOUTH);

        return panel;
    }

    private JPanel createPanelNorth(){
        // Two equal-height rows: file selection on top, device selection below.
        final JPanel panel = new JPanel(new GridLayout(2,1));

        // file selection
        final JPanel fileSelection = new JPanel();
        fileSelection.setBorder(new TitledBorder("File selection"));
        fileSelection.setLayout(new BoxLayout(fileSelection, BoxLayout.X_AXIS));
        fileSelection.add(new JLabel("Application:"));
        fileSelection.add(textApplication);
        fileSelection.add(buttonSelect);
        panel.add(fileSelection);

        // serial port selection
        final JPanel serialPortSelection = new JPanel();
        serialPortSelection.setBorder(new TitledBorder("Device selection"));
        serialPortSelection.setLayout(new BoxLayout(serialPortSelection, BoxLayout.X_AXIS));
        serialPortSelection.add(new JLabel("Device:"));
        serialPortSelection.add(comboBoxPorts);
        serialPortSelection.add(buttonOpenClose);
        panel.add(serialPortSelection);

        return panel;
    }

    private JPanel createPanelCenter(){
        final JPanel panel = new JPanel(new BorderLayout());
        final Border titledBorder = new TitledBorder("Flash progress");
        panel.setBorder(titledBorder);
        
        // flash start button
        final JPanel panelNorth = new JPanel();
        panelNorth.add(buttonStartFlash);
        panel.add(panelNorth, BorderLayout.NORTH);
        // progress bar
        final JPanel panelCenter = new JPanel(new GridLayout(2,1));
        final JPanel panelProgressLabel = new JPanel(new FlowLayout());
        panelProgressLabel.add(progressLabel);
        panelCenter.add(panelProgressLabel);
        final JPanel panelProgress = new JPanel(new FlowLayout());
        panelProgress.add(preProgress);
        panelProgress.add(jProgress);
        panelProgress.add(postProgress);
        panelCenter.add(panelProgress);
        panel.add(panelCenter, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createPanelSouth(){
        final JPanel panel = new JPanel();

        // Status
        final Border titledBorder = new TitledBorder("Status");
        panel.setBorder(titledBorder);
        panel.add(labelStatus);

        return panel;
    }

    /**
     * Initialize fields
     */
    private void initComponents(){
        // configure combo box and buttons
        this.comboBoxPorts = new JComboBox<>();
        // Placeholder that keeps the box from looking empty; update removes it when ports appear
        // and restores it when none remain.
        this.comboBoxPorts.addItem(noDevices);

        this.buttonOpenClose =  new JButton("Open");
        // Stays disabled until update lists at least one attached port.
        this.buttonOpenClose.setEnabled(false);
        this.buttonOpenClose.setToolTipText("Start or stop a connection with the selected device");
        this.buttonOpenClose.addActionListener(new OpenCloseListener());
        
        // configure file choosers
        this.fileChooser = new JFileChooser();
        // The chooser opens in the user's home folder the first time.
        this.fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
        this.fileChooser.setDialogTitle("Application Selection");
        this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // filter
        final FileNameExtensionFilter filter = new FileNameExtensionFilter("Application (.app)", "app");
        this.fileChooser.addChoosableFileFilter(filter);
        // Removing the "All files" choice leaves the .app filter as the only one in the dialog,
        // but a path typed into textApplication is not filtered.
        this.fileChooser.setAcceptAllFileFilterUsed(false);
        // components
        this.textApplication = new JTextField();
        this.textApplication.setToolTipText("Specify the application file to flash");
        this.buttonSelect = new JButton("Select");
        this.buttonSelect.setEnabled(true);
        this.buttonSelect.setToolTipText("Select the application file");
        this.buttonSelect.addActionListener(new SelectFileListener());

        // Others
        this.buttonStartFlash = new JButton("Flash now");
        // Enabled only after a port opens successfully (PORT_OPEN_SUCCESS in update).
        this.buttonStartFlash.setEnabled(false);
        this.buttonStartFlash.setToolTipText("Flash the application image into Broadcaster memory");
        this.buttonStartFlash.addActionListener(new FlashListener());

        this.progressLabel = new JLabel();
        this.progressLabel.setFont(new Font("Monospaced", Font.PLAIN, 14));
        this.progressLabel.setHorizontalAlignment(SwingConstants.LEFT);
        this.jProgress =  new JProgressBar();
        this.preProgress = new JLabel();
        this.preProgress.setFont(new Font("Monospaced", Font.PLAIN, 12));
        this.preProgress.setHorizontalAlignment(SwingConstants.LEFT);
        // Starts at "0%" to match the empty bar.
        this.postProgress = new JLabel("0%");
        this.postProgress.setFont(new Font("Monospaced", Font.PLAIN, 12));
        this.postProgress.setHorizontalAlignment(SwingConstants.LEFT);
        
        this.labelStatus = new JLabel("Idle");
        this.labelStatus.setFont(new Font("Monospaced", Font.PLAIN, 13));
        this.labelStatus.setHorizontalAlignment(SwingConstants.LEFT);

        // discoverer is ready
        flashController.startSerialPortDiscoverer();
    }

    /**
     * Observing for serial port changes and notify user about application state
     * 
     * @param obs Observable
     * @param arg Notice
     */
    @Override
    public void update(Observable obs, Object arg) {
        // Notices from any other observable are ignored, as is any argument that is neither notice
        // type.
        if (obs instanceof FlashController) {
            if (arg instanceof SerialPortDiscoverer.Notice) {
                final SerialPortDiscoverer.Notice notice = (SerialPortDiscoverer.Notice) arg;
                // update view
                this.labelStatus.setText(notice.msg);

                switch (notice.status) {
                    case SERIAL_PORT_CHANGED: // Refresh the combo box
                        // Kept so that handleConnection can turn the selected name back into a
                        // SerialPort.
                        this.serialPortList = notice.getSerialPortList();
                        // Has no effect when the placeholder is already gone.
                        this.comboBoxPorts.removeItem(noDevices);
                        
                        // Ports are listed by descriptive name. handleConnection later looks the
                        // port up by this same string, so the two must stay identical. The notice
                        // holds every attached port, not only new ones, so a name already listed
                        // is not added again and removeItem drops its only entry.
                        for (final SerialPort port : serialPortList.getAttachedPortList()) { // add all attached ports
                            if (((DefaultComboBoxModel<String>) this.comboBoxPorts.getModel()).getIndexOf(port.getDescriptivePortName()) < 0)
                                this.comboBoxPorts.addItem(port.getDescriptivePortName());
                            // Enabled as soon as any attached port is listed.
                            this.buttonOpenClose.setEnabled(true);
                        }                           
                        // Removal is by descriptive name; a name that is not listed is left alone.
                        for (final SerialPort port : serialPortList.getRemovedPortList()) { // remove all removed ports                          
                            this.comboBoxPorts.removeItem(port.getDescriptivePortName());
                        }
                        // For example, one port attached and then removed leaves zero items, so
                        // the placeholder returns and Open is disabled; removals that leave other
                        // ports keep the button enabled.
                        if (this.comboBoxPorts.getItemCount() == 0){ //store initial devices
                            this.comboBoxPorts.addItem(noDevices);
                            this.buttonOpenClose.setEnabled(false);
                        }
                        
                        break;
                    // Discovery statuses other than SERIAL_PORT_CHANGED change only the status
                    // label.
                    default: // Do nothing
                        System.out.println("Nothing to do here");
                        break;
                }
            } else if (arg instanceof SerialPortManager.Notice){
                final SerialPortManager.Notice notice = (SerialPortManager.Notice) arg;
                // update view
                this.labelStatus.setText(notice.msg);

                // Each status sets which controls are usable at that stage; within this switch,
                // the flash button is enabled only by PORT_OPEN_SUCCESS.
                switch (notice.status) {
                    // Locks the device choice and flashing while the port opens.
                    case PORT_OPENING:
                        this.comboBoxPorts.setEnabled(false);
                        this.buttonStartFlash.setEnabled(false);
                        break;
                    // Unlocks the device choice so another port can be tried; flashing stays
                    // disabled.
                    case PORT_OPEN_FAIL:
                        this.comboBoxPorts.setEnabled(true);
                        JOptionPane.showMessageDialog(frame, notice.msg, "Fatal error", JOptionPane.ERROR_MESSAGE);
                        break;
                    // With the port open, the same button now disconnects, the device choice stays
                    // locked, and flashing becomes possible.
                    case PORT_OPEN_SUCCESS:
                        this.buttonOpenClose.setText("Close");
                        this.comboBoxPorts.setEnabled(false);
                        this.buttonStartFlash.setEnabled(true);
                        break;
                    case PORT_CLOSING:
                        this.buttonStartFlash.setEnabled(false);
                        break;
                    // Returns the controls to their pre-connection state and empties the bar; the
                    // progress texts keep their last values.
                    case PORT_CLOSED:
                        this.comboBoxPorts.setEnabled(true);
                        this.buttonOpenClose.setText("Open");
                        this.buttonStartFlash.setEnabled(false);
                        this.buttonSelect.setEnabled(true);
                        this.jProgress.setValue(0);
                        break;
                    // Blocks a second flash and a file change while the file is loaded; file
                    // selection is re-enabled by the two file warnings below or by PORT_CLOSED.
                    case APPLICATION_OPENING:
                        this.buttonStartFlash.setEnabled(false);
                        this.buttonSelect.setEnabled(false);
                        break;
                    case APPLICATION_FILE_NOT_EXISTENT:
                    case APPLICATION_FILE_EMPTY:
                        JOptionPane.showMessageDialog(frame, notice.msg, "Warning message", JOptionPane.WARNING_MESSAGE);
                        this.buttonSelect.setEnabled(true);
                        break;
                    // These statuses show only their message, which was already set in labelStatus
                    // above.
                    case APPLICATION_READING:
                    case APP_VERIFICATION_START:
                    case WAIT_TIMEOUT_START:
                    case WAIT_TIMEOUT_END:
                    case WAIT_TIMEOUT_FAILED:
                        break;
                    case APPLICATION_OPEN_SUCCESS:
                        this.progressLabel.setText("File opened successfully");
                        break;
                    case BOOTLOADER_ENTERING:
                        this.progressLabel.setText("Attach the power or perform a reset");
                        break;
                    // notice.progress and notice.limit give the step's own scale, which
                    // updateProgress turns into a percentage.
                    case BOOTLOADER_ENTERING_PROGRESS:
                        updateProgress("Entering bootloader", null, notice.progress, notice.limit);
                        break;
                    case BOOTLOADER_FAILED:
                    case BOOTLOADER_TIMEOUT:
                        JOptionPane.showMessageDialog(frame, notice.msg, "Fatal error", JOptionPane.ERROR_MESSAGE);
                        break;
                    // Passing 1 of 1 fills the bar whatever limit the earlier progress notices
                    // used, and "100%" replaces the computed text.
                    case BOOTLOADER_ACTIVE:
                        this.progressLabel.setText("Bootloader activated");
                        updateProgress("Entering bootloader", "100%", 1, 1);
                        break;
                    case UNLOCK_MEMORY_UNLOCKING:
                        updateProgress("Unlocking memory", null, notice.progress, notice.limit);
                        break;
                    case UNLOCK_MEMORY_FAILED:
                        JOptionPane.showMessageDialog(frame, notice.msg, "Fatal error", JOptionPane.ERROR_MESSAGE);
                        this.progressLabel.setText("Unlocking failed");
                        break;
                    case UNLOCK_MEMORY_SUCCESS:
                        this.progressLabel.setText("Memory unlocked successfully");
                        updateProgress("Unlocking memory", "100%", 1, 1);
                        break;
                    case APP_TRANSFER_START:
                        this.progressLabel.setText("Transfer application");
                        break;
                    case APP_TRANSFER_IN_PROGRESS:
                        updateProgress("Transfering", null, notice.progress, notice.limit);
                        break;
                    case APP_TRANSFER_FAILED:
                        this.progressLabel.setText("Transfer failed");
                        JOptionPane.showMessageDialog(frame, notice.msg, "Fatal error", JOptionPane.ERROR_MESSAGE);
                        break;
                    case APP_TRANSFER_SUCCESS:
                        this.progressLabel.setText("Application transferred successfully");
                        updateProgress("Transfering", "100%", 1, 1);
                        break;
                    case APP_VERIFICATION_SUCCESS:
                        this.progressLabel.setText("Application verified successfully");
                        updateProgress("Verified", "100%", 1, 1);
                        break;
                    case APP_VERIFICATION_FAILED:
                        this.progressLabel.setText("Verification failed");
                        JOptionPane.showMessageDialog(frame, notice.msg, "Fatal error", JOptionPane.ERROR_MESSAGE);
                        break;
                    case APP_REBOOT_SUCCESS:
                        this.progressLabel.setText("Application rebooted successfully");
                        // Uses a 100 of 100 scale and the word "Completed" in place of a
                        // percentage.
                        updateProgress("Reboot", "Completed", 100, 100);
                        break;
                    case APP_REBOOT_FAILED:
                        this.progressLabel.setText("Reboot failed");
                        JOptionPane.showMessageDialog(frame, notice.msg, "Fatal error", JOptionPane.ERROR_MESSAGE);
                        break;
                    // Only writes to standard output; the label already shows the message.
                    default: // Do nothing
                        System.out.println("Nothing to do here");
                        break;
                }
            }
        }
    }

    /**
     * The maximum is set before the value because JProgressBar clamps the value to the current
     * range. For example, after a 1-of-1 call, setting value 37 first would clamp it to 1, and
     * raising the maximum to 200 afterwards would leave the bar at 1.
     */
    private void updateProgress(String pre, String post, int progress, int limit){
        this.preProgress.setText(pre);
        this.jProgress.setMaximum(limit);
        this.jProgress.setValue(progress);

        // A null post means a percentage is computed; any other text is shown as given.
        if (post == null) {
            float percentage = 0.0f;
            // A limit of 0 leaves 0.0%, where the division would otherwise give NaN or Infinity.
            if(limit != 0)
                percentage = (float) (100.0 * progress/limit);
            // 100.0 avoids integer division. One decimal is shown: progress 37 of limit
            // 200 gives 18.5%. DecimalFormat follows the default locale, so the separator may be a
            // comma.
            this.postProgress.setText(new DecimalFormat("0.0").format(percentage) + "%");
        } else 
            this.postProgress.setText(post);
    }
    /*=============================================================================
     * End <General>
     *=============================================================================*/


    /*===============================================================================
     * Start <Listeners>
     *=============================================================================*/
    private class OpenCloseListener implements ActionListener {

        /**
         * Checks that the event comes from this tab's Open/Close button before acting.
         */
        @Override
        public void actionPerformed(ActionEvent e) { 
            final Object obj = e.getSource();
            if (obj instanceof JButton){
                if (TabFlash.this.buttonOpenClose.equals(obj))
                    handleConnection();
            }
        }

        /**
         * Decides by the controller's connection state, not by the button label: disconnected
         * means open the selected port, connected means disconnect.
         */
        private void handleConnection(){
            if (!flashController.isConnected()){
                // Before the first discovery notice the click does nothing and shows no message.
                if (serialPortList != null) {
                    final String deviceName = (String) comboBoxPorts.getSelectedItem();
                    final SerialPort serialPort = serialPortList.getSerialPortByName(deviceName);
                    // A null lookup means no port in the latest list has the selected name, and
                    // the user is told instead of connecting.
                    if (serialPort != null) 
                        flashController.connect(serialPort);
                    else {
                        // Error: Cannot open serial port
                        final String msg = "Cannot open " + deviceName + " as serial port. It may be opened by another program.";
                        JOptionPane.showMessageDialog(frame, msg, "Fatal error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } else 
                flashController.disconnect();
        }
    }
    
    private class SelectFileListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            final Object obj = e.getSource();
            if (obj instanceof JButton){
                if (TabFlash.this.buttonSelect.equals(obj)){
                    // Blocks until the dialog closes; the dialog's parent is a new Frame, not this
                    // tab's frame.
                    int returnVal = fileChooser.showOpenDialog(new Frame());
                    // Cancel or closing the dialog leaves the current path unchanged.
                    if (returnVal == JFileChooser.APPROVE_OPTION){
                        final File file = fileChooser.getSelectedFile();
                        // The absolute path goes into the text field, where FlashListener reads
                        // it.
                        textApplication.setText(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Starts flashing with whatever path the text field holds when the button is pressed.
     */
    private class FlashListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            final Object obj = e.getSource();
            if (obj instanceof JButton){
                if (TabFlash.this.buttonStartFlash.equals(obj)){
                    // The text is used as typed, even when it is empty or points to no file; no
                    // check is made here.
                    flashController.startFlash(new File(textApplication.getText()));
                }
            }
        }
    }   
    /*=============================================================================
     * End <Listeners>
     *=============================================================================*/
}
