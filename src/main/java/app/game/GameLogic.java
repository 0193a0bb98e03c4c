/*
 * Runs the rules of a side-scrolling game on top of a Level, where the player moves a plane and
 * drops bombs on terrain. update is called once per tick and works in order: it checks the plane
 * for collisions, advances the scrolling time, applies the input mode, moves bombs, floating
 * sprites and chasing sprites, spawns sprites from the cells ahead, then decides win or loss. save
 * and load stream the level in one fixed field order that both must keep. newWorld or load must
 * run before most other methods, since they dereference world.
 */
package app.game;

import app.events.Scored;

import app.random.SeededRandom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameLogic {
	private Level world = null;
	/**
	 * Input read by update: 0 idle, 1 moves the plane up 3, 2 moves it down 3, 3 drops a bomb.
	 */
	public int mode = 0;
	/**
	 * Zero means a bomb may drop; dropBomb sets 1, update counts it up and resets it at 6, so
	 * bombs drop at most every 5 ticks.
	 */
	private int cooldown = 0;
	/**
	 * Live bombs counted in updateSlots this tick; zero with no bombs left costs a life.
	 */
	private int activeCount = 0;
	private SeededRandom random = new SeededRandom(System.currentTimeMillis());

	/**
	 * Writes difficulty, map, bombs and targetsHit as bytes, planeY as a short, time as an int,
	 * score as a short, lives as a byte, every cell, then six fields per fixed and per floating
	 * sprite; bomb slots are not written.
	 */
	public void save(OutputStream out) throws IOException {
		System.gc();

		DataOutputStream writer = new DataOutputStream(out);
		writer.writeByte(this.world.difficulty);
		writer.writeByte(this.world.map);
		writer.writeByte(this.world.bombs);
		writer.writeByte(this.world.targetsHit);
		writer.writeShort(this.world.planeY);
		writer.writeInt(this.world.time);
		writer.writeShort(this.world.score);
		writer.writeByte(this.world.lives);
		for (int i = 0; i < this.world.cells.length; i++) {
			writer.writeByte(this.world.cells[i]);
		}
		for (int i = 0; i < this.world.fixedSprites.length; i++) {
			Sprite sprite = this.world.fixedSprites[i];
			writer.writeBoolean(sprite.alive);
			writer.writeBoolean(sprite.triggered);
			writer.writeByte(sprite.steps);
			writer.writeByte(sprite.ticks);
			writer.writeShort(sprite.x);
			writer.writeShort(sprite.yFixed);
		}
		for (int i = 0; i < this.world.floatingSprites.length; i++) {
			Sprite sprite = this.world.floatingSprites[i];
			writer.writeBoolean(sprite.alive);
			writer.writeBoolean(sprite.triggered);
			writer.writeByte(sprite.steps);
			writer.writeByte(sprite.ticks);
			writer.writeShort(sprite.x);
			writer.writeShort(sprite.yFixed);
		}

		// Discard temporaries
		writer = null;

		System.gc();
	}

	/**
	 * Reads in save's order; difficulty and map come first because the Level they build sets the
	 * array lengths the later loops use, so the map must decode to the same cell count as when
	 * saved.
	 */
	public void load(InputStream in) throws IOException {
		System.gc();

		DataInputStream reader = new DataInputStream(in);
		int difficulty = reader.readByte();
		int map = reader.readByte();
		// Clearing world before collecting lets the old arrays be reclaimed before the new Level
		// allocates its own.
		this.world = null;
		System.gc();

		// The constructor sets bombs, lives and empty pools from the difficulty; the reads below
		// overwrite all but the bomb slots, which stay empty.
		this.world = new Level(difficulty, map);
		this.world.bombs = reader.readByte();
		this.world.targetsHit = reader.readByte();
		this.world.planeY = reader.readShort();
		this.world.time = reader.readInt();
		this.world.score = reader.readShort();
		this.world.lives = reader.readByte();
		for (int i = 0; i < this.world.cells.length; i++) {
			this.world.cells[i] = reader.readByte();
		}
		for (int i = 0; i < this.world.fixedSprites.length; i++) {
			Sprite sprite = this.world.fixedSprites[i];
			sprite.alive = reader.readBoolean();
			sprite.triggered = reader.readBoolean();
			sprite.steps = reader.readByte();
			sprite.ticks = reader.readByte();
			sprite.x = reader.readShort();
			sprite.yFixed = reader.readShort();
		}
		for (int i = 0; i < this.world.floatingSprites.length; i++) {
			Sprite sprite = this.world.floatingSprites[i];
			sprite.alive = reader.readBoolean();
			sprite.triggered = reader.readBoolean();
			sprite.steps = reader.readByte();
			sprite.ticks = reader.readByte();
			sprite.x = reader.readShort();
			sprite.yFixed = reader.readShort();
		}

		// Discard temporaries
		reader = null;

		// Trigger gc.
		Runtime.getRuntime().gc();
	}

	/**
	 * Keeps score and lives; time returns to 0, targets are recounted and bombs refilled to the
	 * maximum.
	 */
	public void startLevel(int map) {
		this.world.gameOver = 0;
		this.world.state = 0;
		this.world.loadLevel(map);
		this.world.clearSprites();
	}

	public void newWorld(int difficulty) {
		this.world = new Level(difficulty, 0);
	}

	public void update() {
		if (this.cooldown != 0) {
			this.cooldown++;
			if (this.cooldown > 5) {
				this.cooldown = 0;
			}
		}

		// Collisions
		boolean hit = false;
		// The plane's box spans x 20 to 40 and y planeY+3 to planeY+8; only its two bottom corners
		// are probed against terrain.
		if (this.isPathBlocked(20, this.world.planeY + 3, 20, 5)) {
			this.world.hitBy = 0;
			hit = true;
		}
		// hitBy keeps the last match, so a fixed sprite (2) outranks a floating one (1), which
		// outranks terrain (0).
		if (this.findFloatingCollision() != null) {
			this.world.hitBy = 1;
			hit = true;
		}
		if (this.findFixedCollision() != null) {
			this.world.hitBy = 2;
			hit = true;
		}
		if (hit) {
			this.world.lives--;
			if (this.world.lives < 0) {
				this.world.gameOver = 1;
			}
			this.world.state = 1;
			// Returning here freezes time and sprites on the tick of a hit.
			return;
		}

		// Update time
		this.world.time++;
		// Wraps time once the scroll passes the last cell; with 100 cells, time 1000 becomes 0.
		if (this.world.time / 10 >= this.world.cells.length) {
			this.world.time -= 10 * this.world.cells.length;
		}

		// Apply the current mode
		switch (this.mode) {
			case 0:
				// nothing
				break;
			case 1:
				// Upward movement stops at y 5; downward has no limit here.
				if (this.world.planeY > 5) {
					this.world.planeY -= 3;
				}
				break;
			case 2:
				this.world.planeY += 3;
				break;
			case 3:
				this.dropBomb();
				break;
		}

		// Move sprites
		this.updateSlots();
		this.moveFloating();
		this.moveFixed();

		// Check for sprite spawn
		int step = this.world.time / 10;
		// Spawns are checked only when time lands on a cell boundary, once per cell.
		boolean isMultiple = this.world.time % 10 == 0;
		if (isMultiple) {
			if ((this.world.cellAt(step + 12) & 0x00F0) == 0x0020) {
				this.spawnEnemy();
			}

			int cell = this.world.cellAt(step + 3);
			if ((cell & 0x00F0) == 0x0070) {
				// Offsets 3, 5 and 7 pair with 4, 6 and 8 because at time 10*step,
				// cellScreenX(step+3) = (step+4)*10 - 10*step + 20 = 60 = 20 + 4*10; low nibble
				// plus one puts the sprite one row above the cell's surface.
				this.spawnFloating((cell & 0x000F) + 1, 4);
			}

			int cell2 = this.world.cellAt(step + 5);
			if ((cell2 & 0x00F0) == 0x0070) {
				this.spawnFloating((cell2 & 0x000F) + 1, 6);
			}

			int cell3 = this.world.cellAt(step + 7);
			if ((cell3 & 0x00F0) == 0x0070) {
				this.spawnFloating((cell3 & 0x000F) + 1, 8);
			}
		}

		// Check for level completion
		if (this.world.targetsHit == this.world.targetCount) {
			this.world.state = 2;
			this.world.gameOver = 1;
		}
		else
		// Check for dead
		if (this.activeCount == 0 && this.world.bombs == 0) {
			this.world.lives--;
			if (this.world.lives < 0) {
				this.world.gameOver = 1;
			}
			this.world.state = 3;
		}
	}

	/**
	 * Surface y from the low nibble: height 3 gives 65 - 30 = 35.
	 */
	private int rowY(int cell) {
		return 65 - (cell & 0x0F) * 10;
	}

	/**
	 * Returns -1 when (x, y) is above the cell under x, else the cell value; types other than 0x00
	 * and 0xA0 stand one row (10) higher.
	 */
	public int probeCell(int x, int y) {
		int cell = this.world.cellAt(this.cellIndex(x));
		int cellY = this.rowY(cell);
		switch (cell & 0x00F0) {
			case 0x0000:
			case 0x00A0:
				break;
			default:
				cellY -= 10;
		}
		return (cellY > y) ? -1 : cell;
	}

	/**
	 * Inverse of cellScreenX: with time 35, x 40 gives 55 / 10 - 1 = 4; a result of -1 is wrapped
	 * by cellAt to the last cell.
	 */
	public int cellIndex(int x) {
		int position = (x - 20 + this.world.time) / 10 - 1;
		if (position >= this.world.cells.length) {
			position -= this.world.cells.length;
		}
		return position;
	}

	/**
	 * Left screen x of a cell; it falls by one each tick as time rises.
	 */
	private int cellScreenX(int step) {
		return ((step + 1) * 10) - this.world.time + 20;
	}

	/**
	 * Returns the first dead sprite in the pool, or null when all are alive so the caller skips
	 * the spawn.
	 */
	private Sprite findFreeSlot() {
		for (int i = 0; i < this.world.slots.length; i++) {
			if (!this.world.slots[i].alive) {
				return this.world.slots[i];
			}
		}
		return null;
	}

	private Sprite findFreeFloating() {
		for (int i = 0; i < this.world.floatingSprites.length; i++) {
			if (!this.world.floatingSprites[i].alive) {
				return this.world.floatingSprites[i];
			}
		}
		return null;
	}

	private Sprite findFreeFixed() {
		for (int i = 0; i < this.world.fixedSprites.length; i++) {
			if (!this.world.fixedSprites[i].alive) {
				return this.world.fixedSprites[i];
			}
		}
		return null;
	}

	/**
	 * Needs a cleared cooldown, bombs left and a free slot; the bomb starts at x 28, 10 below
	 * planeY.
	 */
	private void dropBomb() {
		if (this.cooldown != 0) {
			return;
		}
		if (this.world.bombs == 0) {
			return;
		}

		Sprite sprite = this.findFreeSlot();
		if (sprite == null) {
			return;
		}

		sprite.place(28, this.world.planeY + 10);
		this.cooldown = 1;
		this.world.bombs--;
	}

	private void spawnFloating(int row, int cell) {
		// Spawns about one time in spawnRate: the draw must equal spawnRate / 2, e.g. 2 out of 0
		// to 3 when spawnRate is 4.
		if (this.random.nextInt(this.world.spawnRate) != (this.world.spawnRate >> 1)) {
			return;
		}

		Sprite sprite = findFreeFloating();
		if (sprite == null) {
			return;
		}

		sprite.place(20 + (cell * 10), 65 - (row * 10));
	}

	private void spawnEnemy() {
		Sprite sprite = findFreeFixed();
		if (sprite == null) {
			return;
		}

		sprite.place(120, 5);
	}

	private void updateSlots() {
		Sprite[] slots = this.world.slots;
		this.activeCount = 0;
		for (int i = 0; i < slots.length; i++) {
			Sprite sprite = slots[i];
			if (!sprite.alive) {
				continue;
			}

			this.activeCount++;
			if (sprite.triggered) {
				sprite.advance();
				// Moving left one per tick keeps the explosion on the terrain, which scrolls one
				// unit per tick.
				sprite.x--;
				if (sprite.x < -4) {
					sprite.alive = false;
				}
			}
			else {
				sprite.yFixed += 0x0100;
				// A bomb past y 65 is marked dead, but this pass still tests it against the cell
				// below.
				if (sprite.getY() >= 65) {
					sprite.alive = false;
				}

				int cell = cellIndex(sprite.x);
				int type = this.world.cellAt(cell);
				int surfaceY = rowY(type);
				int cellY = surfaceY;
				if ((type & 0x00F0) != 0) {
					cellY -= 10;
				}

				// On landing the bomb snaps to the cell's screen x, one row above the surface, and
				// becomes an explosion.
				if (cellY <= sprite.getY()) {
					surfaceY -= 10;

					sprite.x = cellScreenX(cell);
					sprite.yFixed = surfaceY << 8;
					sprite.triggered = true;

					// Types 0x30 and 0x40 lift the explosion 5 more and keep the cell; all others,
					// 0x60 after counting a target, become 0xA0 with height kept.
					switch (type & 0x00F0) {
						case 0x0040:
						case 0x0030:
							sprite.yFixed -= 0x0500;
							break;
						case 0x0060:
							this.world.targetsHit++;
						default:
							this.world.setCell(cell, (this.world.cellAt(cell) & 0x000F) | 0x00A0);
					}

					// Score: -1 for 0x10 and 0x50, +2 for 0x20, +1 for 0x70, +5 for 0x60; other
					// types score nothing.
					switch (type & 0x00F0) {
						case 0x0010:
						case 0x0050:
							this.world.score--;
							break;

						case 0x0020:
							this.world.score += 2;
							break;

						case 0x0070:
							this.world.score++;
							break;

						case 0x0060:
							this.world.score += 5;
							break;
					}
				}
			}
		}
	}

	/**
	 * Floating sprites rise one unit and move left two per tick, dying above y 0.
	 */
	private void moveFloating() {
		Sprite[] floating = this.world.floatingSprites;
		for (int i = 0; i < floating.length; i++) {
			Sprite sprite = floating[i];
			if (!sprite.alive) {
				continue;
			}

			sprite.yFixed -= 0x0100;
			sprite.x -= 2;
			if (sprite.getY() < 0) {
				sprite.alive = false;
			}
		}
	}

	/**
	 * Chasing sprites close on planeY by 0x50/256, about 0.31 unit, per tick and move left four,
	 * dying past x -10.
	 */
	private void moveFixed() {
		Sprite[] fixed = this.world.fixedSprites;
		for (int i = 0; i < fixed.length; i++) {
			Sprite sprite = fixed[i];
			if (!sprite.alive) {
				continue;
			}
			if (this.world.planeY < sprite.getY()) {
				sprite.yFixed -= 0x0050;
			}
			else
			if (this.world.planeY > sprite.getY()) {
				sprite.yFixed += 0x0050;
			}
			sprite.x -= 4;

			if (sprite.x < -10) {
				sprite.alive = false;
			}
		}
	}

	/**
	 * Returns the first live floating sprite whose 2x2 box overlaps the plane's box; edges that
	 * only touch do not count.
	 */
	protected Sprite findFloatingCollision() {
		Sprite[] floating = this.world.floatingSprites;

		int x1 = 20;
		int y1 = this.world.planeY + 3;
		int w1 = 20;
		int h1 = 5;

		for (int i = 0; i < floating.length; i++) {
			Sprite p2 = floating[i];
			if (!p2.alive) {
				continue;
			}

			int x2 = p2.x;
			int y2 = p2.getY();
			int w2 = 2;
			int h2 = 2;

			if (x1 + w1 > x2 && y1 + h1 > y2 && x1 < x2 + w2 && y1 < y2 + h2) {
				return p2;
			}
		}
		return null;
	}

	/**
	 * Same overlap test, with a 10x4 box per fixed sprite.
	 */
	protected Sprite findFixedCollision() {
		Sprite[] fixed = this.world.fixedSprites;

		int x1 = 20;
		int y1 = this.world.planeY + 3;
		int w1 = 20;
		int h1 = 5;

		for (int i = 0; i < fixed.length; i++) {
			Sprite p2 = fixed[i];
			if (!p2.alive) {
				continue;
			}

			int x2 = p2.x;
			int y2 = p2.getY();
			int w2 = 10;
			int h2 = 4;

			if (x1 + w1 > x2 && y1 + h1 > y2 && x1 < x2 + w2 && y1 < y2 + h2) {
				return p2;
			}
		}
		return null;
	}

	/**
	 * Any non-negative probe result counts as blocked.
	 */
	protected boolean isPathBlocked(int x, int y, int width, int height) {
		int left = this.probeCell(x, y + height);
		int right = this.probeCell(x + width, y + height);
		return left >= 0 || right >= 0;
	}

	public Scored getWorld() {
		return this.world;
	}

	/**
	 * Resets planeY, state, sprites and bombs; cells, time, score and lives stay.
	 */
	public void reset() {
		this.world.reset();

	}
}
