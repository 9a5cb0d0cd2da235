/*
 * Builds the About tab: a clickable logo that opens a link in the default browser and an HTML
 * description whose hyperlinks open the same way. The constructor loads all resources once through
 * initComponents, reading logo.png, the first line of link.txt and description.html. getTabPanel
 * then places the prepared logo label and editor pane in a new layout. Load failures are swallowed
 * and leave an empty label, no link or an empty description.
 */
package evvilix.eu.view;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import evvilix.eu.utils.Configs;
import evvilix.eu.utils.ResourceLoader;

/**
 * Component class implementing the "About" tab of the application main frame
 */
public class TabAbout implements TabInterface {

	private final String tabName = "About";
	private JFrame frame;
	private Configs config;

	private JLabel picture;
	private URI uri = null;
	private JEditorPane editorPane;

	/**
	 * @param frame
	 *            Instance of {@link JFrame} to get reference
	 * @param config
	 *            instance of {@link Configs} Utility for property file management
	 */
	public TabAbout(JFrame frame, Configs config) {
		this.frame = frame;
		this.config = config;
		initComponents();
	}

	@Override
	public String getTabName() {
		return tabName;
	}

	@Override
	public Icon getTabIcon() {
		return null;
	}

	@Override
	public String getTabDescriprion() {
		return "About this program";
	}

	@Override
	public JPanel getTabPanel() {
		// picture and editorPane are single instances and a Swing component has only one parent,
		// so a second call moves them into the new panel.
		JPanel panel = new JPanel(new BorderLayout());

		panel.add(createPanelNorth(), BorderLayout.NORTH);
		panel.add(createPanelCenter(), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Create the northern panel
	 * 
	 * @return {@link JPanel}
	 */
	private JPanel createPanelNorth() {
		JPanel panel = new JPanel(new FlowLayout());
		panel.add(picture);
		return panel;
	}

	/**
	 * Create the central panel
	 * 
	 * @return {@link JPanel}
	 */
	private JPanel createPanelCenter() {
		JPanel panel = new JPanel(new BorderLayout());
		Border titledBorder = new TitledBorder("Description");
		panel.setBorder(titledBorder);

		JScrollPane scrollPane = new JScrollPane(editorPane);
		panel.add(scrollPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Initialize all panel components, load the description text from external file
	 */
	private void initComponents() {
		// Empty label kept when the logo cannot be read.
		picture = new JLabel();
		try {
			// The logo and the link share one try, so a logo failure also skips link.txt and
			// leaves uri null, which makes clicks do nothing.
			ImageIcon imageIcon = new ImageIcon(ImageIO.read(ResourceLoader.load("logo.png")));
			Image image = imageIcon.getImage();
			// Scales to 120x120 pixels whatever the source aspect ratio.
			Image newimg = image.getScaledInstance(120, 120, java.awt.Image.SCALE_SMOOTH);

			picture = new JLabel(new ImageIcon(newimg));

			// Only the first line is used as the link; an empty file leaves uri null.
			Scanner scannerLink = new Scanner(ResourceLoader.load("link.txt"));
			if (scannerLink.hasNextLine()) {
				String line = scannerLink.nextLine();
				uri = new URI(line);
			}
			scannerLink.close();

		} catch (IOException | URISyntaxException | IllegalArgumentException ignored) {
		}
		// The hand cursor and click listener go on whichever label ended up in picture, empty or
		// not.
		picture.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		picture.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Any click count of 1 or more opens uri in the browser, when link.txt gave one.
				if (e.getClickCount() > 0 && uri != null && Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					try {
						desktop.browse(uri);
					} catch (IOException ignored) {
					}
				}
			}
		});

		editorPane = new JEditorPane();
		editorPane.setContentType("text/html");
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only ACTIVATED events (clicks) open the link; ENTERED and EXITED hover events
				// are ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (IOException | URISyntaxException ignored) {
							// A failed browse, or a URL that cannot be converted to a URI, shows
							// an error dialog; without desktop support nothing happens.
							String optionStr = "<html>Cannot connect with the remote server<br>Check network connectivity and default browser application.";
							JOptionPane.showMessageDialog(null, optionStr, "Error", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		});

		// Each line keeps its line break, so words at line ends stay apart.
		StringBuilder lines = new StringBuilder();
		try {
			// If description.html cannot be loaded, the caught exception leaves the editor pane
			// empty.
			Scanner scannerDescription = new Scanner(ResourceLoader.load("description.html"));
			while (scannerDescription.hasNextLine()) {
				lines.append(scannerDescription.nextLine()).append('\n');
			}
			editorPane.setText(lines.toString());
			scannerDescription.close();

		} catch (IllegalArgumentException | NullPointerException ignored) {
		}

	}
}
