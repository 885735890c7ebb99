/*
 * Runs the roundness plug-in and reads its float output, where each object pixel holds its
 * object's roundness and background stays 0. The 2D test uses a disk and a square. The 3D test
 * uses one cube, evaluated once as a volume and once slice by slice.
 */
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.List;

import org.junit.Test;

/**
 * The roundness plug-in run through macro options (needs a display, e.g. xvfb-run).
 */
public class xRoundness_2D_3DTest {

   @Test
   public void roundness2D() throws Exception {
      // disk of radius 10 at (20,20) and square 40..49
      ImageProcessor ip = new ByteProcessor(64, 64);
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++)
            if ((x-20)*(x-20)+(y-20)*(y-20) <= 100 || (x >= 40 && x < 50 && y >= 40 && y < 50)) ip.set(x, y, 255);
      // The threshold 128..255 selects the 255 pixels as objects.
      List<ImagePlus> out = xPluginRun.run("xRoundness 2D 3D", new ImagePlus("shapes", ip), "xsize=1 ysize=1 zsize=1 lower=128 upper=255");
      assertEquals(1, out.size());
      ImageProcessor r = out.get(0).getProcessor();
      assertEquals(0.8813, r.getf(20, 20), 1e-4);
      // The 10 x 10 square gives 2 / PI, about 0.6366, whatever its size.
      assertEquals(2 / Math.PI, r.getf(45, 45), 1e-4);
      assertEquals(0, r.getf(0, 0), 0);
   }

   @Test
   public void roundnessVolumetric() throws Exception {
      // cube 2..7 in 10 slices 10 x 10: roundness 2 / (PI * sqrt(3)) in 3D, the square's 2 / PI per slice
      ImageStack st = new ImageStack(10, 10);
      for (int z = 0; z < 10; z++) {
         ImageProcessor ip = new ByteProcessor(10, 10);
         // Slices 2..7 hold the 6 x 6 square 2..7, so the object is a 6 x 6 x 6 cube.
         if (z >= 2 && z < 8) {
            ip.setRoi(2, 2, 6, 6);
            ip.setValue(200);
            ip.fill();
         }
         st.addSlice("s" + z, ip);
      }
      List<ImagePlus> out = xPluginRun.run("xRoundness 2D 3D", new ImagePlus("cube", st),
                                           "xsize=1 ysize=1 zsize=1 lower=128 upper=255 entire calculation=Volumetric");
      assertEquals(10, out.get(0).getStackSize());
      // getProcessor(5) is z = 4, inside the cube. The expected value is 2 / (PI * sqrt 3), about
      // 0.3676.
      assertEquals(2 / (Math.PI * Math.sqrt(3)), out.get(0).getStack().getProcessor(5).getf(5, 5), 1e-4);
      out = xPluginRun.run("xRoundness 2D 3D", new ImagePlus("cube", st),
                           "xsize=1 ysize=1 zsize=1 lower=128 upper=255 entire calculation=Slice-wise");
      // Slice-wise, each slice holds a 6 x 6 square, so it gets the square's 2D value.
      assertEquals(2 / Math.PI, out.get(0).getStack().getProcessor(5).getf(5, 5), 1e-4);
   }
}
