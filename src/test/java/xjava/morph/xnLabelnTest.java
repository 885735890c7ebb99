package xjava.morph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Connectivity rules of the labelling and its labels in raster order.
 */
public class xnLabelnTest {

   @Test
   public void diagonalPixels4versus8() {
      // 3 x 3, pixels (0,0) and (1,1) touch only at a corner
      int[] d = {1, 0, 0,  0, 1, 0,  0, 0, 0};
      // The array length is the number of components: two under 4-connectivity, one under 8.
      assertEquals(2, xnLabeln.labelnBuf(3, 3, d, 0, 4, false).length);
      assertEquals(1, xnLabeln.labelnBuf(3, 3, d, 0, 8, false).length);
   }

   @Test
   public void connectivity6_18_26() {
      // 2 x 2 x 2: (0,0,0) with (1,0,1) shares an edge, with (1,1,1) a corner
      int[] edge = {1, 0, 0, 0,  0, 1, 0, 0};
      int[] corner = {1, 0, 0, 0,  0, 0, 0, 1};
      // 6 separates edge neighbours, 18 joins them but not corners, and 26 joins corners too.
      assertEquals(2, xnLabeln.labelnBuf(2, 2, 2, edge, 0, 6, false).length);
      assertEquals(1, xnLabeln.labelnBuf(2, 2, 2, edge, 0, 18, false).length);
      assertEquals(2, xnLabeln.labelnBuf(2, 2, 2, corner, 0, 18, false).length);
      assertEquals(1, xnLabeln.labelnBuf(2, 2, 2, corner, 0, 26, false).length);
      // slice layout, chunked buffers: one chunk per slice
      int[][][][] buf = xnLabeln.labelnBuf(2, 2, 2, new int[][] {{1, 0, 0, 0}, {0, 0, 0, 1}}, 0, 26, 1);
      assertEquals(1, buf.length);
      assertArrayEquals(new int[][] {{3, 1}}, buf[0][1]);
   }

   @Test
   public void equalValueRegionsInRasterOrder() {
      // touching regions of other values get other labels; a U shape merges into one label
      int[][] lab = xnLabeln.labeln(4, 3, 1, new int[][] {{0, 7, 7, 0,  5, 7, 0, 5,  5, 5, 5, 5}}, 0, false);
      // Labels follow first occurrence in raster order: the 7s get 1 and the 5s get 2. The 5s join
      // along the bottom row, and the 0s stay 0.
      assertArrayEquals(new int[] {0, 1, 1, 0,  2, 1, 0, 2,  2, 2, 2, 2}, lab[0]);
   }
}
