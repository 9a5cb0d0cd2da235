/*
 * Shows discovered devices as a read-only Swing table with serial number, model, IP and MAC
 * columns, and opens a device's web page in the default browser on a double click. Rows enter as
 * DeviceTableRow values flattened to arrays through addRow. They come back out as new
 * DeviceTableRow objects from getRow, which reads the model by column position. The four parallel
 * column arrays must stay as long as the header, because the constructor indexes them all by the
 * same column number.
 */
package evvilix.eu.model;

import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class CustomDeviceTable {
	private String[] header = { "SN", "Model", "IP", "MAC" };
	private Boolean[] editable = { false, false, false, false };
	private Integer[] width = { 120, 50, 80, 120 };
	/**
	 * Only the runtime class of each element matters, because it picks the table's default editor
	 * and renderer for that column.
	 */
	private Object[] type = { new String(), new String(), new String(), new String() };
	private Object[][] data = new Object[][] {};

	private DefaultTableModel tableModel = new MyTableModel(data, header);
	private JTable table = new JTable(tableModel);

	public CustomDeviceTable() {
		for (int i = 0; i < editable.length; i++) {
			TableColumn tc = table.getColumnModel().getColumn(i);
			tc.setPreferredWidth(width[i]);
			tc.setCellEditor(table.getDefaultEditor(type[i].getClass()));
			tc.setCellRenderer(table.getDefaultRenderer(type[i].getClass()));
		}

		table.addMouseListener(new MyMouseListener());
		table.setFillsViewportHeight(true);
		table.setAutoscrolls(true);
		table.setAutoCreateRowSorter(true);
		table.setRowSelectionAllowed(true);
	}

	class MyMouseListener implements MouseListener {

		@Override
		public void mouseClicked(MouseEvent e) {
			// Single clicks only select a row; the browser opens only on a click count of exactly
			// two.
			if (e.getClickCount() == 2) {
				JTable target = (JTable) e.getSource();
				int row = target.getSelectedRow();
				// The table may be sorted; map the view row to the model row.
				if (row >= 0) {
					row = target.convertRowIndexToModel(row);
				} else {
					// No row is selected, e.g. a double click on an empty table: no board to open.
					return;
				}
				DeviceTableRow tableRow = getRow(row);

				// Double click; connects to the configurator via browser the selected device!
				if (Desktop.isDesktopSupported()) {
					String link = "http://" + tableRow.getIp() + "/";
					try {
						Desktop.getDesktop().browse(URI.create(link));
					} catch (IOException e1) {
						String optionStr = "<html>Cannot connect with " + link + "<br>Check network connectivity and default browser application.";
						JOptionPane.showMessageDialog(null, optionStr, "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

	}

	class MyTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		// The table must be immutable.
		public MyTableModel(Object[][] data, Object[] columnNames) {
			super(data, columnNames);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Every cell refuses editing, whatever the editable array holds.
			return false;
		}

	}

	public JTable getJTable() {
		return table;
	}

	public void addRow(DeviceTableRow row) {
		tableModel.addRow(row.getVector());
	}
	
	public void removeAllRows () {
		// Always removes index 0 so the remaining rows shift down and no index is skipped.
		while (getRowCount() > 0) {
			removeRow(0);
		}
	}
	
	public void removeRow (int i) {
		tableModel.removeRow(i);
	}

	public int getRowCount() {
		return table.getRowCount();
	}
	
	/**
	 * Expects a model index, not a view index. The casts assume each cell holds a String or null,
	 * as addRow stores them from DeviceTableRow.
	 */
	public DeviceTableRow getRow (int row) {
		String sn = (String)tableModel.getValueAt(row, 0);
		String model = (String)tableModel.getValueAt(row, 1);
		String ip = (String)tableModel.getValueAt(row, 2);
		String mac = (String)tableModel.getValueAt(row, 3);
		return new DeviceTableRow(sn, model, ip, mac);
	}
}
