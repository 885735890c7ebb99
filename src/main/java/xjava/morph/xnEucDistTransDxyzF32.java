package xjava.morph;

/**
 * Euclidean distance transform in physical units as float values, slice layout
 * ([z][x + y*mx]).  Computed by xnEucDistTransDxyz.
 */
public class xnEucDistTransDxyzF32 {

   /** the distance map [z][x + y*mx], filled by calcDist */
   public float[][] result = null;

   private int mx, my, mz;
   private double dx, dy, dz;
   private boolean[][] mask;

   /**
    * @param mx width
    * @param my height
    * @param mz depth (number of slices)
    * @param dx voxel size in x
    * @param dy voxel size in y
    * @param dz voxel size in z
    * @param mask the mask [z][x + y*mx], true voxels get their distance to the nearest false voxel
    */
   public xnEucDistTransDxyzF32(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] mask) {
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
      double[][] dist = xnEucDistTransDxyz.calcDist(mx, my, mz, dx, dy, dz, mask, nThreads);
      // Converting slice by slice and dropping each double slice lets it be collected, so both
      // whole volumes need not be held at once.
      result = new float[mz][];
      for (int z = 0; z < mz; z++) {
         // The slice length is taken from the distance slice, that is mx*my.
         result[z] = new float[dist[z].length];
         for (int i = 0; i < dist[z].length; i++) result[z][i] = (float)dist[z][i];
         // the double slice is not needed any more
         dist[z] = null;
      }
   }

}
