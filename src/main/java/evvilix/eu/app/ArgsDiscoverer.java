package evvilix.eu.app;

import java.util.ArrayList;
import java.util.List;

import evvilix.eu.utils.Args;
import evvilix.eu.utils.Factory;

import org.apache.commons.cli.Option;

/**
 * This class analyses command line arguments and sets properties for the
 * application.
 * 
 */
public class ArgsDiscoverer extends Args {

    /**
     * Standard constructor for {@code ArgsDiscoverer}
     * 
     * @param args received arguments
     * @param factory factory that specifies properties of the application
     */
    public ArgsDiscoverer(String[] args, Factory factory) {
        // buildArgs runs last and parses args against the options list. The list holds one option,
        // so index 0 is the properties path option: short name c, long name the config file key,
        // and it takes a value.
        super();

        /* Create options list */
        List<Option> options = new ArrayList<>();
        
        /* Create description string */
        String s = "Path of properties file. If not provided '" + factory.getPropertyPath().value + "' will be created";
        
        /* Create and add option for properties path */
        options.add(new Option("c", FactoryDiscoverer.propFileName.key, true, s));
        
        /* The properties path option is optional */
        options.get(0).setRequired(false);
        
        /* Build arguments */
        super.buildArgs(args, factory, options);
    }
}
