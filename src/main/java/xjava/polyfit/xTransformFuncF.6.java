package xjava.polyfit;

import java.awt.Color;
import xjava.math.xMath;

public class xTransformFuncF {
	
	public static int[] pol2cartRGB(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			double centerX, double centerY, int[] data0, int[] fill, xPolyfit2Df func2d) {
		// Each packed RGB value is split into three float planes, so every channel is resampled on
		// its own by the float overload.
		float[][] data = new float[3][srcWidth*srcHeight];
		for (int k=0; k<srcWidth*srcHeight ; k++){
				data[0][k] = new Color(data0[k]).getRed();
				data[1][k] = new Color(data0[k]).getGreen();
				data[2][k] = new Color(data0[k]).getBlue();
		}
		int sumRed = 0;
		int sumGreen = 0;
		int sumBlue = 0;
		if (fill == null){
			for (int k=0; k<srcHeight; k++){
				// With no fill colour given, each channel's fill is the mean of the rightmost
				// source column. Example: srcHeight 4 with reds 10, 20, 30, 41 gives a sum of 101,
				// and 101/4 = 25.25 rounds to 25.
				sumRed += new Color(data0[(srcWidth-1)+k*srcWidth]).getRed();
				sumGreen += new Color(data0[(srcWidth-1)+k*srcWidth]).getGreen();
				sumBlue += new Color(data0[(srcWidth-1)+k*srcWidth]).getBlue();
			}
			sumRed = (int) Math.round(sumRed/(float)srcHeight);
			sumGreen = (int) Math.round(sumGreen/(float)srcHeight);
			sumBlue = (int) Math.round(sumBlue/(float)srcHeight);
		}
		// convert the image
		float[] fillValue = null;
		for (int z=0; z<3; z++){
			if (fill == null) {
				if (z==0) fillValue = new float[]{sumRed};
				else if (z==1) fillValue = new float[]{sumGreen};
				else if (z==2) fillValue = new float[]{sumBlue};
				data[z] = pol2cart(srcWidth, srcHeight, dstWidth, dstHeight,
						centerX, centerY, data[z], fillValue, func2d);
			}
			else {
				// Only fill[0] is read. Its red, green and blue parts become the per-channel fill
				// values.
				if (z==0) fillValue = new float[]{new Color(fill[0]).getRed()};
				else if (z==1) fillValue = new float[]{new Color(fill[0]).getGreen()};
				else if (z==2) fillValue = new float[]{new Color(fill[0]).getBlue()};
				data[z] = pol2cart(srcWidth, srcHeight, dstWidth, dstHeight,
						centerX, centerY, data[z], fillValue, func2d);
			}
		}
		int[] data1 = new int[dstWidth*dstHeight];
		for (int k=0; k<dstWidth*dstHeight; k++){
			int colorR = (int)Math.round(data[0][k]);
			int colorG = (int)Math.round(data[1][k]);
			int colorB = (int)Math.round(data[2][k]);
			// Interpolated values can overshoot 0..255, so each channel is clamped before
			// repacking. Without the clamp, new Color would throw on values out of range.
			colorR = colorR > 0 ? colorR : 0;
			colorR = colorR < 255 ? colorR : 255;
			colorG = colorG > 0 ? colorG : 0;
			colorG = colorG < 255 ? colorG : 255;
			colorB = colorB > 0 ? colorB : 0;
			colorB = colorB < 255 ? colorB : 255;
			data1[k] = new Color(colorR, colorG, colorB).getRGB();
		}
		return data1;
	}
	
	public static Object pol2cart(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			double centerX, double centerY, Object data, Object fill, xPolyfit2Df func2d) {
		// Dispatches by runtime array type. A fill array must match the data array's type or be
		// null. double arrays are narrowed to float, so the result is then a float[] rather than a
		// double[].
		if (data instanceof int[] && (fill == null || fill instanceof int[])) {
			return pol2cart(srcWidth, srcHeight, dstWidth, dstHeight, centerX, centerY, (int[])data, (int[])fill, func2d);
		} else if (data instanceof float[] && (fill == null || fill instanceof float[])) {
			return pol2cart(srcWidth, srcHeight, dstWidth, dstHeight, centerX, centerY, (float[])data, (float[])fill, func2d);
		} else if (data instanceof double[] && (fill == null || fill instanceof double[])) {
			float[] dataFloat = new float[((double[])data).length];
			for (int k=0; k<((double[])data).length; k++) dataFloat[k] = (float)((double[])data)[k];
			float[] fillFloat = null;
			if (fill != null) {
				fillFloat = new float[((double[])fill).length];
				for (int k=0; k<((double[])fill).length; k++) fillFloat[k] = (float)((double[])fill)[k];
			}
			return pol2cart(srcWidth, srcHeight, dstWidth, dstHeight, centerX, centerY, dataFloat, fillFloat, func2d);	
		} else throw new IllegalArgumentException("invalid data type "+data.getClass()+" for \"cart2pol\"");
	}

	/**
	 * Type-checked entry point for float data. When fill is null, the fill value is the mean of
	 * the last source column (x = srcWidth-1) over all srcHeight rows. A non-empty fill array uses
	 * only fill[0]. An empty fill array selects the overload that writes no fill value.
	 */
	public static float[] pol2cart(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			double centerX, double centerY, float[] data, float[] fill, xPolyfit2Df func2d) {
		if (fill == null) {
			fill = new float[]{0f};
			for (int k=0; k<srcHeight; k++) {
				fill[0] += data[(srcWidth-1)+k*srcWidth];
			}
			fill[0] /= (float)srcHeight;
		}
		return (fill != null && fill.length>0) ? pol2cart(srcWidth, srcHeight, dstWidth, dstHeight,
						centerX, centerY, data, fill[0], func2d) :
						pol2cart(srcWidth, srcHeight, dstWidth, dstHeight,
						centerX, centerY, data, func2d);
	}

	// converts polar coordinates onto cartesian
	public static float[] pol2cart(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, xPolyfit2Df func2d) {
		// the maximal radius of the converted image
		double r2_max = Math.max(centerX, dstWidth-centerX);
		double x2_max = Math.max(centerY, dstHeight-centerY);
		// r_max is the distance from the centre to the farthest destination corner. Example: a
		// 100x60 destination with centre (30, 20) gives max(30, 70) = 70 and max(20, 40) = 40, so
		// r_max = sqrt(4900+1600) ≈ 80.6.
		double r_max = Math.sqrt( Math.pow( r2_max, 2) + Math.pow( x2_max, 2) );

		float[] result = new float[dstWidth*dstHeight];
		for (int y=0; y<dstHeight; y++) {
			for (int x=0; x<dstWidth; x++) {
				// The +0.5 samples at pixel centres. The -.5 on the radius maps back to the
				// source's pixel-centre convention.
				double [] pol2d = xMath.cart2Pol( x-centerX+0.5, y-centerY+0.5);
				double pol2sx = (double)srcWidth/(double)r_max;
				double pol2sy = srcHeight/(2*Math.PI);
				result[x+y*dstWidth] = (float) func2d.funcVal(data, srcWidth, pol2d[0]*pol2sx-.5, pol2d[1]*pol2sy);
			}
		}
		return result;
	}

	// converts polar coordinates onto cartesian
	public static float[] pol2cart(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d) {
		// the maximal radius of the converted image
		double r2_max = Math.max(centerX, dstWidth-centerX);
		double x2_max = Math.max(centerY, dstHeight-centerY);
		double r_max = Math.sqrt( Math.pow( r2_max, 2) + Math.pow( x2_max, 2) );

		float[] result = new float[dstWidth*dstHeight];
		for (int y=0; y<dstHeight; y++) {
			for (int x=0; x<dstWidth; x++) {
				double [] pol2d = xMath.cart2Pol( x-centerX+0.5, y-centerY+0.5);
				double pol2sx = (double)srcWidth/(double)r_max;
				double pol2sy = srcHeight/(2*Math.PI);
				double pol2sx_ = pol2d[0]*pol2sx-.5;
				double pol2sy_ = pol2d[1]*pol2sy;
				// Samples only inside the source grid, where 0 <= sx < srcWidth and 0 <= sy <
				// srcHeight. Anything outside gets the constant fill.
				if (0<=pol2sx_ && pol2sx_<srcWidth && 0<=pol2sy_ && pol2sy_<srcHeight )  
					result[x+y*dstWidth] = (float) func2d.funcVal(data, srcWidth, pol2sx_, pol2sy_);
				else
					result[x+y*dstWidth] = fill;
			}
		}
		return result;
	}

	// converts polar coordinates onto cartesian
	public static float[] pol2cart2(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, xPolyfit2Df func2d) {
		// the diameter of the converted image
		double diameterCart = 2 * Math.sqrt( Math.pow( Math.max(centerX, dstWidth-centerX), 2) +
									 Math.pow( Math.max(centerY, dstHeight-centerY), 2) );
		float[] result = new float[dstWidth*dstHeight];
		for (int y=0; y<dstHeight; y++) {
			for (int x=0; x<dstWidth; x++) {
				double [] pol2d = xMath.cart2Pol( x-centerX+0.5, y-centerY+0.5);
				double pol2sx = srcWidth/diameterCart;
				double pol2sy = srcHeight/Math.PI;
				// srcWidth/2 is integer division. For odd widths the centre column lands half a
				// pixel to the left.
				double pol2sx_ = pol2d[0]*pol2sx + srcWidth/2 -.5;
				double pol2sy_ = pol2d[1]*pol2sy;
				// This assumes cart2Pol returns angles in 0..2π. Above π, the point is represented
				// by the opposite ray with its column mirrored.
				if (pol2d[1]>Math.PI) {
					pol2sy_ = pol2d[1]*pol2sy - srcHeight;
					pol2sx_ = srcWidth - pol2sx_;
				}
				result[x+y*dstWidth] = (float) func2d.funcVal(data, srcWidth, pol2sx_, pol2sy_ );
			}
		}
		return result;
	}

	// converts polar coordinates onto cartesian
	public static float[] pol2cart2(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d) {
		// the diameter of the converted image
		double diameterCart = 2 * Math.sqrt( Math.pow( Math.max(centerX, dstWidth-centerX), 2) +
									 Math.pow( Math.max(centerY, dstHeight-centerY), 2) );
		float[] result = new float[dstWidth*dstHeight];
		for (int y=0; y<dstHeight; y++) {
			for (int x=0; x<dstWidth; x++) {
				double [] pol2d = xMath.cart2Pol( x-centerX+0.5, y-centerY+0.5);
				double pol2sx = srcWidth/diameterCart;
				double pol2sy = srcHeight/Math.PI;
				double pol2sx_ = pol2d[0]*pol2sx + srcWidth/2 -.5;
				double pol2sy_ = pol2d[1]*pol2sy;
				if (pol2d[1]>Math.PI) {
					pol2sy_ = pol2d[1]*pol2sy - srcHeight;
					pol2sx_ = srcWidth - pol2sx_;
				}
				if (0<=pol2sx_ && pol2sx_<srcWidth && 0<=pol2sy_ && pol2sy_<srcHeight )  
					result[x+y*dstWidth] = (float) func2d.funcVal(data, srcWidth, pol2sx_, pol2sy_ );
				else
					result[x+y*dstWidth] = fill;
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data, float[] fill,
									xPolyfit2Df func2d) {
		// The default fill is the mean over all four edges of every slice. There are dstWidth
		// slices of srcWidth*srcHeight values each, so dstWidth here acts as the slice count.
		// Corner pixels are counted twice, and the divisor 2*srcWidth*dstWidth +
		// 2*srcHeight*dstWidth matches that doubled count.
		if (fill == null) {
			fill = new float[]{0f};
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x + (srcHeight-1)*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[(srcWidth-1) + x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			fill[0] /= (float)(2*srcWidth*dstWidth + 2*srcHeight*dstWidth);
		}
		return (fill != null && fill.length>0) ? cart2cyl(srcWidth, srcHeight, dstWidth, dstHeight, depth,
						centerX, centerY, data, fill[0], func2d) :
						cart2cyl(srcWidth, srcHeight, dstWidth, dstHeight, depth,
						centerX, centerY, data, func2d);
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data,
									xPolyfit2Df func2d) {
		// the maximal radius within the source image
		double r2_max = Math.max(centerX, srcWidth-centerX);
		double x2_max = Math.max(centerY, srcHeight-centerY);
		double r_max = Math.sqrt( Math.pow( r2_max, 2) + Math.pow( x2_max, 2) );

		float[] result = new float[dstHeight*depth*dstWidth];
		float[] sliceCart = new float[srcWidth*srcHeight];
		for (int z=0; z<dstWidth; z++) {
			// pick slice
			for (int k=0; k<srcWidth*srcHeight; k++) sliceCart[k] = data[k+z*srcWidth*srcHeight];
			for (int fi=0; fi<depth; fi++) {
				for (int r=0; r<dstHeight; r++) {
					// The angle step is 2π/depth, so fi = depth is never sampled and the full
					// circle is not duplicated.
					double [] pol2d = xMath.pol2Cart( (r+0.5)*r_max/dstHeight, fi*6.28318530717958623d/depth);
					result[r+fi*dstHeight+z*dstHeight*depth] = (float) func2d.funcVal(
												sliceCart, srcWidth,
												pol2d[0]+centerX-.5, pol2d[1]+centerY-.5 );
				}
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones, using fill outside the source
	public static float[] cart2cyl(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d) {
		// the maximal radius within the source image
		double r2_max = Math.max(centerX, srcWidth-centerX);
		double x2_max = Math.max(centerY, srcHeight-centerY);
		double r_max = Math.sqrt( Math.pow( r2_max, 2) + Math.pow( x2_max, 2) );

		float[] result = new float[dstHeight*depth*dstWidth];
		float[] sliceCart = new float[srcWidth*srcHeight];
		for (int z=0; z<dstWidth; z++) {
			// pick slice
			for (int k=0; k<srcWidth*srcHeight; k++) sliceCart[k] = data[k+z*srcWidth*srcHeight];
			for (int fi=0; fi<depth; fi++) {
				for (int r=0; r<dstHeight; r++) {
					double [] pol2d = xMath.pol2Cart( (r+0.5)*r_max/dstHeight, fi*6.28318530717958623d/depth);
					double pol2_x = pol2d[0]+centerX-.5;
					double pol2_y = pol2d[1]+centerY-.5;
					// The bounds test is applied after the -.5 shift, so it compares pixel-centre
					// coordinates against the grid.
					if (0<=pol2_x && pol2_x<srcWidth && 0<=pol2_y && pol2_y<srcHeight )  
						result[r+fi*dstHeight+z*dstHeight*depth] = (float) func2d.funcVal(
											sliceCart, srcWidth,
											pol2_x, pol2_y);
					else
						result[r+fi*dstHeight+z*dstHeight*depth] = fill;
				}
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data, float[] fill,
									xPolyfit3Df func3d) {
		if (fill == null) {
			fill = new float[]{0f};
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x + (srcHeight-1)*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[(srcWidth-1) + x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			fill[0] /= (float)(2*srcWidth*dstWidth + 2*srcHeight*dstWidth);
		}
		// This passes the fill array through unchanged. It therefore resolves back to this same
		// float[] overload rather than to one taking a single float.
		return (fill != null && fill.length>0) ? cart2cyl(srcWidth, srcHeight, dstWidth, dstHeight, depth,
						centerX, centerY, data, fill, func3d) :
						cart2cyl(srcWidth, srcHeight, dstWidth, dstHeight, depth,
						centerX, centerY, data, func3d);
	}
	
	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
								double centerX, double centerY, float[] data,
								xPolyfit3Df func3d) {
		// the maximal radius within the source image
		double r2_max = Math.max(centerX, srcWidth-centerX);
		double x2_max = Math.max(centerY, srcHeight-centerY);
		double r_max = Math.sqrt( Math.pow( r2_max, 2) + Math.pow( x2_max, 2) );

		float[] result = new float[dstHeight*depth*dstWidth];
		for (int z=0; z<dstWidth; z++) {
			for (int fi=0; fi<depth; fi++) {
				for (int r=0; r<dstHeight; r++) {
					double [] pol2d = xMath.pol2Cart( (r+0.5)*r_max/dstHeight, fi*6.28318530717958623d/depth);
					// func3d interpolates within the whole volume, taking the slice index z as its
					// third coordinate, so no per-slice copy is made.
					result[r+fi*dstHeight+z*dstHeight*depth] = func3d.funcVal(	data, srcWidth, srcHeight,
												pol2d[0]+centerX-.5, pol2d[1]+centerY-.5, z);
				}
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones, using fill outside the source
	public static float[] cart2cyl2(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d) {
		// Uses the defaults average = false and border = false.
		return cart2cyl2(srcWidth, srcHeight, dstWidth, dstHeight, depth, centerX, centerY, data, fill, func2d, false, false);
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl2(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data, float[] fill,
									xPolyfit2Df func2d, boolean average, boolean border) {
		// The default fill is computed exactly as in cart2cyl: an edge mean over dstWidth slices,
		// with corners counted twice.
		if (fill == null) {
			fill = new float[]{0f};
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x + (srcHeight-1)*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<dstWidth; y++) {
					fill[0] += data[(srcWidth-1) + x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			fill[0] /= (float)(2*srcWidth*dstWidth + 2*srcHeight*dstWidth);
		}
		return (fill != null && fill.length>0) ? cart2cyl2(srcWidth, srcHeight, dstWidth, dstHeight, depth,
						centerX, centerY, data, fill[0], func2d, average, border) :
					cart2cyl2(srcWidth, srcHeight, dstWidth, dstHeight, depth,
						centerX, centerY, data, func2d, average, border);
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl2(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data,
									xPolyfit2Df func2d, boolean average, boolean border) {
		// the diameter of the converted image
		double diameterCart = 2 * Math.sqrt( Math.pow( Math.max(centerX, srcWidth-centerX), 2) +
									 Math.pow( Math.max(centerY, srcHeight-centerY), 2) );

		float[] result = new float[dstHeight*dstWidth*depth];
		float[] sliceCart = new float[srcWidth*srcHeight];
		for (int z=0; z<dstWidth; z++) {
			// pick slice
			for (int k=0; k<srcWidth*srcHeight; k++) sliceCart[k] = data[k+z*srcWidth*srcHeight];
			for (int fi=0; fi<depth; fi++) {
				for (int r=0; r<dstHeight; r++) {
					// dstHeight/2 is integer division. For odd dstHeight the sample positions are
					// offset by half a bin.
					double [] pol2d = xMath.pol2Cart( (r-dstHeight/2+0.5)*diameterCart/dstHeight, fi*3.141592653589793d/depth);
					double pol2_x = pol2d[0]+centerX-.5;
					double pol2_y = pol2d[1]+centerY-.5;
					result[r+z*dstHeight+fi*dstHeight*dstWidth] = func2d.funcVal(sliceCart, srcWidth, srcHeight, pol2_x, pol2_y, average, border);
				}
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones, using fill outside the source
	public static float[] cart2cyl2(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d, boolean average, boolean border) {
		// the diameter of the converted image
		double diameterCart = 2 * Math.sqrt( Math.pow( Math.max(centerX, srcWidth-centerX), 2) +
									 Math.pow( Math.max(centerY, srcHeight-centerY), 2) );

		float[] result = new float[dstHeight*dstWidth*depth];
		float[] sliceCart = new float[srcWidth*srcHeight];
		for (int z=0; z<dstWidth; z++) {
			// pick slice
			for (int k=0; k<srcWidth*srcHeight; k++) sliceCart[k] = data[k+z*srcWidth*srcHeight];
			for (int fi=0; fi<depth; fi++) {
				for (int r=0; r<dstHeight; r++) {
					double [] pol2d = xMath.pol2Cart( (r-dstHeight/2+0.5)*diameterCart/dstHeight, fi*3.141592653589793d/depth);
					double pol2_x = pol2d[0]+centerX-.5;
					double pol2_y = pol2d[1]+centerY-.5;
					if (0<=pol2_x && pol2_x<srcWidth && 0<=pol2_y && pol2_y<srcHeight )  
						result[r+z*dstHeight+fi*dstHeight*dstWidth] = (float) func2d.funcVal(sliceCart, srcWidth, srcHeight, pol2_x, pol2_y, average, border);
					else
						result[r+z*dstHeight+fi*dstHeight*dstWidth] = fill;
				}
			}
		}
		return result;
	}

	// converts cylindrical coordinates to cartesian ones
	public static float[] cyl2cart(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int depth,
									double centerX, double centerY, float[] data, float[] fill,
									xPolyfit2Df func2d) {
		if (fill == null) {
			fill = new float[]{0f};
			for (int y=0; y<srcHeight; y++) {
				for (int a=0; a<depth; a++) {
					fill[0] += data[(srcWidth-1)+y*srcWidth+a*srcWidth*srcHeight];
				}
			}
			fill[0] /= (float)(srcHeight*depth);
		}
		return (fill != null && fill.length>0) ? cyl2cart(srcWidth, srcHeight, dstWidth, dstHeight, depth,
					centerX, centerY, data, fill[0], func2d) :
					cyl2cart(srcWidth, srcHeight, dstWidth, dstHeight, depth,
						centerX, centerY, data, func2d);
	}


}
