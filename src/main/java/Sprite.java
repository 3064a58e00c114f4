/*
 * Draws animated sprite frames from one shared image using short arrays that loadFrames puts into
 * frameTable, which must happen before any Sprite is constructed. Each array holds the animation
 * count, then a start and end-exclusive frame index per animation, then six shorts per frame:
 * source x, source y, width, height and draw offsets x and y. setAnimation picks a range and
 * update steps frameIndex through it on a tick counter; draw shows the current frame while the
 * other draw methods pick a frame within an animation.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class Sprite {
    private static short[][] frameTable;
    private short[] frameData;
    int imageId;
    private int animId;
    private int flags;
    private int frameIndex;
    private int tickCounter;
    private int frameDelay;

    Sprite(int frameSetId) {
        this.frameData = frameTable[frameSetId];
    }

    public final void draw(Graphics g, int x, int y) {
        // Frame records start after the count and the two-short ranges; the clip limits drawing to
        // the frame's size and the whole image is shifted so its source point lands at (px, py).
        int offset = 1 + 2 * this.frameData[0] + 6 * this.frameIndex;
        int px = x + this.frameData[offset + 4];
        int py = y + this.frameData[offset + 5];
        g.setClip(px, py, this.frameData[offset + 2], this.frameData[offset + 3]);
        g.drawImage(ImageCache.getImage(this.imageId), px - this.frameData[offset], py - this.frameData[offset + 1], 20);
    }

    public final void drawFrame(Graphics g, int x, int y, int anim, int frame) {
        int idx = frame + this.frameData[1 + (anim << 1)];
        int offset = 1 + 2 * this.frameData[0] + idx * 6;
        int px = x + this.frameData[offset + 4];
        int py = y + this.frameData[offset + 5];
        g.setClip(px, py, this.frameData[offset + 2], this.frameData[offset + 3]);
        g.drawImage(ImageCache.getImage(this.imageId), px - this.frameData[offset], py - this.frameData[offset + 1], 20);
    }

    public final void drawFrameAligned(Graphics g, int x, int y, int anim, int frame, int align) {
        int idx = frame + this.frameData[1 + (anim << 1)];
        int offset = 1 + 2 * this.frameData[0] + idx * 6;
        short w = this.frameData[offset + 2];
        short h = this.frameData[offset + 3];
        // Align bit 1 shifts left by the full width and bit 2 by half, bit 4 up by the full height
        // and bit 8 by half; e.g. width 20 with align 2 gives px = x - 10. The stored draw offsets
        // are not applied here.
        int px = x - (align & 1) * w;
        px -= (align & 2) * w >> 2;
        int py = y - ((align & 4) * h >> 2);
        py -= (align & 8) * h >> 4;
        g.setClip(px, py, w, h);
        g.drawImage(ImageCache.getImage(this.imageId), px - this.frameData[offset], py - this.frameData[offset + 1], 20);
    }

    public final int getFrameWidth(int frame, int anim) {
        // Takes the frame before the animation, the reverse of drawFrame's order.
        int idx = frame + this.frameData[1 + (anim << 1)];
        int offset = 1 + 2 * this.frameData[0] + idx * 6;
        return this.frameData[offset + 2];
    }

    public final int getFrameHeight(int frame, int anim) {
        // Always measures the first frame of animation 5
        int idx = this.frameData[11];
        int offset = 1 + 2 * this.frameData[0] + idx * 6;
        return this.frameData[offset + 3];
    }

    public final void setAnimation(int animationId, int flags, int frameDelay) {
        // The same id without flag 32 keeps the running animation, so this can be called every
        // tick; flag 32 forces a restart.
        if (this.animId != animationId || (flags & 32) != 0) {
            this.animId = animationId;
            this.flags = flags;
            this.frameIndex = this.frameData[1 + (this.animId << 1)];
            this.frameDelay = frameDelay;
            this.tickCounter = 0;
        }
    }

    public final void update() {
        ++this.tickCounter;
        // frameDelay is updates per frame; e.g. range 4 to 7 with delay 3 moves on every third
        // call and, after frame 6, loops back to 4 or, with flag 1, stays on 6.
        if (this.tickCounter >= this.frameDelay) {
            this.tickCounter = 0;
            ++this.frameIndex;
            if (this.frameIndex >= this.frameData[2 + (this.animId << 1)]) {
                if ((this.flags & 1) == 0) {
                    this.frameIndex = this.frameData[1 + (this.animId << 1)];
                } else {
                    --this.frameIndex;
                }
            }

        }
    }

    static void loadFrames(int resourceId) {
        try {
            InputStream is = ResourceArchive.openStream(64);
            DataInputStream dis = new DataInputStream(is);
            // Big-endian shorts: set count, then per set an animation count and, if positive, a
            // length and length minus one shorts; sets with a count of zero or less stay null.
            frameTable = new short[dis.readShort()][];

            for(int i = 0; i < frameTable.length; ++i) {
                short animCount = dis.readShort();
                if (animCount > 0) {
                    int infoLen = dis.readShort();
                    short[] frameSet = new short[infoLen];
                    frameSet[0] = animCount;

                    for(int j = 1; j < frameSet.length; ++j) {
                        frameSet[j] = dis.readShort();
                    }

                    frameTable[i] = frameSet;
                }
            }
            dis.close();
        } catch (Exception e) {
        }

    }
}
