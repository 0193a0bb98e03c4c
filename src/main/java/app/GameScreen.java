/*
 * Draws the play field and drives play. While the canvas is visible, a Timer calls step every 60
 * ms; step advances GameLogic and turns the world's state into a round message, and the canvas
 * then repaints. A non-negative message stops the timer and goes to the midlet's roundOver. Held
 * keys set logic.mode, and paint reads the Level from world() together with the midlet's images
 * and strings.
 */
package app;

import app.game.GameLogic;
import app.game.Level;
import app.game.LevelData;
import app.game.Sprite;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
	extends Canvas {

	// Picture ids in images.bin
	public static final int CELL_IMAGES = 3; // plus the cell's kind (its high four bits)
	public static final int PLANE_IMAGE = 14;
	public static final int BOMB_IMAGE = 15;
	public static final int EXPLOSION_IMAGES = 16; // plus the explosion's steps
	public static final int FLAK_IMAGE = 20;
	public static final int ENEMY_IMAGE = 21;

	public static final int FIELD_HEIGHT = 80;
	public static final int TICK = 60;

	public final GameLogic logic = new GameLogic();
	private GameMidlet midlet;
	private Timer timer;

	public GameScreen(GameMidlet midlet) {
		this.midlet = midlet;
	}

	public Level world() {
		return (Level) this.logic.getWorld();
	}

	/**
	 * Runs one tick of play and the round flow after it.
	 * 
	 * @return the string index of the message the round ended with, or -1
	 *         while play goes on
	 */
	public int step() {
		this.logic.update();
		Level world = this.world();
		switch (world.getState()) {
			case 2:
				// With four maps, finishing map 3 fails this test and returns WON.
				if (world.getMap() + 1 < LevelData.offsets.length) {
					this.logic.startLevel(world.getMap() + 1);
					return GameMidlet.LEVEL_DONE;
				}
				return GameMidlet.WON;
			case 1:
			case 3:
				// States 1 and 3 cost a life. reset runs only when the game goes on, so the world
				// keeps its final score for roundOver.
				if (world.isGameOver() != 0) {
					return GameMidlet.GAME_OVER;
				}
				this.logic.reset();
				return GameMidlet.LIFE_LOST;
		}
		return -1;
	}

	/**
	 * Does nothing while a timer is running, so repeated showNotify calls never stack timers.
	 */
	public void start() {
		if (this.timer == null) {
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				public void run() {
					int message = GameScreen.this.step();
					GameScreen.this.repaint();
					if (message >= 0) {
						// Stopping first keeps the timer from stepping while the alert or menu is
						// up.
						GameScreen.this.stop();
						GameScreen.this.midlet.roundOver(message);
					}
				}
			}, TICK, TICK);
			this.midlet.light(true);
		}
	}

	/**
	 * A cancelled Timer cannot be restarted, so start always makes a new one.
	 */
	public void stop() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
			this.midlet.light(false);
		}
	}

	/**
	 * Alerts and menus hide the canvas and stop play; coming back to the canvas restarts it.
	 */
	protected void showNotify() {
		this.start();
	}

	protected void hideNotify() {
		this.stop();
	}

	protected void keyPressed(int keyCode) {
		switch (this.getGameAction(keyCode)) {
			case UP:
				this.logic.mode = 1;
				break;
			case DOWN:
				this.logic.mode = 2;
				break;
			case FIRE:
				this.logic.mode = 3;
				break;
		}
	}

	/**
	 * Releasing any key goes back to mode 0; keys other than UP, DOWN and FIRE leave the mode as
	 * it was.
	 */
	protected void keyReleased(int keyCode) {
		this.logic.mode = 0;
	}

	private void draw(Graphics g, Sprite[] sprites, Image image) {
		for (int i = 0; i < sprites.length; i++) {
			Sprite sprite = sprites[i];
			if (sprite.alive) {
				g.drawImage(image, sprite.x, sprite.getY(), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected void paint(Graphics g) {
		Image[] images = this.midlet.images.images;
		String[] strings = this.midlet.strings;
		Level world = this.world();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0x80FFFF);
		g.fillRect(0, 0, this.getWidth(), FIELD_HEIGHT);

		// Terrain: cell i stands at x = (i + 1) * 10 - time + 20
		int time = world.getTime();
		// Cell time / 10 - 3 is drawn at x = -(time % 10), and each following cell 10 pixels
		// further on; at time 37 the row starts with cell 0 at x = -7.
		for (int i = time / 10 - 3, x = -(time % 10); x < this.getWidth(); i++, x += 10) {
			int cell = world.cellAt(i);
			// The low four bits are the height: height 2 gives y = 45, with ground tiles at 45, 55
			// and 65.
			int y = 65 - (cell & 0x0F) * 10;
			for (int groundY = y; groundY < FIELD_HEIGHT; groundY += 10) {
				g.drawImage(images[CELL_IMAGES], x, groundY, Graphics.TOP | Graphics.LEFT);
			}
			int kind = cell >> 4 & 0x0F;
			if (kind != 0) {
				g.drawImage(images[CELL_IMAGES + kind], x, y, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (kind == 6) {
				g.drawImage(images[images.length - 1], x + 5, y - 10, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}

		g.drawImage(images[PLANE_IMAGE], 20, world.getPlaneY(), Graphics.TOP | Graphics.LEFT);
		Sprite[] slots = world.getSlots();
		for (int i = 0; i < slots.length; i++) {
			Sprite sprite = slots[i];
			// Triggered slots show the explosion picture for their step, centred on the sprite;
			// the other slots show the bomb.
			if (sprite.alive && sprite.triggered) {
				g.drawImage(images[EXPLOSION_IMAGES + sprite.steps], sprite.x + 5, sprite.getY() + 5, Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (sprite.alive) {
				g.drawImage(images[BOMB_IMAGE], sprite.x, sprite.getY(), Graphics.TOP | Graphics.LEFT);
			}
		}
		this.draw(g, world.getFloatingSprites(), images[FLAK_IMAGE]);
		this.draw(g, world.getFixedSprites(), images[ENEMY_IMAGE]);

		g.setColor(0x000000);
		int lineHeight = g.getFont().getHeight();
		g.drawString(strings[GameMidlet.SCORE] + ": " + world.getScore(), 2, FIELD_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(strings[GameMidlet.LIVES] + ": " + world.getLives(), 2, FIELD_HEIGHT + 2 + lineHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(strings[GameMidlet.BOMBS] + ": " + world.getBombs(), 2, FIELD_HEIGHT + 2 + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
	}
}
