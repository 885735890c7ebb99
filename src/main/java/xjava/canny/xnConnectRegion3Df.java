package xjava.canny;

/**
 *    Double thresholding ("connect regions") of a float volume stored slice by slice,
 *    see {@link xnConnectRegion3D}.
 */
public class xnConnectRegion3Df {

   /**
    * Connect regions of a volume d[z][x + y*mx]; parameters as
    * {@link xnConnectRegion3D#connectRegion3D(int, int, int, int, double, double, int, double[][])}.
    * @return the connected regions as a new volume
    */
   public static float[][] connectRegion3D(int mx, int my, int mz, int conn,
         double lowRel, double highRel, int minSize, float[][] d) {
      // The float rows go through the common path and come back as float[], one per slice, so the
      // casts below hold.
      Object[] r = xnConnectRegion3D.connect(d, false, mx, my, mz, conn, lowRel, highRel, minSize);
      float[][] res = new float[mz][];
      for (int z = 0; z < mz; z++) res[z] = (float[]) r[z];
      return res;
   }
}
