/*
 * Builds an input folder with a 16 x 16 RGB image carrying an Info property and an 8 x 4 grey
 * image. It runs xzQuanta650_tiff.main on that folder with standard output captured. The test then
 * checks the printed listing and the RGB copies written as x<name>.tif to the output folder.
 */
package xjava.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The TIFF lister/copier on a folder of an RGB image with an Info property and an 8-bit image.
 */
public class xzQuanta650_tiffTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void listsPropertiesAndCopiesPixels() throws Exception {
      File in = tmp.newFolder("in"), out = new File(tmp.getRoot(), "out");
      ColorProcessor cp = new ColorProcessor(16, 16);
      // Pixel i gets red i, green 255-i and blue (i*7) & 255. The mask makes blue wrap, so i = 40
      // gives 280 & 255 = 24.
      for (int i = 0; i < 256; i++) cp.set(i, (i << 16) | ((255 - i) << 8) | (i * 7 & 255));
      ImagePlus a = new ImagePlus("a", cp);
      a.setProperty("Info", "Mag=1000");
      new FileSaver(a).saveAsTiff(new File(in, "a.tif").getPath());
      ByteProcessor bp = new ByteProcessor(8, 4);
      // Grey values run from 0 to 248 in steps of 8, so every value fits in one byte.
      for (int i = 0; i < 32; i++) bp.set(i, i * 8);
      new FileSaver(new ImagePlus("b", bp)).saveAsTiff(new File(in, "b.tif").getPath());

      // System.out is swapped for a buffer and restored in the finally block, so later tests print
      // normally even if main throws.
      PrintStream old = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf, true));
      try {
         xzQuanta650_tiff.main(new String[] {"-i", in.getPath(), "-o", out.getPath()});
      } finally {
         System.setOut(old);
      }
      String log = buf.toString();
      // Each file name must appear followed directly by a newline.
      assertTrue(log, log.contains("a.tif\n") && log.contains("b.tif\n"));
      assertTrue(log, log.contains("Info --- Mag=1000"));
      // the copies are RGB and hold the input's pixel values
      for (String name : new String[] {"a", "b"}) {
         // The input image is reread from disk so that the comparison uses exactly what the
         // program read.
         ImagePlus p = IJ.openImage(new File(in, name + ".tif").getPath());
         ImagePlus q = IJ.openImage(new File(out, "x" + name + ".tif").getPath());
         assertEquals(ImagePlus.COLOR_RGB, q.getType());
         for (int i = 0; i < p.getWidth() * p.getHeight(); i++)
            assertEquals(p.getProcessor().get(i) & 0xffffff, q.getProcessor().get(i) & 0xffffff);
      }
   }
}
