package xjava.utilities;

/**
 * Array of longs indexed by long, beyond 2^31 elements (blocks as in {@link xBigArrDouble}).
 */
public class xBigArrLong
{
   /**
    * Sharing BLOCK with xBigArrDouble makes an index map to the same block and offset in both
    * classes.
    */
   public static final long BLOCK = xBigArrDouble.BLOCK;  // elements per block

   public long length = 0;      // number of elements
   public long[][] arr = null;  // the blocks

   /**
    * @param n number of elements, all 0
    */
   public xBigArrLong(long n) {
      length = n;
      // This is a ceiling division; n = 0 gives no blocks.
      int nb = (int)((n + BLOCK - 1) / BLOCK);
      arr = new long[nb][];
      for (int b = 0; b < nb; b++) arr[b] = new long[(int)Math.min(BLOCK, n - b * BLOCK)];
   }

   public long get(long i) {
      return arr[(int)(i / BLOCK)][(int)(i % BLOCK)];
   }

   public void set(long i, long v) {
      arr[(int)(i / BLOCK)][(int)(i % BLOCK)] = v;
   }

   /** element i += v */
   public void plusgleich(long i, long v) {
      arr[(int)(i / BLOCK)][(int)(i % BLOCK)] += v;
   }
}
