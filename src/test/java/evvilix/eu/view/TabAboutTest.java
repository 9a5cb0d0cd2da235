/*
 * Builds the About tab with null arguments and checks that its first label carries the
 * 120-pixel-wide logo and its editor pane holds the description text with a link, both read from
 * the program's resources.
 */
package evvilix.eu.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import evvilix.eu.SwingFind;

class TabAboutTest {

	@Test
	void descriptionAndLogoLoadFromTheResources() throws Exception {
		JPanel panel = new TabAbout(null, null).getTabPanel();

		JLabel logo = SwingFind.first(panel, JLabel.class);
		assertEquals(120, logo.getIcon().getIconWidth());
		String description = SwingFind.first(panel, JEditorPane.class).getText();
		assertTrue(description.contains("bootloader"), description);
		assertTrue(description.contains("href=\"https://www.example.com/\""), description);
	}
}
