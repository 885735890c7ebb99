package xjava.utilities;

/**
 * Array of doubles indexed by long, beyond 2^31 elements.  The data lie in blocks of BLOCK
 * elements; element i is arr[i / BLOCK][i % BLOCK], the last block holds the remainder, so
 * for length &lt;= BLOCK arr[0] is exactly the data.
 */
public class xBigArrDouble
{
   /**
    * Blocks of 2^30 elements keep each inner array below the int index limit.
    */
   public static final long BLOCK = 1L << 30;  // elements per block

   public long length = 0;        // number of elements
   public double[][] arr = null;  // the blocks

   /**
    * @param n number of elements, all 0
    */
   public xBigArrDouble(long n) {
      length = n;
      // This is a ceiling division. n = BLOCK + 1 gives 2 blocks, the second of length 1, and n =
      // 0 gives none.
      int nb = (int)((n + BLOCK - 1) / BLOCK);
      arr = new double[nb][];
      // b * BLOCK is computed in long because BLOCK is long.
      for (int b = 0; b < nb; b++) arr[b] = new double[(int)Math.min(BLOCK, n - b * BLOCK)];
   }

   /**
    * @param rows rows copied one after the other
    */
   public xBigArrDouble(double[][] rows) {
      // The total is counted first so the blocks are allocated only once.
      this(total(rows));
      long i = 0;
      for (double[] r : rows) for (double v : r) set(i++, v);
   }

   /**
    * @param rows rows copied one after the other
    */
   public xBigArrDouble(float[][] rows) {
      this(total(rows));
      long i = 0;
      for (float[] r : rows) for (float v : r) set(i++, v);
   }

   // sum of the row lengths
   private static long total(Object[] rows) {
      long t = 0;
      // Every row must be a double[] or a float[]; any other row throws ClassCastException.
      for (Object r : rows) t += r instanceof double[] ? ((double[])r).length : ((float[])r).length;
      return t;
   }

   public double get(long i) {
      // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
      return arr[(int)(i / BLOCK)][(int)(i % BLOCK)];
   }

   public void set(long i, double v) {
      arr[(int)(i / BLOCK)][(int)(i % BLOCK)] = v;
   }

   /** element i += v */
   public void plusgleich(long i, double v) {
      arr[(int)(i / BLOCK)][(int)(i % BLOCK)] += v;
   }

   /** element i *= v */
   public void malgleich(long i, double v) {
      arr[(int)(i / BLOCK)][(int)(i % BLOCK)] *= v;
   }
}
