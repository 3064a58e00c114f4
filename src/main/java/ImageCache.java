/*
 * Caches up to 100 images, loading each on demand and evicting the least recently used ones when
 * the total pixel area would pass maxCachePixels. Sizes are read lazily from ResourceArchive into
 * widths and heights, with -1 marking a size not yet read. getImage stamps lastUsed with a rising
 * counter, and evictOne drops the cached image with the smallest stamp. init allocates every
 * array, so it must run before any other method, and a nonzero variant makes getImage build a
 * grayscale version.
 */
import javax.microedition.lcdui.Image;

final class ImageCache {
   private static int maxCachePixels = 350000;
   private static Image[] images;
   private static int[] lastUsed;
   private static short[] widths;
   private static short[] heights;
   private static byte[] variants;
   private static int[] sizeScratch = new int[4];
   private static Image placeholder;
   private static int missCount;
   private static int usedPixels;
   private static int useCounter;

   static int getWidth(int index) {
      // A width of -1, as set by init, means the size has not been read; loadSize fills both width
      // and height.
      if (widths[index] < 0) {
         loadSize(index);
      }

      return widths[index];
   }

   static int getHeight(int index) {
      if (widths[index] < 0) {
         loadSize(index);
      }

      return heights[index];
   }

   private static void loadSize(int index) {
      // The first two ints of the entry are taken as width and height.
      ResourceArchive.readEntryInts(index, sizeScratch);
      widths[index] = (short)sizeScratch[0];
      heights[index] = (short)sizeScratch[1];
   }

   static Image getImage(int index) {
      Image image = images[index];
      if (image != null) {
         // A hit refreshes the stamp, so this image becomes the last to be evicted.
         lastUsed[index] = useCounter++;
         return image;
      } else {
         loadSize(index);

         // Evict least recently used images until the new one fits or none is left
         for(int limit = maxCachePixels - widths[index] * heights[index]; usedPixels > limit && usedPixels > 0; evictOne()) {
         }

         if (variants[index] != 0) {
            images[index] = image = ResourceArchive.createGrayscaleImage(index);
         } else {
            images[index] = image = ResourceArchive.createImage(index);
         }

         // When creation fails, the cache is cut to 90% of its used pixels and a miss is counted.
         // The 1x1 placeholder is returned, and no pixels are added to the total.
         if (image == null) {
            trimCache(90);
            lastUsed[index] = useCounter++;
            ++missCount;
            return placeholder;
         } else {
            usedPixels += widths[index] * heights[index];
            lastUsed[index] = useCounter++;
            return image;
         }
      }
   }

   static void trimCache(int percent) {
      // For example, 90 percent of 200000 used pixels evicts the oldest images until at most
      // 180000 remain.
      for(int limit = usedPixels * percent / 100; usedPixels > limit && usedPixels > 0; evictOne()) {
      }

   }

   private static void evictOne() {
      int oldest = -1;
      int oldestUse = Integer.MAX_VALUE;

      for(int i = 0; i < 100; ++i) {
         // Scans all 100 slots; on equal stamps the lowest index wins.
         if (images[i] != null && lastUsed[i] < oldestUse) {
            oldestUse = lastUsed[i];
            oldest = i;
         }
      }

      if (oldest < 0) {
         return;
      } else {
         usedPixels -= widths[oldest] * heights[oldest];
         images[oldest] = null;
         System.gc();
      }
   }

   static void setVariant(int index, int variant) {
      // Setting the same variant keeps the cached image; a change drops it and its pixels, so the
      // next getImage rebuilds it.
      if (variants[index] != variant) {
         variants[index] = (byte)variant;
         if (images[index] != null) {
            usedPixels -= widths[index] * heights[index];
            images[index] = null;
         }
      }
   }

   static void init() {
      placeholder = Image.createImage(1, 1);
      images = new Image[100];
      lastUsed = new int[100];
      widths = new short[100];
      heights = new short[100];
      variants = new byte[100];

      for(int i = 0; i < 100; ++i) {
         images[i] = null;
         lastUsed[i] = 0;
         widths[i] = -1;
         heights[i] = -1;
         variants[i] = 0;
      }

   }
}
