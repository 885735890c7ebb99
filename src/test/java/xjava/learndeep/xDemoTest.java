/*
 * Writes 200 synthetic gzip idx digits and runs xDemo.main with -dbn and small layer sizes, with
 * output captured. It checks the printed test result and that the network file exists. It then
 * loads that file with xGenerativeMnistDBN.load and checks its layer count and top bias size.
 * Finally it generates once, expecting ten 28 x 28 characters with values from 0 to 255.
 */
package xjava.learndeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xDemoTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** -dbn trains small layers, prints its test result and writes the network; -gen's generator reads it back
       and generates one character per digit. */
   @Test
   public void dbnThenGenerate() throws Exception {
      File[] f = xMnistDatasetReaderTest.writeIdx(tmp.getRoot(), 200, true, null);
      // The net folder is not created here, so the later file check requires the program to create
      // it.
      File dbn = new File(tmp.getRoot(), "net/dbn.bin");
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      PrintStream old = System.out;
      System.setOut(new PrintStream(buf, true));
      try {
         xDemo.main(new String[] {"-l", f[0].getPath(), "-i", f[1].getPath(), "-b", dbn.getPath(), "-dbn",
                                  "-n", "30", "30", "60", "-r", "21", "-t", "20", "-v"});
      } finally {
         System.setOut(old);
      }
      // The summary must report recognition out of 60 test characters, whatever the number
      // recognised.
      assertTrue(buf.toString(), buf.toString().matches("(?s).*test: \\d+ of 60 characters recognised.*"));
      assertTrue(dbn.isFile());

      xGenerativeMnistDBN gen = xGenerativeMnistDBN.load(dbn);
      assertNotNull(gen);
      assertEquals(3, gen.rbms.length);
      assertEquals(40, gen.rbms[2].visBias.length);
      // A single update must fill outputs with one generated character per digit.
      gen.update();
      assertEquals(10, gen.outputs.length);
      for (int[] out : gen.outputs) {
         assertEquals(28*28, out.length);
         for (int v : out) assertTrue(v >= 0 && v <= 255);
      }
   }
}
