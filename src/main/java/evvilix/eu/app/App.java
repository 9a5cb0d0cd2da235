package evvilix.eu.app;

import com.apple.eawt.Application;

import java.io.IOException;

import javax.imageio.ImageIO;

import evvilix.eu.utils.Configs;
import evvilix.eu.utils.ExecTime;
import evvilix.eu.utils.Factory;
import evvilix.eu.utils.OSProperties;
import evvilix.eu.utils.ResourceLoader;
import evvilix.eu.view.MainFrame;

/**
 * Main class. Creates and shows the main view of the application
 * 
 */
public class App {

    /**
     * main method of the application. Creates and shows the main view of the
     * application
     * 
     * @param args received input arguments
     * @throws IOException exception
     */
    public static void main(String[] args) throws IOException {

        /* Start timing */
        new ExecTime();

        /* Create factory discoverer */
        Factory factory = new FactoryDiscoverer();

        /* Create configuration */
        Configs config = new Configs(new ArgsDiscoverer(args, factory), factory);
        
        /* Show initial message */
        System.out.println("*** App " + factory.getAppName().value + " version " + factory.getAppVersion().value + " started ***\n");
        
        /* Create OSProperties */
        OSProperties osProp = new OSProperties();

        /* For mac os */
        if (osProp.getOSName().toUpperCase().contains("MAC")) {

            /* Sets logo as icon in dock */
            Application.getApplication().setDockIconImage(ImageIO.read(ResourceLoader.load("logo.png")));
        }

        /* Create and show main window */
        new MainFrame(config).createAndShowFrame();
    }
}
