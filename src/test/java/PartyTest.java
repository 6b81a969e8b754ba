/*
 * Tests the party screen, which KEY_STAR opens as scene 4 and a second press closes back to scene
 * 2. UP and DOWN move a cursor over the rows, and FIRE or KEY_POUND acts on the chosen row. Later
 * tests set allies' tactics, skill slots, level and morale directly, start an encounter and poll
 * with Game.waitFor and Game.tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PartyTest {
  // rows: tactic, three skill slots, hero 0's four equipment slots, then the inventory
  private static final int INVENTORY = 8;

  @Test
  public void equippingAWeaponRaisesAttackAndTakingItOffRestoresIt() {
    GameCanvas canvas = Game.newGame();
    Game.walk(Canvas.RIGHT, 2);
    Unit hero = canvas.heroes[0];
    Skill weapon = hero.inventory[0];
    int attack = hero.attack;
    Game.press(Canvas.KEY_STAR);
    assertEquals(4, canvas.scene);
    Game.press(Canvas.DOWN, INVENTORY);
    Game.press(Canvas.FIRE);
    assertSame(weapon, hero.equipment[0]);
    assertNull(hero.inventory[0]);
    assertTrue(hero.attack > attack);
    // Four rows up from inventory slot 0 is the first equipment row, which holds the weapon, so
    // FIRE there takes it off.
    Game.press(Canvas.UP, 4);
    Game.press(Canvas.FIRE);
    assertNull(hero.equipment[0]);
    assertSame(weapon, hero.inventory[0]);
    assertEquals(attack, hero.attack);
    Game.press(Canvas.KEY_STAR);
    assertEquals(2, canvas.scene);
  }

  @Test
  public void potionsHealAHurtHeroAndReviveAFallenOneAndAreUsedUp() {
    GameCanvas canvas = Game.newGame();
    Game.walk(Canvas.RIGHT, 10);
    Unit hero = canvas.heroes[0];
    assertEquals(1, hero.inventory[3].type);
    hero.health = 50;
    Game.press(Canvas.KEY_STAR);
    // This lands on slot 4, whose item leaves a hero at 50 health unchanged and is kept. The
    // type-1 potion in slot 3 heals him by 40, to 90, and is used up.
    Game.press(Canvas.DOWN, INVENTORY + 4);
    Game.press(Canvas.FIRE);
    assertEquals(50, hero.health);
    assertTrue(hero.inventory[4] != null);
    Game.press(Canvas.UP);
    Game.press(Canvas.FIRE);
    assertEquals(90, hero.health);
    assertNull(hero.inventory[3]);
    // Zero health and state 5 make the fallen case: the slot-4 item brings him back to a tenth of
    // maxHealth with state 0.
    hero.health = 0;
    hero.state = 5;
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    assertEquals(hero.maxHealth / 10, hero.health);
    assertEquals(0, hero.state);
    assertNull(hero.inventory[4]);
  }

  @Test
  public void poundHandsTheSelectedItemToTheNextHero() {
    GameCanvas canvas = Game.newGame();
    Game.walk(Canvas.RIGHT, 2);
    Skill weapon = canvas.heroes[0].inventory[0];
    Game.press(Canvas.KEY_STAR);
    Game.press(Canvas.DOWN, INVENTORY);
    Game.press(Canvas.KEY_POUND);
    assertNull(canvas.heroes[0].inventory[0]);
    assertSame(weapon, canvas.heroes[1].inventory[0]);
  }

  @Test
  public void aChangedTacticIsTheOneTheAllyFightsWith() {
    GameCanvas canvas = Game.newGame();
    Game.press(Canvas.KEY_STAR);
    Game.press(Canvas.RIGHT);
    Game.press(Canvas.FIRE);
    assertEquals(1, canvas.heroes[1].tactic);
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    assertEquals(0, canvas.heroes[1].skillSlots[0]);
    Game.press(Canvas.KEY_STAR);
    Game.encounter(0);
    Game.waitFor(() -> canvas.heroes[1].morale < canvas.heroes[1].maxMorale);
  }

  @Test
  public void aSlottedSkillIsCastOnlyWhenMoraleCoversItsCost() {
    GameCanvas canvas = Game.newGame();
    // morale 12 and 18 are above the skills' numbers but below their costs, 22 and 20
    Unit archer = canvas.heroes[1];
    archer.tactic = 3;
    archer.skillSlots = new byte[] {6, 6, 6};
    Unit healer = canvas.heroes[2];
    healer.tactic = 3;
    healer.skillSlots = new byte[] {3, 3, 3};
    healer.health = 50;
    Game.encounter(0);
    // the healer has chosen when it aims its heal at itself, the archer when he strikes plainly
    Game.waitFor(() -> {
      // The morale checks must hold on every tick, so neither hero ever pays for a skill whose
      // cost his morale does not cover.
      Game.tick();
      assertEquals(archer.maxMorale, archer.morale);
      assertEquals(healer.maxMorale, healer.morale);
      return healer.skillTarget == 2 && archer.state == 6;
    });
  }

  @Test
  public void anArcherOfLevel28PicksAmongAllHisSkills() {
    GameCanvas canvas = Game.newGame();
    Unit archer = canvas.heroes[1];
    archer.tactic = 2;
    archer.level = 28;
    archer.maxMorale = 1000;
    archer.morale = 1000;
    Game.encounter(0);
    Game.waitFor(() -> {
      Game.tick();
      return archer.skill > 0 && archer.skill < 7;
    });
  }
}
