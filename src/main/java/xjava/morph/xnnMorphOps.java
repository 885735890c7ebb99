package xjava.morph;

/**
 * Morphological operations on binary masks in flat layout (index x + y*mx + z*mx*my).
 */
public class xnnMorphOps {

   /**
    * Removes the connected objects (8-connectivity in 2D, 26 in 3D) that have fewer than minSize
    * pixels or voxels.
    *
    * @param mx width
    * @param my height
    * @param mz depth (1 for 2D)
    * @param mask binary mask, true for objects (not changed)
    * @param minSize minimal object size kept
    * @return new mask without the small objects
    */
   public static boolean[] bwareaopen(int mx, int my, int mz, boolean[] mask, int minSize) {
      // Works on a copy; the caller's mask is unchanged.
      boolean[] res = mask.clone();
      int[][] regions = xnLabeln.labelnBuf(mx, my, mz, mask, (mz == 1) ? 8 : 26, 1);
      // False components are in the list as well; a component has one value throughout, so its
      // first voxel tells whether it is an object.
      for (int r = 0; r < regions.length; r++)
         if (mask[regions[r][0]] && regions[r].length < minSize)
            for (int k = 0; k < regions[r].length; k++) res[regions[r][k]] = false;
      return res;
   }
}
