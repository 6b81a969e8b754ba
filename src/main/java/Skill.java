/*
 * Models one item with a type, a variant, a level clamped to 1..4, a slot number, a charge count
 * starting at 1 and ten integer stats. The constructor fills the stats once, using a formula
 * picked by type and variant; type 3 hands off to computeStats, and types 1 and any unlisted type
 * keep all stats at zero. draw uses type and variant to pick an 8x8 cell from a shared icon sheet.
 * applyTo spends one charge of a type-1 item to raise a Unit's health or morale, or to revive a
 * unit whose health is zero or below, and marks the item as applied.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Skill {
   /**
    * Picks the formula family in the constructor and the icon group in getIconIndex; applyTo acts
    * only when this is 1.
    */
   byte type;
   byte level;
   /**
    * Starts at 1 and drops by one on each successful applyTo; draw shows nothing at zero and caps
    * the value at 120.
    */
   byte charges;
   byte variant;
   /**
    * Ten entries, indexes 0..9. Only the constructor and computeStats write them.
    */
   int[] stats;
   /**
    * Feeds nearly every stat formula. In computeStats it is also used directly as an index into
    * stats.
    */
   byte slot;
   /**
    * Number of icon cells for each type in the icon sheet, in type order; getIconIndex adds these
    * up.
    */
   private byte[] variantCounts = new byte[]{17, 9, 12, 9, 10, 3, 1, 5, 1};
   /**
    * Set by each successful applyTo and never cleared in this class.
    */
   boolean applied;

   /**
    * The reserved argument is not read. The level is cast to byte before it is clamped.
    */
   Skill(int type, int variant, int reserved, int slot, int level) {
      this.type = (byte)type;
      this.slot = (byte)slot;
      this.level = (byte)level;
      // Clamps to 1..4, so 7 becomes 4 and 0 or any negative value becomes 1.
      if (this.level > 4) {
         this.level = 4;
      }

      if (this.level <= 0) {
         this.level = 1;
      }

      this.variant = (byte)variant;
      // A new array is all zeros, so any stat a formula does not set stays 0, and the += steps in
      // computeStats add to values set earlier in the same call.
      this.stats = new int[10];
      this.charges = 1;
      switch(type) {
      case 0:
         switch(this.variant) {
         case 0:
            // Base formula L*L + (slot/2)*L + 2*(L-1), using integer division. Example: level 2,
            // slot 4 gives 4 + 4 + 2 = 10.
            this.stats[2] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1);
            break;
         case 1:
            this.stats[3] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1);
            break;
         case 2:
            this.stats[4] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1);
            break;
         case 3:
            // Example: level 2, slot 3 gives 40 + 270 + 63 = 373. At level 1 the middle term drops
            // out.
            this.stats[8] = 10 * this.level * this.level + 90 * (this.level * this.level - 1) + this.slot * 21;
            break;
         case 4:
            this.stats[9] = this.level * (this.slot << 2) + this.slot;
            break;
         case 5:
            this.stats[0] = (this.level - 1) * (this.slot / 4) + this.slot / 4 + 1;
            break;
         case 6:
            this.stats[5] = (this.level - 1) * (this.level - 1) * 13 + this.slot * 7;
            break;
         case 7:
            this.stats[9] = ((this.slot * (this.level - 1) << 1) + this.slot << 1) / 3;
            break;
         case 8:
            this.stats[7] = ((this.slot * (this.level - 1) << 1) + this.slot << 1) / 3;
            break;
         case 9:
            // Because << binds more loosely than +, the whole base sum is doubled before dividing
            // by 5. Level 2, slot 4: base 10 gives 20/5 = 4 here and 30/5 = 6 on the next line.
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1) / 5;
            this.stats[3] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) * 3 / 5;
            break;
         case 10:
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 2) / 5;
            this.stats[3] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) / 5;
            break;
         case 11:
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1) / 7;
            this.stats[4] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) * 5 / 7;
            break;
         case 12:
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) * 3 / 5;
            this.stats[5] = ((this.level - 1) * (this.level - 1) * 13 + this.slot * 7 + this.slot) * 3 / 5;
            break;
         case 13:
            this.stats[3] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) * 3 / 5;
            this.stats[5] = ((this.level - 1) * (this.level - 1) * 13 + this.slot * 7 + this.slot) * 3 / 5;
            break;
         case 14:
            this.stats[8] = (10 * this.level * this.level + 90 * (this.level * this.level - 1) + this.slot * 21 << 1) / 5;
            this.stats[9] = (this.level * (this.slot << 2) + this.slot) * 3 / 5;
            break;
         case 15:
            this.stats[8] = (10 * this.level * this.level + 90 * (this.level * this.level - 1) + this.slot * 21 << 2) / 5;
            this.stats[9] = (this.level * (this.slot << 2) + this.slot) / 5;
            break;
         case 16:
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) * 3 / 5;
            this.stats[0] = ((this.level - 1) * (this.slot / 4) + this.slot / 4) / 2;
            this.stats[3] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) * 3 / 5;
         }
         break;
      case 1:
      // Types 1 and unlisted types leave stats at zero. The effect of a type-1 item comes from
      // applyTo instead.
      default:
         break;
      case 2:
         switch(this.variant) {
         case 0:
            this.stats[2] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1);
            this.stats[8] = 10 * this.level * this.level + 100 * (this.level * this.level - 1) + this.slot * 25;
            break;
         case 1:
            this.stats[3] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1);
            this.stats[8] = 10 * this.level * this.level + 90 * (this.level * this.level - 1) + this.slot * 21;
            break;
         case 2:
            this.stats[4] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1);
            this.stats[8] = 10 * this.level * this.level + 80 * (this.level * this.level - 1) + this.slot * 21;
            break;
         case 3:
            // Here the shift doubles the whole sum. Level 2, slot 4 gives 20 rather than 10.
            this.stats[2] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1;
            this.stats[8] = 10 * this.level * this.level + 100 * (this.level * this.level - 1) + this.slot * 25 << 1;
            this.stats[5] = ((this.level - 1) * 24 + this.slot) * 3;
            this.stats[6] = this.slot * (this.level - 1) * 3 + this.slot;
            break;
         case 4:
            this.stats[3] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1;
            this.stats[8] = 10 * this.level * this.level + 90 * (this.level * this.level - 1) + this.slot * 21 << 1;
            this.stats[5] = ((this.level - 1) * 21 + this.slot) * 3;
            this.stats[6] = (this.slot * (this.level - 1) << 1) + this.slot;
            break;
         case 5:
            this.stats[4] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1;
            this.stats[8] = 10 * this.level * this.level + 80 * (this.level * this.level - 1) + this.slot * 21 << 1;
            this.stats[5] = ((this.level - 1) * 21 + this.slot) * 3 + this.slot;
            this.stats[7] = this.slot * (this.level - 1) / 4 + this.slot / 4 + 1;
            break;
         case 6:
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1) / 3;
            this.stats[0] = this.slot / 2 * (this.level - 1) + 1;
            break;
         case 7:
            this.stats[3] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1) / 3;
            this.stats[0] = this.slot / 3 * this.level + this.slot / 5 + 1;
            break;
         case 8:
            this.stats[4] = this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1);
            this.stats[6] = 5 * this.slot / 3 * this.level + this.slot / 2;
            break;
         case 9:
            this.stats[5] = (this.level - 1) * 24 + this.slot;
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1) / 3;
            this.stats[3] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) / 2;
            break;
         case 10:
            this.stats[5] = (this.level - 1) * 21 + this.slot;
            this.stats[3] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1) / 3;
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) / 2;
            break;
         case 11:
            this.stats[5] = (this.level - 1) * 21 + this.slot;
            this.stats[4] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1) << 1) / 3;
            this.stats[2] = (this.level * this.level + this.slot / 2 * this.level + (this.level - 1 << 1)) / 2;
         }
         break;
      case 3:
         // Type 3 values depend on the slot in ways the formula tables above do not cover, so
         // computeStats sets them.
         this.computeStats();
      }

   }

   public final void draw(Graphics g, Image icons, int x, int y) {
      // A used-up item draws nothing. Capping the count at 120 happens as a side effect of
      // drawing.
      if (this.charges > 0) {
         if (this.charges > 120) {
            this.charges = 120;
         }

         g.setClip(x, y, 8, 8);
         // The sheet has 12 cells per row, each 8 px square. Shifting the image left and up places
         // the chosen cell under the 8x8 clip. Index 14 is cell column 2, row 1, so the image is
         // drawn at (x-16, y-8).
         g.drawImage(icons, x - (this.getIconIndex() % 12 << 3), y - (this.getIconIndex() / 12 << 3), 0);
      }
   }

   /**
    * Adds the cell counts of every type before this one, then adds the variant. Type 2, variant 3
    * gives 17 + 9 + 3 = 29. For types above 5, each count is reduced by 6 before it is added.
    */
   private int getIconIndex() {
      byte index = 0;
      if (this.type != 0) {
         for(int i = 0; i < this.type; ++i) {
            if (this.type <= 5) {
               index = (byte)(index + this.variantCounts[i]);
            } else {
               index = (byte)(index + (this.variantCounts[i] - 6));
            }
         }
      }

      return index + this.variant;
   }

   /**
    * The bonus is 0 unless the slot is 6 to 9. Variants 0 to 2 then write stats[slot], so the slot
    * has to be a valid stats index (0..9).
    */
   private void computeStats() {
      int bonus = 0;
      if (this.slot == 6) {
         bonus = this.level;
      }

      if (this.slot == 7) {
         bonus = 1;
      }

      // Parsed as (level*slot) << 2. Level 2, slot 8 gives 64, so variant 0 then sets stats[8] =
      // 16 + 64 = 80.
      if (this.slot == 8) {
         bonus = this.level * this.slot << 2;
      }

      if (this.slot == 9) {
         bonus = this.level << 1;
      }

      switch(this.variant) {
      case 0:
         // Slots 6 and 7 get a flat 1 in their own stat instead of the doubled-slot formula.
         if (this.slot == 6 || this.slot == 7) {
            this.stats[this.slot] = 1;
         } else {
            this.stats[this.slot] = (this.slot << 1) + bonus;
         }

         // The += matters when the slot is 2 itself. For slot 2, level 3, stats[2] is first set to
         // 4 and then raised by 6 to 10.
         this.stats[2] += this.slot * this.level;
         break;
      case 1:
         if (this.slot == 6 || this.slot == 7) {
            this.stats[this.slot] = 1;
         } else {
            this.stats[this.slot] = (this.slot << 1) + bonus;
         }

         this.stats[3] += this.slot * this.level;
         break;
      case 2:
         if (this.slot == 6 || this.slot == 7) {
            this.stats[this.slot] = 1;
         } else {
            this.stats[this.slot] = (this.slot << 1) + bonus;
         }

         this.stats[5] += this.slot * this.level;
         break;
      case 3:
         // Writes stats 2 through 5 with the same value. Slot 1, level 2 gives 9 in each.
         for(byte statIndex = 2; statIndex < 6; ++statIndex) {
            this.stats[statIndex] = (this.slot + this.level) * 3;
         }
         break;
      case 4:
         this.stats[0] = this.level;
         this.stats[1] = this.slot * this.level * 3;
         break;
      case 5:
         this.stats[1] = this.slot * this.level * 3;
         this.stats[2] = this.slot * this.level * 3;
         break;
      // Variants 6 to 8 use fixed values that do not depend on level or slot.
      case 6:
         this.stats[0] = 5;
         this.stats[2] = 50;
         this.stats[6] = 20;
         this.stats[7] = 3;
         break;
      case 7:
         this.stats[1] = 120;
         this.stats[2] = 70;
         this.stats[3] = 90;
         this.stats[8] = 1200;
         break;
      case 8:
         this.stats[6] = 120;
         this.stats[7] = 24;
         this.stats[8] = 1600;
         this.stats[9] = 120;
      }

   }

   /**
    * Only type-1 items with charges left have any effect. A charge is spent only when a branch
    * matches, so a healing item used on a unit with zero health, or a revive used on a living
    * unit, costs nothing.
    */
   public final void applyTo(Unit unit) {
      if (this.type == 1 && this.charges > 0) {
         if (this.variant >= 0 && this.variant <= 3 && unit.health > 0) {
            // Adds 10% of maxHealth per variant step, so variants 0..3 restore 10% to 40%.
            // Multiplying before dividing keeps the precision: maxHealth 250 with variant 2 adds
            // 250*3*10/100 = 75. The result is not limited to maxHealth here.
            unit.health += unit.maxHealth * (this.variant + 1) * 10 / 100;
            --this.charges;
            this.applied = true;
         } else if (this.variant >= 4 && this.variant <= 7 && unit.health > 0) {
            // Same scale for morale, with variants 4..7 mapping to 10% to 40%.
            unit.morale += unit.maxMorale * (this.variant - 4 + 1) * 10 / 100;
            --this.charges;
            this.applied = true;
         } else if (this.variant == 8 && unit.health <= 0) {
            unit.health += unit.maxHealth / 10;
            unit.morale += unit.maxMorale / 10;
            --this.charges;
            unit.state = 0;
            this.applied = true;
         }

      }
   }
}
