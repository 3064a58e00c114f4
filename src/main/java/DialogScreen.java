/**
 * Shows queued dialog text, and runs a short countdown before switching screens. enqueue stores
 * (mode, text id) pairs in a small array. showNext takes the head pair, lays its text out in the
 * TextScroller for that mode, and clears ClawMidlet.dialogShown once the queue is empty. update
 * advances the scroller on each call, moves on by itself at the end of mode 1 and mode 3 text, and
 * in mode 5 runs the pending action on the fifth call. handleKey answers mode 2 yes/no prompts and
 * otherwise scrolls or skips text.
 */
final class DialogScreen {
   private int panelHeight;
   private int[] queue = new int[10];
   private int queueEnd;
   private int queueStart;
   int mode;
   boolean answerYes;
   TextScroller textScroller = new TextScroller();
   Sprite sprites = new Sprite(0);
   int imageId;
   int blinkTimer;
   int talkFrame;
   int frameCount;
   int wipeSeed;
   String title;
   private int talkTimer;
   private int pendingAction;

   DialogScreen() {
      this.sprites.imageId = 88;
      // Room for two text lines plus padding; for example, a line height of 15 gives 30 + 24 + 12
      // = 66 pixels.
      this.panelHeight = (this.textScroller.lineHeight << 1) + 24;
      this.panelHeight += 12;
   }

   // Queue holds pairs of (mode, text id)
   final void enqueue(int mode, int textId) {
      // Each call uses two slots, so the ten-slot array holds five pairs. The indices return to 0
      // only when showNext drains the queue, so a sixth pair before then throws
      // ArrayIndexOutOfBoundsException.
      this.queue[this.queueEnd++] = mode;
      this.queue[this.queueEnd++] = textId;
      // Only an enqueue made while no dialog is shown displays at once; later pairs wait until
      // update or handleKey reaches showNext.
      if (!ClawMidlet.dialogShown) {
         ClawMidlet.dialogShown = true;
         this.showNext();
      }

   }

   private void showNext() {
      if (this.queueStart < this.queueEnd) {
         int textId = this.queue[this.queueStart + 1];
         String text = ResourceArchive.getString(textId);
         this.mode = this.queue[this.queueStart];
         if (this.mode == 1) {
            // The mode 1 panel sits at the bottom of the screen and grows from zero to full width
            // over three animation steps.
            this.textScroller.startAnimation(0, ScreenSize.height - this.panelHeight, 0, this.panelHeight, 0, ScreenSize.height - this.panelHeight, ScreenSize.width, this.panelHeight, 3);
            int textX = this.sprites.getFrameWidth(0, 3);
            // Flags 10 set bits 2 and 8: one blank view height after the text, and centred lines.
            this.textScroller.layout(text, textX, ScreenSize.height - this.panelHeight + 12, ScreenSize.width - textX - 12, this.panelHeight - 36, 10);
            // Starts the talking-frame countdown used by update.
            this.talkTimer = 2000;
         } else if (this.mode == 3) {
            // The picture for mode 3 is derived from the text id; for example, text id 50 shows
            // image 60.
            this.imageId = textId + 59 - 49;
            int textY = ImageCache.getHeight(this.imageId) + ScreenSize.height / 16;
            // Flags 9 set bits 1 and 8, so the centred text scrolls in from a blank page and out
            // to one, below the image with a gap of a sixteenth of the screen height.
            this.textScroller.layout(text, 12, textY, ScreenSize.width - 24, ScreenSize.height - textY - 20, 9);
         } else {
            // layout must run first, because the box animation below targets the viewY and
            // viewHeight that layout computes; the box grows from the screen centre to 12 pixels
            // around the text.
            this.textScroller.layout(text, 12, 12, ScreenSize.width - 24, ScreenSize.height - 24, 8);
            this.textScroller.startAnimation(ScreenSize.width / 2, ScreenSize.height / 2, 0, 0, 0, this.textScroller.viewY - 12, ScreenSize.width, this.textScroller.viewHeight + 24, 3);
         }

         // Clears the consumed pair; once the start index catches the end index, both reset so the
         // array is reused from slot 0.
         this.queue[this.queueStart++] = 0;
         this.queue[this.queueStart++] = 0;
         if (this.queueStart == this.queueEnd) {
            this.queueEnd = 0;
            this.queueStart = 0;
         }

         return;
      }

      // Queue empty: only the shown flag is cleared, and mode keeps its last value.
      ClawMidlet.dialogShown = false;
   }

   final void beginAction(int action) {
      this.mode = 5;
      this.pendingAction = action;
      // The countdown in update starts from zero here.
      this.frameCount = 0;
      this.wipeSeed = ClawMidlet.frameTick;
      this.title = ResourceArchive.getString(33);
      ClawMidlet.dialogShown = true;
   }

   public final void update(int tick) {
      // The box animation and the eased scroll advance on every call, whatever the mode.
      this.textScroller.stepAnimation();
      this.textScroller.updateScroll();
      if (this.mode == 1) {
         // In mode 1, reaching the bottom of the scroll range shows the next queued entry.
         if (this.textScroller.isAtEnd()) {
            this.showNext();
         }

         if (this.talkTimer > 0) {
            --this.talkTimer;
            // Picks a random talking frame, or none, while the talk timer runs.
            this.talkFrame = TextFormatter.randomInt(-6, 4) / 2;
         } else {
            this.talkTimer = 0;
            this.talkFrame = 0;
         }

         if (this.blinkTimer < 0) {
            // Re-arms the blink countdown with randomInt(1000, 3000) once it drops below zero; it
            // then falls by one per call.
            this.blinkTimer = TextFormatter.randomInt(1000, 3000);
         }

         --this.blinkTimer;
      }

      // stepScroll adds one pixel of scroll per call, and a result of 0 means the text has
      // scrolled fully out, so the next entry follows.
      if (this.mode == 3 && this.textScroller.stepScroll(1) == 0) {
         this.showNext();
      }

      // The shown flag is cleared before the action runs; actions 0 to 3 are handled, and any
      // other value does nothing.
      if (this.mode == 5 && ++this.frameCount > 4) {
         ClawMidlet.dialogShown = false;
         switch(this.pendingAction) {
         case 0:
            ClawMidlet.menuScreen.setState(3);
            break;
         case 1:
            SoundPlayer.stopPlayback();
            // The first argument is the cursor index divided by 12; for example, cursor 14 loads
            // (1, 14).
            ClawMidlet.levelScreen.loadLevel(ClawMidlet.menuScreen.cursorIndex / 12, ClawMidlet.menuScreen.cursorIndex);
            ClawMidlet.levelScreen.startLevel();
            ClawMidlet.menuScreen.inLevel = true;
            ClawMidlet.screenMode = 2;
            break;
         case 2:
            ClawMidlet.levelScreen.unloadLevel();
            ClawMidlet.menuScreen.inLevel = false;
            ClawMidlet.menuScreen.savedSelection = 0;
            ClawMidlet.menuScreen.setState(3);
            ClawMidlet.screenMode = 1;
            ClawMidlet.requestMusic(-1, 91);
            break;
         case 3:
            ClawMidlet.menuScreen = new MenuScreen();
            ClawMidlet.levelScreen = new LevelScreen();
            ClawMidlet.screenMode = 1;
         }
      }

   }

   public final void handleKey(int key) {
      // In mode 2, keys 5, 10 and 12 answer yes, key 11 answers no, and both close the dialog;
      // other keys are ignored.
      if (this.mode == 2) {
         switch(key) {
         case 5:
         case 10:
         case 12:
            this.answerYes = true;
            ClawMidlet.dialogShown = false;
            return;
         case 11:
            this.answerYes = false;
            ClawMidlet.dialogShown = false;
         default:
         }
      } else {
         // Keys are ignored during the mode 5 countdown.
         if (this.mode != 5) {
            switch(key) {
            case 2:
            case 13:
               // scrollLines returns the distance to the end measured before the move, so talking
               // restarts unless the text was already at the bottom.
               if (this.textScroller.scrollLines(-1) != 0) {
                  this.talkTimer = 2000;
               }
               break;
            case 5:
            case 10:
            case 12:
               // In mode 4, confirming starts the countdown for action 2, which unloads the level
               // and returns to the menu.
               if (this.mode == 4) {
                  this.frameCount = 0;
                  this.mode = 5;
                  this.pendingAction = 2;
                  return;
               }

               // Confirm scrolls two lines, or shows the next entry if the text was already at the
               // end.
               if (this.textScroller.scrollLines(2) == 0) {
                  this.showNext();
               } else {
                  this.talkTimer = 2000;
               }
               return;
            case 8:
            case 14:
               if (this.textScroller.scrollLines(1) != 0) {
                  this.talkTimer = 2000;
               } else if (this.mode != 4) {
                  this.showNext();
                  return;
               }

               return;
            case 11:
               // Key 11 skips the current entry, except in mode 4.
               if (this.mode != 4) {
                  this.showNext();
               }
            default:
            }
         }

      }
   }
}
