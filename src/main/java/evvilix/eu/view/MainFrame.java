/*
 * Builds and shows the main window: createAndShowFrame sets the system look and feel, creates the
 * JFrame titled from configuration, adds a tabbed pane of discovery, flash, login and about tabs,
 * and centres the packed window. Each of the first three tabs gets its own controller and is
 * registered as that controller's observer, so controller notifications reach the tab. On window
 * close the discover controller is closed before the JVM exits.
 */
package evvilix.eu.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import evvilix.eu.app.FactoryDiscoverer;
import evvilix.eu.control.DiscoverController;
import evvilix.eu.control.FlashController;
import evvilix.eu.control.LoginController;
import evvilix.eu.utils.Configs;
import evvilix.eu.utils.ResourceLoader;

/**
 * This class is the application main frame
 */
public class MainFrame implements WindowListener {

	private Configs config;
	private JFrame frame;
	private DiscoverController discoverController;
	private FlashController flashController;

	/**
	 * Create the main frame
	 * 
	 * @param config
	 *            read configurations from external file
	 */
	public MainFrame(Configs config) {
		this.config = config;
	}

	/**
	 * Load and show the application graphic user interface
	 */
	public void createAndShowFrame() {
		// The look and feel is set before any component is built, since Swing components take the
		// look and feel current when they are created.
		setAppropriateLookAndFeel();

		frame = new JFrame();
		frame.setTitle(config.getProp(FactoryDiscoverer.progName.key) + " - "
				+ config.getProp(FactoryDiscoverer.progVendor.key));
		frame.addWindowListener(this);
		
		// A missing or unreadable logo leaves the default window icon; the exception is swallowed.
		try {
			frame.setIconImage(ImageIO.read(ResourceLoader.load("logo.png")));
		} catch (IOException | IllegalArgumentException ignored) {
		}
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// frame must already exist here, because every tab is constructed with it.
		frame.add(drawMainFrame(), BorderLayout.CENTER);

		frame.pack();
		frame.setResizable(true);
		// Centres the packed window: for a 1920x1080 screen and a 600x400 frame the location is
		// (660, 340).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2); 
		frame.setResizable(true);
		frame.setVisible(true);
	}

	/**
	 * Draw the application core components
	 * 
	 * @return {@link JTabbedPane}
	 */
	private JTabbedPane drawMainFrame() {
		JTabbedPane tabbedPane = new JTabbedPane();

		discoverController = new DiscoverController();
		TabDiscoverer tabDiscoverer = new TabDiscoverer(frame, config, discoverController);
		discoverController.addObserver(tabDiscoverer);
		tabbedPane.addTab(tabDiscoverer.getTabName(), tabDiscoverer.getTabIcon(), tabDiscoverer.getTabPanel(),
				tabDiscoverer.getTabDescriprion());

		flashController = new FlashController();
		TabFlash tabFlash = new TabFlash(frame, config, flashController);
		flashController.addObserver(tabFlash);
		tabbedPane.addTab(tabFlash.getTabName(), tabFlash.getTabIcon(), tabFlash.getTabPanel(),
				tabFlash.getTabDescriprion());

		// The port setting must parse as an integer; otherwise NumberFormatException escapes
		// createAndShowFrame before the frame is made visible.
		LoginController loginController = new LoginController(config.getProp(FactoryDiscoverer.loginHost.key),
				Integer.parseInt(config.getProp(FactoryDiscoverer.loginPort.key)));
		TabLogin tabLogin = new TabLogin(frame, config, loginController);
		loginController.addObserver(tabLogin);
		tabbedPane.addTab(tabLogin.getTabName(), tabLogin.getTabIcon(), tabLogin.getTabPanel(),
				tabLogin.getTabDescriprion());

		TabAbout tabAbout = new TabAbout(frame, config);
		tabbedPane.addTab(tabAbout.getTabName(), tabAbout.getTabIcon(), tabAbout.getTabPanel(),
				tabAbout.getTabDescriprion());

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(600, 730));
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		return tabbedPane;
	}

	/**
	 * Set properly Look And Feel based on current OS
	 */
	private void setAppropriateLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.out.println("Error in loading current Look and Feel");
			e.printStackTrace();
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Listeners run before JFrame applies EXIT_ON_CLOSE, so the discover controller is closed
		// ahead of the exit; the null check covers an event arriving before the controller exists.
		if (discoverController != null) {
			discoverController.close();
		}
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

}
