package xjava.canny;

/**
 *    Double thresholding ("connect regions") of a float volume in one array
 *    d[x + y*mx + z*mx*my], see {@link xnConnectRegion3D}.
 */
public class xConnectRegion3Df {

   /**
    * Connect regions of a volume; parameters as
    * {@link xnConnectRegion3D#connectRegion3D(int, int, int, int, double, double, int, double[][])}.
    * @return the connected regions as a new volume
    */
   public static float[] connectRegion3D(int mx, int my, int mz, int conn,
         double lowRel, double highRel, int minSize, float[] d) {
      // Same flat path as the double version. The result is float[] because the input is, and
      // mx*my*mz must fit in an int.
      return (float[]) xnConnectRegion3D.connect(new Object[]{d}, true, mx, my, mz, conn, lowRel, highRel, minSize)[0];
   }
}
