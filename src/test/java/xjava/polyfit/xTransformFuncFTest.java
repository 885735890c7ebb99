/*
 * Runs xTransformFuncF's main on small 8-bit TIFFs in a temporary folder and checks the files it
 * writes. It covers translating and rotating a bright block, where box reads the bounding box of
 * the result, refusing a 2-channel image, and resampling a four-slice folder. The output name is
 * the input name prefixed with x by default, or with the letter given by -p.
 */
package xjava.polyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xTransformFuncFTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** Bounding box {x0, x1, y0, y1} of the pixels above 128. */
   private static int[] box(String file) {
      ImageProcessor ip = IJ.openImage(file).getProcessor();
      // The start values lie beyond any coordinate of these 64x64 images, so the first bright
      // pixel sets all four; with no bright pixel the box stays {999, -1, 999, -1}.
      int[] b = {999, -1, 999, -1};
      for (int y = 0; y < ip.getHeight(); y++) for (int x = 0; x < ip.getWidth(); x++) if (ip.get(x, y) > 128) {
         b[0] = Math.min(b[0], x); b[1] = Math.max(b[1], x); b[2] = Math.min(b[2], y); b[3] = Math.max(b[3], y);
      }
      return b;
   }

   /** A 3x3 block at x=20..22, y=30..32 of a 64x64 8-bit image: -t 10 0 moves it to x=30..32,
       -r 90 turns it about the centre (32,32) to x=30..32, y=42..44. */
   @Test
   public void translateAndRotate() {
      ByteProcessor bp = new ByteProcessor(64, 64);
      for (int y = 30; y <= 32; y++) for (int x = 20; x <= 22; x++) bp.set(x, y, 255);
      String in = new File(tmp.getRoot(), "dot.tif").getPath();
      new FileSaver(new ImagePlus("dot", bp)).saveAsTiff(in);
      String out = tmp.getRoot().getPath() + "/";
      xTransformFuncF.main(new String[] {"-i", in, "-o", out, "-t", "10", "0"});
      // A shift of 10 in x moves the block from x 20..22 to 30..32 and leaves y unchanged.
      assertEquals("[30, 32, 30, 32]", java.util.Arrays.toString(box(out + "xdot.tif")));
      xTransformFuncF.main(new String[] {"-i", in, "-o", out, "-p", "r", "-r", "90"});
      // Rotating by 90 about (32,32) turns the block centre (21,31), offset (-11,-1), into offset
      // (-1,11), that is, centre (31,43).
      assertEquals("[30, 32, 42, 44]", java.util.Arrays.toString(box(out + "rdot.tif")));
      // the operation string turns about the same centre
      xTransformFuncF.main(new String[] {"-i", in, "-o", out, "-p", "o", "-x", "r90"});
      assertEquals("[30, 32, 42, 44]", java.util.Arrays.toString(box(out + "odot.tif")));
   }

   /** A 2-channel image is refused. */
   @Test
   public void twoBands() {
      ImageStack st = new ImageStack(8, 8);
      st.addSlice(new ByteProcessor(8, 8));
      st.addSlice(new ByteProcessor(8, 8));
      ImagePlus imp = new ImagePlus("two", st);
      // This sets 2 channels, 1 slice and 1 frame, so the file is read back as a 2-band image.
      imp.setDimensions(2, 1, 1);
      String in = new File(tmp.getRoot(), "two.tif").getPath();
      new FileSaver(imp).saveAsTiffStack(in);
      try {
         xTransformFuncF.main(new String[] {"-i", in, "-t", "1", "0"});
         // Reaching this line means no exception was thrown, so the test fails.
         fail();
      } catch (IllegalArgumentException e) {
         assertEquals("image with 2 bands, must have either 1 or 3 bands", e.getMessage());
      }
   }

   /** 4 slices of 8x8 resampled with -n 4 4 (z omitted) keep their 4 slices, now 4x4. */
   @Test
   public void resampleVolumeKeepsDepth() throws Exception {
      File dir = tmp.newFolder("vol");
      for (int z = 0; z < 4; z++) {
         ByteProcessor bp = new ByteProcessor(8, 8);
         // Each slice is uniform with value 100 + 20z, so slice 3 holds 160.
         bp.setValue(100 + 20 * z);
         bp.fill();
         new FileSaver(new ImagePlus("s", bp)).saveAsTiff(new File(dir, "s" + z + ".tif").getPath());
      }
      String out = tmp.newFolder("out").getPath() + "/";
      xTransformFuncF.main(new String[] {"-i", dir.getPath(), "-o", out, "-n", "4", "4"});
      assertEquals(4, new File(out).list().length);
      // Slice 3 is uniform, so resampling keeps 160 at every pixel of x0003.tif.
      assertEquals(160, IJ.openImage(out + "x0003.tif").getProcessor().get(2, 2));
   }
}
