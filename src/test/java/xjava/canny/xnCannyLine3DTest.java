/*
 * Runs the xnCannyLine3D program on the synthetic volume from xCannyLine3DTest.darkSheet with
 * three option sets and checks the slices it writes to a temporary folder. The first two runs
 * share the expected result in xCannyLine3DTest.checkSheet, and the third checks its slices
 * directly.
 */
package xjava.canny;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xnCannyLine3DTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void darkSheet() throws Exception {
      File in = xCannyLine3DTest.darkSheet(tmp);
      File out = new File(tmp.getRoot(), "out");
      // These options differ from positiveNoNms below only by lacking -s, yet checkSheet must
      // accept both results.
      xnCannyLine3D.main(new String[]{"-i", in.getPath(), "-o", out.getPath(), "-g", "0", "-n", "-a"});
      xCannyLine3DTest.checkSheet(out);
   }

   /** positive mode without suppression: diagonal steps are weighted 1/(dx^2+dy^2), so the z axis wins */
   @Test
   public void positiveNoNms() throws Exception {
      File in = xCannyLine3DTest.darkSheet(tmp);
      File out = new File(tmp.getRoot(), "out");
      xnCannyLine3D.main(new String[]{"-i", in.getPath(), "-o", out.getPath(), "-g", "0", "-n", "-s", "-a"});
      xCannyLine3DTest.checkSheet(out);
   }

   /** default negative mode with non-maxima suppression: the bright sheets on both sides of the dark one */
   @Test
   public void negativeNms() throws Exception {
      File in = xCannyLine3DTest.darkSheet(tmp);
      File out = new File(tmp.getRoot(), "out");
      xnCannyLine3D.main(new String[]{"-i", in.getPath(), "-o", out.getPath(), "-g", "0", "-a"});
      // Each of the 16 slices x0000.tif to x0015.tif is read back, and all 256 pixels must be
      // exactly 200 on slices 7 and 9 and exactly 0 on every other slice.
      for (int z = 0; z < 16; z++) {
         ImageProcessor r = IJ.openImage(new File(out, String.format("x%04d.tif", z)).getPath()).getProcessor();
         for (int i = 0; i < 16 * 16; i++) assertEquals("slice " + z, z == 7 || z == 9 ? 200f : 0f, r.getf(i), 0f);
      }
   }
}
