package evvilix.eu.view;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Contract for a tab in the tab pane: its title, optional icon, short description and content
 * panel.
 */
public interface TabInterface {
    /**
     * Get the tab name
     * @return the name
     */
    public String getTabName();
    
    /**
     * Get the tab icon
     * @return the icon
     */
    public Icon getTabIcon();
    
    /**
     * Get a short description for the tab
     * @return the description
     */
    public String getTabDescriprion();
    
    /**
     * Get the tab view for tab pane
     * @return the view
     */
    public JPanel getTabPanel();
    
}
