import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends FullCanvas implements CommandListener, Runnable {
   Random random = new Random();
   private Graphics graphics = null;
   /**
    * Every image slot index used anywhere must be below 91.
    */
   static Image[] images = new Image[91];
   /**
    * These are byte fields, so the offsets can only hold -128..127.
    */
   static byte offsetX = 0;
   static byte offsetY = 0;
   static byte centerX = 0;
   static byte cursorY = 0;
   static boolean soundEnabled = true;
   static byte[][] colorTable = new byte[2][3];
   static byte heroGroup = 0;
   static byte eventId = 0;
   static byte[] progressLevels = new byte[6];
   static int[] attackRange = new int[6];
   static int[] range = new int[6];
   static int[] maxHp = new int[6];
   static int[] attack = new int[6];
   static int[] baseDefense = new int[6];
   static int[] counters = new int[6];
   static int fireChance;
   static int fieldY;
   static byte bonusCounter;
   static int bonus;
   static byte stage;
   static byte[] cellMask = null;
   static byte[] dataBlockAlt = null;
   static boolean paused = false;
   static byte[] achieved = new byte[14];
   static byte[] achievedFlagsB = new byte[13];
   static byte[] achievedFlagsC = new byte[13];
   static byte[] bonusFlags = new byte[14];
   static byte[] achievedFlagsA = new byte[13];
   static byte[] bonusTimer = new byte[13];
   static byte[] mapData = null;
   static byte[] gridTiles = new byte[49];
   static int[] attempts = new int[6];
   static int[][][] highScores = new int[2][5][2];
   static int[][] levelTable = new int[10][11];
   static byte[] levelFlags = new byte[10];
   public RecordStore recordStore = null;
   static Font font = null;
   static byte dialogId;
   Image backgroundImage = null;
   Image dialogBorderImage = null;
   Image effectImage = null;
   Image overlayImage = null;

   /**
    * The text is drawn four times at 1-pixel offsets in the outline color, then once in the fill
    * color. The fill must come last so it sits on top. When centered, x is an absolute position
    * and offsetX is not added.
    */
   public void drawOutlinedText(String text, int x, int y, int outlineR, int outlineG, int outlineB, int fillR, int fillG, int fillB, boolean centered) {
      this.graphics.setFont(font);
      this.graphics.setColor(outlineR, outlineG, outlineB);
      if (centered) {
         this.graphics.drawString(text, x, offsetY + y - 1, 16 | 1);
         this.graphics.drawString(text, x, offsetY + y + 1, 16 | 1);
         this.graphics.drawString(text, x - 1, offsetY + y, 16 | 1);
         this.graphics.drawString(text, x + 1, offsetY + y, 16 | 1);
         this.graphics.setColor(fillR, fillG, fillB);
         this.graphics.drawString(text, x, offsetY + y, 16 | 1);
      } else {
         this.graphics.drawString(text, offsetX + x, offsetY + y - 1, 0);
         this.graphics.drawString(text, offsetX + x, offsetY + y + 1, 0);
         this.graphics.drawString(text, offsetX + x - 1, offsetY + y, 0);
         this.graphics.drawString(text, offsetX + x + 1, offsetY + y, 0);
         this.graphics.setColor(fillR, fillG, fillB);
         this.graphics.drawString(text, offsetX + x, offsetY + y, 0);
      }

   }

   /**
    * When kind is 0 the name depends on eventId and characterId is ignored. Any value not listed
    * returns an empty string.
    */
   public String getCharacterName(int kind, int characterId) {
      if (kind == 0) {
         switch(eventId) {
         case 16:
         case 17:
            return "张飞";
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 28:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         default:
            return "";
         case 26:
         case 27:
            return "黄盖";
         case 29:
         case 30:
            return "周瑜";
         case 31:
         case 32:
            return "陆逊";
         case 41:
         case 42:
            return "徐晃";
         }
      } else {
         switch(characterId) {
         case 0:
            return "关羽";
         case 1:
            return "张飞";
         case 2:
            return "刘备";
         case 3:
            return "周瑜";
         case 4:
            return "甘宁";
         case 5:
            return "孙权";
         case 6:
            return "张辽";
         case 7:
            return "徐晃";
         case 8:
            return "曹操";
         case 9:
            return "吕布";
         case 10:
            return "杂兵";
         default:
            return "";
         }
      }
   }

   /**
    * When centered, x is absolute, as in drawOutlinedText. The shadow is drawn first so the main
    * text covers it.
    */
   public void drawShadowedText(String text, int x, int y, int shadowDx, int shadowDy, int shadowR, int shadowG, int shadowB, int r, int g, int b, boolean centered) {
      this.graphics.setFont(font);
      this.graphics.setColor(shadowR, shadowG, shadowB);
      if (centered) {
         this.graphics.drawString(text, x + shadowDx, offsetY + y + shadowDy, 16 | 1);
         this.graphics.setColor(r, g, b);
         this.graphics.drawString(text, x, offsetY + y, 16 | 1);
      } else {
         this.graphics.drawString(text, offsetX + x + shadowDx, offsetY + y + shadowDy, 0);
         this.graphics.setColor(r, g, b);
         this.graphics.drawString(text, offsetX + x, offsetY + y, 0);
      }

   }

   public void setRgbColor(int baseColor, int deltaR, int deltaG, int deltaB) {
      // Each channel of baseColor plus its delta must stay within 0..255, or setColor throws.
      this.graphics.setColor((baseColor >> 16 & 255) + deltaR, (baseColor >> 8 & 255) + deltaG, (baseColor & 255) + deltaB);
   }

   public byte pickLevel() {
      // The unsigned shift keeps the value non-negative, so the result is 0..9. Levels 2, 3 and 4
      // each come up 1 time in 10. The other 7 in 10 scale with fireChance, from 5 at 300 or below
      // up to 9 above 900.
      switch((this.random.nextInt() >>> 1) % 10) {
      case 7:
         return 2;
      case 8:
         return 3;
      case 9:
         return 4;
      default:
         if (fireChance > 900) {
            return 9;
         } else if (fireChance > 700) {
            return 8;
         } else if (fireChance > 500) {
            return 7;
         } else {
            return (byte)(fireChance > 300 ? 6 : 5);
         }
      }
   }

   public void drawPanel(int x, int y, int width, int height, boolean filled) {
      // For example, height 50 gives bands of 6 rows and a remainder of 2. Band shades step by 30,
      // from 0 to 210, and the remainder is drawn at 240.
      int bandHeight = height >> 3;
      int remainder = height - (bandHeight << 3);
      if (filled) {
         int band = 0;

         // eight gradient bands, then the leftover rows in the brightest shade
         while(true) {
            if (band >= 8) {
               if (remainder > 0) {
                  // Every colorTable[0] entry must be 0 or 1. Otherwise 240 * entry exceeds 255
                  // and Graphics.setColor throws.
                  this.setRgbColor(0, 240 * colorTable[0][0], 240 * colorTable[0][1], 240 * colorTable[0][2]);
                  this.graphics.fillRect(offsetX + x, offsetY + y + (bandHeight << 3), width, remainder);
               }

               this.graphics.setColor(128, 80, 16);
               this.graphics.drawRect(offsetX + x + 1, offsetY + y + 1, width - 3, height - 3);
               this.graphics.setColor(240, 224, 176);
               this.graphics.drawRect(offsetX + x, offsetY + y, width - 1, height - 1);
               break;
            }

            this.setRgbColor(0, band * 30 * colorTable[0][0], band * 30 * colorTable[0][1], band * 30 * colorTable[0][2]);
            this.graphics.fillRect(offsetX + x, offsetY + y + band * bandHeight, width, bandHeight);
            ++band;
         }
      } else {
         this.graphics.setColor(128, 80, 16);
         this.graphics.drawRect(offsetX + x + 1, offsetY + y + 1, width - 3, height - 3);
         this.graphics.setColor(240, 224, 176);
         this.graphics.drawRect(offsetX + x, offsetY + y, width - 1, height - 1);
      }

   }

   public void clearScreen() {
      // The whole display, including the area outside the play field, is cleared first. The clip
      // is then narrowed back to the 168 by 168 field at the offsets.
      this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.graphics.setClip(offsetX, offsetY, 168, 168);
   }

   public void loadImages(int mode, int stageIndex) {
      try {
         int offset = 0;
         String resourcePrefix = "resource:///";
         String extension = ".dat";
         byte[] data;
         InputStream stream;
         int index;
         byte[] mapBuffer;
         switch(mode) {
         case 1:
            int[] heroSizes = new int[]{286, 285, 285, 334, 316, 295, 296, 291, 321, 321, 306, 305, 301, 326, 330, 302, 305, 301, 326, 330};
            int[] enemySizes = new int[]{310, 318, 301, 365, 325, 319, 320, 301, 356, 329, 297, 302, 319, 376, 310, 296, 298, 322, 374, 309};
            int[] numberSizes = new int[]{120, 113, 138, 132, 128, 139, 128, 129, 130, 128};
            int[] fireSizes = new int[]{305};
            this.loadSprites(images, "nums" + extension, numberSizes, 1285, 60, 10, false, "GNUM", 17);
            // Image slots used here: heroes 0..19, first enemy set 20..39, second enemy set
            // 40..59, digits 60..69, stage background 70, tiles 71..85, fire 88 and 89, and the
            // title 90.
            switch(heroGroup) {
            case 0:
               this.loadSprites(images, "hero" + extension, heroSizes, 6162, 0, 20, true, "GHERO", 32);
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 20, 20, true, "GENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 88, 1, true, "GFIRE", 20);
               break;
            case 2:
               this.loadSprites(images, "hero" + extension, heroSizes, 6162, 0, 20, true, "BHERO", 32);
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 20, 20, true, "BENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 88, 1, true, "BFIRE", 20);
               break;
            case 3:
               this.loadSprites(images, "hero" + extension, heroSizes, 6162, 0, 20, true, "PHERO", 32);
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 20, 20, true, "PENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 88, 1, true, "PFIRE", 20);
               break;
            default:
               this.loadSprites(images, "hero" + extension, heroSizes, 6162, 0, 20, false, "", 0);
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 20, 20, false, "", 0);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 88, 1, false, "", 0);
            }

            switch(stage) {
            case 0:
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 40, 20, true, "GENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 89, 1, true, "GFIRE", 20);
               break;
            case 1:
            default:
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 40, 20, false, "", 0);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 89, 1, false, "", 0);
               break;
            case 2:
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 40, 20, true, "BENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 89, 1, true, "BFIRE", 20);
            }

            // 6317 is exactly the sum of stageSizes. If an entry changes, this buffer length must
            // change with it.
            byte[] buffer = new byte[6317];
            int bufferOffset = 0;
            int[] stageSizes = new int[]{382, 703, 767, 340, 334, 252, 187, 273, 339, 287, 339, 298, 260, 251, 320, 263, 383, 339};
            InputStream stageStream = this.getClass().getResourceAsStream("/stagedata" + extension);
            stageStream.read(buffer);
            stageStream.close();
            // the first three entries are alternative stage backgrounds; only the selected one is decoded
            switch(stageIndex) {
            case 0:
               images[70] = Image.createImage(buffer, bufferOffset, stageSizes[0]);
               bufferOffset += stageSizes[0] + stageSizes[1] + stageSizes[2];
               break;
            case 1:
               bufferOffset += stageSizes[0];
               images[70] = Image.createImage(buffer, bufferOffset, stageSizes[1]);
               bufferOffset += stageSizes[1] + stageSizes[2];
               break;
            case 2:
               bufferOffset += stageSizes[0] + stageSizes[1];
               images[70] = Image.createImage(buffer, bufferOffset, stageSizes[2]);
               bufferOffset += stageSizes[2];
            }

            // Tiles begin after all three backgrounds, at 382 + 703 + 767 = 1852. Only a
            // stageIndex of 0..2 moves bufferOffset there.
            for(int tile = 0; tile < 15; ++tile) {
               images[71 + tile] = Image.createImage(buffer, bufferOffset, stageSizes[3 + tile]);
               bufferOffset += stageSizes[3 + tile];
            }

            data = null;
            int[] titleSizes = new int[]{2440, 538, 545, 568, 528};
            // 4619 is the sum of the five title sizes, 2440 + 538 + 545 + 568 + 528.
            buffer = new byte[4619];
            // Starting at 2440 skips the first packed title image, so titleSizes[index + 1] is the
            // size of the index-th candidate.
            bufferOffset = 2440;
            stream = this.getClass().getResourceAsStream("/titles" + extension);

            for(index = 0; index < progressLevels[5] / 3; ++index) {
               bufferOffset += titleSizes[index + 1];
            }

            stream.read(buffer);
            stream.close();
            // The title image is picked by progressLevels[5] / 3, which must be 0..3, so
            // progressLevels[5] must be 0..11. For example, 7 / 3 = 2 gives offset 2440 + 538 +
            // 545 = 3523 and length titleSizes[3] = 568. A larger value throws, and the outer
            // catch only prints the error.
            images[90] = Image.createImage(buffer, bufferOffset, titleSizes[progressLevels[5] / 3 + 1]);
            index = 0;
            mapBuffer = null;
            this.backgroundImage = Image.createImage("/d.png");
            this.dialogBorderImage = Image.createImage("/dd.png");
            this.effectImage = Image.createImage("/ee.png");
            mapData = new byte[2401];
            gridTiles = new byte[49];
            cellMask = new byte[49];
            dataBlockAlt = new byte[49];

            for(int cell = 0; cell < 49; ++cell) {
               dataBlockAlt[cell] = 1;
               cellMask[cell] = 1;
               gridTiles[cell] = 1;
            }

            mapBuffer = new byte[2401];
            stream = this.getClass().getResourceAsStream("/map" + String.valueOf(stageIndex) + extension);
            stream.skip(0L);
            stream.read(mapBuffer);
            stream.close();
            mapData = mapBuffer;
            mapBuffer = null;
            break;
         default:
            int[] titleImageSizes = new int[]{2440, 538, 545, 568, 528};
            data = new byte[4619];
            stream = this.getClass().getResourceAsStream("/titles" + extension);
            stream.skip((long)offset);
            stream.read(data);
            stream.close();

            // This mode writes the title images into slots 0..4, which are the same slots hero
            // sprites use in mode 1.
            for(index = 0; index < 5; ++index) {
               images[index] = Image.createImage(data, offset, titleImageSizes[index]);
               offset += titleImageSizes[index];
            }

            this.backgroundImage = Image.createImage("/d.png");
            this.dialogBorderImage = Image.createImage("/dd.png");
            this.effectImage = Image.createImage("/ee.png");
         }

         data = null;
         // The large read buffers are dropped above, so this collection can reclaim them before
         // play starts.
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Any failure is silently ignored. Target slots that were not reached keep their previous
    * images.
    */
   private final void loadSprites(Image[] targets, String fileName, int[] sizes, int totalSize, int firstIndex, int count, boolean usePalette, String paletteName, int paletteSize) {
      try {
         int offset = 0;
         byte[] data = new byte[totalSize];
         InputStream stream = this.getClass().getResourceAsStream("/" + fileName);
         stream.read(data);
         byte[] palette;
         if (usePalette) {
            palette = new byte[paletteSize];
            InputStream paletteStream = this.getClass().getResourceAsStream("/PLT" + paletteName);
            paletteStream.read(palette);
            // overwrite the palette chunk of every packed image, starting at byte 41 of each
            int paletteOffset = 41;

            // Each packed image's palette begins 41 bytes into that image. The stride is that
            // image's own size, so sizes must list images in file order.
            for(int sprite = 0; sprite < count; ++sprite) {
               System.arraycopy(palette, 0, data, paletteOffset, palette.length);
               paletteOffset += sizes[sprite];
            }

            offset = 0;
            paletteStream.close();
            palette = null;
         }

         // totalSize must equal the sum of sizes; for example, hero sizes add up to 6162 and
         // number sizes to 1285. Slots firstIndex..firstIndex + count - 1 are replaced.
         for(int sprite = 0; sprite < count; ++sprite) {
            targets[firstIndex + sprite] = Image.createImage(data, offset, sizes[sprite]);
            offset += sizes[sprite];
         }

         stream.close();
         palette = null;
         data = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   public void saveState(int slot) {
      if (this.recordStore == null) {
         try {
            this.recordStore = RecordStore.openRecordStore("Digital Zero_san594.rms", true);
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         // slot must be 0..9. Columns 8 and 9 are not set here, so they keep whatever was loaded
         // or saved before.
         levelTable[slot][0] = bonusCounter;
         levelTable[slot][1] = maxHp[5];
         levelTable[slot][2] = baseDefense[5];
         levelTable[slot][3] = counters[5];
         levelTable[slot][4] = attackRange[5];
         levelTable[slot][5] = attack[5];
         levelTable[slot][6] = range[5];
         levelTable[slot][7] = fieldY;
         levelTable[slot][10] = bonus;

         // The record layout must match loadRecordStore exactly. For each of 10 levels it holds
         // one flag byte, then four ints for levels 0..4 only, then 11 ints. After that come 14
         // bonus bytes, with the first 13 each followed by two flag bytes. That is 10 + 80 + 440 +
         // 14 + 26 = 570 bytes.
         for(byte level = 0; level < 10; ++level) {
            out.writeByte(levelFlags[level]);
            if (level < 5) {
               for(byte entry = 0; entry < 2; ++entry) {
                  for(byte table = 0; table < 2; ++table) {
                     out.writeInt(highScores[table][level][entry]);
                  }
               }
            }

            for(byte column = 0; column < 11; ++column) {
               out.writeInt(levelTable[level][column]);
            }
         }

         // Each live array is copied into its saved counterpart before writing, so the saved
         // arrays match what is stored.
         for(byte flag = 0; flag < 14; ++flag) {
            bonusFlags[flag] = achieved[flag];
            out.writeByte(bonusFlags[flag]);
            if (flag < 13) {
               achievedFlagsA[flag] = achievedFlagsB[flag];
               bonusTimer[flag] = achievedFlagsC[flag];
               out.writeByte(achievedFlagsA[flag]);
               out.writeByte(bonusTimer[flag]);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      byte[] bytes = buffer.toByteArray();

      try {
         // Record 1 is the one loadRecordStore adds on first run, so this overwrites it instead of
         // adding more records.
         this.recordStore.setRecord(1, bytes, 0, bytes.length);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      try {
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
      }

      // The store is closed after every save. Clearing the field makes the next save reopen it.
      this.recordStore = null;
      paused = true;
   }

   public void loadRecordStore() {
      try {
         this.recordStore = RecordStore.openRecordStore("Digital Zero_san594.rms", true);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      if (this.recordStore != null) {
         try {
            if (this.recordStore.getNumRecords() == 0) {
               // first run: create the empty record that saveState later overwrites
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               new DataOutputStream(buffer);
               byte[] bytes = buffer.toByteArray();
               this.recordStore.addRecord(bytes, 0, bytes.length);
            } else {
               // The newest record id is one less than the next id to be handed out. With the
               // single record added on first run, this is 1.
               int recordId = this.recordStore.getNextRecordID();
               if (recordId > 0) {
                  --recordId;
               }

               byte[] record = this.recordStore.getRecord(recordId);
               // RecordStore.getRecord returns null for a record with no data, such as the empty
               // first-run record. In that case the defaults stay in place.
               if (record != null) {
                  ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                  DataInputStream in = new DataInputStream(buffer);

                  for(byte level = 0; level < 10; ++level) {
                     levelFlags[level] = in.readByte();
                     if (level < 5) {
                        for(byte entry = 0; entry < 2; ++entry) {
                           for(byte table = 0; table < 2; ++table) {
                              highScores[table][level][entry] = in.readInt();
                           }
                        }
                     }

                     for(byte column = 0; column < 11; ++column) {
                        levelTable[level][column] = in.readInt();
                     }
                  }

                  // If the record is shorter than the layout, the read throws partway through.
                  // Fields read before that point keep their new values.
                  for(byte flag = 0; flag < 14; ++flag) {
                     bonusFlags[flag] = in.readByte();
                     if (flag < 13) {
                        achievedFlagsA[flag] = in.readByte();
                        bonusTimer[flag] = in.readByte();
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         System.gc();
      }
   }

   /**
    * Sound 1 starts the fight player and 2 the effect player. Other values, and any playback
    * error, do nothing.
    */
   public void playSound(int sound) {
      if (soundEnabled) {
         try {
            if (sound == 1) {
               Sounds.fightPlayer.start();
            } else if (sound == 2) {
               Sounds.effectPlayer.start();
            }
         } catch (Exception e) {
         }
      }

   }

   protected void hideNotify() {
      this.checkAutoExit();
   }

   public void drawPressKeyHint() {
      this.graphics.setColor(255, 255, 0);
      this.graphics.setFont(font);
      // Anchor 17 is TOP | HCENTER. Raising y by half the font height centers the text vertically
      // on cursorY. The offsets are not applied.
      this.graphics.drawString("按 5 键继续", centerX, cursorY - (font.getHeight() >> 1), 17);
   }
}
