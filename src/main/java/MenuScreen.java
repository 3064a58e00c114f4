/*
 * Runs a menu front end as a state machine. setState sets up each state's items, soft keys and
 * panel animation, handleKey routes key actions by the current state, update advances timed
 * effects and acts on confirmation answers, and render draws the active state. State 3 is a level
 * map: node coordinates come from an archive entry, a cursor steps between neighbouring nodes by
 * direction scoring, and a small picture of the selected level's cell grid is drawn inside
 * computed bounds. Static arrays animate sparks and falling stars in 8.8 fixed point, and
 * ClawMidlet.settings and configValues hold the progress that is read and written here.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen {

    // Key sequence that unlocks every level when typed in order.
    private static int[] keySequence = {1, 2, 3, 6, 9, 8, 7, 4};

    /**
     * Count of keySequence entries matched so far; it is static, so progress is shared by every
     * instance.
     */
    private static int keySequenceIndex = 0;

    /**
     * Phase counter that grows by 70 on each updateStars call and feeds the sine for the stars'
     * sideways sway.
     */
    private static int tick;

    /**
     * Pairs of x, y offsets read from archive entry 0x41, indexed by frameIndex * 2, that place
     * each menu picture inside frame image 67.
     */
    private byte[] frameOffsets;

    /**
     * Picture shown on the main menu; it only jumps to the selected item's frame once fillPercent
     * has reached 20.
     */
    private int frameIndex = 0;
    /**
     * Transition amount that moves in steps of 5 between 0 and 20; render turns it into spaced
     * scanlines over the picture.
     */
    private int fillPercent;

    // Triplets of label string id, target state and picture frame; -2 ends a menu.
    private static byte[] itemTable = new byte[]{19, 3, 0, 20, 11, 0, 21, 4, 1, 22, 5, 2, 23, 6, 3, 24, 10, 4, -2, 25, -1, 0, 26, 4, 0, 22, 5, 0, 27, 12, 0, -2};

    // Groups of label string id, visible flag, sprite set and frame.
    private byte[] slotTable = new byte[]{
        0x3E, 1, 8, 0,
        0x3E, 1, 9, 1,
        0x3C, 1, 6, 0,
        0x3C, 1, 6, 1,
        0x3C, 1, 7, 0,
        0x3C, 1, 7, 1
    };

    /**
     * Offset into slotTable of the first group whose label id matches the current page, or -1.
     * Render draws matchCount groups in a row from this offset, so matching groups must sit next
     * to each other in slotTable.
     */
    private int firstMatchIndex;
    private int matchCount;

    /**
     * One x, y pair per map node, so node i is at 2i and 2i + 1; decoded from big-endian bytes of
     * archive entry 0x42.
     */
    private short[] nodePositions;

    /**
     * Holds archive entry levelIndex + 8: two header bytes, then 13 by 14 cells of two bytes each
     * (2 + 364 = 366). computeCellBounds overwrites the first byte of each cell with a tile class.
     */
    private byte[] cellGrid;
    /**
     * minX, maxX, minY, maxY of the cells that are not class 3, in cell units.
     */
    private byte[] cellBounds;

    /**
     * Map camera point, which eases toward the selected node; the marker sprite is drawn at this
     * point.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Number of map nodes drawn. It starts at 0 on entering the map and grows by one per update,
     * so nodes appear one per frame; any direction key sets it to 48 so all appear at once.
     */
    private int visibleCount;

    /**
     * Selected level on the map, 0 to 47; mirrored in ClawMidlet.settings[2].
     */
    int cursorIndex;

    /**
     * Text shown under the map for the selected level, refreshed by computeCellBounds.
     */
    private static String subtitle;
    private static String title;

    /**
     * One shared sprite set created by the constructor; the static drawing helpers use it, so an
     * instance must exist before they are called.
     */
    private static Sprite sprites;

    // Five values per star: x, y (8.8 fixed point), fall speed, sway frequency, sway amplitude.
    private static int[] starState = new int[100];
    // Seven values per spark: x, y (8.8 fixed point), dx, dy, timer, phase, sprite set.
    private static int[] sparkState = new int[28];

    /**
     * Frame index of the soft key icon in sprite set 2; -1 hides the key. setState clears both and
     * each case sets its own.
     */
    private int leftSoftKey;
    private int rightSoftKey;

    /**
     * In states 4 and 6, pairs of heading and body text, so page n uses entries 2n and 2n + 1.
     */
    private String labels[];

    /**
     * Number of heading and body pairs in labels.
     */
    private int labelCount;

    /**
     * Number of ids in menuItems; menuItems has room for 10.
     */
    private int itemCount;

    /**
     * Index into menuItems; in states 2 and 13 it also picks the triplet at tableStart +
     * selectedItem * 3.
     */
    private int selectedItem;

    /**
     * Current page of labels, wrapped by cycleLabel.
     */
    private int selectedLabel;

    /**
     * Selection restored when state 2 or 13 is entered again; it is cleared once used.
     */
    int savedSelection;

    /**
     * Uptime of the last key press on the main menu, used for the idle timeout in update.
     */
    private int lastActionTime;

    /**
     * Line height taken from listPanel, used for every menu row and label spacing.
     */
    private int rowHeight;

    /**
     * When set, render paints the level screen instead of the menu background and the back key
     * returns to the in-level menu, state 13.
     */
    boolean inLevel;

    /**
     * Set by other code; the next full entry into state 3 moves the cursor to the following level
     * if it is unlocked, then saves.
     */
    boolean advancePending;
    /**
     * Current state. setState assigns it only after its setup runs, so the setup code can still
     * see the previous state.
     */
    private int state;

    /**
     * String ids of the shown items, or language indices in state 14.
     */
    private int[] menuItems;

    /**
     * Index of the target-state byte of the current menu's first triplet; the label id is one
     * before it and the picture frame one after.
     */
    private int tableStart;

    /**
     * Animated panel used for menu frames and for page body text.
     */
    private TextScroller listPanel;

    /**
     * Panel that holds the page heading in states 4 and 6.
     */
    private TextScroller detailPanel;

    /**
     * Allocates buffers and picks the first state: with more than one language and none chosen yet
     * (settings[1] == -1) it opens the language list, state 14, otherwise prompt state 9. Tables
     * and animations are loaded before setState so the chosen state's setup finds them ready.
     */
    MenuScreen() {
        labels = new String[20];
        cellGrid = new byte[366];
        cellBounds = new byte[4];
        menuItems = new int[10];

        if (ScreenSize.labels.length > 1) {
            state = (ClawMidlet.settings[1] == -1) ? 14 : 9;
        } else {
            state = 9;
        }
        listPanel = new TextScroller();
        detailPanel = new TextScroller();
        rowHeight = listPanel.lineHeight;

        sprites = new Sprite(0);
        sprites.imageId = 88;

        frameOffsets = new byte[10];

        ResourceArchive.readEntry(0x41, frameOffsets, 0, 0, 0);
        byte[] nodeData = ResourceArchive.readEntry(0x42, null, 0, 0, 0);

        int totalBytes = ResourceArchive.getEntrySize(0x42);

        nodePositions = new short[totalBytes / 2];

        for (int i = 0; i < totalBytes / 2; i++) {
            // Masking each byte with 0xFF stops sign extension; for example bytes 0x01 and 0x2C
            // give 256 + 44 = 300.
            nodePositions[i] = (short) (((nodeData[i << 1] & 0xFF) << 8) + (nodeData[(i << 1) + 1] & 0xFF));
        }

        initSparks();

        // Every star starts with speed 0, so this first call sends all of them to the respawn
        // branch; the loop then spreads their y over the screen so they do not all start at the
        // top.
        updateStars();
        for (int i = 0; i < 20; i++) {
            starState[(i * 5) + 1] = TextFormatter.randomInt(0, ScreenSize.height) << 8;
        }

        // At this point state already equals the chosen value, so any setup check on the previous
        // state compares against that same value.
        setState(state);
    }

    /**
     * Fills menuItems from itemTable triplets up to the -2 marker. Kind 1 reads the in-level menu
     * at offset 19. Otherwise it reads the main menu, and when bit 4 of settings[4] is clear it
     * skips the first triplet and sends item 20 to state 3 instead of 11; itemTable is static, so
     * 11 is written back on every call first.
     */
    private void loadItems(int kind) {
        int offsets = 0;

        if (kind == 1) {
            offsets = 19;
        } else {
            itemTable[4] = 11;
            if ((ClawMidlet.settings[4] & 4) == 0) {
                offsets = 3;
                itemTable[4] = 3;
            }
        }

        // Points at the target-state byte of the first triplet, for example 1 for the main menu, 4
        // when the first triplet is skipped and 20 in a level.
        tableStart = offsets + 1;
        itemCount = 0;

        // Only label ids are copied; with bit 4 set the main menu gives ids 19 to 24, so itemCount
        // is 6.
        while (itemTable[offsets] != -2) {
            menuItems[itemCount++] = itemTable[offsets];
            offsets += 3;
        }
    }

    /**
     * Adding itemCount keeps the sum positive for delta -1: with 3 items, 0 - 1 wraps to (0 + 3 -
     * 1) % 3 = 2. Nothing moves while the list is empty.
     */
    private void moveSelection(int delta) {
        if (itemCount > 0) {
            selectedItem = (selectedItem + itemCount + delta) % itemCount;
        }
    }

    /**
     * Fills labels with heading and body pairs, then shows page 0. Type 4 loads six pages from
     * string ids 52 to 63. Any other type loads two pages: a version page and a stats page with
     * the play time split into hours, minutes and seconds.
     */
    private void buildLabels(int menuType) {
        // The panel jumps to a point at the bottom centre, so the animation started by cycleLabel
        // grows it out from there.
        listPanel.animateTo(ScreenSize.width / 2, ScreenSize.height - 20, 0, 0, 0);

        if (menuType == 4) {
            labelCount = 6;
            for (int j = 52; j < 64; j++) {
                labels[j - 52] = ResourceArchive.getString(j);
            }
        } else {
            labelCount = 2;
            labels[0] = ResourceArchive.getString(65);
            TextFormatter.stringArgs[0] = ClawMidlet.appVersion;
            labels[1] = TextFormatter.formatMessage(66);
            labels[2] = ResourceArchive.getString(67);
            int elapsed = ClawMidlet.stats[7];
            // For example 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
            TextFormatter.intArgs[0] = elapsed / 3600;
            TextFormatter.intArgs[1] = (elapsed % 3600) / 60;
            TextFormatter.intArgs[2] = elapsed % 60;
            TextFormatter.intArgs[3] = ClawMidlet.stats[5];
            TextFormatter.intArgs[4] = ClawMidlet.stats[6];
            labels[3] = TextFormatter.formatMessage(68);
        }
        selectedLabel = 0;
        cycleLabel(0);
    }

    /**
     * Wraps the page, lays out the heading, then the body panel. Content is inset 12 px on each
     * side, and the heading takes 1.25 rows, so a 16 px row gives 20 px. The page number is
     * appended, so page 2 of 6 shows the heading followed by 2/6.
     */
    private void cycleLabel(int delta) {
        selectedLabel = (selectedLabel + delta + labelCount) % labelCount;
        int top = ScreenSize.height / 5;
        int width = ScreenSize.width;

        int h = ScreenSize.height - top - 20;

        listPanel.animateTo(0, top, width, h, 3);

        top += 12;
        width -= 24;

        String heading = labels[selectedLabel << 1];

        if (heading != null) {
            int headHeight = rowHeight + (rowHeight / 4);
            heading = heading + (selectedLabel + 1) + "/" + labelCount;

            detailPanel.layout(heading, 12, top, width, headHeight, 8);
            top += headHeight;
            h -= headHeight;
        }
        firstMatchIndex = -1;
        matchCount = 0;
        // Only state 4 looks up icon groups, matching slotTable label ids against the heading's
        // string id (page 0 matches 52). If any match, 23 px are reserved above the body for the
        // icon row.
        if (state == 4) {
            int code = (selectedLabel << 1) + 52;
            for (int j = 0; j < slotTable.length; j += 4) {
                if (slotTable[j] == code) {
                    if (firstMatchIndex == -1) {
                        firstMatchIndex = j;
                    }
                    matchCount++;
                }
            }

            if (firstMatchIndex != -1) {
                int iconRegionHeight = 23;
                top += iconRegionHeight;
                h -= iconRegionHeight;
            }
        }

        // The body gets what is left after the heading and icons, less 24 px for the bottom
        // margin.
        listPanel.layout(labels[1 + (selectedLabel << 1)], 12, top, width, h - 24, 12);
    }

    /**
     * Scores how well the edge from node from to node to matches the pressed direction, where
     * lower is better. 1000000 means unusable: the target is outside 0 to 47, or it lies on the
     * wrong side of an axis the key points along. The edge is scaled to length 100 and subtracted
     * from the key vector times 100; for key (1, 0) and an edge (30, 40) of length 50 that gives
     * (60, 80) and a difference of (40, -80).
     */
    private int directionScore(int dx, int dy, int from, int to) {
        if (to < 0 || to >= 48) {
            return 1000000;
        }
        short x1 = nodePositions[from << 1];
        short y1 = nodePositions[(from << 1) + 1];
        short x2 = nodePositions[to << 1];
        short y2 = nodePositions[(to << 1) + 1];
        int ex = x2 - x1;
        int ey = y2 - y1;

        if (dx < 0 && ex > 0 || dx > 0 && ex < 0 || dy < 0 && ey > 0 || dy > 0 && ey < 0) {
            return 1000000;
        }
        int len = TextFormatter.fixedSqrt(ex * ex + ey * ey);

        int nx = (ex * 100) / len;
        int ny = (ey * 100) / len;

        int px = dx * 100 - nx;
        int py = dy * 100 - ny;

        return TextFormatter.fixedSqrt(px * px + py * py);
    }

    /**
     * Moves the map cursor and eases the camera. A direction key (dy or dx not zero) only
     * considers the previous and next level, since levels form a single path. A tie or an unusable
     * previous level goes forward. Going forward into a locked level, one with a negative
     * configValues entry, queues dialog 1 instead of moving.
     */
    private void stepCursor(int advance, int dy, int dx) {
        int oldIndex = cursorIndex;

        if (dy != 0 || dx != 0) {
            int p1 = directionScore(dx, dy, cursorIndex, cursorIndex - 1);
            int p2 = directionScore(dx, dy, cursorIndex, cursorIndex + 1);

            // When both neighbours score 1000000 the cursor stays put, but the index is still
            // saved and all nodes are revealed below.
            if (p1 != 1000000 || p2 != 1000000) {
                if (p1 < p2) {
                    cursorIndex--;
                } else {
                    if (ClawMidlet.configValues[cursorIndex + 1] < 0) {
                        ClawMidlet.dialog.enqueue(1, 0);
                    } else {
                        cursorIndex++;
                    }
                }
            }

            ClawMidlet.settings[2] = cursorIndex;
            visibleCount = 48;
        }

        // The level file is reread only when the selection actually changed.
        if (oldIndex != cursorIndex) {
            computeCellBounds(cellGrid, cellBounds, 0, cursorIndex);
        }

        // Called with advance 1 from update once per frame. Each call moves a third of the
        // remaining distance and snaps once that third rounds to 0. From 0 toward 100 the camera
        // goes to 33, then 55, then 70, and so on.
        if (advance > 0) {
            short targetX = nodePositions[cursorIndex << 1];
            short targetY = nodePositions[(cursorIndex << 1) + 1];

            int dx2 = (targetX - scrollX) / 3;
            int dy2 = (targetY - scrollY) / 3;

            if (dx2 == 0) {
                scrollX = targetX;
            } else {
                scrollX += dx2;
            }
            if (dy2 == 0) {
                scrollY = targetY;
            } else {
                scrollY += dy2;
            }

            visibleCount++;
        }
    }

    /**
     * Loads the level's cell file and turns each cell's first byte into a tile class. A nonzero
     * low nibble of the second byte gives that nibble + 3. Otherwise values 36 to 39 give 1, 15
     * and up give 3, 10 to 14 give 2, 7 to 9 give 1 and the rest give 0. For example 12 gives 2
     * and a nibble of 2 gives 5. Cells of class 3 are left out of the bounds.
     */
    private static void computeCellBounds(byte[] into, byte[] bounds, int dummy, int levelIndex) {
        ResourceArchive.readEntry(levelIndex + 8, into, 0, 0, 0);

        byte minX = 13;
        byte maxX = 0;
        byte minY = 14;
        byte maxY = 0;

        // Cell data starts after the two header bytes, and each cell takes two bytes.
        int p = 2;
        for (byte y = 0; y < 14; y = (byte) (y + 1)) {
            for (byte x = 0; x < 13; x = (byte) (x + 1)) {
                byte val = into[p];
                int extra = into[p + 1] & 0x0F;
                int diff;
                if (extra > 0) {
                    diff = extra + 3;
                } else if (val < 36 || val > 39) {
                    if (val >= 15) {
                        diff = 3;
                    } else if (val >= 10) {
                        diff = 2;
                    } else if (val >= 7) {
                        diff = 1;
                    } else {
                        diff = 0;
                    }
                } else {
                    diff = 1;
                }
                into[p] = (byte) diff;

                if (diff != 3) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
                p += 2;
            }
        }

        bounds[0] = minX;
        bounds[1] = maxX;
        bounds[2] = minY;
        bounds[3] = maxY;

        // The subtitle defaults to string 36. A positive level value is formatted with string 37
        // as minutes and seconds of its remainder modulo 3600; for example 4000 leaves 400, shown
        // as 6 and 40.
        subtitle = ResourceArchive.getString(36);

        if (ClawMidlet.configValues[levelIndex] > 0) {
            int secondsRemaining = ClawMidlet.configValues[levelIndex] % 3600;
            TextFormatter.intArgs[0] = secondsRemaining / 60;
            TextFormatter.intArgs[1] = secondsRemaining % 60;
            subtitle = TextFormatter.formatMessage(37);
        }

        // The title shows the level number counting from 1.
        TextFormatter.intArgs[0] = levelIndex + 1;
        title = TextFormatter.formatMessage(38);
    }

    /**
     * Runs the setup for newState and then records it. The previous state is still in state while
     * a case runs, which cases 3 and 5 rely on. States without a case only get their soft keys
     * hidden.
     */
    final void setState(int newState) {
        rightSoftKey = -1;
        leftSoftKey = -1;

        switch (newState) {
            case 0:
                // State 1 has no setup of its own. The return below skips the final assignment, so
                // the state stays 1 after the two dialogs are queued.
                setState(1);
                ClawMidlet.dialog.enqueue(3, 0x31);
                ClawMidlet.dialog.enqueue(3, 0x32);
                return;

            case 2:
                loadItems(0);
                listPanel.animateTo(ScreenSize.width / 2, ScreenSize.height - 20, 0, 0, 3);
                leftSoftKey = 0;
                rightSoftKey = 3;
                selectedItem = savedSelection;
                savedSelection = 0;
                // Restarts the 10 second idle timer that update checks.
                lastActionTime = ClawMidlet.uptimeMillis;
                break;

            case 3:
                initSparks();

                // Coming from the main menu only starts action 0 here; all other entries rebuild
                // the map.
                if (state == 2) {
                    ClawMidlet.dialog.beginAction(0);
                } else {
                    // The camera starts off screen at the top left, so it glides onto the cursor
                    // while nodes appear one per frame.
                    scrollX = -ScreenSize.width;
                    scrollY = -ScreenSize.height;
                    visibleCount = 0;

                    // Levels come in four groups of 12. Once a group has at least 4 levels with
                    // positive values, a locked next group (first level negative) has all 12
                    // values set to 0 and a notice is queued. For the last group, a one-time flag
                    // in settings[5] gates message 0x33 instead.
                    for (int group = 0; group < 4; group++) {
                        int start = group * 12;
                        int count = 0;
                        for (int g = 0; g < 12; g++) {
                            if (ClawMidlet.configValues[start + g] > 0) {
                                count++;
                            }
                        }
                        if (count >= 4) {
                            if (group == 3) {
                                if (ClawMidlet.settings[5] == 0) {
                                    ClawMidlet.settings[5] = 1;
                                    ClawMidlet.dialog.enqueue(3, 0x33);
                                }
                            } else if (ClawMidlet.configValues[(group + 1) * 12] < 0) {
                                for (int k = 0; k < 12; k++) {
                                    ClawMidlet.configValues[(group + 1) * 12 + k] = 0;
                                }
                                ClawMidlet.dialog.enqueue(1, 1);
                            }
                        }
                    }

                    if (advancePending) {
                        advancePending = false;
                        // Moves ahead only when the next level exists and is not locked, then
                        // persists the cursor.
                        if (cursorIndex + 1 < 48) {
                            if (ClawMidlet.configValues[cursorIndex + 1] >= 0) {
                                cursorIndex++;
                            }
                        }

                        ClawMidlet.settings[2] = cursorIndex;
                        ClawMidlet.saveConfig();
                    } else {
                        cursorIndex = ClawMidlet.settings[2];
                    }
                    ClawMidlet.levelScreen.prepare(2);

                    // Images 74 to 77 are the four map quarters; each uses variant 1 while its
                    // group's first level is locked.
                    for (int g = 0; g < 4; g++) {
                        ImageCache.setVariant(g + 74, ClawMidlet.configValues[g * 12] < 0 ? 1 : 0);
                    }

                    computeCellBounds(cellGrid, cellBounds, 0, cursorIndex);
                }
                break;

            case 4:
            case 6:
                buildLabels(newState);
                rightSoftKey = 3;
                break;

            case 5:
                itemCount = 0;

                // The language item appears only when there is more than one language.
                if (ScreenSize.labels.length > 1) {
                    menuItems[itemCount++] = 28;
                }

                // Item 29 or 30 follows the music setting, which is taken to be 0 or 1.
                menuItems[itemCount++] = 29 + ClawMidlet.settings[0];

                menuItems[itemCount++] = 31;
                // The last item is selected by default, but coming from the language list selects
                // the first.
                selectedItem = itemCount - 1;

                if (state == 14) {
                    selectedItem = 0;
                }

                leftSoftKey = 0;
                rightSoftKey = 3;

                // With a 16 px row, rows are 20 px, so three items give a panel of 3 * 20 + 24 =
                // 84 px that sits just above the 20 px bottom margin.
                int rowHeight = this.rowHeight + 4;

                int h = rowHeight * itemCount + 24;
                int startHeight = ScreenSize.height - 20 - h;

                listPanel.startAnimation(ScreenSize.width / 2, ScreenSize.height - 20, 0, 0, 0, startHeight, ScreenSize.width, h, 3);

                break;

            case 9:
            case 10:
            case 11:
            case 12:
                // States 9 to 12 each show a confirmation prompt with string ids 39 to 42. The
                // update handler acts on the answer once game.answerYes is set.
                ClawMidlet.dialog.enqueue(2, 39 + (newState - 9));
                leftSoftKey = 0;
                rightSoftKey = 1;
                break;

            case 13:
                loadItems(1);
                listPanel.animateTo(ScreenSize.width / 2, ScreenSize.height - 20, 0, 0, 3);
                leftSoftKey = 0;
                rightSoftKey = 3;
                selectedItem = savedSelection;
                savedSelection = 0;
                break;

            case 14:
                itemCount = 0;

                for (int j = 0; j < ScreenSize.labels.length; j++) {
                    menuItems[itemCount++] = j;
                }

                leftSoftKey = 0;
                rightSoftKey = 3;

                // A value of -1 means no language has been chosen yet, so the first entry is
                // selected instead.
                selectedItem = ClawMidlet.settings[1];

                if (selectedItem == -1) {
                    selectedItem = 0;
                }

                rowHeight = this.rowHeight + 4;

                h = rowHeight * itemCount + 24;

                // The language panel is centred vertically, unlike the options panel, which sits
                // at the bottom.
                startHeight = (ScreenSize.height - h) / 2;

                listPanel.startAnimation(ScreenSize.width / 2, ScreenSize.height / 2, 0, 0, 0, startHeight, ScreenSize.width, h, 3);
                break;

            case -1:
                ClawMidlet.screenMode = 2;
                break;
        }

        state = newState;
    }

    /**
     * Maps key actions by the current state. Pairs 2 and 13, 8 and 14, 4 and 15, and 6 and 16 step
     * up, down, left and right on the map. 5, 10 and 12 select and 11 goes back. In state 1 any
     * key opens the main menu.
     */
    public final void handleKey(int keyAction) {
        if (state == 1) {
            setState(2);
            return;
        }

        switch (keyAction) {
            case 2:
            case 13:
                switch (state) {
                    default:
                        break;

                    case 13:
                    case 2:
                        moveSelection(-1);
                        break;

                    case 3:
                        stepCursor(0, -1, 0);
                        break;

                    case 4:
                    case 6:
                        listPanel.scrollLines(-1);
                        break;

                    case 14:
                    case 5:
                        moveSelection(-1);
                        break;
                }
                break;

            case 8:
            case 14:
                switch (state) {
                    default:
                        break;

                    case 13:
                    case 2:
                        moveSelection(1);
                        break;

                    case 3:
                        stepCursor(0, 1, 0);
                        break;

                    case 4:
                    case 6:
                        listPanel.scrollLines(1);
                        break;

                    case 14:
                    case 5:
                        moveSelection(1);
                        break;
                }
                break;

            case 4:
            // Left and right also step the selection in states 2 and 13, since those menus show
            // one item at a time; in text pages they turn the page.
            case 15:
                switch (state) {
                    default:
                        break;

                    case 13:
                    case 2:
                        moveSelection(-1);
                        break;

                    case 3:
                        stepCursor(0, 0, -1);
                        break;

                    case 4:
                    case 6:
                        cycleLabel(-1);
                        break;
                }
                break;

            case 6:
            case 16:
                switch (state) {
                    default:
                        break;

                    case 13:
                    case 2:
                        moveSelection(1);
                        break;

                    case 3:
                        stepCursor(0, 0, 1);
                        break;

                    case 4:
                    case 6:
                        cycleLabel(1);
                        break;
                }
                break;

            case 5:
            case 10:
            case 12:
                byte newState;
                switch (state) {
                    default:
                        break;

                    case 13:
                    case 2:
                        savedSelection = selectedItem;
                        // Enters the state stored in the selected triplet, keeping the selection
                        // so coming back restores it.
                        newState = itemTable[tableStart + selectedItem * 3];
                        setState(newState);
                        return;
                    case 3:
                        // Only unlocked levels can be started; action 1 begins and the image cache
                        // is trimmed with limit 5.
                        if (ClawMidlet.configValues[cursorIndex] >= 0) {
                            advancePending = false;
                            ClawMidlet.dialog.beginAction(1);
                            ImageCache.trimCache(5);
                        }
                        break;

                    case 5:
                        switch (menuItems[selectedItem]) {
                            case 28:
                                setState(14);
                                return;
                            case 29:
                            case 30:
                                // Flips the music flag and picks track 91 outside a level or 89
                                // plus the level's music index inside one; the item label switches
                                // between 29 and 30 to match.
                                int musicOn = 1 - ClawMidlet.settings[0];
                                int track = 91;
                                if (inLevel) {
                                    track = 89 + ClawMidlet.levelScreen.musicIndex;
                                }
                                ClawMidlet.requestMusic(musicOn, track);
                                menuItems[selectedItem] = 29 + musicOn;
                                return;
                            case 31:
                                if (inLevel) {
                                    setState(13);
                                } else {
                                    setState(2);
                                }
                                return;
                            default:
                                break;
                        }
                        break;

                    case 14:
                        // On first run (no language chosen yet) the choice leads on to prompt
                        // state 9; otherwise it returns to the options menu.
                        boolean preLang = ClawMidlet.settings[1] == -1;
                        ClawMidlet.setLanguage(selectedItem);
                        listPanel.animateTo(ScreenSize.width / 2, ScreenSize.height - 20, 0, 0, 0);
                        newState = (byte) (preLang ? 9 : 5);
                        setState(newState);
                        return;
                }
                break;

            // Back leaves most states for the current top menu. From the in-level menu it sets
            // screenMode 2, from the main menu it returns to the title state, and from the
            // language list it acts like a confirm.
            case 11:
                switch (state) {
                    default:
                        if (inLevel) {
                            setState(13);
                        } else {
                            setState(2);
                        }
                        break;

                    case 13:
                        ClawMidlet.screenMode = 2;
                        break;

                    case 2:
                        setState(1);
                        break;

                    case 14:
                        if (ClawMidlet.settings[1] == -1) {
                            setState(9);
                        } else {
                            setState(5);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Tracks digits typed against keySequence and restarts the idle timer on the main menu. Any
     * wrong key resets the count to 0 without counting itself, so typing 1, 2, 1 leaves 0. After a
     * full match the next key resets it, so the sequence can be entered again.
     */
    public final void handleKeySequence(int k) {
        if (state == 2) {
            lastActionTime = ClawMidlet.uptimeMillis;
        }

        if (keySequenceIndex < keySequence.length && k == keySequence[keySequenceIndex]) {
            keySequenceIndex++;

            if (keySequenceIndex == keySequence.length) {
                // Setting all 48 level values to 0 unlocks them without marking any as completed.
                for (int i = 0; i < 48; i++) {
                    ClawMidlet.configValues[i] = 0;
                }
            }
        } else {
            keySequenceIndex = 0;
        }
    }

    /**
     * Advances per-frame state: the main menu's picture transition and idle timeout, the map
     * camera easing, and the handling of the answer in the prompt states 9 to 12. The panel scroll
     * and its animation are stepped around this work.
     */
    public final void update(int dt) {
        if (listPanel.text != null) {
            listPanel.updateScroll();
        }

        boolean confirmed = ClawMidlet.dialog.answerYes;

        switch (state) {
            case 2:
                // When the selection's picture differs, fillPercent climbs by 5 to 20 over four
                // updates, the picture swaps on the next one, and then it falls back to 0 over
                // four more.
                byte targetFrame = itemTable[tableStart + selectedItem * 3 + 1];

                if (frameIndex != targetFrame) {
                    if (fillPercent < 20) {
                        fillPercent += 5;
                    } else {
                        frameIndex = targetFrame;
                    }
                } else if (fillPercent > 0) {
                    fillPercent -= 5;
                }

                // After 10 seconds with no key pressed on the main menu, the screen falls
                // back to the title screen.
                if (ClawMidlet.uptimeMillis - lastActionTime > 10000) {
                    setState(1);
                }
                break;

            case 3:
                stepCursor(1, 0, 0);
                break;

            case 9:
                // The answer turns music on or off before the title state queues its messages.
                ClawMidlet.requestMusic(confirmed ? 1 : 0, 91);
                setState(0);
                break;

            case 10:
                if (confirmed) {
                    // appState 3 hands control to other code.
                    ClawMidlet.appState = 3;
                } else {
                    setState(2);
                }
                break;

            case 11:
                if (confirmed) {
                    cursorIndex = 0;
                    int lang = ClawMidlet.settings[1];
                    int musicOn = ClawMidlet.settings[0];
                    // Resetting the defaults keeps the language and the music by saving them
                    // beforehand and writing them back afterwards.
                    ClawMidlet.resetDefaults();
                    ClawMidlet.settings[1] = lang;
                    ClawMidlet.settings[0] = musicOn;
                    setState(3);
                } else {
                    setState(2);
                }
                break;

            case 12:
                if (confirmed) {
                    // screenMode 1 with playback stopped and action 2 begun leaves the level; a no
                    // answer returns to the in-level menu.
                    ClawMidlet.screenMode = 1;
                    SoundPlayer.stopPlayback();
                    ClawMidlet.dialog.beginAction(2);
                } else {
                    setState(13);
                }
                break;
        }

        listPanel.stepAnimation();
    }

    /**
     * Draws the background, the current state, then the soft keys. Outside a level, states 9 and
     * first-run 14 get plain black, the map draws its own images, and other states draw image 62
     * centred at the top (17 is HCENTER | TOP in MIDP) with sparks. The sparks are moved here,
     * once per frame drawn.
     */
    public final void render(Graphics g) {
        if (!inLevel) {
            g.setColor(0);

            if (state != 9 && (state != 14 || ClawMidlet.settings[1] != -1)) {
                if (state != 3) {

                    // Black fills the screen first only when the background image is smaller than
                    // the screen in either direction.
                    if (ImageCache.getWidth(62) < ScreenSize.width || ImageCache.getHeight(62) < ScreenSize.height) {
                        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    }

                    g.drawImage(ImageCache.getImage(62), ScreenSize.width / 2, 0, 17);
                    updateSparks(0, 0);
                    drawSparks(g, 0, 0);
                    g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                }
            } else {
                g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            }
        } else {
            ClawMidlet.levelScreen.paint(g);
        }

        switch (state) {
            case 1:
                // Bit 2 of frameTick blinks the prompt, 4 ticks on and 4 off. Flags 212 ask
                // drawText for bold, centred, bottom-anchored, outlined text.
                if ((ClawMidlet.frameTick & 4) == 0) {
                    drawText(g, ResourceArchive.getString(0x20), ScreenSize.width / 2, ScreenSize.height - 5, 16777215, 212);
                }
                break;

            case 3:
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

                // The map is four quarter images in a 2 by 2 layout: 74 top-left, 75 bottom-left,
                // 76 bottom-right and 77 top-right, so the full map is twice the size of 74.
                int mapWidth = ImageCache.getWidth(74);
                int mapHeight = ImageCache.getHeight(74);
                int fullMapW = mapWidth << 1;
                int fullMapH = mapHeight << 1;

                // The camera is centred on the scroll point and clamped to the map. The 0 clamps
                // come last, so a map smaller than the screen stays at the top left. For example,
                // a 176 px screen over a 400 px map with scrollX 380 gives 292, clamped to 224.
                int srcX = scrollX - ScreenSize.width / 2;
                int srcY = scrollY - ScreenSize.height / 2;

                if (srcX + ScreenSize.width >= fullMapW) {
                    srcX = fullMapW - ScreenSize.width;
                }
                if (srcY + ScreenSize.height >= fullMapH) {
                    srcY = fullMapH - ScreenSize.height;
                }
                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcY < 0) {
                    srcY = 0;
                }

                int viewX = -srcX;
                int viewY = -srcY;

                g.drawImage(ImageCache.getImage(74), viewX, viewY, 20);
                g.drawImage(ImageCache.getImage(75), viewX, viewY + mapHeight, 20);
                g.drawImage(ImageCache.getImage(76), viewX + mapWidth, viewY + mapHeight, 20);
                g.drawImage(ImageCache.getImage(77), viewX + mapWidth, viewY, 20);

                // Nodes drawn are limited to 48, to the positions loaded and to visibleCount,
                // which gives the one-per-frame reveal.
                int levelCount = 48;
                if (levelCount > nodePositions.length / 2) {
                    levelCount = nodePositions.length / 2;
                }
                if (levelCount > visibleCount) {
                    levelCount = visibleCount;
                }

                for (int i = 0; i < levelCount; i++) {
                    // The selected node blinks with bit 2 of frameTick, while the others stay
                    // drawn.
                    if (i != cursorIndex || (ClawMidlet.frameTick & 4) != 0) {
                        short px = nodePositions[i << 1];
                        short py = nodePositions[(i << 1) + 1];
                        // The frame is 0 for a locked level (-1), 1 for an open one (0) and 2 for
                        // any positive value.
                        int frame = 1 + ClawMidlet.configValues[i];
                        if (frame > 2) {
                            frame = 2;
                        }
                        sprites.drawFrame(g, viewX + px, viewY + py, 4, frame);
                    }
                }

                // The marker bobs up to 3 px as the sine value is scaled by 3 / 0xFFFF.
                int bob = TextFormatter.fixedSin(ClawMidlet.uptimeMillis * 10000) * 3 / 0xFFFF;
                sprites.drawFrame(g, viewX + scrollX, viewY + scrollY + bob, 5, 0);

                int labelY = 28 + ScreenSize.height / 32;
                int labelY2 = 56 + ScreenSize.height / 32;
                int anchor = 84;

                // When the marker is in the upper half of the screen, the labels move to the
                // bottom. Anchor 84 is bold, centred and outlined from the top, and 212 is the
                // same anchored at the bottom.
                if (scrollY + viewY - sprites.getFrameHeight(0, 5) / 2 < ScreenSize.height / 2) {
                    labelY = ScreenSize.height - labelY;
                    labelY2 = ScreenSize.height - labelY2 - rowHeight;
                    anchor = 212;
                }

                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                drawText(g, subtitle, ScreenSize.width / 2, labelY2 + rowHeight, 0xFFFFFF, anchor);
                drawText(g, title, ScreenSize.width / 2, labelY2, 0xFFFFFF, anchor);

                int cx = ScreenSize.width / 2;
                int cy = labelY;

                // Each cell is drawn 5 px wide and 4 px high. The + binds tighter than <<, so the
                // height is (1 + maxY - minY) * 4; rows 3 to 8 give 24 px and columns 2 to 10 give
                // 45 px.
                int totalW = (1 + cellBounds[1] - cellBounds[0]) * 5;
                int totalH = 1 + cellBounds[3] - cellBounds[2] << 2;
                int startX = cx - totalW / 2;
                int startY = cy - totalH / 2;

                g.setColor(0);
                g.fillRect(startX - 1, startY - 1, totalW + 2, totalH + 2);

                Image tiles = ImageCache.getImage(73);
                for (int y = cellBounds[2]; y <= cellBounds[3]; y++) {
                    int x = startX;
                    // The * binds tighter than <<, so this is the two-byte offset of cell (minX,
                    // y) after the two header bytes.
                    int idx = 2 + (y * 13 << 1) + (cellBounds[0] << 1);
                    for (int px = cellBounds[0]; px <= cellBounds[1]; px++) {
                        byte v = cellGrid[idx];
                        // The class picks a 4 px row of strip image 73: the image is shifted up by
                        // v * 4 and clipped to one 5 by 4 cell. Classes of 15 and above are not
                        // drawn.
                        if (v < 15) {
                            g.setClip(x, startY, 5, 4);
                            g.drawImage(tiles, x, startY - (v << 2), 20);
                        }
                        idx += 2;
                        x += 5;
                    }
                    startY += 4;
                }

                // The map's soft keys are drawn here because setState(3) leaves both fields at -1.
                drawSoftKeys(g, 0, 3, 0);
                break;

            case 4:
            case 6: {
                // pulse alternates 0 and 1 every 4 ticks, nudging the page arrows in and out by a
                // pixel.
                int pulse = (ClawMidlet.frameTick & 4) >> 2;
                listPanel.drawFrame(g, ImageCache.getImage(63));
                if (listPanel.isAnimationDone()) {
                    g.setColor(13158600);
                    listPanel.paint(g);

                    g.setColor(16777215);
                    detailPanel.paint(g);

                    sprites.drawFrame(g, detailPanel.viewX + 3 - pulse, detailPanel.viewY + detailPanel.viewHeight / 2, 2, 8);
                    sprites.drawFrame(g, detailPanel.viewX + detailPanel.viewWidth - 3 + pulse, detailPanel.viewY + detailPanel.viewHeight / 2, 2, 7);

                    if (state == 4) {
                        // The starting x centres the row of 23 px slots; only groups with visible
                        // flag 1 are drawn, but every slot still takes its space.
                        int xp = (ScreenSize.width - (23 * matchCount - 4) + 19) / 2;
                        for (int p = firstMatchIndex; p < firstMatchIndex + (matchCount << 2); p += 4) {
                            if (slotTable[p + 1] == 1) {
                                sprites.drawFrameAligned(g, xp, listPanel.viewY - 11, slotTable[p + 2], slotTable[p + 3], 10);
                            }
                            xp += 23;
                        }
                    }
                }
                break;
            }

            case 2:
            case 5:
            case 13:
            case 14: {

                int pulse = (ClawMidlet.frameTick & 4) >> 2;
                if (itemCount > 0) {
                    int ch = rowHeight + 4;
                    if (listPanel.isAnimationDone()) {
                        // The options and language lists show every item with a box on the
                        // selection. The main and in-level menus show only the selected item in a
                        // bar above the bottom margin, with arrows either side.
                        if (state == 5 || state == 14) {
                            listPanel.drawFrame(g, ImageCache.getImage(63));
                            int itemY = listPanel.rectY + 12;
                            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

                            for (int i = 0; i < itemCount; i++) {
                                if (selectedItem == i) {
                                    TextScroller.drawBorder(g, ScreenSize.width / 8, itemY, ScreenSize.width - (2 * ScreenSize.width) / 8, ch, 0x606060);
                                }
                                String text;
                                if (state == 14) {
                                    text = ScreenSize.labels[menuItems[i]];
                                } else {
                                    text = ResourceArchive.getString(menuItems[i]);
                                }
                                // Flags 324 mean bold, centred, and raised by half the font height
                                // so the text sits centred on the row; 332 adds a drop shadow.
                                drawText(g, text, ScreenSize.width / 2, itemY + ch / 2, 0xFFFFFF, 324);
                                itemY += ch;
                            }
                        } else {
                            int selectedItemY = ScreenSize.height - 20 - ch;
                            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                            TextScroller.drawBorder(g, ScreenSize.width / 16, selectedItemY, ScreenSize.width - (2 * ScreenSize.width) / 16, ch, 0x606060);
                            drawText(g, ResourceArchive.getString(menuItems[selectedItem]), ScreenSize.width / 2, selectedItemY + ch / 2, 0xFFFFFF, 332);

                            if (!inLevel) {
                                int frameX = (ScreenSize.width - ImageCache.getWidth(67)) / 2;
                                int frameY = selectedItemY + 2 - ImageCache.getHeight(67);
                                g.drawImage(ImageCache.getImage(67), frameX, frameY, 20);

                                Image img = ImageCache.getImage(0x44 + frameIndex);
                                int w = img.getWidth();
                                int h = img.getHeight();
                                int bx = frameX + frameOffsets[frameIndex << 1];
                                int by = frameY + frameOffsets[(frameIndex << 1) + 1];
                                // clip is the gap in rows between the 1 px scanlines drawn. With h
                                // = 50 and fillPercent 10, the gap is 5 and rows 0, 5, and so on
                                // up to 45 show. A gap of 0 draws the whole picture.
                                int clip = (h * fillPercent);
                                if (fillPercent > 0) {
                                    clip /= 100;
                                }

                                if (clip > 0) {
                                    for (int yy = 0; yy < h; yy += clip) {
                                        g.setClip(bx, by + yy, w, 1);
                                        g.drawImage(img, bx, by, 20);
                                    }
                                } else {
                                    g.drawImage(img, bx, by, 20);
                                }

                            }

                            sprites.drawFrame(g, ScreenSize.width / 16 + 3 - pulse, selectedItemY + ch / 2, 2, 8);
                            sprites.drawFrame(g, ScreenSize.width - ScreenSize.width / 16 - 3 + pulse, selectedItemY + ch / 2, 2, 7);
                        }
                    } else {
                        // While the panel is still animating, only its frame is drawn.
                        listPanel.drawFrame(g, ImageCache.getImage(63));
                    }
                }
                break;
            }

        }

        drawSoftKeys(g, leftSoftKey, rightSoftKey, 0);
    }

    /**
     * Draws the soft key icons from sprite set 2 at the bottom corners. A negative index draws
     * nothing, and right icon frame 2 bobs up 1 px every other 4 ticks.
     */
    static void drawSoftKeys(Graphics g, int left, int right, int dummy) {
        int y = ScreenSize.height;

        int x;
        if (left >= 0) {
            x = 1;
            sprites.drawFrameAligned(g, x, y, 2, left, 4);
        }
        if (right >= 0) {
            x = ScreenSize.width - 1;
            if (right == 2) {
                y += -((ClawMidlet.frameTick & 4) >> 2);
            }
            sprites.drawFrameAligned(g, x, y, 2, right, 5);
        }
    }

    /**
     * Draws text with effects chosen by flag bits, and draws nothing for null text. Bit 4 selects
     * bold. 0x20 anchors right, 0x40 centres and otherwise the anchor is left. 0x80 anchors the
     * bottom, otherwise the top. 0x100 raises the text by half the font height, 8 adds a black
     * shadow one pixel down and right, and 0x10 adds a black outline in four directions. The
     * colored text is drawn last, on top.
     */
    static final void drawText(Graphics g, String text, int x, int y, int color, int flags) {
        if (text == null) {
            return;
        }
        int font = Font.STYLE_PLAIN;
        if ((flags & 4) != 0) {
            font = Font.STYLE_BOLD;
        }
        int anchor;
        if ((flags & 0x20) != 0) {
            anchor = 8;
        } else if ((flags & 0x40) != 0) {
            anchor = 1;
        } else {
            anchor = 4;
        }
        if ((flags & 0x80) != 0) {
            anchor |= 0x20;
        } else {
            anchor |= 0x10;
        }

        // The font size comes from ClawMidlet.fontMode, so one setting scales all menu text.
        Font f = Font.getFont(Font.FACE_SYSTEM, font, ClawMidlet.fontMode);
        g.setFont(f);

        if ((flags & 0x100) != 0) {
            y -= f.getHeight() / 2;
        }

        if ((flags & 8) != 0) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, anchor);
        }

        if ((flags & 0x10) != 0) {
            g.setColor(0);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Places the four sparks at random 8.8 screen positions with a sprite set from randomInt(10,
     * 12). Timer and phase start at 0, so the next updateSparks call gives each spark a target.
     */
    private static void initSparks() {
        for (int i = 0; i < 4; i++) {
            int j = i * 7;
            sparkState[5 + j] = 0;
            sparkState[4 + j] = 0;

            sparkState[6 + j] = TextFormatter.randomInt(10, 12);

            sparkState[j] = TextFormatter.randomInt(0, ScreenSize.width) << 8;
            sparkState[1 + j] = TextFormatter.randomInt(0, ScreenSize.height) << 8;
        }
    }

    /**
     * Each call advances the four sparks one frame. A timer that reaches 0 in phase 0 sets a
     * velocity toward a random target over 10 to 20 frames and switches to phase 1, in which the
     * spark moves each frame. Reaching 0 in phase 1 starts a rest three times as long. Inside a
     * level, targets stay at least 70 px below the top.
     */
    public final void updateSparks(int dx, int dy) {
        for (int i = 0; i < 4; i++) {
            int j = i * 7;
            int phase = sparkState[5 + j];

            // The timer counts down, and at 0 the phase flips. Phase 0 picks a new target and
            // spreads the move over 10 to 20 frames. Phase 1 then waits three
            // times as long before the next move.
            if (sparkState[4 + j]-- == 0) {
                int frames = TextFormatter.randomInt(10, 20);

                if (phase == 0) {
                    int newX = TextFormatter.randomInt(0, ScreenSize.width) << 8;
                    int newY = TextFormatter.randomInt(inLevel ? 70 : 0, ScreenSize.height) << 8;
                    // Velocity is the distance split over the frames in 8.8 units; a 100 px move
                    // over 20 frames is 25600 / 20 = 1280 per frame, or 5 px.
                    sparkState[2 + j] = (newX - sparkState[j]) / frames;
                    sparkState[3 + j] = (newY - sparkState[1 + j]) / frames;
                } else {
                    frames *= 3;
                }

                sparkState[4 + j] = frames;
                phase++;
                sparkState[5 + j] = phase & 1;
            } else if (sparkState[5 + j] == 1) {
                sparkState[j] += sparkState[2 + j];
                sparkState[1 + j] += sparkState[3 + j];
            } else {
                // A resting spark within 37 px on both axes of the point (dx, dy) has its wait cut
                // short and moves on the next call.
                int offX = (sparkState[j] / 256) - dx;
                int offY = (sparkState[1 + j] / 256) - dy;

                if (offX > -38 && offX < 38) {
                    if (offY > -38 && offY < 38) {
                        sparkState[4 + j] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws each spark offset by (dx, dy). The frame toggles with bit 0 of the timer while moving
     * and with bit 2 while resting, so resting sparks flicker four times slower.
     */
    public static void drawSparks(Graphics g, int dx, int dy) {
        for (int i = 0; i < 4; i++) {
            int j = i * 7;

            int x = sparkState[j] / 256;
            int y = sparkState[1 + j] / 256;
            int time = sparkState[4 + j];

            if (sparkState[5 + j] == 0) {
                time >>= 2;
            }

            sprites.drawFrame(g, x - dx, y - dy, sparkState[6 + j], time & 1);
        }
    }

    /**
     * Moves the 20 stars down by their speed and 1 px right per call. A star that passes the
     * bottom, or has speed 0, respawns at the top with x from -20 to width - 20, a sway frequency
     * of 50 to 100 and an amplitude of an eighth to a quarter of the height.
     */
    public static void updateStars() {
        tick += 70;

        for (int i = 0; i < 20; i++) {
            int j = i * 5;
            if (starState[1 + j] < ScreenSize.height << 8 && starState[2 + j] > 0) {
                starState[1 + j] += starState[2 + j];
                starState[j] += 256;
            } else {
                starState[1 + j] = 0;
                starState[j] = TextFormatter.randomInt(-20, ScreenSize.width - 20) << 8;
                starState[3 + j] = TextFormatter.randomInt(50, 100);
                // Speed is in 8.8 units per call, so a star crosses the screen in roughly 50 to 80
                // calls; a 208 px screen gives 665 to 1064, about 2.6 to 4.2 px per call.
                starState[2 + j] = TextFormatter.randomInt((ScreenSize.height << 8) / 80, (ScreenSize.height << 8) / 50);
                starState[4 + j] = TextFormatter.randomInt(ScreenSize.height / 8, ScreenSize.height / 4);
            }
        }
    }

    /**
     * Draws the stars in white, shifting each left by its sine sway times its amplitude divided by
     * 0xFFFF. The low two bits of the amplitude pick the frame, so a star keeps the same frame
     * until it respawns.
     */
    public static void drawStars(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);

        for (int i = 0; i < 20; i++) {
            int j = i * 5;

            int x = starState[j] / 256;
            int y = starState[1 + j] / 256;

            int pulse = starState[4 + j];
            int bobbing = TextFormatter.fixedSin(tick * starState[3 + j]);
            x -= (bobbing * pulse) / 0xFFFF;
            sprites.drawFrame(g, x, y, 13, pulse & 3);
        }
    }
}
