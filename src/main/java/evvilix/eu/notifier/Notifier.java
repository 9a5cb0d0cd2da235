package evvilix.eu.notifier;

import java.util.Observable;

/**
 * @class Notifier
 * @brief A class to allow the flow of notifications from a specific thread
 *        providing information about ongoing processes to any Observers.
 *        (Observers are called from the thread which has issued a
 *        notifyChanges() call.)
 */
public class Notifier extends Observable {

	/**
	 * Notifies observers on the same thread
	 * 
	 * @param arg
	 *            Parameter to be sent when notifying observers.
	 */
	public void notifyChanges(Object arg) {
		// Set changed flag
		setChanged();
		// Observable.notifyObservers does nothing unless setChanged was called first, and it
		// clears the flag afterwards.
		notifyObservers(arg);
	}
}
