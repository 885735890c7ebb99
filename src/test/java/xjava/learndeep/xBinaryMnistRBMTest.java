/*
 * Writes 200 synthetic gzip idx digits and builds an xBinaryMnistRBM on them with display off. It
 * calls initialize once and then update 150 times with standard output captured. The logged error
 * values are parsed from the output, and the mean of the last ten must fall below a quarter of the
 * first.
 */
package xjava.learndeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xBinaryMnistRBMTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** The -rbm job's updates (as its endless loop runs them, here 150): the logged error falls. */
   @Test
   public void rbmErrorFalls() throws Exception {
      File[] f = xMnistDatasetReaderTest.writeIdx(tmp.getRoot(), 200, true, null);
      xBinaryMnistRBM rbm = new xBinaryMnistRBM(f[0], f[1]);
      rbm.doDisp = false;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      PrintStream old = System.out;
      System.setOut(new PrintStream(buf, true));
      try {
         rbm.initialize();
         // start() never returns; the count it advances stays 0 here, so every update logs
         for (int i = 0; i < 150; i++) rbm.update(10);
      } finally {
         System.setOut(old);
      }
      List<Double> err = new ArrayList<Double>();
      // Each update must log exactly one "error = ..., energy = ..." line, since 150 matches are
      // required.
      Matcher m = Pattern.compile("error = (\\S+), energy = \\S+").matcher(buf.toString());
      while (m.find()) err.add(Double.valueOf(m.group(1)));
      assertEquals(150, err.size());
      double last = 0;
      // The mean of the last ten errors smooths out the noise of a single update.
      for (int i = 140; i < 150; i++) last += err.get(i)/10;
      assertTrue("error " + err.get(0) + " -> " + last, last < err.get(0)/4);
   }
}
