package evvilix.eu.app;

import java.util.Observable;

/**
 * This class tells all observing threads to shut down.
 * 
 */
public class AppTermination extends Observable {

    /* The 'command' used to tell threads to shut down */
    public static final String terminate = "TerminateThreads";

    /**
     * Notifies all observers that threads have to terminate.
     */
    public void terminate() {

        /* Notify all observers of change */
        setChanged();
        // notifyObservers does nothing unless setChanged is called first. Observers receive the
        // terminate string as the argument.
        notifyObservers(terminate);
    }
}
