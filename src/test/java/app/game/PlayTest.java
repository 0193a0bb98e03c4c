package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameMidlet;
import app.GameScreen;
import app.Phone;
import app.random.SeededRandom;

import org.junit.Test;

public class PlayTest {

	/** Keeps the enemy planes and the flak away, so that only the terrain and the bombs count. */
	private static void clearSky(Level world) {
		for (int i = 0; i < world.fixedSprites.length; i++) {
			world.fixedSprites[i].alive = false;
		}
		for (int i = 0; i < world.floatingSprites.length; i++) {
			world.floatingSprites[i].alive = false;
		}
	}

	private static int findTarget(Level world) {
		for (int i = 0; i < world.cells.length; i++) {
			if ((world.cellAt(i) & 0xF0) == 0x60) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void bombsDroppedOverTheMapHitATarget() {
		GameLogic logic = new GameLogic();
		logic.newWorld(0);
		logic.startLevel(0);
		Level world = (Level) logic.getWorld();
		int target = findTarget(world);
		int score = -1;
		while (world.targetsHit == 0 && world.getState() == 0) {
			clearSky(world);
			// A bomb falls onto its target while the terrain scrolls three cells on
			logic.mode = logic.cellIndex(28) + 3 == target ? 3 : 0;
			// The score is taken at the first drop, so the hit must add exactly 5 to it.
			if (logic.mode == 3 && score < 0) {
				score = world.getScore();
			}
			logic.update();
		}
		assertEquals(0, world.getState());
		assertEquals(1, world.targetsHit);
		assertEquals(score + 5, world.getScore());
		// A hit cell reads 0xA1 in its low byte.
		assertEquals(0xA1, world.cellAt(target) & 0xFF);
	}

	@Test
	public void spawnDrawsStayBelowTheRate() {
		SeededRandom random = new SeededRandom(1);
		for (int i = 0; i < 100; i++) {
			int value = random.nextInt(2);
			assertTrue(value >= 0 && value < 2);
		}
	}

	@Test
	public void roundFlowFollowsTheState() {
		Phone.start();
		// A null midlet works here because step() never reaches it. Only start and stop do.
		GameScreen screen = new GameScreen(null);
		GameLogic logic = screen.logic;
		logic.newWorld(0);
		logic.startLevel(0);
		Level world = screen.world();
		int lives = world.getLives();

		// Diving into the ground costs a life; reset puts the plane back at the top with every bomb
		logic.mode = 3;
		logic.update();
		logic.mode = 2;
		int message;
		do {
			clearSky(world);
			message = screen.step();
		} while (message < 0);
		assertEquals(GameMidlet.LIFE_LOST, message);
		assertEquals(lives - 1, world.getLives());
		assertEquals(0, world.getState());
		assertEquals(5, world.getPlaneY());
		assertEquals(30, world.getBombs());

		// Using up the bombs
		logic.mode = 3;
		do {
			clearSky(world);
			logic.update();
		} while (world.getState() == 0);
		// Running out of bombs gives state 3 and costs a life. step() is not used here, so reset
		// is called directly.
		assertEquals(3, world.getState());
		assertEquals(lives - 2, world.getLives());
		logic.reset();

		// All targets hit: the next map, and after the last one the game is won
		world.targetsHit = world.targetCount;
		logic.mode = 0;
		assertEquals(GameMidlet.LEVEL_DONE, screen.step());
		assertEquals(1, world.getMap());
		assertEquals(0, world.getTime());
		logic.startLevel(LevelData.offsets.length - 1);
		world.targetsHit = world.targetCount;
		assertEquals(GameMidlet.WON, screen.step());

		// Lives below 0 end the game
		logic.startLevel(0);
		// With 0 lives, the next loss brings lives to -1 and ends the game.
		world.lives = 0;
		logic.mode = 2;
		do {
			clearSky(world);
			message = screen.step();
		} while (message < 0);
		assertEquals(GameMidlet.GAME_OVER, message);
		assertEquals(-1, world.getLives());
	}
}
