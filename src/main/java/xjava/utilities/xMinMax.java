package xjava.utilities;

/**
 * Minimum and maximum of arrays.
 */
public class xMinMax
{
   /**
    * @param a values
    * @return {min, max} of all elements
    */
   public static int[] minmax(int[] a) {
      // An empty array returns {MAX_VALUE, MIN_VALUE}, i.e. min > max.
      int[] mm = {Integer.MAX_VALUE, Integer.MIN_VALUE};
      for (int v : a) {
         if (v < mm[0]) mm[0] = v;
         if (v > mm[1]) mm[1] = v;
      }
      return mm;
   }

   /**
    * @param a values (e.g. slices of a volume)
    * @return {min, max} of all elements
    */
   public static int[] minmax(int[][] a) {
      int[] mm = {Integer.MAX_VALUE, Integer.MIN_VALUE};
      for (int[] r : a) {
         // An empty row returns those starting values, which never change mm.
         int[] m = minmax(r);
         if (m[0] < mm[0]) mm[0] = m[0];
         if (m[1] > mm[1]) mm[1] = m[1];
      }
      return mm;
   }

   /**
    * @param a values
    * @return {min, max} of all elements
    */
   public static double[] minmax(double[][] a) {
      // NaN fails both comparisons and is ignored. All-NaN or empty input gives {+inf, -inf}.
      double[] mm = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
      for (double[] r : a) {
         for (double v : r) {
            if (v < mm[0]) mm[0] = v;
            if (v > mm[1]) mm[1] = v;
         }
      }
      return mm;
   }

   /**
    * @param a values
    * @return {min, max} of all elements
    */
   public static double[] minmax(double[][][] a) {
      double[] mm = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
      for (double[][] r : a) {
         double[] m = minmax(r);
         if (m[0] < mm[0]) mm[0] = m[0];
         if (m[1] > mm[1]) mm[1] = m[1];
      }
      return mm;
   }
}
