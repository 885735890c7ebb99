package xjava.morph;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Removal of small objects.
 */
public class xnnMorphOpsTest {

   @Test
   public void bwareaopenDropsObjectsBelowSize() {
      // 5 x 3: objects of 2, 1 and 3 pixels (8-connected); the last one is kept
      boolean t = true, f = false;
      // Row 1 holds only (4,1), which has no set 8-neighbour. The 3-pixel object in row 2
      // survives, so a size equal to the limit is kept.
      boolean[] mask = {t, t, f, f, f,  f, f, f, f, t,  t, t, t, f, f};
      boolean[] expect = {f, f, f, f, f,  f, f, f, f, f,  t, t, t, f, f};
      assertArrayEquals(expect, xnnMorphOps.bwareaopen(5, 3, 1, mask, 3));
   }
}
