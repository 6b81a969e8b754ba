import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
  @Test
  public void strikesHurtBothSidesAndVictoryGivesExperienceMoneyAndALevel() {
    GameCanvas canvas = Game.newGame();
    // heroes 1 and 2 fall as the battle begins: only a foe can hurt hero 0, and only hero 0 can end the battle
    canvas.heroes[1].health = 0;
    canvas.heroes[2].health = 0;
    Game.encounter(0);
    Game.waitFor(() -> canvas.heroes[0].health < canvas.heroes[0].maxHealth);
    assertTrue(Game.fight(60000));
    // Scene 2 is the map, reached through endBattle.
    assertEquals(2, canvas.scene);
    assertTrue(canvas.enemies[0].dead);
    // endBattle gave the surviving map enemy a cooldown.
    assertTrue(canvas.enemies[1].cooldown > 0);
    assertEquals(2, canvas.heroes[0].level);
    assertEquals(14, canvas.heroes[1].experience);
    assertEquals(545, canvas.heroes[0].reward);
  }

  @Test
  public void defeatReturnsToTheTitle() {
    GameCanvas canvas = Game.newGame();
    // heroes 1 and 2 fall as the battle begins, so they cannot win it; a foe's first strike on hero 0 loses it
    canvas.heroes[0].health = 1;
    canvas.heroes[1].health = 0;
    canvas.heroes[2].health = 0;
    Game.encounter(1);
    Game.waitFor(() -> canvas.scene != 3);
    assertEquals(1, canvas.scene);
  }

  @Test
  public void aSkillKeySpendsMoraleAndCasts() {
    GameCanvas canvas = Game.newGame();
    Game.encounter(0);
    Unit hero = canvas.heroes[0];
    // KEY_NUM2 selects skill slot 1. Its cost comes off morale at once.
    Game.press(Canvas.KEY_NUM2);
    assertEquals(9, hero.morale);
    assertEquals(1, hero.skill);
    Game.waitFor(() -> hero.state == 20);
  }

  @Test
  public void everyBossFightsAFewHundredTicks() {
    // Map enemies 3 to 6 meet foe types 8 to 11.
    for (int boss = 3; boss <= 6; boss++) {
      // a new game for each, so that the game thread starts the boss battle from the map, as in play
      GameCanvas canvas = Game.newGame();
      for (int i = 0; i < 3; i++) {
        canvas.heroes[i].health = canvas.heroes[i].maxHealth = 5000;
      }
      Game.encounter(boss);
      assertEquals(boss + 5, canvas.foes[0].type);
      // fight is true only if both sides were hurt before the battle ended or time ran out.
      assertTrue("boss " + (boss + 5), Game.fight(20000));
    }
  }
}
