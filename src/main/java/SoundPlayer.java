/*
 * Plays one sound at a time through a small state machine that each updatePlayback call advances
 * by one step. State 0 stops and closes the current player, then moves to state 1 if a sound is
 * pending. State 1 creates and realizes a player for the pending sound if it has none, applies
 * loopCount, starts it and makes it current. State 2 closes the players of all sounds chained from
 * first through next, then returns to state 1 to retry. State -1 is idle.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {
   static SoundPlayer first;
   private static SoundPlayer current;
   static SoundPlayer pending;
   static int state;
   static int loopCount;
   SoundPlayer next;
   int resourceId;
   private Player player;

   public static void updatePlayback() {
      switch(state) {
      case 0:
         // Stop and rewind errors are swallowed so that close and the release still run.
         if (current != null && current.player != null) {
            try {
               current.player.stop();
            } catch (Exception e) {
            }

            try {
               current.player.setMediaTime(0L);
            } catch (Exception e) {
            }

            current.player.close();
            current.player = null;
            System.gc();
            current = null;
         }

         state = -1;
         // A sound waiting in pending is started by the next call, in state 1.
         if (pending != null) {
            state = 1;
         }

         return;
      case 1:
         if (pending != null) {
            // A player already built for this sound is reused without reading the resource again.
            if (pending.player == null) {
               SoundPlayer sound = pending;

               try {
                  InputStream stream = ResourceArchive.openStream(sound.resourceId);
                  // The first 12 bytes are matched against three signatures, in bytes 0–3 or 8–11;
                  // a later match overrides an earlier one, and no match leaves the content type
                  // null.
                  byte[] header = new byte[12];
                  stream.read(header, 0, 12);
                  // Pick the content type from the file's magic bytes
                  String contentType = null;
                  if (header[0] == 77 && header[1] == 84 && header[2] == 104 && header[3] == 100) {
                     contentType = "audio/midi";
                  }

                  if (header[8] == 87 && header[9] == 65 && header[10] == 86 && header[11] == 69) {
                     contentType = "audio/x-wav";
                  }

                  if (header[0] == 35 && header[1] == 33 && header[2] == 65 && header[3] == 77) {
                     contentType = "audio/amr";
                  }

                  // Rewinds to the start so the player reads the whole resource, header included.
                  stream.reset();
                  sound.player = Manager.createPlayer(stream, contentType);
                  sound.player.realize();
               } catch (Exception e) {
                  // A sound whose data makes no player is dropped rather than started.
                  pending = null;
                  state = -1;
                  return;
               }
            }

            try {
               pending.player.setLoopCount(loopCount);
            } catch (Exception e) {
            }

            try {
               // If start fails, pending is kept and state 2 closes every player to free resources
               // before state 1 tries again.
               pending.player.start();
            } catch (Exception e) {
               state = 2;
               return;
            }

            current = pending;
            pending = null;
         }

         state = -1;
         break;
      case 2:
         for(SoundPlayer sound = first; sound != null; sound = sound.next) {
            if (sound.player != null) {
               try {
                  sound.player.stop();
               } catch (Exception e) {
               }

               try {
                  sound.player.close();
               } catch (Exception e) {
               }

               sound.player = null;
            }
         }

         state = 1;
      default:
      }
   }

   public static void stopPlayback() {
      // A pending cleanup runs first; otherwise a playing sound is stopped and closed through
      // state 0. pending is cleared at the end in every case, so nothing queued starts afterwards.
      if (state == 2) {
         updatePlayback();
      } else if (current != null) {
         SoundPlayer playing = current;
         if (state == 2) {
            updatePlayback();
         } else if (current == playing) {
            state = 0;
            pending = null;
            updatePlayback();
         }
      }

      pending = null;
   }
}
