/*
 * Holds one level's state, which GameLogic reads and writes through protected fields: a circular
 * strip of cell bytes whose low nibble is surface height and high nibble the type, three pools of
 * reusable sprites, and counters for bombs, lives, score, time and targets. The difficulty given
 * at construction fixes pool sizes, bomb supply, lives and spawn rate.
 */
package app.game;

import app.events.Scored;

public class Level
    implements Scored {
  protected Sprite[] slots = null;
  protected Sprite[] floatingSprites = null;
  protected Sprite[] fixedSprites = null;
  protected byte[] cells;
  protected int targetCount;
  protected int lives;
  /**
   * Set by GameLogic: 0 running, 1 crashed, 2 all targets hit, 3 out of bombs.
   */
  protected int state;
  protected int gameOver;
  protected int score;
  protected int hitBy = 0;
  protected int targetsHit = 0;
  protected int planeY = 0;
  protected int time = 0;
  protected int maxBombs = 0;
  protected int bombs = 0;
  protected int difficulty = 0;
  protected int spawnRate = 0;
  protected int map = 0;

  @Override
  public int getScore() {
    return this.score;
  }

  public int getBombs() {
    return this.bombs;
  }

  public int getTime() {
    return this.time;
  }

  public int getPlaneY() {
    return this.planeY;
  }

  /**
   * Clears and collects the old cells before decoding the new ones, then counts 0x60 cells as
   * targets and zeroes time and targetsHit.
   */
  protected void loadLevel(int map) {
    this.time = 0;
    this.map = map;

    // Discard old cells
    this.cells = null;
    System.gc();

    // Load level
    this.cells = LevelData.decodeLevel(map);
    this.targetCount = 0;
    this.targetsHit = 0;
    for (int i = 0; i < this.cells.length; i++) {
      if ((this.cells[i] & 0x00F0) == 0x0060) {
        this.targetCount++;
      }
    }
  }

  /**
   * Wraps only once, so positions from -length to 2*length-1 are valid; with 100 cells, 105 reads
   * cell 5 and -1 reads cell 99. Bytes come back sign-extended, so callers mask before comparing.
   */
  public int cellAt(int position) {
    if (position >= this.cells.length) {
      position -= this.cells.length;
    } else if (position < 0) {
      position += this.cells.length;
    }
    return this.cells[position];
  }

  public void setCell(int position, int type) {
    if (position >= this.cells.length) {
      position -= this.cells.length;
    } else if (position < 0) {
      position += this.cells.length;
    }
    // Replaces the high nibble and keeps the height: 0x63 set to 0xA0 gives 0xA3.
    this.cells[position] = (byte)(this.cells[position] & 0x0F | type);
  }

  /**
   * Refills bombs and kills every pooled sprite; the pools themselves are reused.
   */
  protected void clearSprites() {
    this.bombs = this.maxBombs;
    for (int i = 0; i < this.slots.length; i++) {
      this.slots[i].alive = false;
    }
    for (int i = 0; i < this.fixedSprites.length; i++) {
      this.fixedSprites[i].alive = false;
    }
    for (int i = 0; i < this.floatingSprites.length; i++) {
      this.floatingSprites[i].alive = false;
    }
  }

  public Sprite[] getSlots() {
    return this.slots;
  }

  public Sprite[] getFloatingSprites() {
    return this.floatingSprites;
  }

  public Sprite[] getFixedSprites() {
    return this.fixedSprites;
  }

  /**
   * A difficulty outside 0 to 2 leaves every count zero, giving empty pools and no bombs.
   */
  public Level(int difficulty, int map) {
    this.difficulty = difficulty;

    // Create level
    this.planeY = 0x05;
    this.gameOver = 0;
    this.state = 0;
    this.score = 0;

    // Load level config
    int fixedCount = 0;
    int floatingCount = 0;
    switch (difficulty) {
      case 0:
        fixedCount = 10;
        this.maxBombs = 30;
        floatingCount = 10;
        this.lives = 4;
        this.spawnRate = 4;
        break;

      case 1:
        fixedCount = 10;
        this.maxBombs = 40;
        floatingCount = 10;
        this.lives = 3;
        this.spawnRate = 3;
        break;

      case 2:
        fixedCount = 10;
        this.maxBombs = 50;
        floatingCount = 10;
        this.lives = 3;
        this.spawnRate = 2;
        break;
    }

    // Create sprite fields
    this.slots = new Sprite[this.maxBombs];
    for (int i = 0; i < this.slots.length; i++) {
      this.slots[i] = new Sprite();
    }
    this.fixedSprites = new Sprite[fixedCount];
    for (int i = 0; i < this.fixedSprites.length; i++) {
      this.fixedSprites[i] = new Sprite();
    }
    this.floatingSprites = new Sprite[floatingCount];
    for (int i = 0; i < this.floatingSprites.length; i++) {
      this.floatingSprites[i] = new Sprite();
    }

    // Reset
    this.loadLevel(map);
    this.clearSprites();
  }

  protected void reset() {
    this.planeY = 0x05;
    this.state = 0;
    this.clearSprites();
  }

  public int getLives() {
    return this.lives;
  }

  public int isGameOver() {
    return this.gameOver;
  }

  public int getState() {
    return this.state;
  }

  public int getMap() {
    return this.map;
  }
}
