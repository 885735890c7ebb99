package xjava.polyfit;
import xjava.math.xMath;
import xjava.utilities.xSort;

public class xTransformFuncF {

 /**
   * Extends a 2D function into a 3D volume.
   * 
   * @param sx the width of the volume.
   * @param sy the height of the volume.
   * @param sz the depth of the volume.
   * @param cx the center of the volume in X.
   * @param cy the center of the volume in Y.
   * @param data1D the 2D function values.
   * @param surface the function object.
   * @param set the expansion type.
   * @return the extended function volume.
   */

  public static float[] extend2D3D(int sx, int sy, int sz, double cx, double cy, float[] data1D,
      xPolyfit2Df surface, int set) {
    // Voxels are stored with x fastest, then y, then z, so index = i + sx * (j + sy * k). Java
    // zero-fills the array, which the += accumulation in cases 6 and 10 depends on. Any set value
    // with no case returns this all-zero volume.
    float[] volume = new float[sx * sy * sz];
    switch (set) {
    case 0:
      int count0 = 0;
      // The center lies between voxels, so k offsets are symmetric: with sz = 4, cz0 = 1.5 and k =
      // 0..3 gives -1.5, -0.5, 0.5, 1.5.
      double cz0 = (double) sz / 2d - 0.5;
      // Scales z steps into y units so the volume depth spans the same range as the 2D height.
      // With sy = 64 and sz = 32, mz0 = 2, so one slice step equals two rows.
      double mz0 = (double) sy / (double) sz;
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            double x0 = i;
            double y0 = (double) j - cy;
            double z0 = ((double) k - cz0) * mz0;
            // The radius in the y-z plane is measured from cy and then shifted back by cy. The 2D
            // profile along y is therefore rotated about the x axis.
            double d0 = Math.sqrt(y0 * y0 + z0 * z0) + cy;
            // Only one shift of sy - 1 is applied. A radius more than one period outside [-1, sy -
            // 1) stays out of range when passed to funcVal.
            if (d0 < -1) {
              d0 += (double) sy - 1;
            } else if (d0 >= (double) sy - 1) {
              d0 -= (double) sy - 1;
            }

            volume[count0] = surface.funcVal(data1D, sx, x0, d0);
            count0++;
          }
        }
      }
      break;
    case 1:
      int count1 = 0;
      double cz1 = (double) sz / 2d - 0.5;
      // Case 1 is the same as case 0 with the roles of x and y swapped. The profile along x is
      // rotated about the y axis, and z is scaled to x units.
      double mz1 = (double) sx / (double) sz;
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            double x1 = (double) i - cx;
            double y1 = (double) j;
            double z1 = ((double) k - cz1) * mz1;
            double d1 = Math.sqrt(x1 * x1 + z1 * z1) + cx;
            if (d1 < -1) {
              d1 += (double) sx - 1;
            } else if (d1 >= (double) sx - 1) {
              d1 -= (double) sx - 1;
            }
            volume[count1] = surface.funcVal(data1D, sx, d1, y1);
            count1++;
          }
        }
      }
      break;
    case 2:
      int count2 = 0;
      double cz2 = (double) sz / 2d - 0.5;
      // z is scaled to the mean of the two in-plane sizes. With sx = 60, sy = 40 and sz = 25, mz2
      // = 100 / 50 = 2.
      double mz2 = ((double) sx + (double) sy) / (2d * (double) sz);
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            double x2 = (double) i - cx;
            double y2 = (double) j - cy;
            double z2 = ((double) k - cz2) * mz2;
            // The 3D distance from the center is laid back onto the plane along the in-plane
            // direction given by xMath.atan(x2, y2). The value therefore depends on distance and
            // in-plane angle, not on depth alone.
            double d2 = Math.sqrt(x2 * x2 + y2 * y2 + z2 * z2);
            double a2 = xMath.atan(x2, y2);
            double xd2 = (d2 * Math.cos(a2)) + cx;
            double yd2 = (d2 * Math.sin(a2)) + cy;
            // x and y are wrapped independently, each by one period at most.
            if (xd2 < -1) {
              xd2 += (double) sx - 1;
            } else if (xd2 >= (double) sx - 1) {
              xd2 -= (double) sx - 1;
            }
            if (yd2 < -1) {
              yd2 += (double) sy - 1;
            } else if (yd2 >= (double) sy - 1) {
              yd2 -= (double) sy - 1;
            }
            volume[count2] = surface.funcVal(data1D, sx, xd2, yd2);
            count2++;
          }
        }
      }
      break;
    case 3:
      int count3 = 0;
      double cz3 = (double) sz / 2d - 0.5;
      // Case 3 averages the rotations of cases 0 and 1 with equal weight. mzd3 is computed here
      // but no sample in this case reads it.
      double mzy3 = (double) sy / (double) sz;
      double mzx3 = (double) sx / (double) sz;
      double mzd3 = ((double) sx + (double) sy) / (2d * (double) sz);
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            float t3;
            t3 = 0;
            double x3a = i;
            double y3a = (double) j - cy;
            double z3a = ((double) k - cz3) * mzy3;
            double d3a = Math.sqrt(y3a * y3a + z3a * z3a) + cy;
            if (d3a < -1) {
              d3a += (double) sy - 1;
            } else if (d3a >= (double) sy - 1) {
              d3a -= (double) sy - 1;
            }

            t3 = surface.funcVal(data1D, sx, x3a, d3a);

            double x3b = (double) i - cx;
            double y3b = (double) j;
            double z3b = ((double) k - cz3) * mzx3;
            double d3b = Math.sqrt(x3b * x3b + z3b * z3b) + cx;
            if (d3b < -1) {
              d3b += (double) sx - 1;
            } else if (d3b >= (double) sx - 1) {
              d3b -= (double) sx - 1;
            }
            t3 += surface.funcVal(data1D, sx, d3b, y3b);
            // The sum of two samples is halved, giving their plain mean.
            t3 /= 2f;
            volume[count3] = t3;
            count3++;
          }
        }
      }
      break;
    case 4:
      int count4 = 0;
      double cz4 = (double) sz / 2d - 0.5;
      double mzy4 = (double) sy / (double) sz;
      double mzx4 = (double) sx / (double) sz;
      double mzd4 = ((double) sx + (double) sy) / (2d * (double) sz);
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            // Case 4 averages the three rotations of cases 0, 1 and 2, each with weight 1/3.
            float t4[] = new float[3];
            double x4a = i;
            double y4a = (double) j - cy;
            double z4a = ((double) k - cz4) * mzy4;
            double d4a = Math.sqrt(y4a * y4a + z4a * z4a) + cy;
            if (d4a < -1) {
              d4a += (double) sy - 1;
            } else if (d4a >= (double) sy - 1) {
              d4a -= (double) sy - 1;
            }
            t4[0] = surface.funcVal(data1D, sx, x4a, d4a);
            double x4b = (double) i - cx;
            double y4b = (double) j;
            double z4b = ((double) k - cz4) * mzx4;
            double d4b = Math.sqrt(x4b * x4b + z4b * z4b) + cx;
            if (d4b < -1) {
              d4b += (double) sx - 1;
            } else if (d4b >= (double) sx - 1) {
              d4b -= (double) sx - 1;
            }
            t4[1] = surface.funcVal(data1D, sx, d4b, y4b);
            double x4c = (double) i - cx;
            double y4c = (double) j - cy;
            double z4c = ((double) k - cz4) * mzd4;
            double d4c = Math.sqrt(x4c * x4c + y4c * y4c + z4c * z4c);
            double a4c = xMath.atan(x4c, y4c);
            double xd4c = (d4c * Math.cos(a4c)) + cx;
            double yd4c = (d4c * Math.sin(a4c)) + cy;
            if (xd4c < -1) {
              xd4c += (double) sx - 1;
            } else if (xd4c >= (double) sx - 1) {
              xd4c -= (double) sx - 1;
            }
            if (yd4c < -1) {
              yd4c += (double) sy - 1;
            } else if (yd4c >= (double) sy - 1) {
              yd4c -= (double) sy - 1;
            }
            t4[2] = surface.funcVal(data1D, sx, xd4c, yd4c);
            // The three samples are combined with equal weight.
            volume[count4] = (t4[0] + t4[1] + t4[2]) / 3f;
            count4++;
          }
        }
      }
      break;
    case 5:
      // Samples inside the grid are preferred; wrapped samples are only used when none is inside.
      int count5 = 0;
      double cz5 = (double) sz / 2d - 0.5;
      double mzy5 = (double) sy / (double) sz;
      double mzx5 = (double) sx / (double) sz;
      double mzd5 = ((double) sx + (double) sy) / (2d * (double) sz);
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            // tIp/nIp collect samples whose coordinates fell inside the grid, and tR/nR collect
            // samples that had to be wrapped. The wrapped coordinate is passed directly instead of
            // modifying d.
            float tIp = 0;
            float tR = 0;
            float nIp = 0;
            float nR = 0;
            double x5a = i;
            double y5a = (double) j - cy;
            double z5a = ((double) k - cz5) * mzy5;
            double d5a = Math.sqrt(y5a * y5a + z5a * z5a) + cy;
            if (d5a < -1) {
              tR += surface.funcVal(data1D, sx, x5a, d5a + (double) sy - 1);
              nR++;
            } else if (d5a >= (double) sy - 1) {
              tR += surface.funcVal(data1D, sx, x5a, d5a - (double) sy + 1);
              nR++;
            } else {
              tIp += surface.funcVal(data1D, sx, x5a, d5a);
              nIp++;
            }
            double x5b = (double) i - cx;
            double y5b = (double) j;
            double z5b = ((double) k - cz5) * mzx5;
            double d5b = Math.sqrt(x5b * x5b + z5b * z5b) + cx;
            if (d5b < -1) {
              tR += surface.funcVal(data1D, sx, d5b + (double) sx - 1, y5b);
              nR++;
            } else if (d5b >= (double) sx - 1) {
              tR += surface.funcVal(data1D, sx, d5b - (double) sx + 1, y5b);
              nR++;
            } else {
              tIp += surface.funcVal(data1D, sx, d5b, y5b);
              nIp++;
            }
            double x5c = (double) i - cx;
            double y5c = (double) j - cy;
            double z5c = ((double) k - cz5) * mzd5;
            double d5c = Math.sqrt(x5c * x5c + y5c * y5c + z5c * z5c);
            double a5c = xMath.atan(x5c, y5c);
            double xd5c = (d5c * Math.cos(a5c)) + cx;
            double yd5c = (d5c * Math.sin(a5c)) + cy;
            if (xd5c < -1) {
              if (yd5c < -1) {
                tR += surface.funcVal(data1D, sx, xd5c + (double) sx - 1, yd5c + (double) sy - 1);
                nR++;
              } else if (yd5c >= (double) sy - 1) {
                tR += surface.funcVal(data1D, sx, xd5c + (double) sx - 1, yd5c - (double) sy + 1);
                nR++;
              } else {
                tR += surface.funcVal(data1D, sx, xd5c + (double) sx - 1, yd5c);
                nR++;
              }
            } else if (xd5c >= (double) sx - 1) {
              if (yd5c < -1) {
                tR += surface.funcVal(data1D, sx, xd5c - (double) sx + 1, yd5c + (double) sy - 1);
                nR++;
              } else if (yd5c >= (double) sy - 1) {
                tR += surface.funcVal(data1D, sx, xd5c - (double) sx + 1, yd5c - (double) sy + 1);
                nR++;
              } else {
                tR += surface.funcVal(data1D, sx, xd5c - (double) sx + 1, yd5c);
                nR++;
              }
            } else if (yd5c < -1) {
              tR += surface.funcVal(data1D, sx, xd5c, yd5c + (double) sy - 1);
              nR++;
            } else if (yd5c >= (double) sy - 1) {
              tR += surface.funcVal(data1D, sx, xd5c, yd5c - (double) sy + 1);
              nR++;
            } else {
              tIp += surface.funcVal(data1D, sx, xd5c, yd5c);
              nIp++;

            }
            // Each of the three samples increments exactly one of nIp or nR, so nIp + nR = 3. When
            // nIp is 0, nR is 3, and the division below never divides by zero.
            if (nIp > 0) {
              tIp /= (float) nIp;
              volume[count5] = tIp;
              count5++;
            } else {
              tR /= (float) nR;
              volume[count5] = tR;
              count5++;
            }
          }
        }
      }
      break;
    case 6:
      count0 = 0;
      float[] den = new float[sx * sy * sz];
      int count00 = 0;
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            // This is a tent weight along z: 1 at the middle slice and 0 at the edge. With sz = 4,
            // k = 0 gives 1 - 2 * 2/4 = 0, and k = 2 gives 1.
            double map = 1.0 - Math.abs(k - sz / 2.0) * 2.0 / sz;
            // den and volume must be indexed in the same x-fastest order, because each later pass
            // adds into the same cells.
            den[count00] += map;
            volume[count00] += (float) map * surface.funcVal(data1D, sx, (double) i, (double) j);
            count00++;
          }
        }
      }

      count0 = 0;
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            // The second pass extrudes the profile along y. Slice k is mapped onto row k * (sy -
            // 1) / (sz - 1), so the first and last slices hit rows 0 and sy - 1. This requires sz
            // > 1; otherwise the divisor is zero.
            double map = 1.0 - Math.abs(j - sy / 2.0) * 2.0 / sy;
            den[count0] += map;
            volume[count0] += (float) map * surface.funcVal(data1D, sx, (double) i,
                (double) (k * (sy - 1)) / (sz - 1));
            count0++;
          }
        }
      }

      count0 = 0;
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            // The third pass is the same tent along x. Slice k is mapped onto column k * (sx - 1)
            // / (sz - 1).
            double map = 1.0 - Math.abs(i - sx / 2.0) * 2.0 / sx;
            den[count0] += map;
            volume[count0] += (float) map * surface.funcVal(data1D, sx,
                (double) (k * (sx - 1)) / (sz - 1), (double) j);
            count0++;
          }
        }
      }

      // Each cell is normalised by the sum of its tent weights. A cell where all three tents are 0
      // keeps value 0 rather than dividing by zero.
      for (int i = 0; i < sx * sy * sz; i++) {
        if (den[i] != 0)
          volume[i] /= den[i];
      }
      break;
    case 7:
      int count7 = 0;
      double cz7 = (double) sz / 2d - 0.5;
      double mz7 = ((double) sx + (double) sy) / (2d * (double) sz);
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            float volEvals[] = new float[3];
            double weights[] = new double[volEvals.length];
            double x7 = (double) i - cx;
            double y7 = (double) j - cy;
            double z7 = ((double) k - cz7) * mz7;
            double d7 = Math.sqrt(x7 * x7 + y7 * y7 + z7 * z7);
            double a7 = xMath.atan(x7, y7);
            double xd7 = (d7 * Math.cos(a7));
            double yd7 = (d7 * Math.sin(a7));
            // The weight is the inverse squared distance between the voxel and the point laid back
            // onto the plane. Closer projections count more. The three weights are later divided
            // by their sum, so they add up to 1.
            weights[2] = Math.pow(Math.pow((x7 - xd7), 2d) + Math.pow((y7 - yd7), 2d)
                + Math.pow(z7 - 0, 2d), -1d);
            double xr7 = (xd7) + cx;
            double yr7 = (yd7) + cy;
            if (xr7 < -1) {
              xr7 += (double) sx - 1;
            } else if (xr7 >= (double) sx - 1) {
              xr7 -= (double) sx - 1;
            }
            if (yr7 < -1) {
              yr7 += (double) sy - 1;
            } else if (yr7 >= (double) sy - 1) {
              yr7 -= (double) sy - 1;
            }
            volEvals[2] = surface.funcVal(data1D, sx, xr7, yr7);
            // The second and third projections repeat the construction in the y-z and z-x planes,
            // centered with cz7 * mz7 on the z side.
            double a7r = xMath.atan(y7, z7);
            double xd7r = (d7 * Math.cos(a7r));
            double yd7r = (d7 * Math.sin(a7r));
            weights[0] = Math.pow(Math.pow(x7 - 0, 2d) + Math.pow((y7 - xd7r), 2d)
                + Math.pow(z7 - yd7r, 2d), -1d);
            double xr7r = xd7r + cy;
            double yr7r = yd7r + cz7 * mz7;
            if (xr7r < -1) {
              xr7r += (double) sx - 1;
            } else if (xr7r >= (double) sx - 1) {
              xr7r -= (double) sx - 1;
            }
            if (yr7r < -1) {
              yr7r += (double) sy - 1;
            } else if (yr7r >= (double) sy - 1) {
              yr7r -= ((double) sz - 1) * mz7;
            }
            volEvals[0] = surface.funcVal(data1D, sx, xr7r, yr7r);
            double a7a = xMath.atan(z7, x7);
            double xd7a = (d7 * Math.cos(a7a));
            double yd7a = (d7 * Math.sin(a7a));
            weights[1] = Math.pow(Math.pow((x7 - yd7a), 2d) + Math.pow((y7 - 0), 2d)
                + Math.pow((z7 - xd7a), 2d), -1d);
            double xr7a = xd7a + cx;
            double yr7a = yd7a + cz7 * mz7;
            if (xr7a < -1) {
              xr7a += (double) sx - 1;
            } else if (xr7a >= (double) sx - 1) {
              xr7a -= ((double) sz - 1) * mz7;
            }
            if (yr7a < -1) {
              yr7a += (double) sy - 1;
            } else if (yr7a >= (double) sy - 1) {
              yr7a -= (double) sx - 1;
            }
            volEvals[1] = surface.funcVal(data1D, sx, xr7a, yr7a);

            // After normalisation, result is a weighted mean of the three projected samples.
            double sum = weights[0] + weights[1] + weights[2];
            for (int it = 0; it < weights.length; it++) {
              weights[it] = weights[it] / sum;
            }
            double result = volEvals[0] * weights[0] + volEvals[1] * weights[1] + volEvals[2] * weights[2];
            volume[count7++] = (float) result;
          }
        }
      }
      break;

    case 8:
      int count8 = 0;
      // Case 8 builds the same three samples and weights as case 7, but keeps a single sample
      // instead of blending them.
      double cz8 = (double) sz / 2d - 0.5;
      double mz8 = ((double) sx + (double) sy) / (2d * (double) sz);
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            float volEvals[] = new float[3];
            double weights[] = new double[volEvals.length];
            double x8 = (double) i - cx;
            double y8 = (double) j - cy;
            double z8 = ((double) k - cz8) * mz8;
            double d8 = Math.sqrt(x8 * x8 + y8 * y8 + z8 * z8);
            double a8 = xMath.atan(x8, y8);
            double xd8 = (d8 * Math.cos(a8));
            double yd8 = (d8 * Math.sin(a8));
            weights[2] = Math.pow(Math.pow((x8 - xd8), 2d) + Math.pow((y8 - yd8), 2d)
                + Math.pow(z8 - 0, 2d), -1d);
            double xr8 = (xd8) + cx;
            double yr8 = (yd8) + cy;
            if (xr8 < -1) {
              xr8 += (double) sx - 1;
            } else if (xr8 >= (double) sx - 1) {
              xr8 -= (double) sx - 1;
            }
            if (yr8 < -1) {
              yr8 += (double) sy - 1;
            } else if (yr8 >= (double) sy - 1) {
              yr8 -= (double) sy - 1;
            }
            volEvals[2] = surface.funcVal(data1D, sx, xr8, yr8);
            double a8r = xMath.atan(y8, z8);
            double xd8r = (d8 * Math.cos(a8r));
            double yd8r = (d8 * Math.sin(a8r));
            weights[0] = Math.pow(Math.pow(x8 - 0, 2d) + Math.pow((y8 - xd8r), 2d)
                + Math.pow(z8 - yd8r, 2d), -1d);
            double xr8r = xd8r + cy;
            double yr8r = yd8r + cz8 * mz8;
            if (xr8r < -1) {
              xr8r += (double) sx - 1;
            } else if (xr8r >= (double) sx - 1) {
              xr8r -= (double) sx - 1;
            }
            if (yr8r < -1) {
              yr8r += (double) sy - 1;
            } else if (yr8r >= (double) sy - 1) {
              yr8r -= ((double) sz - 1) * mz8;
            }
            volEvals[0] = surface.funcVal(data1D, sx, xr8r, yr8r);
            double a8a = xMath.atan(z8, x8);
            double xd8a = (d8 * Math.cos(a8a));
            double yd8a = (d8 * Math.sin(a8a));
            weights[1] = Math.pow(Math.pow((x8 - yd8a), 2d) + Math.pow((y8 - 0), 2d)
                + Math.pow((z8 - xd8a), 2d), -1d);
            double xr8a = xd8a + cx;
            double yr8a = yd8a + cz8 * mz8;
            if (xr8a < -1) {
              xr8a += (double) sx - 1;
            } else if (xr8a >= (double) sx - 1) {
              xr8a -= ((double) sz - 1) * mz8;
            }
            if (yr8a < -1) {
              yr8a += (double) sy - 1;
            } else if (yr8a >= (double) sy - 1) {
              yr8a -= (double) sx - 1;
            }
            volEvals[1] = surface.funcVal(data1D, sx, xr8a, yr8a);

            double sum = weights[0] + weights[1] + weights[2];
            for (int it = 0; it < weights.length; it++) {
              weights[it] = weights[it] / sum;
            }
            // takes the evaluation at index q[2] of the sorted weights
            int q[] = xSort.sort(weights);
            double result = volEvals[q[2]];
            volume[count8] = (float) result;
            count8++;
          }
        }
      }

      break;

    case 9:
      int count9 = 0;
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            double p1a = i;
            double p1b = j;
            // Slice k is mapped linearly onto rows 0..sy - 1, so the same value p1c serves as a y
            // coordinate and as an x coordinate below. This requires sz > 1.
            double p1c = (double) (k * (sy - 1)) / (sz - 1);

            float v_1a = surface.funcVal(data1D, sx, p1a, p1b);
            float v_1b = surface.funcVal(data1D, sx, p1a, p1c);
            float v_1c = surface.funcVal(data1D, sx, p1c, p1b);

            // This is the equal-weight mean of the profile sampled in the x-y, x-z and z-y planes.
            volume[count9] = (v_1c + v_1b + v_1a) / 3f;
            count9++;
          }
        }
      }
      break;
    case 10:

      count0 = 0;
      double[] den10 = new double[sx * sy * sz];
      int count10 = 0;
      for (int k = 0; k < sz; k++) {
        for (int j = 0; j < sy; j++) {
          for (int i = 0; i < sx; i++) {
            double p10a = i;
            double p10b = j;
            double p10c = (double) (k * (sy - 1)) / (sz - 1);
            // mapx10, mapy10 and mapz10 are computed but not used. Only the indicator weights
            // below enter the sum.
            double mapx10 = 1.0 - Math.abs(i - sx / 2.0) * 2.0 / sx;
            double mapy10 = 1.0 - Math.abs(j - sy / 2.0) * 2.0 / sy;
            double mapz10 = 1.0 - Math.abs(k - sz / 2.0) * 2.0 / sz;
            // Each indicator is 1 only on the central plane of its axis, using integer division.
            // With sx = 5, only i == 2 counts.
            double mp10a = (i == (int) (sx / 2)) ? 1d : 0d;
            double mp10b = (j == (int) (sy / 2)) ? 1d : 0d;
            double mp10c = (k == (int) (sz / 2)) ? 1d : 0d;

            // den10 counts how many central planes pass through the voxel, from 0 to 3. Voxels on
            // none of them stay 0 after the pass below.
            den10[count10] += mp10a + mp10b + mp10c;
            // The z-central plane takes the x-y profile, the y-central plane takes the x-z
            // mapping, and the x-central plane takes the z-y mapping.
            volume[count10] += mp10c * surface.funcVal(data1D, sx, p10a, p10b);
            volume[count10] += mp10b * surface.funcVal(data1D, sx, p10a, p10c);
            volume[count10] += mp10a * surface.funcVal(data1D, sx, p10c, p10b);
            count10++;
          }
        }
      }

      // Voxels where central planes cross are divided by the number of contributing planes. Voxels
      // with den10 equal to 0 are left untouched.
      for (int i = 0; i < sx * sy * sz; i++) {
        if (den10[i] != 0)
          volume[i] /= den10[i];

      }

    }
    return volume;

  }

}
