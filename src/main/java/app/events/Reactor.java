package app.events;

/**
 * Callback that receives an int state code each time the state changes.
 */
public interface Reactor {

	/**
	 * Reacts to a state change.
	 * 
	 * @param state
	 *            the new state
	 */
	public abstract void react(int state);
}
