/*
 * Draws a scrolling tile map through an off-screen buffer used as a ring in both directions,
 * redrawing only marked cells and showing the buffer in up to four pieces. Each cell keeps its
 * tile index in the low 8 bits and a redraw mark in bit 15; the setters and loadMap set the mark
 * and render clears it after drawing. When the view scrolls, render marks just the columns and
 * rows entering the buffer, and loadMap marks every cell so the first render draws them all.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {
    private Image buffer;
    private Graphics bufferGraphics;
    private int bufferWidth;
    private int bufferHeight;
    private int visibleCols;
    private int visibleRows;
    private int offsetX;
    private int offsetY;
    private int startCol;
    private int startRow;
    int viewX;
    int viewY;
    private int viewWidth;
    private int viewHeight;
    private boolean dirty = true;
    int imageIdA;
    int imageIdB;
    int tileWidth = 19;
    int tileHeight = 14;
    int mapRows;
    int mapCols;
    int mapHeight;
    short[] tiles;

    TileMap(int cols, int rows) {
        this.mapCols = cols;
        this.mapHeight = rows;
        this.tiles = new short[cols * rows];
    }

    /**
     * Marks the rectangle from (col0, row0) up to but not including (col1, row1); the != loops
     * need col0 <= col1 and row0 <= row1.
     */
    private void markDirty(int col0, int row0, int col1, int row1) {
        for(int r = row0; r != row1; ++r) {
            int idx = r * this.mapCols + col0;

            for(int c = col0; c != col1; ++c) {
                this.tiles[idx++] |= Short.MIN_VALUE;
            }
        }

    }

    /**
     * Draws img so its point (sx, sy) lands at (x, y); the caller's clip limits what appears.
     */
    private static void drawTileImage(Graphics g, Image img, int x, int y, int sx, int sy) {
        g.drawImage(img, x - sx, y - sy, 20);
    }

    public final void render(Graphics g, int x, int y, int scrollX, int scrollY, int width, int height) {
        // On first use the width and height give the view size; the off-screen buffer is at
        // least one tile larger than the view in each direction so partly visible tiles fit.
        if (this.buffer == null) {
            this.viewWidth = width;
            this.viewHeight = height;
            this.viewX = 0;
            this.viewY = 0;
            // Example: a 176 by 208 view with 19 by 14 tiles gives 11 columns and 16 rows, a 209
            // by 224 buffer.
            this.visibleCols = (this.viewWidth - 2) / this.tileWidth + 2;
            this.visibleRows = (this.viewHeight - 2) / this.tileHeight + 2;
            this.bufferWidth = this.visibleCols * this.tileWidth;
            this.bufferHeight = this.visibleRows * this.tileHeight;
            this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }

        if (this.dirty) {
            if (scrollX < 0) {
                scrollX = 0;
            }

            if (scrollX + this.viewWidth > this.mapCols * this.tileWidth) {
                scrollX = this.mapCols * this.tileWidth - this.viewWidth;
            }

            if (scrollY < 0) {
                scrollY = 0;
            }

            if (scrollY + this.viewHeight > this.mapHeight * this.tileHeight) {
                scrollY = this.mapHeight * this.tileHeight - this.viewHeight;
            }

            // Tile column and row of the previous view, read before viewX and viewY move.
            int oldCol = this.viewX / this.tileWidth;
            int oldRow = this.viewY / this.tileHeight;
            this.viewX = scrollX;
            this.viewY = scrollY;
            // Since the buffer spans whole tiles, map column c always lands in buffer column c mod
            // visibleCols, and startCol is the buffer column of the first visible map column.
            this.offsetX = scrollX % this.bufferWidth;
            this.offsetY = scrollY % this.bufferHeight;
            this.startCol = this.offsetX / this.tileWidth;
            this.startRow = this.offsetY / this.tileHeight;
            int newCol = this.viewX / this.tileWidth;
            int newRow = this.viewY / this.tileHeight;
            int deltaCol = newCol - oldCol;
            int deltaRow = newRow - oldRow;
            // Only cells entering the buffer are marked; e.g. scrolling right from viewX 0 to 40
            // with 11 visible columns marks columns 11 and 12, which reuse buffer columns 0 and 1.
            if (deltaCol < 0) {
                this.markDirty(newCol, newRow, oldCol, newRow + this.visibleRows);
            } else if (deltaCol > 0) {
                this.markDirty(oldCol + this.visibleCols, newRow, newCol + this.visibleCols, newRow + this.visibleRows);
            }

            if (deltaRow < 0) {
                this.markDirty(newCol, newRow, newCol + this.visibleCols, oldRow);
            } else if (deltaRow > 0) {
                this.markDirty(newCol, oldRow + this.visibleRows, newCol + this.visibleCols, newRow + this.visibleRows);
            }

            int startX = 0;
            int startY = 0;
            int minCol = this.viewX / this.tileWidth;
            int maxCol = minCol + this.visibleCols;
            if (maxCol > this.mapCols) {
                maxCol = this.mapCols;
            }

            int minRow = this.viewY / this.tileHeight;
            int maxRow = minRow + this.visibleRows;
            if (maxRow > this.mapHeight) {
                maxRow = this.mapHeight;
            }

            int posY = this.startRow * this.tileHeight;

            for(int row = minRow; row < maxRow; ++row) {
                int posX = this.startCol * this.tileWidth;
                int mapPos = row * this.mapCols + minCol;

                for(int col = minCol; col < maxCol; ++col) {
                    int cellValue = this.tiles[mapPos];
                    // Bit 14 is tested too but only bit 15 is cleared below, so a cell with bit 14
                    // set is redrawn on every render.
                    if ((cellValue & 0xC000) != 0) {
                        int tileIndex = cellValue & 255;
                        // Tiles 50 and above come from the second tile sheet
                        Image img = ImageCache.getImage(this.imageIdA);
                        if (tileIndex >= 50) {
                            img = ImageCache.getImage(this.imageIdB);
                            tileIndex -= 50;
                        }

                        this.bufferGraphics.setClip(posX, posY, this.tileWidth, this.tileHeight);
                        // Sheets hold 10 tiles per row; e.g. index 73 becomes 23 on the second
                        // sheet, drawn from x 3*19 = 57, y 2*14 = 28 with the default tile size.
                        this.bufferGraphics.drawImage(img, posX - tileIndex % 10 * this.tileWidth, posY - tileIndex / 10 * this.tileHeight, 20);
                        this.tiles[mapPos] &= Short.MAX_VALUE;
                    }

                    ++mapPos;
                    posX += this.tileWidth;
                    // The drawing position wraps to the buffer's start, following the ring.
                    if (posX >= this.bufferWidth) {
                        posX = 0;
                    }
                }

                posY += this.tileHeight;
                if (posY >= this.bufferHeight) {
                    posY = 0;
                }
            }

            g.setClip(startX, startY, this.viewWidth, this.viewHeight);
            // Four copies unwrap the ring: e.g. offsetX 50 with bufferWidth 209 shows buffer x 50
            // onward at screen x 0 and buffer x 0 onward from screen x 159, and likewise
            // vertically.
            drawTileImage(g, this.buffer, startX, startY, this.offsetX, this.offsetY);
            drawTileImage(g, this.buffer, startX + this.bufferWidth - this.offsetX, startY, 0, this.offsetY);
            drawTileImage(g, this.buffer, startX, startY + this.bufferHeight - this.offsetY, this.offsetX, 0);
            drawTileImage(g, this.buffer, startX + this.bufferWidth - this.offsetX, startY + this.bufferHeight - this.offsetY, 0, 0);
        }
    }

    public final int getTileIndex(int col, int row) {
        return this.tiles[col + row * this.mapCols] & 255;
    }

    public final int getTileRaw(int col, int row) {
        // Returns the cell with its flags; sign extension makes it negative while the redraw mark
        // is set.
        return this.tiles[col + row * this.mapCols];
    }

    public final void setTileIndex(int col, int row, int index) {
        // Keeps the high byte, including any existing flags, replaces the tile index and then
        // marks the cell.
        this.tiles[col + row * this.mapCols] &= 0xFF00;
        this.tiles[col + row * this.mapCols] |= (short)((index & 255) | 0x8000);
    }

    public final void setTileRaw(int col, int row, int raw) {
        // Stores the whole cell value with the redraw mark forced on.
        this.tiles[col + row * this.mapCols] = (short)(raw | 0x8000);
    }

    public final boolean loadMap(int primaryLevelId, int secondaryLevelId) {
        // Each resource starts with two signed header bytes whose product is the cell count,
        // followed by two little-endian bytes per cell; the second resource's cells follow the
        // first's, so tiles must hold both.
        byte[] data = ResourceArchive.readEntry(primaryLevelId, null, 0, 0, 0);
        int pos = 2;
        this.mapRows = data[1];

        for(int i = 0; i < data[0] * data[1]; ++i) {
            int low = data[pos++] & 255;
            int high = (data[pos++] & 255) << 8;
            int value = low | high;
            this.tiles[i] = (short)value;
        }

        int offset = data[0] * data[1];
        byte[] secondary = ResourceArchive.readEntry(secondaryLevelId, null, 0, 0, 0);
        pos = 2;

        for(int i = 0; i < secondary[0] * secondary[1]; ++i) {
            int low = secondary[pos++] & 255;
            int high = (secondary[pos++] & 255) << 8;
            this.tiles[i + offset] = (short)(low | high);
        }

        this.markDirty(0, 0, this.mapCols, this.mapHeight);
        return true;
    }
}
