package xjava.morph;

/**
 * Exact Euclidean distance transform in physical units of a volume stored slice by slice
 * ([z][x + y*mx]), so that volumes may exceed 2^31 voxels.  See xEucDistTransDxyz.
 */
public class xnEucDistTransDxyz {

   /**
    * Calculates the distance map of a mask in slice layout.
    *
    * @param mx width
    * @param my height
    * @param mz depth (number of slices)
    * @param dx voxel size in x
    * @param dy voxel size in y
    * @param dz voxel size in z
    * @param mask the mask [z][x + y*mx], true voxels get their distance
    * @param maxProcs maximal number of parallel threads
    * @return distance map [z][x + y*mx]
    */
   public static double[][] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean[][] mask, int maxProcs) {
      // Every slice holds mx*my values, so each mask slice must have that length and mx*my must
      // fit in an int.
      double[][] dist = new double[mz][mx * my];
      // one plane per slice
      xEucDistTransDxyz.calcDist(mx, my, mz, 1, dx, dy, dz, mask, dist, maxProcs);
      return dist;
   }

}
