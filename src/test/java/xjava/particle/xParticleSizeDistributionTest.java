package xjava.particle;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xParticleSizeDistributionTest {

   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();
   static String disks, dir2D, vol;

   /** disks r=5, r=10 (disks.tif, also in dir2D with a 20x6 bar); volume: ball r=5, cube 4^3. */
   @BeforeClass
   public static void images() throws Exception {
      ByteProcessor d = new ByteProcessor(64, 64), b = new ByteProcessor(64, 64);
      for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
         if ((x - 15) * (x - 15) + (y - 15) * (y - 15) <= 25 || (x - 40) * (x - 40) + (y - 40) * (y - 40) <= 100)
            d.set(x, y, 255);
         if (x >= 10 && x < 30 && y >= 20 && y < 26) b.set(x, y, 255);
      }
      disks = tmp.getRoot() + "/disks.tif";
      new FileSaver(new ImagePlus("d", d)).saveAsTiff(disks);
      dir2D = tmp.newFolder("two").getPath();
      new FileSaver(new ImagePlus("d", d)).saveAsTiff(dir2D + "/a.tif");
      new FileSaver(new ImagePlus("b", b)).saveAsTiff(dir2D + "/b.tif");
      vol = tmp.newFolder("vol").getPath();
      for (int z = 0; z < 16; z++) {
         ByteProcessor s = new ByteProcessor(16, 16);
         for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
            if ((x - 6) * (x - 6) + (y - 6) * (y - 6) + (z - 6) * (z - 6) <= 25
                || (x >= 11 && x < 15 && y >= 11 && y < 15 && z >= 11 && z < 15)) s.set(x, y, 255);
         new FileSaver(new ImagePlus("s", s)).saveAsTiff(String.format("%s/s%02d.tif", vol, z));
      }
   }

   /** Rows of the printed table, columns split at tabs. */
   static String[][] run(String... argv) {
      PrintStream out = xParticleSizeDistribution.ps;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      xParticleSizeDistribution.ps = new PrintStream(b);
      try { xParticleSizeDistribution.main(argv); } finally { xParticleSizeDistribution.ps = out; }
      String[] l = b.toString().trim().split("\n");
      String[][] t = new String[l.length][];
      for (int i = 0; i < l.length; i++) {
         t[i] = l[i].split("\t");
         for (int j = 0; j < t[i].length; j++) t[i][j] = t[i][j].trim();
      }
      return t;
   }

   /** main in its own JVM (it exits or keeps plot windows open). */
   static Process fork(String... argv) throws Exception {
      String[] cmd = new String[argv.length + 4];
      cmd[0] = System.getProperty("java.home") + "/bin/java";
      cmd[1] = "-cp";
      cmd[2] = System.getProperty("java.class.path");
      cmd[3] = xParticleSizeDistribution.class.getName();
      System.arraycopy(argv, 0, cmd, 4, argv.length);
      return new ProcessBuilder(cmd).redirectErrorStream(true).start();
   }

   @Test
   public void imageFile() {
      assertArrayEquals(new String[][] {{"ID", "area"}, {"0", "81.0"}, {"1", "317.0"}},
                        run("-f", disks, "-p", "iv", "-l", "0"));
   }

   /** The cube's surface is the chamfered marching cubes box 6*9 + 18 sqrt(2) + sqrt(3). */
   @Test
   public void volumeFolder() {
      String[][] t = run("-f", vol, "-p", "iva", "-l", "0");
      assertEquals(3, t.length);
      assertEquals("64.0", t[1][1]);
      assertEquals(54 + 18 * Math.sqrt(2) + Math.sqrt(3), Double.parseDouble(t[1][2]), 1e-4);
      assertEquals("515.0", t[2][1]);
   }

   @Test
   public void folderOf2DImages() {
      String[][] t = run("-f", dir2D, "-d", "-p", "v", "-l", "0");
      assertArrayEquals(new String[][] {{"area"}, {"81.0"}, {"120.0"}, {"317.0"}}, t);
   }

   /** Equivalent ellipse (diameters ~ 2r) versus square (sides ~ sqrt(area)) of the r=10 disk. */
   @Test
   public void ellipseOrCuboid() {
      String[][] e = run("-f", disks, "-p", "e", "-y", "ell", "-l", "0");
      String[][] c = run("-f", disks, "-p", "e", "-y", "cub", "-l", "0");
      String[] d = e[2][0].replaceAll("[(),]", " ").trim().split("\\s+");
      String[] s = c[2][0].replaceAll("[(),]", " ").trim().split("\\s+");
      assertEquals(2 * Math.sqrt(317 / Math.PI), Double.parseDouble(d[0]), 0.2);
      assertEquals(Math.sqrt(317), Double.parseDouble(s[1]), 0.3);
   }

   /** Bins up to each limit of -r: radii 5.1, 6.2, 10.0; areas 81, 120, 317. */
   @Test
   public void binning() {
      assertArrayEquals(new String[][] {{"cluster bins", "count"}, {"7.0", "2"}, {"20.0", "1"}},
                        run("-f", dir2D, "-d", "-p", "zc", "-r", "0,7,20,20", "-l", "0"));
      assertArrayEquals(new String[][] {{"cluster bins", "count"}, {"100.0", "1"}, {"200.0", "1"}, {"300.0", "0"}, {"400.0", "1"}},
                        run("-f", dir2D, "-d", "-p", "zc", "-t", "v", "-r", "100:100:400", "-l", "0"));
   }

   /** Parameters written with -o read back with -i; other voxel sizes do not match the file. */
   @Test
   public void parameterFile() throws Exception {
      String dat = tmp.getRoot() + "/psd";
      String[][] t = run("-f", disks, "-p", "ivrs", "-l", "0", "-o", dat);
      assertArrayEquals(t, run("-i", dat, "-p", "ivrs", "-l", "0"));
      Process p = fork("-i", dat + ".dat", "-s", "2", "2", "2", "-p", "iv", "-l", "0");
      String out = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next();
      assertEquals(0, p.waitFor());
      assertTrue(out, out.startsWith("Error: specifications of voxel dimensions '(2.0, 2.0, 2.0)' do not match"));
   }

   /**
    * -b 1 drops the particle touching the border, the image values stay with their particles;
    * -t b counts the particles by the number of borders they touch (0..6), class b has mean b
    * and the plain mean radius and image value of its particles, as a bin of -t a has.
    */
   @Test
   public void borderParticles() throws Exception {
      ByteProcessor b = new ByteProcessor(64, 64);
      for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
         if (x < 5 && y >= 10 && y < 20) b.set(x, y, 100);
         if ((x - 40) * (x - 40) + (y - 40) * (y - 40) <= 100) b.set(x, y, 200);
      }
      String f = tmp.getRoot() + "/border.tif";
      new FileSaver(new ImagePlus("b", b)).saveAsTiff(f);
      assertArrayEquals(new String[][] {{"cluster value", "area"}, {"200", "317.0"}},
                        run("-f", f, "-p", "tv", "-b", "1", "-l", "0"));
      String[][] t = run("-f", f, "-p", "bcmrt", "-t", "b", "-r", "1", "-l", "0");
      assertEquals(8, t.length);
      assertEquals("200", t[1][4]);
      assertEquals("100", t[2][4]);
      assertArrayEquals(new String[][] {{"0", "1", "0.0"}, {"1", "1", "1.0"}, {"2", "0", "2.0"}},
                        java.util.Arrays.stream(t, 1, 4).map(r -> java.util.Arrays.copyOf(r, 3)).toArray(String[][]::new));
      // class 1 holds the bar alone: its own radius (area 100, the bar counted mirrored at the border)
      assertEquals(Math.sqrt(100 / Math.PI), Double.parseDouble(t[2][3]), 1e-9);
      assertArrayEquals(new String[][] {{"count", "cluster value"}, {"2", "150"}},
                        run("-f", f, "-p", "ct", "-t", "a", "-r", "100", "-l", "0"));
   }

   /** Without a display the plot files are still written and main ends. */
   @Test(timeout = 60000)
   public void plotFileHeadless() throws Exception {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), xParticleSizeDistribution.class.getName(),
            "-f", disks, "-p", "rv", "-l", "0", "-m", "1", "-h", tmp.getRoot() + "/hl.png").redirectErrorStream(true).start();
      assertEquals(0, p.waitFor());
      assertTrue(new File(tmp.getRoot(), "hl_area.png").isFile());
      // one filled radius bin between empty ones is plotted too
      p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), xParticleSizeDistribution.class.getName(),
            "-f", disks, "-p", "zcr", "-r", "1,2,20,30", "-l", "0", "-m", "1", "-h", tmp.getRoot() + "/bins.png").start();
      assertEquals(0, p.waitFor());
      assertTrue(new File(tmp.getRoot(), "bins_cnt.png").isFile());
   }

   /** -m 1 -h file.png writes the plot (named after the last column) while its window shows. */
   @Test(timeout = 60000)
   public void plotFile() throws Exception {
      File png = new File(tmp.getRoot(), "plot_area.png");
      Process p = fork("-f", disks, "-p", "rv", "-l", "0", "-m", "1", "-h", tmp.getRoot() + "/plot.png");
      try {
         while (!png.exists() && p.isAlive()) Thread.sleep(100);
         Thread.sleep(500);
         ImagePlus imp = new ImagePlus(png.getPath());
         assertTrue(imp.getWidth() > 100);
      } finally {
         p.destroy();
      }
   }
}
