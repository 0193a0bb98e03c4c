/*
 * Pooled game object with y kept in 8.8 fixed point; place revives it, and a new one starts dead.
 */
package app.game;

public class Sprite {
	public int x;
	public int yFixed;
	public int steps;
	public int ticks;
	public boolean triggered;
	public boolean alive;

	public int getY() {
		return this.yFixed >> 8;
	}

	public void place(int x, int y) {
		this.x = x;
		this.yFixed = y << 8;
		this.steps = 0;
		this.ticks = 0;
		this.triggered = false;
		this.alive = true;
	}

	public boolean advance() {
		if (!this.alive) {
			return false;
		}
		if (this.triggered) {
			this.ticks++;
			// ticks is at least 1 after incrementing, so each triggered call adds a step and the
			// fourth call kills it.
			if (this.ticks >= 1) {
				this.steps++;
				if (this.steps >= 4) {
					this.alive = false;
					return true;
				}
			}
		}
		return false;
	}

	public Sprite() {
		this.place(0, 0);
		this.alive = false;
	}
}
