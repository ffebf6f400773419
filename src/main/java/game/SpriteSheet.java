/*
 * Loads animated sprite sheets from the entries of /res/a.bin and draws their frames as groups of
 * tiles from a SpriteSheet2. Each frame is a list of part ids with signed x and y offsets, and
 * each animation is a list of frame indices. drawFrame looks up a frame by animation and step,
 * then draws every part with flips and rotation applied to its offset. Parsed sheets are cached in
 * a static array of 24, one per entry index, with a flag byte per index that load and
 * clearLoadFlags update.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteSheet {
   /**
    * Cache indexed by entry in /res/a.bin; a slot is filled only after a complete parse.
    */
   public static SpriteSheet[] sheets = new SpriteSheet[24];
   /**
    * Per-index flags: load sets the bit with value 2, clearLoadFlags clears it, and a load with
    * keep replaces all bits with 1.
    */
   private static byte[] loadFlags = new byte[24];
   private short frameCount;
   private short[] partCounts;
   /**
    * Tile ids per frame, in the same order as partX and partY.
    */
   private short[][] partIds;
   public byte[][] partX;
   public byte[][] partY;
   private short animCount;
   private short[] animLengths;
   /**
    * Frame indices per animation; each value indexes partCounts, partIds, partX and partY.
    */
   private short[][] animFrames;
   /**
    * The four bounds are the last four shorts of the entry.
    */
   public short boundsLeft;
   public short boundsRight;
   public short boundsTop;
   public short boundsBottom;
   /**
    * Id of the SpriteSheet2 resource whose tiles make up the parts.
    */
   private short resourceId;
   public SpriteSheet2 tiles;

   private SpriteSheet() {
   }

   public short getAnimCount() {
      return this.animCount;
   }

   public short getAnimLength(int anim) {
      return this.animLengths[anim];
   }

   /**
    * Only the low 16 bits of anim select the animation, so anim 0x80000003 draws animation 3
    * mirrored horizontally. step must be below getAnimLength of that animation.
    */
   public void drawFrame(Graphics g, int x, int y, int anim, int step, int palette, int rotation) {
      // the two top bits of anim carry horizontal and vertical flip flags
      int flipX = anim & Integer.MIN_VALUE;
      int flipY = anim & 0x40000000;
      int frame = this.animFrames[anim & 0xffff][step];
      int parts = this.partCounts[frame];

      for(int i = 0; i < parts; ++i) {
         int partId = this.partIds[frame][i];
         int dx = this.partX[frame][i];
         // A flip mirrors the offset around the draw point, so a part at dx 4 lands at x - 4.
         if (flipX != 0) {
            dx = -dx;
         }

         int dy = this.partY[frame][i];
         if (flipY != 0) {
            dy = -dy;
         }

         // At 90 degrees an offset of (5, -3) becomes (-3, 5), and at 270 it becomes (3, -5). Any
         // other rotation leaves offsets unflipped by rotation.
         if (rotation != 0) {
            int oldX = dx;
            switch(rotation) {
               case 90:
                  dx = dy;
                  dy = oldX;
                  break;
               case 270:
                  dx = -dy;
                  dy = -oldX;
            }
         }

         // The flip bits are also ORed into the tile id, so SpriteSheet2 can mirror the tile image
         // itself.
         this.tiles.draw(g, x + dx, y + dy, partId | flipX | flipY, palette, rotation);
      }

   }

   public static void clearLoadFlags() {
      for(int i = 0; i < loadFlags.length; ++i) {
         // Clears only the bit with value 2 and keeps the other flag bits.
         loadFlags[i] = (byte)(loadFlags[i] & ~2);
      }

   }

   /**
    * index must lie in 0 to 23, the size of both static arrays.
    */
   public static SpriteSheet load(int index, boolean keep) {
      // Marks the sheet as requested even if loading then fails.
      loadFlags[index] = (byte)(loadFlags[index] | 2);
      if (sheets[index] != null) {
         // For a cached sheet the resource is loaded again with the new keep value. The returned
         // SpriteSheet2 is ignored and the tiles field stays as it is.
         SpriteSheet2.load(sheets[index].resourceId, keep);
         return sheets[index];
      } else {
         SpriteSheet sheet = new SpriteSheet();

         try {
            DataInputStream stream = GameMIDlet.openEntryStream("/res/a.bin", index);
            // A wrong first byte or any exception returns null without caching, so the next call
            // parses again.
            if (GameMIDlet.readByte(stream) != 17) {
               return null;
            }

            sheet.resourceId = GameMIDlet.readByte(stream);
            sheet.tiles = SpriteSheet2.load(sheet.resourceId, keep);
            // A negative count makes the array allocation throw, which the catch below turns into
            // null.
            sheet.frameCount = GameMIDlet.readShort(stream);
            sheet.partCounts = new short[sheet.frameCount];
            sheet.partIds = new short[sheet.frameCount][];
            sheet.partX = new byte[sheet.frameCount][];
            sheet.partY = new byte[sheet.frameCount][];

            for(int frame = 0; frame < sheet.frameCount; ++frame) {
               sheet.partCounts[frame] = GameMIDlet.readShort(stream);
               sheet.partIds[frame] = new short[sheet.partCounts[frame]];
               sheet.partX[frame] = new byte[sheet.partCounts[frame]];
               sheet.partY[frame] = new byte[sheet.partCounts[frame]];

               // Each part takes three bytes: id, x offset, y offset.
               for(int part = 0; part < sheet.partCounts[frame]; ++part) {
                  // Part ids and animation frame indices are stored as unsigned bytes (0 to 255),
                  // while part offsets stay signed (-128 to 127).
                  sheet.partIds[frame][part] = GameMIDlet.readByte(stream);
                  if (sheet.partIds[frame][part] < 0) {
                     sheet.partIds[frame][part] = (short)(sheet.partIds[frame][part] + 256);
                  }

                  sheet.partX[frame][part] = GameMIDlet.readByte(stream);
                  sheet.partY[frame][part] = GameMIDlet.readByte(stream);
               }
            }

            // Four bytes between the frame and animation sections are skipped unread.
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            sheet.animCount = GameMIDlet.readShort(stream);
            sheet.animLengths = new short[sheet.animCount];
            sheet.animFrames = new short[sheet.animCount][];

            for(int anim = 0; anim < sheet.animCount; ++anim) {
               sheet.animLengths[anim] = GameMIDlet.readShort(stream);
               sheet.animFrames[anim] = new short[sheet.animLengths[anim]];

               for(int step = 0; step < sheet.animLengths[anim]; ++step) {
                  sheet.animFrames[anim][step] = GameMIDlet.readByte(stream);
                  if (sheet.animFrames[anim][step] < 0) {
                     sheet.animFrames[anim][step] = (short)(sheet.animFrames[anim][step] + 256);
                  }
               }
            }

            sheet.boundsLeft = GameMIDlet.readShort(stream);
            sheet.boundsRight = GameMIDlet.readShort(stream);
            sheet.boundsTop = GameMIDlet.readShort(stream);
            sheet.boundsBottom = GameMIDlet.readShort(stream);
            stream.close();
         } catch (Exception e) {
            return null;
         }

         // Without keep, the flag keeps only the bit with value 2 set at the top of this method.
         if (keep) {
            // Replaces every flag bit with the value 1.
            loadFlags[index] = 1;
         }

         // The sheet is stored only after the whole entry has parsed, so a failed parse leaves the
         // slot null.
         sheets[index] = sheet;
         return sheet;
      }
   }
}
