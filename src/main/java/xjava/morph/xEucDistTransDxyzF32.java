package xjava.morph;

/**
 * Euclidean distance transform in physical units as float values, flat layout
 * (index x + y*mx + z*mx*my).  Computed by xEucDistTransDxyz.
 */
public class xEucDistTransDxyzF32 {

   /** the distance map, filled by calcDist */
   public float[] result = null;

   /**
    * The mask is kept by reference, so changes to it before calcDist show in the result.
    */
   private int mx, my, mz;
   private double dx, dy, dz;
   private boolean[] mask;

   /**
    * @param mx width
    * @param my height
    * @param mz depth (1 for 2D)
    * @param dx voxel size in x
    * @param dy voxel size in y
    * @param dz voxel size in z
    * @param mask the mask, true voxels get their distance to the nearest false voxel
    */
   public xEucDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[] mask) {
      this.mx = mx;
      this.my = my;
      this.mz = mz;
      this.dx = dx;
      this.dy = dy;
      this.dz = dz;
      this.mask = mask;
   }

   /**
    * Calculates the distance map into result.
    *
    * @param nThreads number of parallel threads
    */
   public void calcDist(int nThreads) {
      // Computed in double and narrowed per value.
      double[] dist = xEucDistTransDxyz.calcDist(mx, my, mz, dx, dy, dz, mask, nThreads);
      // Each call replaces result with a new array.
      result = new float[dist.length];
      for (int i = 0; i < dist.length; i++) result[i] = (float)dist[i];
   }

}
