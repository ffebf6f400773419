/*
 * Represents a sprite that is either a floating badge (kind 14) or an equipment card, and scores a
 * hand of three cards. Badges run a small phase machine in updateState, driven by postUpdate each
 * frame, moving in fixed-point coordinates toward a target set by moveTo or setPosition and
 * calling deactivate once finished. For other kinds this class only draws them and looks up their
 * names from the category and item tables by kind and level. The static scoring helpers take a
 * three-element array: the first card decides special outcomes, then the sorted levels are checked
 * against comboTable, and the fallback is a plain level sum or attribute matches.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Card extends Sprite {
   /**
    * paintCategory indexes this with kind - 15, so kind 15 maps to the first entry.
    */
   public static final String[] categoryNames = new String[]{"魔石", "武器", "铠甲", "披风"};
   /**
    * Indexed by skill for attribute-3 badges; the five entries cover skills 0 to 4.
    */
   public static final String[] statusNames = new String[]{"疗", "没", "绝", "霸", "魂"};
   /**
    * Rows are chosen by kind - 16 and columns by level - 1, so levels 1 to 10 fit each row.
    */
   public static final String[][] itemNames = new String[][]{
      {
         "\u9752\u7af9\u68cd",
         "\u6843\u6728\u68cd",
         "\u70e7\u706b\u68cd",
         "\u9f50\u7709\u68cd",
         "\u5c11\u6797\u68cd",
         "\u6df7\u94c1\u68cd",
         "\u9f99\u5934\u68cd",
         "\u821e\u51e4\u68cd",
         "\u76d8\u9f99\u68cd",
         "\u767e\u6218\u68cd"
      },
      {
         "\u8349\u7ed3\u7532",
         "\u9ebb\u5e03\u7532",
         "\u6cb9\u85e4\u7532",
         "\u517d\u76ae\u7532",
         "\u9501\u94fe\u7532",
         "\u8fde\u73af\u7532",
         "\u9501\u5b50\u7532",
         "\u4e4c\u91d1\u7532",
         "\u4eae\u94f6\u7532",
         "\u9ec4\u91d1\u7532"
      },
      {
         "\u67ab\u53f6\u888d",
         "\u7ea2\u5e03\u888d",
         "\u9526\u7f0e\u888d",
         "\u5a01\u6b66\u888d",
         "\u51bd\u98ce\u888d",
         "\u592a\u6781\u888d",
         "\u6d41\u661f\u888d",
         "\u6708\u534e\u888d",
         "\u65e5\u5149\u888d",
         "\u8d6d\u9ec4\u888d"
      }
   };
   public int level;
   public int attribute;
   /**
    * When attribute is 3, skill selects a special outcome in the scoring helpers; skills 0 and 1
    * count as magic.
    */
   public int skill;
   /**
    * Drives updateState: phases 2 to 5 and 10 to 19 have behaviour, and any other phase only
    * advances the timer.
    */
   public int phase;
   /**
    * Fixed-point destination in the same units as posX; snapToTarget clamps to it once within one
    * step.
    */
   public int targetX;
   public int targetY;
   /**
    * Counts postUpdate calls since the last reset; phase 3 treats values 0 and 1 as its two slide
    * steps.
    */
   public int timer;
   /**
    * Chooses the sign of the phase 3 slide offsets.
    */
   public boolean forward;
   public boolean hidden;
   /**
    * Each row is an ascending triple of levels; a match makes comboIndex return its row index plus
    * one.
    */
   static final byte[][] comboTable = new byte[][]{{1, 2, 3}, {3, 4, 8}, {2, 6, 9}, {1, 8, 8}, {1, 5, 7}};
   /**
    * Indexed by comboIndex minus one, so entries line up with comboTable rows.
    */
   static final int[] comboScores = new int[]{80, 100, 120, 0, 1};
   static final int[] pixelOffsets = new int[]{68, 88, 108};
   /**
    * With forward set, timer 0 moves posY down 8 pixels and timer 1 up 10, a net 2 pixels up,
    * before the card snaps to target.
    */
   static final int[] slideSteps = new int[]{8, -10};
   /**
    * Static scratch shared by every call; each comboIndex call overwrites it.
    */
   static byte[] cardValues = new byte[3];

   public Card(int type, SpriteSheet sheet, GameLevel gameLevel) {
      super(type, sheet, gameLevel);
   }

   public void paint(Graphics g, int offsetX, int offsetY) {
      if (!this.hidden) {
         // Kind 14 marks a badge; every other kind draws as a plain sprite.
         if (this.kind == 14) {
            this.paintBadge(g, offsetX, offsetY);
         } else {
            super.paint(g, offsetX, offsetY);
         }
      }
   }

   public void paintBadge(Graphics g, int offsetX, int offsetY) {
      // A negative timer hides the badge; updateWhenShown also freezes it then.
      if (this.timer >= 0) {
         super.paint(g, offsetX, offsetY);
         // The overlay appears only when flags is 1 and level is positive.
         if (this.flags == 1 && this.level > 0) {
            // positions are fixed-point with 10 fractional bits
            int x = (this.posX >> 10) - offsetX - 3;
            int y = (this.posY >> 10) - offsetY - 16;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0, 48, 222);
            if (this.attribute == 3) {
               g.drawString(statusNames[this.skill], x + 4, y, Graphics.HCENTER | Graphics.TOP);
            } else {
               // Draws frame level + 10 of the shared frame sheet, so level 3 uses frame 13.
               GameLevel.frameSprites.draw(g, x - 1, y, this.level + 10, 0, 0);
            }
         }
      }
   }

   public void update() {
      if (this.kind == 14) {
         // Only badges run the sprite update, and only while their timer is non-negative.
         this.updateWhenShown();
      }
   }

   public void postUpdate() {
      if (this.kind == 14) {
         // Only badges step the phase machine.
         this.updateState();
      }
   }

   public void updateWhenShown() {
      if (this.timer >= 0) {
         super.update();
      }
   }

   public void updateState() {
      switch (this.phase) {
         case 2:
            this.snapToTarget();
            break;
         case 3:
            // Timer values 0 and 1 each apply one slide step; from 2 on, the card clamps to its
            // target instead.
            if (this.timer < 2) {
               int step = slideSteps[this.timer] << 10;
               this.posY += this.forward ? step : -step;
            } else {
               this.snapToTarget();
            }
            break;
         case 4:
            this.snapToTarget();
            // Phase 5 starts only once both axes sit exactly on the target.
            if (this.atTarget()) {
               this.startReturn();
            }
            break;
         case 5:
            if (this.isFinished()) {
               this.deactivate();
            }
            break;
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            if (this.isFinished()) {
               this.deactivate();
            }
            break;
         default:
            break;
      }

      // Every phase, including unhandled ones, advances the timer, so the 0 set by startReturn
      // reads 1 after this call.
      ++this.timer;
   }

   /**
    * Does not move the card itself: each axis is clamped to its target, and its speed zeroed, only
    * when the remaining distance is below that axis's speed. An axis with zero speed is never
    * clamped while off target.
    */
   public void snapToTarget() {
      int speed;
      if (this.speedX > 0) {
         speed = this.speedX;
      } else {
         speed = -this.speedX;
      }

      int distance = this.targetX - this.posX;
      if (distance < 0) {
         distance = -distance;
      }

      if (distance < speed) {
         this.posX = this.targetX;
         this.speedX = 0;
      }

      if (this.speedY > 0) {
         speed = this.speedY;
      } else {
         speed = -this.speedY;
      }

      distance = this.targetY - this.posY;
      if (distance < 0) {
         distance = -distance;
      }

      if (distance < speed) {
         this.posY = this.targetY;
         this.speedY = 0;
      }

      // Clears both speeds once the card is exactly on target, including when both speeds were
      // already zero.
      if (this.posX == this.targetX && this.posY == this.targetY) {
         this.speedX = 0;
         this.speedY = 0;
      }
   }

   public boolean atTarget() {
      return this.posX == this.targetX && this.posY == this.targetY;
   }

   public void startReturn() {
      this.timer = 0;
      this.setFrame(2);
      this.phase = 5;
   }

   /**
    * Steps must be non-zero. Integer division truncates: x from 10 to 30 over 4 steps gives speedX
    * 5120, that is 5 pixels per step, and snapToTarget absorbs any leftover.
    */
   public void moveTo(int x, int y, int steps) {
      this.targetX = x << 10;
      this.targetY = y << 10;
      this.speedX = (this.targetX - this.posX) / steps;
      this.speedY = (this.targetY - this.posY) / steps;
   }

   public void setPosition(int x, int y) {
      this.posX = x << 10;
      this.posY = y << 10;
      // Target equals position, so atTarget is true at once and no movement is pending.
      this.targetX = this.posX;
      this.targetY = this.posY;
   }

   public void paintAt(Graphics g) {
      this.paint(g, 0, 0);
   }

   public void paintCategory(Graphics g, int x, int y) {
      if (this.kind != 14) {
         // Kind 15 yields index 0.
         int index = this.kind - 16 + 1;
         g.drawString(categoryNames[index], x, y, Graphics.LEFT | Graphics.TOP);
      }

   }

   public void paintDetails(Graphics g, int x, int y) {
      if (this.kind != 14) {
         int index = this.kind - 16;
         // Level must be 1 to 10 for the item lookup to stay in range.
         g.drawString(itemNames[index][this.level - 1], x, y, Graphics.LEFT | Graphics.TOP);
         g.drawString(General.attributeNames[this.attribute], x + 42, y, Graphics.LEFT | Graphics.TOP);
         g.drawString("+" + String.valueOf(this.level), x + 72, y, Graphics.LEFT | Graphics.TOP);
      }

   }

   public boolean isMagic() {
      return this.attribute == 3 && (this.skill == 0 || this.skill == 1);
   }

   static Card create(GameLevel gameLevel, int level, int attribute) {
      // Spawning kind 14 makes the result a badge.
      Card popup = (Card)gameLevel.spawnActor(14, -1);
      popup.timer = 0;
      popup.level = level;
      popup.attribute = attribute;
      // variant is set from attribute, which selects the badge's sprite variant.
      popup.variant = attribute;
      popup.skill = 0;
      popup.setFrame(1);
      popup.loop = true;
      popup.hidden = false;
      popup.phase = 0;
      return popup;
   }

   static Card createWithLevel(GameLevel gameLevel, int type, int level, int attribute) {
      Card popup = (Card)gameLevel.spawnActor(type, -1);
      popup.level = level;
      popup.attribute = attribute;
      popup.skill = GameMIDlet.randomBelow(10);
      popup.variant = 0;
      // The frame number equals the level.
      popup.setFrame(level);
      popup.hidden = false;
      return popup;
   }

   /**
    * Returns 0 if any of the three cards is null. Example: levels 8, 4, 3 sort to 3, 4, 8, which
    * matches row 1 and returns 2.
    */
   static int comboIndex(Card[] cards) {
      for(int i = 0; i < 3; ++i) {
         if (cards[i] == null) {
            return 0;
         }

         cardValues[i] = (byte)cards[i].level;
      }

      // sort the three levels ascending
      if (cardValues[0] > cardValues[1] || cardValues[0] > cardValues[2]) {
         byte swap;
         if (cardValues[1] > cardValues[2]) {
            swap = cardValues[0];
            cardValues[0] = cardValues[2];
            cardValues[2] = swap;
         } else {
            swap = cardValues[0];
            cardValues[0] = cardValues[1];
            cardValues[1] = swap;
         }
      }

      if (cardValues[1] > cardValues[2]) {
         byte swap = cardValues[1];
         cardValues[1] = cardValues[2];
         cardValues[2] = swap;
      }

      // Only exact triples match; repeated levels such as 1, 8, 8 appear as rows.
      for(int i = 0; i < comboTable.length; ++i) {
         byte[] combo = comboTable[i];
         if (cardValues[0] == combo[0] && cardValues[1] == combo[1] && cardValues[2] == combo[2]) {
            return i + 1;
         }
      }

      return 0;
   }

   /**
    * Only the first card is read, so it must be non-null. Skills 0 and 1 give a negative marker, 2
    * to 4 give distinct positive offsets, and any other case gives 0.
    */
   static int specialValue(Card[] cards) {
      if (cards[0].attribute == 3) {
         switch(cards[0].skill) {
            case 0:
            case 1:
               return -27;
            case 2:
               return 7;
            case 3:
               return 6;
            case 4:
               return 8;
         }
      }

      return 0;
   }

   /**
    * Special and combo results are offset by 27 above a plain level sum. A skill of 2 scores 27
    * + 7 = 34, and combo row 1 scores 28. Variants 0 and 1 (negative special) score 0.
    */
   static int totalScore(Card[] cards) {
      int special = specialValue(cards);
      if (special > 0) {
         return 27 + special;
      } else if (special < 0) {
         return 0;
      } else {
         int combo = comboIndex(cards);
         if (combo > 0) {
            return 27 + combo;
         } else {
            int sum = 0;

            for(int i = 0; i < 3; ++i) {
               if (cards[i] != null) {
                  sum += cards[i].level;
               }
            }

            return sum;
         }
      }
   }

   /**
    * A special first card takes precedence. Otherwise a combo picks from comboScores, so levels 3,
    * 4, 8 give combo 2 and score 100, while rows 4 and 5 give 0 and 1; no combo scores 100.
    */
   static int comboScore(Card[] cards) {
      if (cards[0].attribute == 3) {
         switch(cards[0].skill) {
            case 0:
               return 2;
            case 1:
               return 3;
            case 2:
               return 150;
            case 3:
               return 100;
            case 4:
               return 200;
         }
      }

      int combo = comboIndex(cards);
      return combo > 0 ? comboScores[combo - 1] : 100;
   }

   /**
    * Gives 20 when all three attribute values match, 10 when exactly two match, and 0 when all differ
    * or any card is null.
    */
   static int kindBonus(Card[] cards) {
      for(int i = 0; i < 3; ++i) {
         if (cards[i] == null) {
            return 0;
         }
      }

      // Example: attributes 1, 1, 1 give 20; attributes 1, 2, 1 fail here and reach the next test,
      // which gives 10.
      if (cards[0].attribute == cards[1].attribute && cards[0].attribute == cards[2].attribute && cards[1].attribute == cards[2].attribute) {
         return 20;
      } else {
         return cards[0].attribute != cards[1].attribute && cards[0].attribute != cards[2].attribute && cards[1].attribute != cards[2].attribute ? 0 : 10;
      }
   }

   /**
    * Unlike the other helpers, every non-null card adds its own skill bonus, so two skill-4 cards
    * give 240.
    */
   static int typeBonus(Card[] cards) {
      int bonus = 0;

      for(int i = 0; i < 3; ++i) {
         if (cards[i] != null && cards[i].attribute == 3) {
            switch(cards[i].skill) {
               case 2:
                  bonus += 80;
                  break;
               case 3:
                  bonus += 20;
                  break;
               case 4:
                  bonus += 120;
            }
         }
      }

      return bonus;
   }
}
