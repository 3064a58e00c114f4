/*
 * Runs the game loop and screen for ClawMidlet on a full-screen MIDP canvas. run waits out the
 * rest of a 1000/fps frame budget, advances uptime, calls ClawMidlet.update and repaints, then
 * queues itself through display.callSerially until appState is 3, when it destroys the app. paint
 * hands drawing to ClawMidlet.render inside an area capped at designWidth by designHeight and
 * centred, with black and image-filled margins. Keys are turned into small game codes by mapKey
 * and forwarded unless paused; hideNotify sets appState to 2 and pauses, and showNotify turns 2
 * back into 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    /**
     * Must be assigned before the first run, which uses it to queue the next frame.
     */
    static Display display;
    static boolean paused = false;
    static int fps = 12;
    static int designWidth = 1000;
    static int designHeight = 1000;
    private long lastFrameTime;
    private long startTime;
    /**
     * Pairs of platform key code and game code: digit keys give 0 to 9, star gives 18 and pound
     * gives 17.
     */
    private static int[] keyMap = new int[]{KEY_NUM1, 1, KEY_NUM2, 2, KEY_NUM3, 3, KEY_NUM4, 4, KEY_NUM5, 5,
            KEY_NUM6, 6, KEY_NUM7, 7, KEY_NUM8, 8, KEY_NUM9, 9, KEY_NUM0, 0, KEY_STAR, 18, KEY_POUND, 17};

    GameCanvas() {
        this.setFullScreenMode(true);
        this.startTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        if (ClawMidlet.appState != 3) {
            int winWidth = this.getWidth();
            int winHeight = this.getHeight();
            if (paused) {
                g.setColor(0);
                g.fillRect(0, 0, winWidth, winHeight);
                g.setColor(16777215);
                g.drawString("Pause [5]", winWidth / 2, winHeight / 2, 17);
            } else {
                int marginX = 0;
                int marginY = 0;
                // Example: a 1200-pixel-wide screen with designWidth 1000 gives marginX 100 and a
                // 1000-pixel area centred between two 100-pixel margins.
                if (winWidth > designWidth) {
                    marginX = (winWidth - designWidth) / 2;
                    winWidth = designWidth;
                }

                if (winHeight > designHeight) {
                    marginY = (winHeight - designHeight) / 2;
                    winHeight = designHeight;
                }

                ScreenSize.width = winWidth;
                ScreenSize.height = winHeight;
                g.translate(marginX, marginY);
                ClawMidlet.render(g);
                if (marginX != 0 || marginY != 0) {
                    int fullW = this.getWidth();
                    int fullH = this.getHeight();
                    // Undo the centring translation so the margins are drawn in full-screen
                    // coordinates, and widen the clip to the whole screen so whatever clip render
                    // left does not cut them off.
                    g.translate(-marginX, -marginY);
                    g.setClip(0, 0, fullW, fullH);
                    g.setColor(0);
                    g.fillRect(0, 0, fullW, marginY);
                    g.fillRect(0, marginY, marginX, winHeight);
                    g.fillRect(fullW - marginX, marginY, marginX, winHeight);
                    g.fillRect(0, marginY + winHeight, fullW, fullH - marginY - winHeight);
                    // Clip to the content's row band so the side images, tiled down the whole
                    // height, show only beside the content.
                    g.setClip(0, marginY, fullW, winHeight);
                    int imgW = ImageCache.getWidth(57);
                    int imgH = ImageCache.getHeight(57);

                    for(int y = 0; y < fullH; y += imgH) {
                        // Image 57 is placed with its right edge at the content's left edge and
                        // image 58 starts at the content's right edge; anchor 20 is TOP|LEFT.
                        g.drawImage(ImageCache.getImage(57), marginX - imgW, y, 20);
                        g.drawImage(ImageCache.getImage(58), marginX + winWidth, y, 20);
                    }
                }

            }
        }
    }

    public final void run() {
        if (ClawMidlet.appState != 3) {
            // Time since the previous frame's update began, including repaint and queue wait; on
            // the first call lastFrameTime is 0, so the sleep drops to the 1 ms floor.
            long frameDuration = System.currentTimeMillis() - this.lastFrameTime;
            // Example: fps 12 gives an 83 ms budget, so 30 ms already spent leaves a 53 ms sleep.
            long sleepTime = 1000 / fps - frameDuration;
            if (sleepTime < 1L) {
                sleepTime = 1L;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }

            this.lastFrameTime = System.currentTimeMillis();
            ClawMidlet.uptimeMillis = (int)(this.lastFrameTime - this.startTime);
            ClawMidlet.update();
            this.repaint();
            // callSerially runs this again after pending repaints are serviced, so each frame is
            // updated, drawn and then timed.
            display.callSerially(this);
        } else {
            ClawMidlet.instance.destroyApp(true);
        }
    }

    private int mapKey(int key) {
        boolean found = false;

        for(int i = 0; i < keyMap.length; i += 2) {
            if (keyMap[i] == key) {
                key = keyMap[i + 1];
                found = true;
                break;
            }
        }

        try {
            if (!found && (key < KEY_NUM0 || key > KEY_NUM9)) {
                // getGameAction throws IllegalArgumentException for codes the device does not
                // know; the empty catch then keeps the raw code, as it does for any unmatched
                // code.
                switch (this.getGameAction(key)) {
                    case UP:
                        key = 13;
                        break;
                    case LEFT:
                        key = 15;
                        break;
                    case RIGHT:
                        key = 16;
                        break;
                    case DOWN:
                        key = 14;
                        break;
                    case FIRE:
                        key = 12;
                        break;
                    default:
                        switch (key) {
                            case -22:
                            case -7:
                            case 22:
                                key = 11;
                                break;
                            case -21:
                            case -6:
                            case 21:
                                key = 10;
                        }
                }
            }
        } catch (Exception e) {
        }

        return key;
    }

    public final void keyPressed(int keyCode) {
        // Presses are dropped while paused so the key that ends the pause does not also reach the
        // game.
        if (!paused) {
            int mapped = this.mapKey(keyCode);
            ClawMidlet.handleKeyPressed(mapped);
        }
    }

    public final void keyReleased(int keyCode) {
        int mapped = this.mapKey(keyCode);
        if (paused) {
            // Releasing 5 or the FIRE action (12) resumes; other releases are ignored while
            // paused.
            if (mapped == 5 || mapped == 12) {
                ClawMidlet.setPaused(false);
            }
        } else {
            ClawMidlet.handleKeyReleased(mapped);
        }

    }

    public final void showNotify() {
        // Only state 2 becomes 1, and paused stays set until a resume key is released.
        if (ClawMidlet.appState == 2) {
            ClawMidlet.appState = 1;
        }

    }

    public final void hideNotify() {
        if (ClawMidlet.appState != 2) {
            ClawMidlet.appState = 2;
            ClawMidlet.setPaused(true);
        }

    }
}
