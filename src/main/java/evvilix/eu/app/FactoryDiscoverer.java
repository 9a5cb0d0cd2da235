package evvilix.eu.app;

import evvilix.eu.utils.Factory;

/**
 * This class contains all information of the application that has to be constant
 * and that can be only extracted automatically.
 * 
 */
public class FactoryDiscoverer extends Factory {

    /* Constants */

    /* Program name information */
    public static KeyValue progName = new KeyValue("prog.name", "Discoverer");

    /* Program vendor information */
    public static KeyValue progVendor = new KeyValue("prog.vendor", "Example Vendor");

    /* Program version information */
    private static KeyValue progVersion = new KeyValue("prog.ver", "0.1");

    /* Properties version information */
    public static KeyValue propVersion = new KeyValue("config.ver", "0.1");
    
    /* Properties file information */
    public static KeyValue propFileName = new KeyValue("config.file", "discoverer.prop");

    /* Remote login server information */
    public static KeyValue loginHost = new KeyValue("login.host", "localhost");
    public static KeyValue loginPort = new KeyValue("login.port", "30304");

    /* Methods */

    @Override
    public KeyValue getAppName() {
    
        return progName;
    }

    /**
     * The name and version come from static KeyValues shared by every instance.
     */
    @Override
    public KeyValue getAppVersion() {
        
        // progVersion is private, so this getter is the only way to read it outside this class.
        return progVersion;
    }

    @Override
    public KeyValue getPropertyPath() {
        
        // The properties path default is the bare config file name, so it is relative to the
        // working directory.
        return propFileName;
    }
}
