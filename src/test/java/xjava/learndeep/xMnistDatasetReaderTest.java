/*
 * writeIdx creates seven-segment digits as idx label and image files, plain or gzip, and
 * optionally returns the same characters as xMnistItem objects. Other tests in the package reuse
 * it as their data source. The tests here read the files back with xMnistDatasetReader. They check
 * the dimensions, the test and training split, that the characters read match those written
 * exactly, and that reading stops once each digit has anzTrain characters.
 */
package xjava.learndeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xMnistDatasetReaderTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** Segments a..g of a seven-segment digit. */
   private static final String[] SEG = {"abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"};

   /** n 28x28 seven-segment digits, label i%10, shifted at random; written as idx files {labels, images}. */
   static File[] writeIdx(File dir, int n, boolean gz, List<xMnistItem> items) throws IOException {
      // The fixed seed makes every call with the same n produce the same files.
      Random r = new Random(1);
      File lab = new File(dir, "lab" + (gz ? ".gz" : ""));
      File ima = new File(dir, "ima" + (gz ? ".gz" : ""));
      try (DataOutputStream l = new DataOutputStream(open(lab, gz)); DataOutputStream m = new DataOutputStream(open(ima, gz))) {
         // The idx headers are written big-endian by DataOutputStream: magic 0x801 and the count
         // for labels; magic 0x803, the count, and 28 rows and 28 columns for images.
         l.writeInt(0x801);
         l.writeInt(n);
         m.writeInt(0x803);
         m.writeInt(n);
         m.writeInt(28);
         m.writeInt(28);
         for (int i = 0; i < n; i++) {
            // Labels cycle 0 to 9, and each character is shifted by -2 to 2 pixels in x and y.
            int d = i%10, dx = r.nextInt(5) - 2, dy = r.nextInt(5) - 2;
            int[] px = new int[784];
            int x0 = 8 + dx, x1 = 18 + dx, y0 = 4 + dy, y1 = 13 + dy, y2 = 22 + dy;
            // Segments a to g in order are top, upper right, lower right, bottom, lower left,
            // upper left and middle, each given as {x start, y start, x end, y end}.
            int[][] seg = {{x0, y0, x1, y0}, {x1, y0, x1, y1}, {x1, y1, x1, y2}, {x0, y2, x1, y2}, {x0, y1, x0, y2}, {x0, y0, x0, y1}, {x0, y1, x1, y1}};
            for (char c : SEG[d].toCharArray()) {
               int[] s = seg[c - 'a'];
               // Each segment is drawn two pixels thick, up to end + 1, with values from 200 to
               // 255. The largest shift reaches x = 18 + 2 + 1 = 21 and y = 22 + 2 + 1 = 25, both
               // inside 28.
               for (int y = s[1]; y <= s[3] + 1; y++)
                  for (int x = s[0]; x <= s[2] + 1; x++) px[x + 28*y] = 200 + r.nextInt(56);
            }
            // writeByte keeps the low 8 bits, and every label and pixel already fits in them.
            l.writeByte(d);
            for (int p : px) m.writeByte(p);
            if (items != null) items.add(new xMnistItem(px, d));
         }
      }
      return new File[] {lab, ima};
   }

   private static OutputStream open(File f, boolean gz) throws IOException {
      return gz ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f);
   }

   /** Plain and gzip idx files give back every written character with its label, split into test and training set. */
   @Test
   public void readsItemsAndLabels() throws IOException {
      for (boolean gz : new boolean[] {false, true}) {
         List<xMnistItem> written = new ArrayList<xMnistItem>();
         File[] f = writeIdx(tmp.newFolder(), 40, gz, written);
         Map<String, Integer> left = new HashMap<String, Integer>();
         // Characters are counted as a multiset keyed by pixels plus label, because the random
         // shifts can produce identical characters.
         for (xMnistItem it : written) left.merge(java.util.Arrays.toString(it.data) + it.label, 1, Integer::sum);
         // A fraction of 0.3 of 40 gives 12 test and 28 training characters. A limit of 100 per
         // digit is above the 4 of each digit written, so all 40 are read.
         xMnistDatasetReader reader = new xMnistDatasetReader(f[0], f[1], 0.3, 100, false);
         assertEquals(28, reader.rows);
         assertEquals(28, reader.cols);
         assertEquals(12, reader.testItems.size());
         assertEquals(28, reader.trainItems.size());
         List<xMnistItem> read = new ArrayList<xMnistItem>(reader.testItems);
         read.addAll(reader.trainItems);
         for (xMnistItem it : read) {
            String key = java.util.Arrays.toString(it.data) + it.label;
            assertTrue("character read that was not written", left.containsKey(key));
            left.merge(key, -1, Integer::sum);
         }
         // Every count returning to zero means the characters read and those written match one for
         // one.
         assertTrue(left.values().stream().allMatch(c -> c == 0));
         assertTrue(reader.trainItems.contains(reader.getTrainingItem()));
      }
   }

   /** Characters are read only until every digit has anzTrain of them. */
   @Test
   public void readsUntilEachDigitHasAnzTrain() throws IOException {
      File[] f = writeIdx(tmp.newFolder(), 200, true, null);
      // Labels cycle 0 to 9, so the first 50 characters already hold 5 of each digit; that is
      // where reading must stop.
      xMnistDatasetReader reader = new xMnistDatasetReader(f[0], f[1], 0.3, 5, false);
      assertEquals(50, reader.testItems.size() + reader.trainItems.size());
   }
}
