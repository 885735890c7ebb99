package xjava.utilities;

import static org.junit.Assert.*;

import org.junit.Test;

public class xInputArgsTest {

   /** Lists and ranges keep their order, ends are included, negative steps run down. */
   @Test
   public void parsesListsAndRanges() {
      // Ranges are start:step:end, with step 1 when omitted. The 0.1 steps are inexact, hence the
      // tolerance.
      assertArrayEquals(new double[] {0.5, 0.6, 0.7, 1, 2, 3, 10},
                        xInputArgs.parseNvariables("0.5:0.1:0.7,1:3,10"), 1e-12);
      assertArrayEquals(new double[] {15, 10, 5, 0, -5, -10, -15},
                        xInputArgs.parseNvariables("15:-5:-15"), 0.);
      // "11-22" is two numbers: a '-' after a digit starts a negative value.
      assertArrayEquals(new double[] {11, -22, 33}, xInputArgs.parseNvariables("11-22,33"), 0.);
   }

   /** Text that is no list throws an unchecked exception (callers catch Exception). */
   @Test(expected = NumberFormatException.class)
   public void rejectsBadText() {
      xInputArgs.parseNvariables("1,a");
   }
}
