import javax.microedition.lcdui.Graphics;

/**
 * Level screen: the level's tile map with its objects and the player, the head-up display, the
 * level's clock and its completion.
 */
final class LevelScreen {

    // The level's 14 rows and, below them, the 9-row strip of entry 0, so the map is at least as
    // tall as a 320-pixel view.
    private static final int MAP_ROWS = 23;

    // Updates that one step from a cell to the next takes.
    private static final int STEP_TICKS = 3;

    /**
     * 0 or 1, from the group's low bit; it picks track 89 or 90.
     */
    int musicIndex;

    private TileMap map;

    private Sprite player;

    private int level;

    private String title;

    // Updates run in this level; they stand still behind a dialog and the in-game menu.
    private int ticks;

    private int objectsLeft;

    private int playerCol;
    private int playerRow;

    // Direction of the step under way, and of the direction key held.
    private int moveX;
    private int moveY;
    private int heldX;
    private int heldY;

    private int stepTimer;

    LevelScreen() {
        player = new Sprite(0);
        player.imageId = 88;
    }

    final void loadLevel(int group, int level) {
        this.level = level;
        musicIndex = group & 1;

        // 13 columns, the width of a level.
        map = new TileMap(13, MAP_ROWS);
        map.imageIdA = 78;
        map.imageIdB = 79;
        map.loadMap(level + 8, 0);

        // Object 1 marks the player's start; objects 2 to 5 are to be collected.
        objectsLeft = 0;
        for (int row = 0; row < map.mapRows; row++) {
            for (int col = 0; col < map.mapCols; col++) {
                // The object sits in bits 8 to 11 of a raw cell, the low half of the grid's object
                // byte.
                int object = map.getTileRaw(col, row) >> 8 & 15;
                // With several start marks the last in row order wins; with none the position
                // stays as it was.
                if (object == 1) {
                    playerCol = col;
                    playerRow = row;
                } else if (object > 1) {
                    objectsLeft++;
                }
            }
        }

        // Levels count from 0 but are shown from 1.
        TextFormatter.intArgs[0] = level + 1;
        title = TextFormatter.formatMessage(38);
    }

    final void startLevel() {
        ticks = 0;
        stepTimer = 0;
        moveX = moveY = heldX = heldY = 0;
        // Animation 14 is standing, 15 walking.
        player.setAnimation(14, 0, 2);
        // Bit 4 of settings[4] makes the main menu offer Continue.
        ClawMidlet.settings[4] |= 4;
        ClawMidlet.requestMusic(-1, 89 + musicIndex);
    }

    final void unloadLevel() {
        // Ticks short of a whole second are dropped.
        ClawMidlet.stats[7] += ticks / GameCanvas.fps;
    }

    final void prepare(int percent) {
        // The map and its off-screen buffer are let go so the level map's pictures fit.
        map = null;
        ImageCache.trimCache(percent);
    }

    /**
     * Starts a step one cell in the held direction; tiles 0 to 9 are floor, every other tile and
     * the level's edge block.
     */
    private void startStep() {
        int col = playerCol + heldX;
        int row = playerRow + heldY;

        // The bounds are tested before the tile is read, so the edge blocks without an index
        // error.
        if ((heldX != 0 || heldY != 0) && col >= 0 && col < map.mapCols && row >= 0 && row < map.mapRows && map.getTileIndex(col, row) < 10) {
            // The player takes the new cell at once; paint draws the step from the old cell, and
            // the cell is collected only when the step ends.
            playerCol = col;
            playerRow = row;
            moveX = heldX;
            moveY = heldY;
            stepTimer = STEP_TICKS;
        }
    }

    public final void update(int dt) {
        ticks += dt;

        // The step counts updates, not dt, so a step lasts 3 updates at any frame rate.
        if (stepTimer > 0 && --stepTimer == 0) {
            moveX = 0;
            moveY = 0;

            int raw = map.getTileRaw(playerCol, playerRow);
            if ((raw >> 8 & 15) > 1) {
                // Walking onto an object collects it and clears it from the map.
                map.setTileRaw(playerCol, playerRow, raw & ~0xF00);
                ClawMidlet.stats[6]++;

                if (--objectsLeft == 0) {
                    completeLevel();
                    // Returning here starts no further step after the last object.
                    return;
                }
            }
            // While the key is still held the next step follows with no pause.
            startStep();
        }

        player.setAnimation(stepTimer > 0 ? 15 : 14, 0, 2);
        player.update();

        MenuScreen.updateStars();
        ClawMidlet.menuScreen.updateSparks(playerCol * map.tileWidth - map.viewX, playerRow * map.tileHeight - map.viewY);
    }

    private void completeLevel() {
        int seconds = ticks / GameCanvas.fps;
        // At least 1, so a cleared level never stores 0, which would read as not cleared.
        if (seconds < 1) {
            seconds = 1;
        }

        // A value above 0 marks the level cleared and keeps its best time in seconds.
        if (ClawMidlet.configValues[level] <= 0 || seconds < ClawMidlet.configValues[level]) {
            ClawMidlet.configValues[level] = (short) seconds;
        }

        ClawMidlet.stats[5]++;
        ClawMidlet.requestMusic(-1, 93);
        ClawMidlet.menuScreen.advancePending = true;
        ClawMidlet.dialog.enqueue(4, 3);
    }

    public final void handleKey(int key) {
        switch (key) {
            // Two key codes set each direction; the last key pressed replaces the held direction.
            case 2:
            case 13:
                heldX = 0;
                heldY = -1;
                break;

            case 8:
            case 14:
                heldX = 0;
                heldY = 1;
                break;

            case 4:
            case 15:
                heldX = -1;
                heldY = 0;
                break;

            case 6:
            case 16:
                heldX = 1;
                heldY = 0;
                break;

            case 11:
                // Held keys are cleared so the player does not walk on after leaving the in-game
                // menu.
                handleKeyRelease();
                ClawMidlet.screenMode = 1;
                ClawMidlet.menuScreen.setState(13);
                return;

            default:
                return;
        }

        // During a step the held direction is picked up when the step ends.
        if (stepTimer == 0) {
            startStep();
        }
    }

    public final void handleKeyRelease() {
        heldX = 0;
        // A release ends the walk after the step under way, so a tap still makes one whole step.
        heldY = 0;
    }

    public final void render(Graphics g) {
        paint(g);

        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        int seconds = ticks / GameCanvas.fps;
        TextFormatter.intArgs[0] = seconds / 60;
        TextFormatter.intArgs[1] = seconds % 60;
        MenuScreen.drawText(g, title, 4, 2, 0xFFFFFF, 8);
        MenuScreen.drawText(g, TextFormatter.formatMessage(2), ScreenSize.width - 4, 2, 0xFFFFFF, 0x28);

        MenuScreen.drawSoftKeys(g, -1, 2, 0);
    }

    final void paint(Graphics g) {
        // The player is drawn between its cells while a step is under way, and the view follows.
        int x = playerCol * map.tileWidth - moveX * stepTimer * map.tileWidth / STEP_TICKS;
        int y = playerRow * map.tileHeight - moveY * stepTimer * map.tileHeight / STEP_TICKS;
        // Objects and the player are placed with viewX and viewY, so the map has to be rendered
        // first.
        map.render(g, 0, 0, x + map.tileWidth / 2 - ScreenSize.width / 2, y + map.tileHeight / 2 - ScreenSize.height / 2, ScreenSize.width, ScreenSize.height);

        // Bit 2 of the frame tick, so frames 0 and 1 alternate every 4 ticks.
        int frame = (ClawMidlet.frameTick & 4) >> 2;
        for (int row = 0; row < map.mapRows; row++) {
            for (int col = 0; col < map.mapCols; col++) {
                int object = map.getTileRaw(col, row) >> 8 & 15;
                // Objects 2 to 5 are drawn with animations 6 to 9.
                if (object > 1) {
                    player.drawFrame(g, col * map.tileWidth - map.viewX, row * map.tileHeight - map.viewY, object + 4, frame);
                }
            }
        }

        // Drawn after the objects, so the player is on top.
        player.draw(g, x - map.viewX, y - map.viewY);

        MenuScreen.drawStars(g);
        MenuScreen.drawSparks(g, 0, 0);
    }
}
