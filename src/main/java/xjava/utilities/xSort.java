package xjava.utilities;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorting helpers.
 */
public class xSort
{
   /**
    * @param v values (not changed)
    * @return indices that order v ascending
    */
   public static int[] sort(final double[] v) {
      // Boxed indices are needed because a Comparator cannot sort an int[].
      Integer[] idx = new Integer[v.length];
      for (int i = 0; i < idx.length; i++) idx[i] = i;
      // Arrays.sort on objects is stable, so equal values keep their index order. Double.compare
      // puts NaN last and -0.0 before 0.0.
      Arrays.sort(idx, new Comparator<Integer>() {
         public int compare(Integer a, Integer b) { return Double.compare(v[a], v[b]); }
      });
      int[] result = new int[idx.length];
      for (int i = 0; i < idx.length; i++) result[i] = idx[i];
      return result;
   }
}
