package xjava.canny;

/**
 3D Canny, sheet detection on a stack of 2D slices.
 */

public class xnCannyLine3D {

   /**
    Non maximum suppression for positive edge detector
    @param src input
    @param dst output
    @param angles output angles of the normal line, may be null
    @param dims image size (width, height, depth) of input
    @param spacing spatial resolution of input
    */
   public static void canny3DSheetPosNMS(double[][] src, double[][] dst, double[][][] angles, int[] dims, double[] spacing) {

      // These are the squared step lengths per axis. Each c[k] below is 1 over the squared length
      // of the step for direction k, which turns second differences into per-unit-length
      // curvatures that can be compared across directions. With spacing (1, 1, 2): c[0] = 1, c[2]
      // = 0.25, c[3] = 0.5, c[5] = 0.2, c[9] = 1/6.
      double[] dims2ds = new double[3];
      dims2ds[0] = spacing[0] * spacing[0];
      dims2ds[1] = spacing[1] * spacing[1];
      dims2ds[2] = spacing[2] * spacing[2];

      // xNum of direction combinations, 2D 4, 3D 13.
      double[] c = new double[13];
      c[0] = 1.0 / dims2ds[0];
      c[1] = 1.0 / dims2ds[1];
      c[2] = 1.0 / dims2ds[2];

      // Both face diagonals in one plane have the same length, so each pair shares a factor.
      c[3] = 1.0 / (dims2ds[0] + dims2ds[1]);
      c[4] = c[3];
      c[5] = 1.0 / (dims2ds[0] + dims2ds[2]);
      c[6] = c[5];
      c[7] = 1.0 / (dims2ds[1] + dims2ds[2]);
      c[8] = c[7];

      // All four space diagonals have the same length.
      c[9] = 1.0 / (dims2ds[0] + dims2ds[1] + dims2ds[2]);
      c[10] = c[11] = c[12] = c[9];

      // w is the row stride inside a slice, and src[z] holds slice z row by row. So src needs
      // dims[2] slices of at least dims[0] * dims[1] values, and angles[0] and angles[1] need the
      // same shape.
      int w = dims[0];

      for (int x = 0; x < dims[0]; x++) {
         for (int y = 0; y < dims[1]; y++) {
            for (int z = 0; z < dims[2]; z++) {

               // i addresses only within one slice; neighbours in z are reached by changing the
               // slice index, not i.
               int i = x + y * w;
               // This is twice the centre, so each term below reads a + b - 2*centre, the second
               // difference along one line through the voxel.
               double o = 2 * src[z][i];

               double max = 0.0;
               int indMax = 0;
               double cxx = 0.0;
               if (x > 0 && x < dims[0] - 1) {
                  cxx = (src[z][i - 1] + src[z][i + 1] - o) * c[0];
               }
               // The x direction seeds the search even when it is negative. It therefore wins ties
               // and stands when all responses are equal, because later directions must be
               // strictly greater.
               max = cxx;
               indMax = 0;

               double cyy = 0.0;
               if (y > 0 && y < dims[1] - 1) {
                  cyy = (src[z][i - w] + src[z][i + w] - o) * c[1];
               }

               if (cyy > max) {
                  max = cyy;
                  indMax = 1;
               }

               double czz = 0.0;
               if (z > 0 && z < dims[2] - 1) {
                  czz = (src[z - 1][i] + src[z + 1][i] - o) * c[2];
               }

               if (czz > max) {
                  max = czz;
                  indMax = 2;
               }

               double cxy = 0.0;
               if (x > 0 && x < dims[0] - 1 && y > 0 && y < dims[1] - 1) {
                  cxy = (src[z][i - 1 - w] + src[z][i + 1 + w] - o) * c[3];
                  if (cxy > max) {
                     max = cxy;
                     indMax = 3;
                  }
                  cxy = (src[z][i - 1 + w] + src[z][i + 1 - w] - o) * c[4];
               }
               // This test sits after the block, so on a border voxel the 0 left in cxy still
               // competes. The same pattern repeats for cxz, cyz and cxyz.
               if (cxy > max) {
                  max = cxy;
                  indMax = 4;
               }

               double cxz = 0.0;
               if (x > 0 && x < dims[0] - 1 && z > 0 && z < dims[2] - 1) {
                  cxz = (src[z - 1][i - 1] + src[z + 1][i + 1] - o) * c[5];
                  if (cxz > max) {
                     max = cxz;
                     indMax = 5;
                  }
                  cxz = (src[z + 1][i - 1] + src[z - 1][i + 1] - o) * c[6];
               }
               if (cxz > max) {
                  max = cxz;
                  indMax = 6;
               }

               double cyz = 0.0;
               if (y > 0 && y < dims[1] - 1 && z > 0 && z < dims[2] - 1) {
                  cyz = (src[z - 1][i - w] + src[z + 1][i + w] - o) * c[7];
                  if (cyz > max) {
                     max = cyz;
                     indMax = 7;
                  }
                  cyz = (src[z + 1][i - w] + src[z - 1][i + w] - o) * c[8];
               }

               if (cyz > max) {
                  max = cyz;
                  indMax = 8;
               }

               double cxyz = 0.0;
               if (x > 0 && x < dims[0] - 1 && y > 0 && y < dims[1] - 1 && z > 0 && z < dims[2] - 1) {
                  cxyz = (src[z - 1][i - 1 - w] + src[z + 1][i + 1 + w] - o) * c[9];
                  if (cxyz > max) {
                     max = cxyz;
                     indMax = 9;
                  }
                  cxyz = (src[z + 1][i - 1 - w] + src[z - 1][i + 1 + w] - o) * c[10];
                  if (cxyz > max) {
                     max = cxyz;
                     indMax = 10;
                  }
                  cxyz = (src[z - 1][i - 1 + w] + src[z + 1][i + 1 - w] - o) * c[11];
                  if (cxyz > max) {
                     max = cxyz;
                     indMax = 11;
                  }
                  cxyz = (src[z + 1][i - 1 + w] + src[z - 1][i + 1 - w] - o) * c[12];
               }
               if (cxyz > max) {
                  max = cxyz;
                  indMax = 12;
               }

               // check if max point is really a maximum, the neighbors' sum shoud be less
               double limPl = 0.0, limMi = 0.0;
               // limPl and limMi are the same second difference taken at the two neighbours one
               // step along the winning direction, so the voxel survives only if its response is
               // at least both. They need two voxels of margin; nearer any border they stay 0, and
               // the voxel is kept whenever max is at least 0.
               switch (indMax) {
                  case 0:
                     if (x > 1 && x < dims[0] - 2) {
                        limPl = (src[z][i + 2] + src[z][i] - 2 * src[z][i + 1]) * c[0];
                        limMi = (src[z][i - 2] + src[z][i] - 2 * src[z][i - 1]) * c[0];
                     }
                     break;
                  case 1:
                     if (y > 1 && y < dims[1] - 2) {
                        limPl = (src[z][i + 2 * w] + src[z][i] - 2 * src[z][i + w]) * c[1];
                        limMi = (src[z][i - 2 * w] + src[z][i] - 2 * src[z][i - w]) * c[1];
                     }
                     break;
                  case 2:
                     if (z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i] + src[z][i] - 2 * src[z + 1][i]) * c[2];
                        limMi = (src[z - 2][i] + src[z][i] - 2 * src[z - 1][i]) * c[2];
                     }
                     break;
                  case 3:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2) {
                        limPl = (src[z][i + 2 + 2 * w] + src[z][i] - 2 * src[z][i + 1 + w]) * c[3];
                        limMi = (src[z][i - 2 - 2 * w] + src[z][i] - 2 * src[z][i - 1 - w]) * c[3];
                     }
                     break;
                  case 4:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2) {
                        limPl = (src[z][i + 2 - 2 * w] + src[z][i] - 2 * src[z][i + 1 - w]) * c[4];
                        limMi = (src[z][i - 2 + 2 * w] + src[z][i] - 2 * src[z][i - 1 + w]) * c[4];
                     }
                     break;
                  case 5:
                     if (x > 1 && x < dims[0] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i + 2] + src[z][i] - 2 * src[z + 1][i + 1]) * c[5];
                        limMi = (src[z - 2][i - 2] + src[z][i] - 2 * src[z - 1][i - 1]) * c[5];
                     }
                     break;
                  case 6:
                     if (x > 1 && x < dims[0] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z - 2][i + 2] + src[z][i] - 2 * src[z - 1][i + 1]) * c[5];
                        limMi = (src[z + 2][i - 2] + src[z][i] - 2 * src[z + 1][i - 1]) * c[5];
                     }
                     break;
                  case 7:
                     if (y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i + 2 * w] + src[z][i] - 2 * src[z + 1][i + w]) * c[7];
                        limMi = (src[z - 2][i - 2 * w] + src[z][i] - 2 * src[z - 1][i - w]) * c[7];
                     }
                     break;
                  case 8:
                     if (y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z - 2][i + 2 * w] + src[z][i] - 2 * src[z - 1][i + w]) * c[8];
                        limMi = (src[z + 2][i - 2 * w] + src[z][i] - 2 * src[z + 1][i - w]) * c[8];
                     }
                     break;
                  case 9:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i + 2 + 2 * w] + src[z][i] - 2 * src[z + 1][i + 1 + w]) * c[9];
                        limMi = (src[z - 2][i - 2 - 2 * w] + src[z][i] - 2 * src[z - 1][i - 1 - w]) * c[9];
                     }
                     break;
                  case 10:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z - 2][i + 2 + 2 * w] + src[z][i] - 2 * src[z - 1][i + 1 + w]) * c[9];
                        limMi = (src[z + 2][i - 2 - 2 * w] + src[z][i] - 2 * src[z + 1][i - 1 - w]) * c[9];
                     }
                     break;
                  case 11:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z + 2][i + 2 - 2 * w] + src[z][i] - 2 * src[z + 1][i + 1 - w]) * c[9];
                        limMi = (src[z - 2][i - 2 + 2 * w] + src[z][i] - 2 * src[z - 1][i - 1 + w]) * c[9];
                     }
                     break;
                  case 12:
                     if (x > 1 && x < dims[0] - 2 && y > 1 && y < dims[1] - 2 && z > 1 && z < dims[2] - 2) {
                        limPl = (src[z - 2][i + 2 - 2 * w] + src[z][i] - 2 * src[z - 1][i + 1 - w]) * c[9];
                        limMi = (src[z + 2][i - 2 + 2 * w] + src[z][i] - 2 * src[z + 1][i - 1 + w]) * c[9];
                     }
                     break;
               }

               // The comparison is strict, so equal responses on a plateau are all kept rather
               // than all dropped.
               if (max < limPl || max < limMi) {
                  dst[z][i] = 0.0;
               }
               else {
                  // keep positive
                  dst[z][i] = max;
               }
               if (angles != null) {

                  // normal line
                  if (cxyz > 0) {
                     // cxyz here is the last diagonal computed (direction 12), not the winning
                     // one. Within one voxel of any border it stays 0, and PI is always added
                     // there.
                     angles[0][z][i] = ANGLES_0[indMax];
                  }
                  else {
                     angles[0][z][i] = ANGLES_0[indMax] + Math.PI;
                  }
                  // The second angle is stored offset by PI/2 from the table value.
                  angles[1][z][i] = ANGLES_1[indMax] + Math.PI / 2;
               }

            }
         }
      }

   }

   /**
    Non maximum suppression for negative edge detector
    @param src input
    @param dst output
    @param dims image size (width, height, depth) of input
    @param spacing spatial resolution of input
    */
   public static void canny3DSheetNeg(float[][] src, float[][] dst, int[] dims, float[] spacing) {

      // This is the convenience form with no angle output; passing null skips every angle write.
      canny3DSheetNeg(src, dst, null, dims, spacing);
   }

   /**
    Non maximum suppression for negative edge detector
    @param src input
    @param dst output
    @param angles output angles of the normal line, may be null
    @param dims image size (width, height, depth) of input
    @param spacing spatial resolution of input
    */
   public static void canny3DSheetNeg(float[][] src, float[][] dst, float[][][] angles, int[] dims, float[] spacing) {

      // This is the float form of the same direction search, but the most negative second
      // difference wins and no neighbour check follows.
      float[] s2d = new float[3];
      s2d[0] = spacing[0] * spacing[0];
      s2d[1] = spacing[1] * spacing[1];
      s2d[2] = spacing[2] * spacing[2];

      // xNum of direction combinations, 2D 4, 3D 13.
      float[] c = new float[13];
      c[0] = 1.0f / s2d[0];
      c[1] = 1.0f / s2d[1];
      c[2] = 1.0f / s2d[2];

      c[3] = 1.0f / (s2d[0] + s2d[1]);
      c[4] = c[3];
      c[5] = 1.0f / (s2d[0] + s2d[2]);
      c[6] = c[5];
      c[7] = 1.0f / (s2d[1] + s2d[2]);
      c[8] = c[7];

      c[9] = 1.0f / (s2d[0] + s2d[1] + s2d[2]);
      c[10] = c[11] = c[12] = c[9];

      int w = dims[0];

      for (int x = 0; x < dims[0]; x++) {
         for (int y = 0; y < dims[1]; y++) {
            for (int z = 0; z < dims[2]; z++) {

               int i = x + y * w;
               float o = 2 * src[z][i];

               float max = 0.0f;
               int indMax = 0;
               float cxx = 0.0f;
               if (x > 0 && x < dims[0] - 1) {
                  cxx = (src[z][i - 1] + src[z][i + 1] - o) * c[0];
               }
               max = cxx;
               indMax = 0;

               float cyy = 0.0f;
               if (y > 0 && y < dims[1] - 1) {
                  cyy = (src[z][i - w] + src[z][i + w] - o) * c[1];
               }

               // Here the smaller, more negative response wins, with the same tie rule as the x
               // seed.
               if (cyy < max) {
                  max = cyy;
                  indMax = 1;
               }

               float czz = 0.0f;
               if (z > 0 && z < dims[2] - 1) {
                  czz = (src[z - 1][i] + src[z + 1][i] - o) * c[2];
               }

               if (czz < max) {
                  max = czz;
                  indMax = 2;
               }

               float cxy = 0.0f;
               if (x > 0 && x < dims[0] - 1 && y > 0 && y < dims[1] - 1) {
                  cxy = (src[z][i - 1 - w] + src[z][i + 1 + w] - o) * c[3];
                  if (cxy < max) {
                     max = cxy;
                     indMax = 3;
                  }
                  cxy = (src[z][i - 1 + w] + src[z][i + 1 - w] - o) * c[4];
               }
               if (cxy < max) {
                  max = cxy;
                  indMax = 4;
               }

               float cxz = 0.0f;
               if (x > 0 && x < dims[0] - 1 && z > 0 && z < dims[2] - 1) {
                  cxz = (src[z - 1][i - 1] + src[z + 1][i + 1] - o) * c[5];
                  if (cxz < max) {
                     max = cxz;
                     indMax = 5;
                  }
                  cxz = (src[z + 1][i - 1] + src[z - 1][i + 1] - o) * c[6];
               }
               if (cxz < max) {
                  max = cxz;
                  indMax = 6;
               }

               float cyz = 0.0f;
               if (y > 0 && y < dims[1] - 1 && z > 0 && z < dims[2] - 1) {
                  cyz = (src[z - 1][i - w] + src[z + 1][i + w] - o) * c[7];
                  if (cyz < max) {
                     max = cyz;
                     indMax = 7;
                  }
                  cyz = (src[z + 1][i - w] + src[z - 1][i + w] - o) * c[8];
               }

               if (cyz < max) {
                  max = cyz;
                  indMax = 8;
               }

               float cxyz = 0.0f;
               if (x > 0 && x < dims[0] - 1 && y > 0 && y < dims[1] - 1 && z > 0 && z < dims[2] - 1) {
                  cxyz = (src[z - 1][i - 1 - w] + src[z + 1][i + 1 + w] - o) * c[9];
                  if (cxyz < max) {
                     max = cxyz;
                     indMax = 9;
                  }
                  cxyz = (src[z + 1][i - 1 - w] + src[z - 1][i + 1 + w] - o) * c[10];
                  if (cxyz < max) {
                     max = cxyz;
                     indMax = 10;
                  }
                  cxyz = (src[z - 1][i - 1 + w] + src[z + 1][i + 1 - w] - o) * c[11];
                  if (cxyz < max) {
                     max = cxyz;
                     indMax = 11;
                  }
                  cxyz = (src[z + 1][i - 1 + w] + src[z - 1][i + 1 - w] - o) * c[12];
               }
               if (cxyz < max) {
                  max = cxyz;
                  indMax = 12;
               }

               // On any border face max ends at most 0, since out-of-range directions keep 0. A
               // voxel is cleared only when every direction has positive curvature, and only the
               // sign decides; no neighbouring voxel is compared. The output is -max, so it is
               // never negative.
               if (max > 0) {
                  dst[z][i] = 0.0f;
               }
               else {
                  // neg the maximum
                  dst[z][i] = -max;
               }
               // This uses the same sign test on the direction 12 diagonal as the positive
               // variant, but here the second angle is the table value with no offset.
               if (angles != null) {

                  // normal line
                  if (cxyz > 0) {
                     angles[0][z][i] = ANGLES_0[indMax];
                  }
                  else {
                     angles[0][z][i] = ANGLES_0[indMax] + (float)Math.PI;
                  }
                  angles[1][z][i] = ANGLES_1[indMax];
               }

            }
         }
      }

   }

   /**
    Non maximum suppression for negative edge detector
    @param src input
    @param dst output
    @param dims image size (width, height, depth) of input
    @param spacing spatial resolution of input
    */
   public static void canny3DSheetNeg(double[][] src, double[][] dst, int[] dims, double[] spacing) {

      canny3DSheetNeg(src, dst, null, dims, spacing);
   }

   // first angle of each of the 13 neighbour directions
   static final private float[] ANGLES_0 = new float[] {0, (float)Math.PI / 2,
         0, (float)Math.PI / 4, 0, (float)Math.PI / 2,
         (float)Math.PI * 3 / 4, 0, (float)Math.PI / 2, (float)Math.PI / 4,
         (float)Math.PI / 4, (float)Math.PI * 3 / 4, (float)Math.PI * 3 / 4};

   // second angle of each of the 13 neighbour directions
   static final private float[] ANGLES_1 = new float[] {0, 0, (float)Math.PI / 2,
         0, (float)Math.PI / 4, (float)Math.PI / 4, 0,
         -(float)Math.PI / 4, -(float)Math.PI / 4, (float)Math.PI / 4, -(float)Math.PI / 4, (float)Math.PI / 4,
         -(float)Math.PI / 4};

}
