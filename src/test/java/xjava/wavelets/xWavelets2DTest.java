package xjava.wavelets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

import xjava.array.xArr2D;

public class xWavelets2DTest {

   /** Every wavelet the plug-in offers, lower-cased as it passes them: decomposition, reconstructible
    *  image with delimiting borders, bands found again, reconstruction give the image back. */
   @Test
   public void allOfferedWaveletsReconstruct() throws Exception {
      // xWavelets_2D is in the default package, so it is loaded by name. Its private wavSpec is
      // read by reflection so the test covers whatever the plug-in lists.
      Field f = Class.forName("xWavelets_2D").getDeclaredField("wavSpec");
      f.setAccessible(true);
      Random r = new Random(1);
      // 38 x 30 halves to the odd 19 and 15, so odd band sizes are exercised.
      double[] d = new double[38 * 30];
      for (int i = 0; i < d.length; i++) d[i] = 255 * r.nextDouble();
      for (String[] family : (String[][])f.get(null))
         for (String name : family) {
            xWavelets2D w = new xWavelets2D(name.toLowerCase());
            w.setWavMethod("zpd");
            for (int levels = 1; levels <= 3; levels++) {
               // A fresh copy each run keeps d intact as the reference for the comparison.
               w.sdwt2(new xArr2D(38, 30, d.clone()), levels);
               xArr2D[][] img = xWavelets2D.waveImage(w.getWavDecoms(), 255, true, true);
               xArr2D[][] bands = xWavelets2D.waveImage(img, 255, true, true);
               // The band count comes from what waveImage found, not from levels.
               w.setNumDec(bands.length);
               w.setWavDecoms(bands);
               xArr2D rec = w.sidwt2();
               assertEquals(name, 38, rec.mx);
               assertEquals(name, 30, rec.my);
               for (int i = 0; i < d.length; i++) assertEquals(name + " " + levels, d[i], rec.dat[i], 1e-9);
            }
         }
   }

   /** An image without a full column and row of border values is no wavelet image. */
   @Test
   public void noBordersNoBands() {
      double[] d = new double[12 * 9];
      // There is only a full column at x = 7 and no full row.
      for (int y = 0; y < 9; y++) d[7 + y * 12] = 255;
      assertNull(xWavelets2D.waveImage(new xArr2D[][]{{new xArr2D(12, 9, d)}}, 255, false, true));
   }

   /** Cropped bands are ceil(w/2^k) x ceil(h/2^k), cut from the middle of the zero-padded bands. */
   @Test
   public void keepRelevantCropsTheMiddle() {
      xWavelets2D w = new xWavelets2D("db4");
      double[] d = new double[64 * 40];
      for (int i = 0; i < d.length; i++) d[i] = i % 7;
      w.sdwt2(new xArr2D(64, 40, d), 4);
      xArr2D[][] b = w.getWavDecoms();
      // v must keep the uncropped data for the comparison at the end.
      xArr2D v = b[3][2];
      assertEquals(10, v.mx);          // (14 + 7) / 2
      assertEquals(9, v.my);           // (11 + 7) / 2
      xWavelets2D.keepRelevant(64, 40, b);
      // ceil(64/2^k) by ceil(40/2^k); at k = 3, 40/16 = 2.5 gives 3.
      int[][] size = {{32, 20}, {16, 10}, {8, 5}, {4, 3}};
      for (int k = 0; k < 4; k++) {
         assertEquals(size[k][0], b[k][0].mx);
         assertEquals(size[k][1], b[k][3].my);
      }
      for (int y = 0; y < 3; y++)
         for (int x = 0; x < 4; x++) assertEquals(v.dat[x + 3 + (y + 3) * 10], b[3][2].dat[x + y * 4], 0);
   }
}
