package xjava.utilities;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class xArgsTest {

   private static xArgs defs() {
      // The last argument fixes the value count: 2 and 4 demand exactly that many, 0 takes any
      // number including none, and no argument means one value.
      return new xArgs()
         .put("-i  <inputPath>", 's', "Input path.")
         .put("-v", 'b', "Verbose?")
         .put("-vv", 'b', "More verbose?")
         .put("-n  <num>", 'i', "Number.")
         .put("-r", 'd', "Angle.")
         .put("-l  <low high>", 'd', "Thresholds.", 2)
         .put("-h  <dx [dy dz]>", 'd', "Pixel size.", 0)
         .put("-w", 'i', "Level.", 0)
         .put("-c", 'i', "Conditions.", 4)
         .put("-p  <preamble>", 's', "Preamble.");
   }

   /** One slot per option in put order; values may be negative, lists, or start with '-'. */
   @Test
   public void parsesTypesAndCounts() {
      // "-i" and "-n" take "-img.tif" and "-1" as values although they start with '-'. "-h" gets
      // its list from both "1,2" and "3".
      Object[] a = xArgs.getArgs(new String[] {"-i", "-img.tif", "-n", "-1", "-r", "2.5",
         "-l", "0.1", "0.6", "-h", "1,2", "3", "-w", "-c", "1", "2", "3", "4", "-p", "-v"},
         "a.B", "Test.", defs());
      assertEquals(10, a.length);
      assertEquals("-img.tif", a[0]);
      assertEquals(Boolean.TRUE, a[1]);      // -v, also when it follows -p as its value
      assertNull(a[2]);                      // -vv is another option
      assertEquals(Integer.valueOf(-1), a[3]);
      assertEquals(Double.valueOf(2.5), a[4]);
      assertArrayEquals(new double[] {0.1, 0.6}, (double[])a[5], 0.);
      assertArrayEquals(new double[] {1, 2, 3}, (double[])a[6], 0.);
      assertArrayEquals(new int[0], (int[])a[7]);   // bare -w
      assertArrayEquals(new int[] {1, 2, 3, 4}, (int[])a[8]);
      assertEquals("-v", a[9]);              // the caller decides what "-v" as preamble means
   }

   /** -u prints the usage and parsing goes on; an unknown option gives a message only. */
   @Test
   public void usageAndUnknownOption() {
      PrintStream out = System.out;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // The usage text goes to System.out, so it is captured here; the finally block puts the old
      // stream back.
      System.setOut(new PrintStream(b));
      Object[] a;
      // "-q" is undefined, so it only gets a message, and "-vv" after it is still parsed.
      try { a = xArgs.getArgs(new String[] {"-u", "-q", "-vv"}, "a.B", "Test program.", defs()); }
      finally { System.setOut(out); }
      String s = b.toString();
      assertTrue(s, s.startsWith("Syntax:  java a.B [flags]"));
      assertTrue(s, s.contains("Test program."));
      // Both descriptions start in the same column, so the option text is padded to a fixed width.
      assertTrue(s, s.contains("\n  -i  <inputPath>      Input path.\n"));
      assertTrue(s, s.contains("\n  -l  <low high>       Thresholds.\n"));
      assertTrue(s, s.contains("-q"));
      assertEquals(Boolean.TRUE, a[2]);
   }
}
