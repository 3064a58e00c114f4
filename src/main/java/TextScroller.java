/*
 * Lays out word-wrapped text in a clipped view, scrolls it smoothly and animates a framed box.
 * layout wraps the text into start/end offset pairs, fits the view to whole lines and sets the
 * scroll range. scrollLines and stepScroll add to a pending amount that updateScroll eases into
 * scrollY within that range, and paint draws the lines and an optional scrollbar. startAnimation
 * and stepAnimation interpolate the rectangle that drawFrame draws. font and margin are static, so
 * they are shared by every instance, and each constructor call sets font again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextScroller {
   private static int margin = 5;
   private int rectX;
   int rectY;
   private int rectW;
   private int rectH;
   private int animStep;
   private int animDuration;
   private int startX;
   private int targetX;
   private int startY;
   private int targetY;
   private int startW;
   private int targetW;
   private int startH;
   private int targetH;
   private static Font font;
   int lineHeight;
   private short[] lineOffsets = new short[96];
   String text;
   private int lineCount;
   private int scrollY;
   private int scrollRemaining;
   private int scrollMin;
   private int scrollMax;
   private int flags;
   int viewX;
   int viewY;
   int viewWidth;
   int viewHeight;

   TextScroller() {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, ClawMidlet.fontMode);
      this.lineHeight = font.getHeight();
   }

   // Flag bits: 1 adds a blank page before and after the text, 2 one after, 4 shows a scrollbar, 8 centres the lines.
   final void layout(String text, int x, int y, int width, int height, int flags) {
      // The margin scales with the screen, for example 12 on a 240-pixel-wide screen; it is also
      // the scrollbar width.
      margin = ScreenSize.width / 20;
      this.text = text;
      this.flags = flags;
      this.scrollRemaining = 0;
      // With 96 shorts holding two offsets per line, at most 48 lines are kept.
      this.lineCount = wrapText(text, font, width, this.lineOffsets, 0);
      // For example, a height of 100 with 15-pixel lines fits 6 lines, so the view becomes 90 high
      // and moves down 5 pixels to stay centred. Empty text ends with zero visible lines.
      int visibleLines = height / this.lineHeight;
      if (visibleLines < 1) {
         visibleLines = 1;
      }

      if (visibleLines > this.lineCount) {
         visibleLines = this.lineCount;
      }

      y = y + (height - visibleLines * this.lineHeight) / 2;
      height = visibleLines * this.lineHeight;
      // The scrollbar is kept only when the text overflows; the narrower width means the text must
      // be wrapped again, which can add lines.
      if ((flags & 4) != 0) {
         if (visibleLines < this.lineCount) {
            width -= margin + 2;
            this.lineCount = wrapText(text, font, width, this.lineOffsets, 0);
         } else {
            this.flags &= ~4;
         }
      }

      this.viewX = x;
      this.viewY = y;
      this.viewWidth = width;
      this.viewHeight = height;
      // Bit 1 lets scrolling start one view height above the first line and end one below the
      // last, so a mode 3 page scrolls in and out whole; bit 2 adds one view height below the last.
      this.scrollMin = -height * (flags & 1);
      // For example, 10 lines of 15 pixels in a 45-pixel view with flags 9 give a range from -45
      // to 195, and scrolling starts at -45.
      this.scrollMax = this.lineCount * this.lineHeight + height * (flags & 1);
      this.scrollMax += height * ((flags & 2) >> 1);
      this.scrollY = this.scrollMin;
   }

   final int scrollLines(int lines) {
      // The result is the gap to the end before the queued amount is applied: negative while text
      // lies below, and 0 at the bottom.
      this.scrollRemaining += this.lineHeight * lines;
      return this.scrollY + this.viewHeight - this.scrollMax;
   }

   final int stepScroll(int lines) {
      // Adds one pixel of scroll whatever the argument, and returns the gap as scrollLines does.
      ++this.scrollRemaining;
      return this.scrollY + this.viewHeight - this.scrollMax;
   }

   final boolean isAtEnd() {
      if (this.scrollY + this.viewHeight - this.scrollMax == 0) {
         return true;
      } else {
         return false;
      }
   }

   final void updateScroll() {
      int step;
      // Moves half the pending amount, or all of it once half rounds to 0; for example, 30 pending
      // moves 15, 7, 4, 2, 1, 1.
      step = this.scrollRemaining / 2;
      if (step == 0) {
         step = this.scrollRemaining;
      }

      this.scrollY += step;
      this.scrollRemaining -= step;
      // Clamping discards any leftover pending scroll, so scrolling stops at either end.
      if (this.scrollY < this.scrollMin) {
         this.scrollY = this.scrollMin;
         this.scrollRemaining = 0;
      }

      if (this.scrollY + this.viewHeight > this.scrollMax) {
         this.scrollY = this.scrollMax - this.viewHeight;
         this.scrollRemaining = 0;
      }
   }

   final void paint(Graphics graphics) {
      graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      graphics.setFont(font);
      int lineY = this.viewY - this.scrollY;
      int lineX = this.viewX;
      // Anchor 20 is top-left; with bit 8, 17 is top-centre at the middle of the view.
      int anchor = 20;
      if ((this.flags & 8) != 0) {
         anchor = 17;
         lineX = this.viewX + this.viewWidth / 2;
      }

      int line = 0;

      while(true) {
         if (line >= this.lineCount) {
            if ((this.flags & 4) != 0) {
               // Scrollbar track to the right of the text, with a thumb sized to the visible part
               graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
               int barX = this.viewX + this.viewWidth + 1;
               int barY = this.viewY;
               int barW = margin;
               int barH = this.viewHeight;
               int contentHeight = this.lineCount * this.lineHeight;
               drawBorder(graphics, barX, barY, barW, barH, 8421504);
               if (this.viewHeight < contentHeight) {
                  if (barW > 3) {
                     ++barX;
                     ++barY;
                     barW -= 2;
                     barH -= 2;
                  }

                  // The thumb is sized and placed in proportion to the content. For example, a
                  // 60-pixel view over 180 pixels of text in a 58-pixel track gives a 19-pixel
                  // thumb, 19 pixels down when scrollY is 60.
                  int thumbH = this.viewHeight * barH / contentHeight;
                  drawBorder(graphics, barX, barY + (barH - thumbH) * this.scrollY / (contentHeight - this.viewHeight), barW, thumbH, 13158600);
               }
            }

            return;
         }

         // Line n uses entries 2n (start) and 2n+1 (end) of lineOffsets.
         short lineStart = this.lineOffsets[line << 1];
         int lineLength = this.lineOffsets[(line << 1) + 1] - lineStart;
         graphics.drawString(this.text.substring(lineStart, lineStart + lineLength), lineX, lineY, anchor);
         lineY += this.lineHeight;
         ++line;
      }
   }

   // The image holds three columns of tiles: left edge, middle and right edge.
   final void drawFrame(Graphics graphics, Image image) {
      int x = this.rectX;
      int y = this.rectY;
      int width = this.rectW;
      int height = this.rectH;
      int tile = image.getWidth() / 3;
      graphics.setClip(x, y, width, height);
      // The inner fill is inset 4 pixels and drawn only when the box is larger than 8 by 8.
      if (width > 8 && height > 8) {
         graphics.setColor(4868682);
         graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
      }

      // The first loop clips to one tile at a time and draws the side edges from the image's
      // middle row; the second draws the top and bottom rows, snapping the last tile to the right
      // edge.
      int pos = y + tile;

      while(true) {
         if (pos >= y + height - tile) {
            pos = x;

            while(true) {
               if (pos >= x + width) {
                  return;
               }

               int column = tile;
               if (pos == x) {
                  column = 0;
               } else if (pos >= x + width - tile) {
                  column = tile << 1;
                  pos = x + width - tile;
               }

               graphics.setClip(pos, y, tile, tile);
               graphics.drawImage(image, pos - column, y, 20);
               graphics.setClip(pos, y + height - tile, tile, tile);
               // Offsetting the image by three tiles puts its bottom row of tiles inside the clip.
               graphics.drawImage(image, pos - column, y + height - tile * 3, 20);
               pos += tile;
            }
         }

         graphics.setClip(x, pos, tile, tile);
         graphics.drawImage(image, x, pos - tile, 20);
         graphics.setClip(x + width - tile, pos, tile, tile);
         graphics.drawImage(image, x + width - tile * 3, pos - tile, 20);
         pos += tile;
      }
   }

   /**
    * Fills the rectangle minus its four corner pixels.
    */
   static final void drawBorder(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x + 1, y, width - 2, height);
      graphics.fillRect(x, y + 1, 1, height - 2);
      graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
   }

   final void animateTo(int x, int y, int width, int height, int steps) {
      this.startAnimation(this.rectX, this.rectY, this.rectW, this.rectH, x, y, width, height, steps);
   }

   final void startAnimation(int fromX, int fromY, int fromW, int fromH, int toX, int toY, int toW, int toH, int steps) {
      // When the start and end rectangles are the same, the target is set at once with no steps.
      if (fromX == toX && fromY == toY && fromW == toW && fromH == toH) {
         steps = 0;
      }

      if (steps < 1) {
         this.rectX = toX;
         this.rectY = toY;
         this.rectW = toW;
         this.rectH = toH;
      } else {
         this.startX = fromX;
         this.rectX = fromX;
         this.startY = fromY;
         this.rectY = fromY;
         this.startW = fromW;
         this.rectW = fromW;
         this.startH = fromH;
         this.rectH = fromH;
         this.targetX = toX;
         this.targetY = toY;
         this.targetW = toW;
         this.targetH = toH;
      }

      this.animStep = 0;
      this.animDuration = steps;
   }

   final void stepAnimation() {
      if (this.animStep < this.animDuration) {
         ++this.animStep;
         int remaining = this.animDuration - this.animStep;
         // Linear blend by step count; for example, a width going from 0 to 240 over 3 steps gives
         // 80, 160, 240.
         this.rectX = (remaining * this.startX + this.animStep * this.targetX) / this.animDuration;
         this.rectY = (remaining * this.startY + this.animStep * this.targetY) / this.animDuration;
         this.rectW = (remaining * this.startW + this.animStep * this.targetW) / this.animDuration;
         this.rectH = (remaining * this.startH + this.animStep * this.targetH) / this.animDuration;
      }
   }

   final boolean isAnimationDone() {
      if (this.animStep >= this.animDuration) {
         return true;
      } else {
         return false;
      }
   }

   // Stores start/end offsets of each line; '|' forces a line break.
   private static int wrapText(String text, Font font, int maxWidth, short[] offsets, int startLine) {
      int length = text.length();
      int pos = 0;
      int lineEnd = 0;
      int width = 0;
      int outIndex = 0;
      char ch = 0;

      // Wrapping stops early once the offsets array is full.
      while(pos < length && outIndex < offsets.length) {
         for(; pos < length; ++pos) {
            ch = text.charAt(pos);
            if (ch != ' ') {
               break;
            }
         }

         width = 0;
         int lineStart = pos;
         boolean afterText = true;

         while(width <= maxWidth && pos < length) {
            ch = text.charAt(pos);
            if (ch == '|') {
               break;
            }

            if (ch == ' ') {
               // lineEnd records the first space after a word, the last place the line can break.
               if (afterText) {
                  lineEnd = pos;
                  afterText = false;
               }
            } else {
               afterText = true;
            }

            width += font.charWidth(ch);
            ++pos;
         }

         // On overflow the line breaks at the last space; with no space, it backs off one
         // character and splits the word.
         if (width > maxWidth) {
            if (lineEnd > lineStart) {
               pos = lineEnd;
            } else {
               pos--;
               lineEnd = pos;
            }
         } else {
            // The text fits up to the end or a '|'; pos steps past the '|' so the next line starts
            // after it.
            lineEnd = pos++;
         }

         // Lines that are empty after trimming are dropped, unless a '|' ended them.
         if (lineEnd > lineStart || ch == '|') {
            offsets[outIndex++] = (short)lineStart;
            offsets[outIndex++] = (short)lineEnd;
         }
      }

      return outIndex / 2;
   }
}
