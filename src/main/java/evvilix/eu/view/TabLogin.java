/*
 * Provides a login tab that sends a username and a hashed password to a LoginController and shows
 * the controller's notices. The login button's text acts as the tab's state: toggleConnection
 * reads it to choose between connecting and disconnecting, and update rewrites it from
 * loginController.isConnected after each notice. Key releases in either text field update whether
 * the button is enabled and treat Enter as a request to toggle. The password's character array is
 * overwritten after hashing, whether or not hashing succeeded.
 */
package evvilix.eu.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import evvilix.eu.app.FactoryDiscoverer;
import evvilix.eu.control.LoginController;
import evvilix.eu.utils.Configs;
import evvilix.eu.utils.PasswordHash;

/**
 * Login tab: collects a username and password and hands a hash of the password to the
 * LoginController. update shows the controller's notices and sets the button to "Log out" while
 * logged in, "Login" otherwise.
 */
public class TabLogin implements TabInterface, Observer {

    /*===============================================================================
     * Start <Attributes>
     *=============================================================================*/
    private JFrame frame;
    /**
     * Used only to look up the vendor name for the hashing error dialog.
     */
    private Configs configs;
    /**
     * Performs the login and logout; this tab learns the outcome only through update.
     */
    private LoginController loginController;

    private JTextField textUsername;
    /**
     * getPassword gives back a char array, which toggleConnection overwrites after use.
     */
    private JPasswordField textPassword;
    /**
     * Its text, "Login" or "Log out", is what toggleConnection checks, so those strings must match
     * the ones set here and in update.
     */
    private JButton btnLogin;
    private JLabel labelStatus;
    /*=============================================================================
     * End <Attributes>
     *=============================================================================*/


    /*===============================================================================
     * Start <General>
     *=============================================================================*/
    public TabLogin(JFrame frame, Configs configs, LoginController loginController){
        this.frame = frame;
        this.configs = configs;
        this.loginController = loginController;
        
        initComponents();
    }
    
    @Override
    public String getTabName(){
        return "Login";
    }
    
    @Override
    public Icon getTabIcon(){
        return null;
    }
    
    @Override
    public String getTabDescriprion(){
        return "Manage remote Broadcaster";
    }
    
    @Override
    public JPanel getTabPanel(){
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(createPanelNorth(), BorderLayout.NORTH);
        panel.add(createPanelCenter(), BorderLayout.CENTER);
        panel.add(createPanelSouth(), BorderLayout.SOUTH);

        return panel;
    }
    
    /**
     * String.valueOf prints a null argument as "null" instead of throwing.
     */
    @Override
    public void update(Observable o, Object arg) {
        // The controller's message goes to the status label; the button offers what comes next.
        labelStatus.setText(String.valueOf(arg));
        // Takes the label from the controller's state, so a failed login leaves the button on
        // "Login".
        btnLogin.setText(loginController.isConnected() ? "Log out" : "Login");
    }
    
    /**
     * Each widget gets its own listener instance; the listener holds no state, so the separate
     * instances behave the same.
     */
    private void initComponents(){
        // for login
        textUsername = new JTextField(10);
        textUsername.setToolTipText("Enter the device specific password");
        // Key releases here can enable or disable the login button and can trigger a login on
        // Enter.
        textUsername.addKeyListener(new TabLoginActionsListner());

        textPassword = new JPasswordField(10);
        textPassword.setToolTipText("Enter the device specific password");
        textPassword.addKeyListener(new TabLoginActionsListner());

        // Enabled at first, even with an empty username; only a key release in a field changes
        // that.
        btnLogin =  new JButton("Login");
        btnLogin.setToolTipText("Login with remote server");
        btnLogin.addActionListener(new TabLoginActionsListner());
        

        this.labelStatus = new JLabel("Idle");
        this.labelStatus.setFont(new Font("Monospaced", Font.PLAIN, 14));
        this.labelStatus.setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * FlowLayout places the labels, fields and button on one centered row, wrapping if the tab is
     * narrow.
     */
    private JPanel createPanelNorth(){
        final JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder("Login"));
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.add(new JLabel("Username"));
        panel.add(textUsername);
        panel.add(new JLabel("Password"));
        panel.add(textPassword);
        panel.add(btnLogin);
        
        return panel;
    }

    /**
     * An empty panel that takes up the center area.
     */
    private JPanel createPanelCenter(){
        final JPanel panel = new JPanel();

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
    /*=============================================================================
     * End <General>
     *=============================================================================*/


    /*===============================================================================
     * Start <Listeners>
     *=============================================================================*/
    public class TabLoginActionsListner implements ActionListener, KeyListener{
        
        @Override
        public void actionPerformed(ActionEvent e) {
            final Object obj = e.getSource();
            if (obj instanceof JButton){
                final JButton button = (JButton) obj;
                // Only the login button toggles the connection; any other button source is
                // ignored.
                if (button.equals(TabLogin.this.btnLogin)){
                    toggleConnection();
                }
            }
        }
        @Override
        public void keyTyped(KeyEvent e) {
            
        }
        @Override
        public void keyPressed(KeyEvent e) {
        }
        /**
         * Runs on release so getText already includes the key just typed.
         */
        @Override
        public void keyReleased(KeyEvent e) {
            // The button is enabled only while the username is not empty.
            TabLogin.this.btnLogin.setEnabled((TabLogin.this.textUsername.getText().length() != 0));
            
            // Enter in either field calls toggleConnection directly, without checking whether the
            // button is enabled.
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
                toggleConnection();
        }
        
        /**
         * The exact label chooses the action; any other text does nothing.
         */
        private void toggleConnection(){
            if (TabLogin.this.btnLogin.getText().equals("Login")){
                final String username = textUsername.getText();
                final char[] password = textPassword.getPassword();
                // A null hash is treated as a hashing failure, and no login request is sent.
                final String hashPassword = PasswordHash.getHashString(password);
                if (hashPassword != null)
                    loginController.connect(username, hashPassword);
                else {
                    // The message adds the vendor name read from configs under the progVendor key.
                    JOptionPane.showMessageDialog(
                        TabLogin.this.frame,
                        "Cannot hash your password, try to upgrade your Java version or contact "+ configs.getProp(FactoryDiscoverer.progVendor.key),
                        "Fatal",
                        JOptionPane.ERROR_MESSAGE
                    );
                }
                // Wipe password
                Arrays.fill(password, '0');
            } else if (TabLogin.this.btnLogin.getText().equals("Log out"))
                loginController.disconnect();
        }
    }    
    /*=============================================================================
     * End <Listeners>
     *=============================================================================*/
}
