package xjava.utilities;

import java.util.TreeSet;

/**
 * Distinct values of arrays.
 */
public class xUnique
{
   /**
    * @param a values
    * @return distinct values, ascending
    */
   public static int[] getUnique(int[][] a) {
      // The TreeSet drops duplicates and iterates in ascending order. No rows, or only empty rows,
      // give an empty array.
      TreeSet<Integer> set = new TreeSet<Integer>();
      for (int[] r : a) for (int v : r) set.add(v);
      int[] result = new int[set.size()];
      int i = 0;
      for (int v : set) result[i++] = v;
      return result;
   }

   /**
    * @param a values
    * @param delta quantisation step; each value is rounded down to a multiple of delta
    * @return distinct quantised values, ascending
    */
   public static double[] getUnique(double[] a, double delta) {
      return getUnique(new double[][] {a}, delta);
   }

   /**
    * @param a values
    * @param delta quantisation step; each value is rounded down to a multiple of delta
    * @return distinct quantised values, ascending
    */
   public static double[] getUnique(double[][] a, double delta) {
      TreeSet<Double> set = new TreeSet<Double>();
      for (double[] r : a) {
         // A delta of 0 or less keeps values as they are. Math.floor rounds toward minus infinity,
         // so with delta 0.5, -0.3 becomes -0.5 and 0.3 becomes 0.0. Double.compareTo keeps -0.0
         // apart from 0.0.
         for (double v : r) set.add(delta > 0. ? Math.floor(v / delta) * delta : v);
      }
      double[] result = new double[set.size()];
      int i = 0;
      for (double v : set) result[i++] = v;
      return result;
   }
}
