package xjava.canny;

/**
 *    Double thresholding ("connect regions") of a float 2D image with 8-connectivity,
 *    see {@link xnConnectRegion3D}.
 */
public class xConnectRegion2Df {
   private float[] conn;

   /**
    * @param d        image values d[x + y*mx], not changed
    * @param mx       width
    * @param my       height
    * @param lowRel   low threshold relative to the maximal value
    * @param highRel  high threshold relative to the maximal value
    * @param minSize  regions with less pixels are deleted
    */
   public xConnectRegion2Df(float[] d, int mx, int my, double lowRel, double highRel, int minSize) {
      // The input is float[], so the result comes back as float[] and the cast holds. With mz 1
      // and connectivity 8, only the eight in-slice neighbours count.
      conn = (float[]) xnConnectRegion3D.connect(new Object[]{d}, true, mx, my, 1, 8, lowRel, highRel, minSize)[0];
   }

   /** @return the connected regions as a new image */
   public float[] getConn() {
      return conn;
   }
}
