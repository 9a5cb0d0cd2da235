/*
 * Builds the Device tab that lists devices found by a broadcast discovery. Pressing Discover
 * clears the table and asks the controller to send a discovery request. The controller then
 * notifies this tab, as its observer, with one DeviceTableRow per reply. addNode appends each row
 * unless it duplicates a device already listed.
 */
package evvilix.eu.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import evvilix.eu.control.DiscoverController;
import evvilix.eu.model.CustomDeviceTable;
import evvilix.eu.model.DeviceTableRow;
import evvilix.eu.utils.Configs;

/**
 * Component class implementing the "Discover" tab of the application main
 * frame
 */
public class TabDiscoverer implements TabInterface, Observer {

	private JFrame frame;
	private Configs configs;
	private DiscoverController discoverController;

	private JButton btnDiscover;
	private CustomDeviceTable tableDevice;

	public TabDiscoverer(JFrame frame, Configs configs, DiscoverController discoverController) {
		this.frame = frame;
		this.configs = configs;
		this.discoverController = discoverController;
		initComponents();
	}

	@Override
	public String getTabName() {
		return "Device";
	}

	@Override
	public Icon getTabIcon() {
		return null;
	}

	@Override
	public String getTabDescriprion() {
		return "Discover Broadcaster devices";
	}

	@Override
	public JPanel getTabPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		panel.add(createPanelNorth(), BorderLayout.NORTH);
		panel.add(createPanelCenter(), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Create all basic components
	 */
	private void initComponents() {
		btnDiscover = new JButton("Discover");
		btnDiscover.setEnabled(true);
		btnDiscover.setToolTipText("Send a broadcast request to discover locally connected devices");
		// The listener compares the event source with btnDiscover, so only this button starts
		// discovery.
		btnDiscover.addActionListener(new TabDiscoverActionsListner(this));

		tableDevice = new CustomDeviceTable();
	}

	/**
	 * Create the northern panel
	 * 
	 * @return {@link JPanel}
	 */
	private JPanel createPanelNorth() {
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder("Search"));
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));

		panel.add(btnDiscover);

		return panel;
	}

	/**
	 * Create the central panel
	 * 
	 * @return {@link JPanel}
	 */
	private JPanel createPanelCenter() {
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder("Devices"));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		// The table sits in a scroll pane, so long device lists scroll and the column headers stay
		// visible.
		JScrollPane scrollPane = new JScrollPane(tableDevice.getJTable());
		panel.add(scrollPane);

		return panel;
	}

	/**
	 * Create the bottom panel
	 * 
	 * @return {@link JPanel}
	 */
	private JPanel createPanelSouth() {
		JPanel panel = new JPanel();

		Border titledBorder = new TitledBorder("Status");
		panel.setBorder(titledBorder);

		return panel;
	}

	public void removeAllNodes() {
		tableDevice.removeAllRows();
	}

	public void addNode(DeviceTableRow row) {
		boolean add = true;
		for (int i = 0; i < tableDevice.getRowCount(); i++) {
			DeviceTableRow item = tableDevice.getRow(i);
			if (row.getSn().equals(item.getSn()) || row.getIp().equals(item.getIp())
					|| row.getMac().equals(item.getMac())) {
				add = false;
			}
		}

		if (add) {
			tableDevice.addRow(row);
		}
	}

	@Override
	public void update(Observable obs, Object arg) {
		// Notifications from any other observable, or with any other argument type, leave the
		// table unchanged.
		if (obs instanceof DiscoverController && arg instanceof DeviceTableRow) {
			DeviceTableRow row = (DeviceTableRow) arg;
			addNode(row);
		}
	}

	/**
	 * Implement the listeners for the panel
	 *
	 */
	private class TabDiscoverActionsListner implements ActionListener {

		private TabDiscoverer tabDiscoverer;

		public TabDiscoverActionsListner(TabDiscoverer tabDiscoverer) {
			this.tabDiscoverer = tabDiscoverer;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// removeAllNodes is the enclosing tab's method, reached through the outer instance
			// rather than through tabDiscoverer; both are the same tab, since initComponents
			// passes this.
			Object obj = e.getSource();
			if (obj instanceof JButton) {
				JButton button = (JButton) obj;

				if (button.equals(tabDiscoverer.btnDiscover)) {
					System.out.println("Button released: " + tabDiscoverer.btnDiscover.getText());
					// Clearing before the request means the table shows only devices that answer
					// this round.
					removeAllNodes();
					discoverController.sendDiscoverRequest();
				}
			}

		}
	}

}
