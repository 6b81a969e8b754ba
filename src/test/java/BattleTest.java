import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
  @Test
  public void strikesHurtBothSidesAndVictoryGivesExperienceMoneyAndALevel() {
    GameCanvas canvas = Game.newGame();
    Game.encounter(0);
    Game.waitFor(() -> Game.hurt(canvas.heroes));
    assertTrue(Game.fight(60000));
    assertEquals(2, canvas.scene);
    assertTrue(canvas.enemies[0].dead);
    assertTrue(canvas.enemies[1].cooldown > 0);
    assertEquals(2, canvas.heroes[0].level);
    assertEquals(14, canvas.heroes[1].experience);
    assertEquals(545, canvas.heroes[0].reward);
  }

  @Test
  public void defeatReturnsToTheTitle() {
    GameCanvas canvas = Game.newGame();
    for (int i = 0; i < 3; i++) {
      canvas.heroes[i].health = 1;
    }
    Game.encounter(1);
    Game.waitFor(() -> canvas.scene != 3);
    assertEquals(1, canvas.scene);
  }

  @Test
  public void aSkillKeySpendsMoraleAndCasts() {
    GameCanvas canvas = Game.newGame();
    Game.encounter(0);
    Unit hero = canvas.heroes[0];
    Game.press(Canvas.KEY_NUM2);
    assertEquals(9, hero.morale);
    assertEquals(1, hero.skill);
    Game.waitFor(() -> hero.state == 20);
  }

  @Test
  public void everyBossFightsAFewHundredTicks() {
    GameCanvas canvas = Game.newGame();
    for (int boss = 3; boss <= 6; boss++) {
      for (int i = 0; i < 3; i++) {
        canvas.heroes[i].health = canvas.heroes[i].maxHealth = 5000;
      }
      canvas.startBattle(boss);
      assertEquals(boss + 5, canvas.foes[0].type);
      assertTrue("boss " + (boss + 5), Game.fight(20000));
    }
  }
}
