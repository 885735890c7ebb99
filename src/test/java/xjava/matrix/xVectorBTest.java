package xjava.matrix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class xVectorBTest {

   /** Matrix times e2 (second column), e2 x e1, and the 2D scalar and cross products. */
   @Test
   public void mainPrintsProducts() {
      PrintStream out = System.out;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      System.setOut(new PrintStream(b));
      try { xVectorB.main(new String[0]); } finally { System.setOut(out); }
      // Carriage returns are dropped so the "\n" patterns match with either line separator.
      String s = b.toString().replace("\r", "");
      assertTrue(s, s.startsWith("0.4\n2.0\n0.1\n"));
      // e2 x e1 is -e3.
      assertTrue(s, s.contains("0.0, 0.0, -1.0"));
      assertTrue(s, s.contains("scal: 0.99"));
      assertTrue(s, s.contains("vec: -0.01"));
   }
}
