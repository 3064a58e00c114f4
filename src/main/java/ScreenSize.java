/**
 * Width and height of the capped drawing area, set by GameCanvas.paint before each render.
 */
final class ScreenSize {
    static final String[] labels = new String[0];
    static int width;
    static int height;
}
