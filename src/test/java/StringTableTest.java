/*
 * Checks that StringTable loads objects.txt, with false as the second argument, into a flat int
 * array that getIntValues exposes and that is read by index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringTableTest {
  @Test
  public void readsTheValuesOfATable() {
    StringTable table = new StringTable();
    table.load("objects.txt", false);
    int[] values = table.getIntValues();
    assertEquals(7, values[0]);
    assertArrayEquals(new int[] {0, 160, 224, 0, 0}, java.util.Arrays.copyOfRange(values, 1, 6));
    assertEquals(226, values[37]);
  }
}
