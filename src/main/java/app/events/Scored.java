package app.events;

/**
 * Read-only view of a score; Level implements it and GameLogic.getWorld returns it.
 */
public interface Scored {

	/**
	 * Gets the current score.
	 * 
	 * @return the player's current score
	 */
	public abstract int getScore();

}
