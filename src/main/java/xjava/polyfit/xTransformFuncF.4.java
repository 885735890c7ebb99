package xjava.polyfit;

import java.awt.Color;
import xjava.matrix.xMatrix;

/**
 * image data geometric transformation with given
 * transformation matrix using polynomial fit functions for interpolation
 */
public class xTransformFuncF {
   /**
    * scales 3D-image about the given origin,
    * points mapped outside the image are set to the fill value (mean border value if fill is null)
    * @param width image width
    * @param height image height
    * @param depth image depth
    * @param data image data
    * @param sx x scalefactor
    * @param sy y scalefactor
    * @param sz z scalefactor
    * @param ox x origin offset
    * @param oy y origin offset
    * @param oz z origin offset
    * @param fill treated as mean border value if array dimension > 0 else mean border is ignored
    * @param func polyfit function used for interpolation
    */
   public static float[] scale(int width, int height, int depth, float[] data,
                             double sx, double sy, double sz,
                             double ox, double oy, double oz,
                             float[] fill,
                             xPolyfit3Df func) {
      // A null fill is replaced by a one-element array holding the mean border value, so the fill
      // branch below is always taken in that case; only a non-null empty array reaches the
      // unclipped branch.
      if (null == fill) {
         // use mean border value
         fill = new float[]{
            (float) 0
         };
         // front
         for (int l = 0; l < width; l++) {
            for (int c = 0; c < height; c++) {
               fill[0] += data[l + c * width];
            }
         }
         // back
         for (int l = 0; l < width; l++) {
            for (int c = 0; c < height; c++) {
               fill[0] += data[l + c * width + (depth - 1) * width * height];
            }
         }
         // top
         for (int l = 0; l < width; l++) {
            for (int p = 0; p < depth; p++) {
               fill[0] += data[l + p * width * height];
            }
         }
         // bottom
         for (int l = 0; l < width; l++) {
            for (int p = 0; p < depth; p++) {
               fill[0] += data[l + (height - 1) * width + p * width * height];
            }
         }
         // left
         for (int c = 0; c < height; c++) {
            for (int p = 0; p < depth; p++) {
               fill[0] += data[c * width + p * width * height];
            }
         }
         // right
         for (int c = 0; c < height; c++) {
            for (int p = 0; p < depth; p++) {
               fill[0] += data[(width - 1)+ c * width + p * width * height];
            }
         }
         // Divisor counts all six faces, so edge and corner voxels summed by several face loops
         // are weighted more than once; e.g. 4x3x2 gives (12+8+6)*2 = 52 samples.
         fill[0] /= (width * height + width * depth + height * depth) * 2;
      }

      float[] v_ALLOC = new float[width*height*depth];
      
      int sp = 0;
      // With a fill value, source points outside [0,width)x[0,height)x[0,depth) get fill[0]
      // instead of being interpolated.
      if (null != fill && fill.length > 0) {
         for (int k = 0; k < depth; k++) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  // Offsets are rounded to whole pixels before scaling while ox, oy, oz are added
                  // back unrounded, so a fractional origin shifts the sampled position by the
                  // rounding remainder.
                  int l_ = c - (int) Math.round(ox);
                  int c_ = r - (int) Math.round(oy);
                  int p_ = k - (int) Math.round(oz);
                  // Inverse mapping: each target voxel looks up its source position by dividing by
                  // the scale factor, e.g. sx=2, ox=0, c=6 samples source x=3.
                  double l = l_ / sx + ox;
                  double r2 = c_ / sy + oy;
                  double c2 = p_ / sz + oz;
                  if (0 <= l && l < width && 0 <= r2 && r2 < height && 0 <= c2 && c2 < depth) {
                     v_ALLOC[sp] = func.funcVal(data, width, height, l, r2, c2);
                  } else {
                     v_ALLOC[sp] = fill[0];
                  }
                  sp++;
               }
            }
         }
      } else {
         // No fill value: every position goes to func, including ones outside the image, so func
         // must cope with out-of-range coordinates.
         for (int k = 0; k < depth; k++) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int l_ = c - (int) Math.round(ox);
                  int c_ = r - (int) Math.round(oy);
                  int p_ = k - (int) Math.round(oz);
                  v_ALLOC[sp] = func.funcVal(data, width, height, l_ / sx + ox, c_ / sy + oy, p_ / sz + oz);
                  sp++;
               }
            }
         }
      }
      
      return(v_ALLOC);
   }

   /**
    * transform image to new position with given transfomation,
    * for use with int type pixel array
    * @param width  image width
    * @param height image height
    * @param pixels image data
    * @param matrix transform matrix
    * @param ox X center of transfomation
    * @param oy Y center of transfomation
    * @param fillIn fill value
    * @param func polyfit function used for interpolation
    */
   public static int[] matmul(int width, int height, int[] pixels, xMatrix matrix, double ox, double oy,
                       int[] fillIn,
                       xPolyfit2Df func) {
      // Pixels are widened to float so the float version can do the work; the result is rounded
      // back to int, with no clamping.
      float[] data = new float[width * height];
      for (int k = 0; k < width * height; k++) {
         data[k] = (float) pixels[k];
      }
      float[] buffer = null;

      // A null fill is resolved here with the same border mean the float version would compute, so
      // passing it on as non-null gives identical results.
      if (null == fillIn) {
         // use mean border value
         float[] fill = new float[]{
            (float) 0
         };
         for (int k = 0; k < width; k++) {
            fill[0] += data[k];
         }
         for (int k = 0; k < width; k++) {
            fill[0] += data[k + (height - 1) * width];
         }
         for (int k = 0; k < height; k++) {
            fill[0] += data[k * width];
         }
         for (int k = 0; k < height; k++) {
            fill[0] += data[(width - 1) + k * width];
         }
         // Corner pixels appear in both a row and a column loop, so they count twice; a 4x3 image
         // averages over (4+3)*2 = 14 samples.
         fill[0] /= (width + height) * 2;
         buffer = matmul(width, height, data, matrix, ox, oy, fill, func);
      } else {
         // Only fillIn[0] is used; an empty fillIn throws ArrayIndexOutOfBoundsException.
         buffer = matmul(width, height, data, matrix, ox, oy, new float[]{fillIn[0]}, func);
      }

      int[] v_ALLOC = new int[width*height];
      for (int k = 0; k < width * height; k++) {
         v_ALLOC[k] = Math.round(buffer[k]);
      }

      return(v_ALLOC);
   }

   /**
    * transform image to new position with given transfomation,
    * for use with RGB type pixel array
    * @param width  image width
    * @param height image height
    * @param pixels image data in RGB format
    * @param matrix transform matrix
    * @param ox X center of transfomation
    * @param oy Y center of transfomation
    * @param fillIn fill value
    * @param func polyfit function used for interpolation
    */
   public static int[] matmulRGB(int width, int height, int[] pixels, xMatrix matrix, double ox, double oy,
                          int[] fillIn,
                          xPolyfit2Df func) {
      // RGB decomposition
      float[][] data = new float[3][width * height];
      // Each channel is taken through Color, which ignores the alpha bits; the output is rebuilt
      // opaque by the Color(r,g,b) constructor.
      for (int k = 0; k < width * height; k++) {
         data[0][k] = new Color(pixels[k]).getRed();
         data[1][k] = new Color(pixels[k]).getGreen();
         data[2][k] = new Color(pixels[k]).getBlue();
      }

      int fill_red = 0;
      int fill_green = 0;
      int fill_blue = 0;
      if (null == fillIn) {
         // use mean border value
         for (int k = 0; k < width; k++) {
            fill_red += new Color(pixels[k]).getRed() + new Color(pixels[k + (height - 1) * width]).getRed();
            fill_green += new Color(pixels[k]).getGreen() + new Color(pixels[k + (height - 1) * width]).getGreen();
            fill_blue += new Color(pixels[k]).getBlue() + new Color(pixels[k + (height - 1) * width]).getBlue();
         }
         for (int k = 0; k < height; k++) {
            fill_red += new Color(pixels[k * width]).getRed() + new Color(pixels[(width - 1) + k * width]).getRed();
            fill_green += new Color(pixels[k * width]).getGreen() + new Color(pixels[(width - 1) + k * width]).getGreen();
            fill_blue += new Color(pixels[k * width]).getBlue() + new Color(pixels[(width - 1) + k * width]).getBlue();
         }
         // Integer sums stay within range for ordinary sizes since each term is at most 255; the
         // average is rounded per channel, e.g. sum 1000 over 2*(4+3)=14 gives 71.
         fill_red = (int) Math.round((double) fill_red / (double) (2 * (width + height)));
         fill_green = (int) Math.round((double) fill_green / (double) (2 * (width + height)));
         fill_blue = (int) Math.round((double) fill_blue / (double) (2 * (width + height)));
      }

      // map red, green, blue channels
      for (int k = 0; k < 3; k++) {
         float[] fill = null;
         if (null == fillIn) {
            if (k == 0) {
               fill = new float[]{fill_red};
            } else if (k == 1) {
               fill = new float[]{fill_green};
            } else if (k == 2) {
               fill = new float[]{fill_blue};
            }
            // Each channel is transformed separately with its own fill value; the fill array is
            // always non-null here, so points outside the image always receive the fill.
            data[k] = matmul(width, height, data[k], matrix, ox, oy, fill, func);
         } else {
            if (k == 0) {
               // The fill colour is split into channels the same way as the pixels, so a packed
               // RGB value is expected here.
               fill = new float[]{new Color(fillIn[0]).getRed()};
            } else if (k == 1) {
               fill = new float[]{new Color(fillIn[0]).getGreen()};
            } else if (k == 2) {
               fill = new float[]{new Color(fillIn[0]).getBlue()};
            }
            data[k] = matmul(width, height, data[k], matrix, ox, oy, fill, func);
         }
      }

      int[] v_ALLOC = new int[width*height];
      for (int k = 0; k < width * height; k++) {
         int red = (int) Math.round(data[0][k]);
         int green = (int) Math.round(data[1][k]);
         int blue = (int) Math.round(data[2][k]);
         // Interpolated values can overshoot 0..255; clamping keeps the Color constructor from
         // throwing IllegalArgumentException.
         red = (red > 0 ? red : 0);
         red = (red < 255 ? red : 255);
         green = (green > 0 ? green : 0);
         green = (green < 255 ? green : 255);
         blue = (blue > 0 ? blue : 0);
         blue = (blue < 255 ? blue : 255);
         v_ALLOC[k] = new Color(red, green, blue).getRGB();
      }

      return(v_ALLOC);
   }

   /**
    * transform image to new position with given transfomation
    * @param width  image width
    * @param height image height
    * @param data image data
    * @param matrix transform matrix
    * @param ox X center of transfomation
    * @param oy Y center of transfomation
    * @param fill fill value
    * @param func polyfit function used for interpolation
    */
   public static float[] matmul(int width, int height, float[] data, xMatrix matrix,
                              double ox, double oy,
                              float[] fill,
                              xPolyfit2Df func) {
      if (null == fill) {
         // use mean border value
         fill = new float[]{
            (float) 0
         };
         for (int k = 0; k < width; k++) {
            fill[0] += data[k];
         }
         for (int k = 0; k < width; k++) {
            fill[0] += data[k + (height - 1) * width];
         }
         for (int k = 0; k < height; k++) {
            fill[0] += data[k * width];
         }
         for (int k = 0; k < height; k++) {
            fill[0] += data[(width - 1) + k * width];
         }
         // Divisor is (width+height)*2 with corners counted twice; e.g. 5x5 gives 20 samples from
         // 16 distinct border pixels.
         fill[0] /= (width + height) * 2;
      }

      float[] v_ALLOC = new float[width*height];
      
      if (null != fill && fill.length > 0) {
         // A 2x2 matrix is a pure linear map about the origin; a 3x3 matrix adds row 2 as a
         // translation, with the third column unused.
         if (matrix.getnh() == 2 && matrix.getnv() == 2) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int l_ = c - (int) Math.round(ox);
                  int c_ = r - (int) Math.round(oy);
                  // Matrix rows are multiplied from the left (row vector times matrix): x' = x*m00
                  // + y*m10, y' = x*m01 + y*m11. A 90 degree rotation must be given in this
                  // layout.
                  double l = l_ * matrix.get(0, 0) + c_ * matrix.get(1, 0) + ox;
                  double c2 = l_ * matrix.get(0, 1) + c_ * matrix.get(1, 1) + oy;
                  if (0 <= l && l < width && 0 <= c2 && c2 < height) {
                     v_ALLOC[c + r * width] = func.funcVal(data, width, l, c2);
                  } else {
                     v_ALLOC[c + r * width] = fill[0];
                  }
               }
            }
         } else if (matrix.getnh() == 3 && matrix.getnv() == 3) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int l_ = c - (int) Math.round(ox);
                  int c_ = r - (int) Math.round(oy);
                  // Translation entries m20 and m21 are added before the origin, so a shift is
                  // given in pixels of source position.
                  double l = l_ * matrix.get(0, 0) + c_ * matrix.get(1, 0) + matrix.get(2, 0) + ox;
                  double c2 = l_ * matrix.get(0, 1) + c_ * matrix.get(1, 1) + matrix.get(2, 1) + oy;
                  if (0 <= l && l < width && 0 <= c2 && c2 < height) {
                     v_ALLOC[c + r * width] = func.funcVal(data, width, l, c2);
                  } else {
                     v_ALLOC[c + r * width] = fill[0];
                  }
               }
            }
         } else {
            // Only 2x2 and 3x3 matrices are accepted; the size check happens after a null fill has
            // already been resolved.
            throw new IllegalArgumentException("mul: illegal matrix size " + matrix.getnh() + ", " + matrix.getnv());
         }
      } else {
         if (matrix.getnh() == 2 && matrix.getnv() == 2) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int l_ = c - (int) Math.round(ox);
                  int c_ = r - (int) Math.round(oy);

                  // No clipping here: out-of-range coordinates go straight to func, so its edge
                  // behaviour decides the result.
                  v_ALLOC[c + r * width] = func.funcVal(data, width, l_ * matrix.get(0, 0) + c_ * matrix.get(1, 0) + ox,
                                                     l_ * matrix.get(0, 1) + c_ * matrix.get(1, 1) + oy);
               }
            }
         } else if (matrix.getnh() == 3 && matrix.getnv() == 3) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int l_ = c - (int) Math.round(ox);
                  int c_ = r - (int) Math.round(oy);
                  v_ALLOC[c + r * width] =
                     func.funcVal(data, width,
                                  l_ * matrix.get(0, 0) + c_ * matrix.get(1, 0) + matrix.get(2, 0) + ox,
                                  l_ * matrix.get(0, 1) + c_ * matrix.get(1, 1) + matrix.get(2, 1) + oy);
               }
            }
         } else {
            throw new IllegalArgumentException("mul: illegal matrix size " + matrix.getnh() + ", " + matrix.getnv());
         }
      }
      
      return(v_ALLOC);
   }

   /**
    * polymorphical version for various data array types
    * Warning: conversion from double array to float array accures precision losses
   */
   public static Object matmul(int width, int height, Object pixels, xMatrix matrix, double ox, double oy,
                        Object fill,
                        xPolyfit2Df func) {
      // A null fill is accepted for every array type; a fill whose array type differs from pixels
      // falls through to the exception.
      if (pixels instanceof int[] && (null == fill || fill instanceof int[])) {
         return(matmul(width, height, (int[]) pixels, matrix, ox, oy, (int[]) fill, func));
      } else if (pixels instanceof float[] && (null == fill || fill instanceof float[])) {
         return(matmul(width, height, (float[]) pixels, matrix, ox, oy, (float[]) fill, func));
      } else if (pixels instanceof double[] && (null == fill || fill instanceof double[])) {
         // Double data is narrowed to float, losing precision, and the result is returned as
         // float[], not double[].
         float[] dblPixels = new float[((double[]) pixels).length];
         for (int k = 0; k < ((double[]) pixels).length; k++) {
            dblPixels[k] = (float) (((double[]) pixels)[k]);
         }
         float[] dblFill = null;
         if (null != fill) {
            dblFill = new float[((double[]) fill).length];
            for (int k = 0; k < ((double[]) fill).length; k++) {
               dblFill[k] = (float) (((double[]) fill)[k]);
            }
         }
         return(matmul(width, height, (float[]) dblPixels, matrix, ox, oy, (float[]) dblFill, func));
      } else {
         // A null pixels argument fails here with NullPointerException rather than
         // IllegalArgumentException.
         throw new IllegalArgumentException("invalid data type " + pixels.getClass() + " for \"matmul\"");
      }
   }

   /**
    * transform 3D-image to new value with square transformation matrix of given dimension
    * @param width image width
    * @param height image height
    * @param depth image depth
    * @param data image data
    * @param matrix transfomation matrix
    * @param ox x offset
    * @param oy y offset
    * @param oz z offset
    * @param fill treated as mean border value if array dimension > 0 else mean border is ignored
    * @param func polyfit function used for interpolation
    */
   public static float[] matmul(int width, int height, int depth, float[] data, xMatrix matrix,
                              double ox, double oy, double oz,
                              float[] fill,
                              xPolyfit3Df func) {
      if (null == fill) {
         // use mean border value
         fill = new float[]{
            (float) 0
         };
         // front
         for (int l = 0; l < width; l++) {
            for (int c = 0; c < height; c++) {
               fill[0] += data[l + c * width];
            }
         }
         // back
         for (int l = 0; l < width; l++) {
            for (int c = 0; c < height; c++) {
               fill[0] += data[l + c * width + (depth - 1) * width * height];
            }
         }
         // top
         for (int l = 0; l < width; l++) {
            for (int p = 0; p < depth; p++) {
               fill[0] += data[l + p * width * height];
            }
         }
         // bottom
         for (int l = 0; l < width; l++) {
            for (int p = 0; p < depth; p++) {
               fill[0] += data[l + (height - 1) * width + p * width * height];
            }
         }
         // left
         for (int c = 0; c < height; c++) {
            for (int p = 0; p < depth; p++) {
               fill[0] += data[c * width + p * width * height];
            }
         }
         // right
         for (int c = 0; c < height; c++) {
            for (int p = 0; p < depth; p++) {
               fill[0] += data[(width - 1)+ c * width + p * width * height];
            }
         }
         // Same six-face count as scale(): for 4x3x2 the sum holds 52 samples, with edges and
         // corners counted more than once.
         fill[0] /= (width * height + width * depth + height * depth) * 2;
      }

      float[] v_ALLOC = new float[width*height*depth];
      
      int sp = 0;
      if (null != fill && fill.length > 0) {
         // A 3x3 matrix is a linear map in 3D; a 4x4 matrix adds row 3 as a translation, with its
         // last column unused.
         if (matrix.getnh() == 3 && matrix.getnv() == 3) {
            for (int k = 0; k < depth; k++) {
               for (int r = 0; r < height; r++) {
                  for (int c = 0; c < width; c++) {
                     int l_ = c - (int) Math.round(ox);
                     int c_ = r - (int) Math.round(oy);
                     int p_ = k - (int) Math.round(oz);
                     double l = l_ * matrix.get(0, 0) + c_ * matrix.get(1, 0) + p_ * matrix.get(2, 0) + ox;
                     double c2 = l_ * matrix.get(0, 1) + c_ * matrix.get(1, 1) + p_ * matrix.get(2, 1) + oy;
                     double p = l_ * matrix.get(0, 2) + c_ * matrix.get(1, 2) + p_ * matrix.get(2, 2) + oz;
                     // Only x and y are bounds-checked here; the z coordinate p is passed to
                     // funcVal unchecked, so depth range handling rests with func.
                     if (0 <= l && l < width && 0 <= c2 && c2 < height) {
                        v_ALLOC[sp] = func.funcVal(data, width, height, l, c2, p);
                     } else {
                        v_ALLOC[sp] = fill[0];
                     }
                     sp++;
                  }
               }
            }
         } else if (matrix.getnh() == 4 && matrix.getnv() == 4) {
            for (int k = 0; k < depth; k++) {
               for (int r = 0; r < height; r++) {
                  for (int c = 0; c < width; c++) {
                     int l_ = c - (int) Math.round(ox);
                     int c_ = r - (int) Math.round(oy);
                     int p_ = k - (int) Math.round(oz);
                     double l = l_ * matrix.get(0, 0) + c_ * matrix.get(1, 0) + p_ * matrix.get(2, 0) + matrix.get(3, 0) + ox;
                     double c2 = l_ * matrix.get(0, 1) + c_ * matrix.get(1, 1) + p_ * matrix.get(2, 1) + matrix.get(3, 1) + oy;
                     double p = l_ * matrix.get(0, 2) + c_ * matrix.get(1, 2) + p_ * matrix.get(2, 2) + matrix.get(3, 2) + oz;
                     // As in the 3x3 case, z is not range-checked, unlike scale() which also tests
                     // c2 against depth.
                     if (0 <= l && l < width && 0 <= c2 && c2 < height) {
                        v_ALLOC[sp] = func.funcVal(data, width, height, l, c2, p);
                     } else {
                        v_ALLOC[sp] = fill[0];
                     }
                     sp++;
                  }
               }
            }
         } else {
            throw new IllegalArgumentException("mul: illegal matrix size " + matrix.getnh() + ", " + matrix.getnv());
         }
      } else {
         if (matrix.getnh() == 3 && matrix.getnv() == 3) {
            for (int k = 0; k < depth; k++) {
               for (int r = 0; r < height; r++) {
                  for (int c = 0; c < width; c++) {
                     int l_ = c - (int) Math.round(ox);
                     int c_ = r - (int) Math.round(oy);
                     int p_ = k - (int) Math.round(oz);
                     v_ALLOC[sp] = func.funcVal(data, width, height, l_ * matrix.get(0, 0) + c_ * matrix.get(1, 0) + p_ * matrix.get(2, 0) + ox,
                                             l_ * matrix.get(0, 1) + c_ * matrix.get(1, 1) + p_ * matrix.get(2, 1) + oy,
                                             l_ * matrix.get(0, 2) + c_ * matrix.get(1, 2) + p_ * matrix.get(2, 2) + oz);
                     sp++;
                  }
               }
            }
         } else if (matrix.getnh() == 4 && matrix.getnv() == 4) {
            for (int k = 0; k < depth; k++) {
               for (int r = 0; r < height; r++) {
                  for (int c = 0; c < width; c++) {
                     int l_ = c - (int) Math.round(ox);
                     int c_ = r - (int) Math.round(oy);
                     int p_ = k - (int) Math.round(oz);
                     v_ALLOC[sp] = func.funcVal(data, width, height,
                                              l_ * matrix.get(0, 0) + c_ * matrix.get(1, 0) + p_ * matrix.get(2, 0) + matrix.get(3,0) + ox,
                                              l_ * matrix.get(0, 1) + c_ * matrix.get(1, 1) + p_ * matrix.get(2, 1) + matrix.get(3,1) + oy,
                                              l_ * matrix.get(0, 2) + c_ * matrix.get(1, 2) + p_ * matrix.get(2, 2) + matrix.get(3,2) + oz);
                     sp++;
                  }
               }
            }
         } else {
            throw new IllegalArgumentException("mul: illegal matrix size " + matrix.getnh() + ", " + matrix.getnv());
         }
      }

      return(v_ALLOC);
   }


} // public class xTransformFuncF
