package xjava.polyfit;

import java.awt.Color;

//===================================================================================================================

public class xTransformFuncF {

	/**
	 * Rotates an int grid by resampling: each output pixel reads the source at the rotated
	 * position, so no holes appear. Values pass through float and come back rounded with
	 * Math.round, so fractional interpolated values are lost.
	 */
	static public int[] rotate (int width, int height, int[] data, double angle, double centerX, double centerY,
	                            int[] fill, xPolyfit2Df interpolator) {
		float data_float[] = new float[width * height];
		
		for (int i = 0 ; i < (width * height) ; i++)
			data_float[i] = (float) data[i];
		
		float fill_float[];
		
		if (fill == null) {
			float border_mean[] = new float[] { 0 };
			
			for (int x = 0 ; x < width ; x++)
				border_mean[0] += data_float[x];
			for (int x = 0 ; x < width ; x++)
				border_mean[0] += data_float[x + (height - 1) * width];
			for (int y = 0 ; y < height ; y++)
				border_mean[0] += data_float[y * width];
			for (int y = 0 ; y < height ; y++)
				border_mean[0] += data_float[(width - 1) + y * width];
			
			// Corner pixels are counted twice, once in a row loop and once in a column loop, and
			// the divisor 2*width+2*height counts them twice too. For a 3x2 grid of all 6, the sum
			// is 36 over 10 entries, giving 6.
			border_mean[0] /= (2 * width + 2 * height);
			
			fill_float = border_mean;
		} else {
			// Only fill[0] is used, so a longer fill array has no effect. An empty fill array
			// throws here instead of falling back to the border mean.
			fill_float = new float[] { fill[0] };
		}
		
		// The fill passed on is never null, so the float overload always uses the out-of-range
		// branch and skips its own border-mean pass.
		float result_float[] = rotate(width, height, data_float, angle, centerX, centerY, fill_float, interpolator);
		
		int result[] = new int[width * height];
		
		for (int i = 0 ; i < (width * height) ; i++)
			result[i] = Math.round(result_float[i]);
		
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------

	static public int[] rotateRGB (int width, int height, int[] data, double angle, double centerX, double centerY,
	                               int[] fill, xPolyfit2Df interpolator) {
		float data_float[][] = new float[3][width * height];
		
		for (int i = 0 ; i < (width * height) ; i++) {
			data_float[0][i] = (new Color(data[i])).getRed();
			data_float[1][i] = (new Color(data[i])).getGreen();
			data_float[2][i] = (new Color(data[i])).getBlue();
		}
		
		int mean_red = 0;
		int mean_green = 0;
		int mean_blue = 0;
		
		if (fill == null) {
			for (int x = 0 ; x < width ; x++) {
				// Each channel is summed as an int of values up to 255, so an overflow needs a
				// perimeter of many millions of pixels.
				mean_red += (new Color(data[x])).getRed() + (new Color(data[x + (height - 1) * width])).getRed();
				mean_green += (new Color(data[x])).getGreen() + (new Color(data[x + (height - 1) * width])).getGreen();
				mean_blue += (new Color(data[x])).getBlue() + (new Color(data[x + (height - 1) * width])).getBlue();
			}
			for (int y = 0 ; y < height ; y++) {
				mean_red += (new Color(data[y * width])).getRed() + (new Color(data[(width - 1) + y * width])).getRed();
				mean_green += (new Color(data[y * width])).getGreen()
				              + (new Color(data[(width - 1) + y * width])).getGreen();
				mean_blue += (new Color(data[y * width])).getBlue() + (new Color(data[(width - 1) + y * width])).getBlue();
			}
			
			// The per-channel means are rounded to whole levels before use, unlike the float path,
			// which keeps a fractional border mean.
			mean_red = (int) Math.round((double) mean_red / (2.0 * (double) (width + height)));
			mean_green = (int) Math.round((double) mean_green / (2.0 * (double) (width + height)));
			mean_blue = (int) Math.round((double) mean_blue / (2.0 * (double) (width + height)));
		}
		
		for (int j = 0 ; j < 3 ; j++) {
			float fill_float[] = null;
			
			if (fill == null) {
				if (j == 0)
					fill_float = new float[] { mean_red };
				else if (j == 1)
					fill_float = new float[] { mean_green };
				else if (j == 2)
					fill_float = new float[] { mean_blue };
				
				data_float[j] = rotate(width, height, data_float[j], angle, centerX, centerY, fill_float, interpolator);
			} else {
				// A caller-given fill is one packed RGB int that is split into channels the same
				// way as the data.
				if (j == 0)
					fill_float = new float[] { (new Color(fill[0])).getRed() };
				else if (j == 1)
					fill_float = new float[] { (new Color(fill[0])).getGreen() };
				else if (j == 2)
					fill_float = new float[] { (new Color(fill[0])).getBlue() };
				
				data_float[j] = rotate(width, height, data_float[j], angle, centerX, centerY, fill_float, interpolator);
			}
		}
		
		int result[] = new int[width * height];
		
		for (int i = 0 ; i < (width * height) ; i++) {
			int red = Math.round(data_float[0][i]);
			int green = Math.round(data_float[1][i]);
			int blue = Math.round(data_float[2][i]);
			
			// Interpolated values may overshoot 0..255, and Color(int,int,int) would throw on
			// them, so each channel is clamped first. For example, 255.6 rounds to 256 and is
			// clamped to 255.
			red = (red > 0) ? red : 0;
			red = (red < 255) ? red : 255;
			green = (green > 0) ? green : 0;
			green = (green < 255) ? green : 255;
			blue = (blue > 0) ? blue : 0;
			blue = (blue < 255) ? blue : 255;
			result[i] = (new Color(red, green, blue)).getRGB();
		}
		
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------

	static public float[] rotate (int width, int height, float[] data, double angle, double centerX, double centerY,
	                              float[] fill, xPolyfit2Df interpolator) {
		float border_mean_data[];
		
		// The caller's fill array is used directly as given. Only element 0 is read.
		if (fill != null) {
			border_mean_data = fill;
		} else {
			
			border_mean_data = new float[] { 0 };
			
			for (int x = 0 ; x < width ; x++)
				border_mean_data[0] += data[x];
			for (int x = 0 ; x < width ; x++)
				border_mean_data[0] += data[x + (height - 1) * width];
			for (int y = 0 ; y < height ; y++)
				border_mean_data[0] += data[y * width];
			for (int y = 0 ; y < height ; y++)
				border_mean_data[0] += data[(width - 1) + y * width];
			
			border_mean_data[0] /= (2 * width + 2 * height);
		}
		
		float result[] = new float[width * height];
		
		// This branch always runs, because fill is either the non-null argument or a new
		// one-element array. Only a non-null empty fill array reaches the else branch, which hands
		// every point, including out-of-range ones, to the interpolator.
		if (border_mean_data != null && border_mean_data.length > 0) {
			for (int y = 0 ; y < height ; y++) {
				for (int x = 0 ; x < width ; x++) {
					// The offset from the center uses the rounded center, but the center is added
					// back unrounded. A fractional center therefore shifts the result by the
					// rounding difference. For example, with centerX 2.5 and angle 0, output x=3
					// samples 3.5.
					int rel_x = x - (int) Math.round(centerX);
					int rel_y = y - (int) Math.round(centerY);
					double x_new = rel_x * Math.cos(angle) - rel_y * Math.sin(angle) + centerX;
					double y_new = rel_x * Math.sin(angle) + rel_y * Math.cos(angle) + centerY;
					
					// The upper bounds are exclusive, so the grid test covers x in [0,width) and y
					// in [0,height). Points in (width-1,width) still reach the interpolator, which
					// must handle them.
					if ((0 <= x_new) && (x_new < width) && (0 <= y_new) && (y_new < height))
						result[x + y * width] = interpolator.funcVal(data, width, x_new, y_new);
					else
						result[x + y * width] = border_mean_data[0];
				}
			}
		} else {
			for (int y = 0 ; y < height ; y++) {
				for (int x = 0 ; x < width ; x++) {
					int rel_x = x - (int) Math.round(centerX);
					int rel_y = y - (int) Math.round(centerY);
					result[x + y * width] =
						interpolator.funcVal(data, width, rel_x * Math.cos(angle) - rel_y * Math.sin(angle) + centerX,
						                     rel_x * Math.sin(angle) + rel_y * Math.cos(angle) + centerY);
				}
			}
		}
		
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------

	static public Object rotate (int width, int height, Object data, double angle, double centerX, double centerY,
	                             Object fill, xPolyfit2Df interpolator) {
		if ((data instanceof int[]) && ((fill == null) || (fill instanceof int[]))) {
			return rotate(width, height, (int[]) data, angle, centerX, centerY, (int[]) fill, interpolator);
		} else if ((data instanceof float[]) && ((fill == null) || (fill instanceof float[]))) {
			return rotate(width, height, (float[]) data, angle, centerX, centerY, (float[]) fill, interpolator);
		} else if ((data instanceof double[]) && ((fill == null) || (fill instanceof double[]))) {
			// The length is taken from the array itself, not from width*height. The callee indexes
			// by width and height, so a shorter array throws there.
			float data_float[] = new float[((double[]) data).length];
			for (int i = 0 ; i < ((double[]) data).length ; i++)
				data_float[i] = (float) ((double[]) data)[i];
			
			float fill_float[] = null;
			
			if (fill != null) {
				fill_float = new float[((double[]) fill).length];
				for (int i = 0 ; i < ((double[]) fill).length ; i++)
					fill_float[i] = (float) ((double[]) fill)[i];
			}
			
			return rotate(width, height, (float[]) data_float, angle, centerX, centerY, (float[]) fill_float,
			              interpolator);
		}
		
		throw (new IllegalArgumentException("invalid data type " + data.getClass() + " for \"rotate\""));
	}

	//---------------------------------------------------------------------------------------------------------------

	static public float[] rotate (int width, int height, int depth, float[] data, double yaw, double pitch,
	                              double roll, double centerX, double centerY, double centerZ, float[] fill,
	                              xPolyfit3Df interpolator) {
		float border_mean_data[];
		
		if (fill != null) {
			border_mean_data = fill;
		} else {
			
			border_mean_data = new float[] { 0 };
			
			// The border mean sums all six faces. Each face is summed in full, so voxels on the
			// edges and corners are counted more than once, and the divisor counts the face areas
			// with the same overlap.
			for (int x = 0 ; x < width ; x++)
				for (int y = 0 ; y < height ; y++)
					border_mean_data[0] += data[x + y * width];
			for (int x = 0 ; x < width ; x++)
				for (int y = 0 ; y < height ; y++)
					border_mean_data[0] += data[x + y * width + (depth - 1) * width * height];
			for (int x = 0 ; x < width ; x++)
				for (int z = 0 ; z < depth ; z++)
					border_mean_data[0] += data[x + z * width * height];
			for (int x = 0 ; x < width ; x++)
				for (int z = 0 ; z < depth ; z++)
					border_mean_data[0] += data[x + (height - 1) * width + z * width * height];
			for (int y = 0 ; y < height ; y++)
				for (int z = 0 ; z < depth ; z++)
					border_mean_data[0] += data[y * width + z * width * height];
			for (int y = 0 ; y < height ; y++)
				for (int z = 0 ; z < depth ; z++)
					border_mean_data[0] += data[(width - 1) + y * width + z * width * height];
			
			border_mean_data[0] /= (2 * width * height + 2 * width * depth + 2 * height * depth);
		}
		
		float result[] = new float[width * height * depth];
		
		if (border_mean_data != null && border_mean_data.length > 0) {
			// index follows x + y*width + z*width*height because the loops run z, y, x from
			// outermost to innermost. Reordering the loops would scramble the output.
			int index = 0;
			
			for (int z = 0 ; z < depth ; z++) {
				for (int y = 0 ; y < height ; y++) {
					for (int x = 0 ; x < width ; x++) {
						int rel_x = x - (int) Math.round(centerX);
						int rel_y = y - (int) Math.round(centerY);
						int rel_z = z - (int) Math.round(centerZ);
						double x_new = rel_x * Math.cos(roll) * Math.cos(pitch) + rel_y * (-Math.sin(roll) * Math.cos(yaw) + Math.cos(roll) * Math.sin(pitch) * Math.sin(yaw)) + rel_z * (Math.sin(roll) * Math.sin(yaw) + Math.cos(roll) * Math.sin(pitch) * Math.cos(yaw)) + centerX;
						double y_new = rel_x * Math.sin(roll) * Math.cos(pitch) + rel_y * (Math.cos(roll) * Math.cos(yaw) + Math.sin(roll) * Math.sin(pitch) * Math.sin(yaw)) + rel_z * (-Math.cos(roll) * Math.sin(yaw) + Math.sin(roll) * Math.sin(pitch) * Math.cos(yaw)) + centerY;
						// The three expressions form the rows of the 3x3 matrix. The matrix must
						// stay identical in both branches so the two branches give the same
						// geometry.
						double z_new = -rel_x * Math.sin(pitch) + rel_y * Math.cos(pitch) * Math.sin(yaw) + rel_z * Math.cos(pitch) * Math.cos(yaw) + centerZ;
						
						if ((0 <= x_new) && (x_new < width) && (0 <= y_new) && (y_new < height) && (0 <= z_new) && (z_new < depth))
							result[index] = interpolator.funcVal(data, width, height, x_new, y_new, z_new);
						else
							result[index] = border_mean_data[0];
						
						index++;
					}
				}
			}
		} else {
			int index = 0;
			
			for (int z = 0 ; z < depth ; z++) {
				for (int y = 0 ; y < height ; y++) {
					for (int x = 0 ; x < width ; x++) {
						int rel_x = x - (int) Math.round(centerX);
						int rel_y = y - (int) Math.round(centerY);
						int rel_z = z - (int) Math.round(centerZ);
						result[index] = interpolator.funcVal(data, width, height, rel_x * Math.cos(roll) * Math.cos(pitch) + rel_y * (-Math.sin(roll) * Math.cos(yaw) + Math.cos(roll) * Math.sin(pitch) * Math.sin(yaw)) + rel_z * (Math.sin(roll) * Math.sin(yaw) + Math.cos(roll) * Math.sin(pitch) * Math.cos(yaw)) + centerX, rel_x * Math.sin(roll) * Math.cos(pitch) + rel_y * (Math.cos(roll) * Math.cos(yaw) + Math.sin(roll) * Math.sin(pitch) * Math.sin(yaw)) + rel_z * (-Math.cos(roll) * Math.sin(yaw) + Math.sin(roll) * Math.sin(pitch) * Math.cos(yaw)) + centerY, -rel_x * Math.sin(pitch) + rel_y * Math.cos(pitch) * Math.sin(yaw) + rel_z * Math.cos(pitch) * Math.cos(yaw) + centerZ);
						index++;
					}
				}
			}
		}
		
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------

	static public int[] scale (int width, int height, int[] data, double scaleX, double scaleY, double centerX,
	                           double centerY, int[] fill, xPolyfit2Df interpolator) {
		float data_float[] = new float[width * height];
		
		for (int i = 0 ; i < (width * height) ; i++)
			data_float[i] = (float) data[i];
		
		float fill_float[];
		
		if (fill == null) {
			float border_mean[] = new float[] { 0 };
			
			for (int x = 0 ; x < width ; x++)
				border_mean[0] += data_float[x];
			for (int x = 0 ; x < width ; x++)
				border_mean[0] += data_float[x + (height - 1) * width];
			for (int y = 0 ; y < height ; y++)
				border_mean[0] += data_float[y * width];
			for (int y = 0 ; y < height ; y++)
				border_mean[0] += data_float[(width - 1) + y * width];
			
			border_mean[0] /= (2 * width + 2 * height);
			
			fill_float = border_mean;
		} else {
			fill_float = new float[] { fill[0] };
		}
		
		// fill_float is never null, so the float overload only checks bounds and samples.
		float result_float[] = scale(width, height, data_float, scaleX, scaleY, centerX, centerY, fill_float,
		                             interpolator);
		
		int result[] = new int[width * height];
		
		for (int i = 0 ; i < (width * height) ; i++)
			result[i] = Math.round(result_float[i]);
		
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------

	static public int[] scaleRGB (int width, int height, int[] data, double scaleX, double scaleY, double centerX,
	                              double centerY, int[] fill, xPolyfit2Df interpolator) {
		float data_float[][] = new float[3][width * height];
		
		for (int i = 0 ; i < (width * height) ; i++) {
			data_float[0][i] = (new Color(data[i])).getRed();
			data_float[1][i] = (new Color(data[i])).getGreen();
			data_float[2][i] = (new Color(data[i])).getBlue();
		}
		
		int mean_red = 0;
		int mean_green = 0;
		int mean_blue = 0;
		
		if (fill == null) {
			for (int x = 0 ; x < width ; x++) {
				mean_red += (new Color(data[x])).getRed() + (new Color(data[x + (height - 1) * width])).getRed();
				mean_green += (new Color(data[x])).getGreen() + (new Color(data[x + (height - 1) * width])).getGreen();
				mean_blue += (new Color(data[x])).getBlue() + (new Color(data[x + (height - 1) * width])).getBlue();
			}
			for (int y = 0 ; y < height ; y++) {
				mean_red += (new Color(data[y * width])).getRed() + (new Color(data[(width - 1) + y * width])).getRed();
				mean_green += (new Color(data[y * width])).getGreen()
				              + (new Color(data[(width - 1) + y * width])).getGreen();
				mean_blue += (new Color(data[y * width])).getBlue() + (new Color(data[(width - 1) + y * width])).getBlue();
			}
			
			mean_red = (int) Math.round((double) mean_red / (2.0 * (double) (width + height)));
			mean_green = (int) Math.round((double) mean_green / (2.0 * (double) (width + height)));
			mean_blue = (int) Math.round((double) mean_blue / (2.0 * (double) (width + height)));
		}
		
		for (int j = 0 ; j < 3 ; j++) {
			float fill_float[] = null;
			
			if (fill == null) {
				if (j == 0)
					fill_float = new float[] { mean_red };
				else if (j == 1)
					fill_float = new float[] { mean_green };
				else if (j == 2)
					fill_float = new float[] { mean_blue };
				
				data_float[j] = scale(width, height, data_float[j], scaleX, scaleY, centerX, centerY, fill_float,
				                      interpolator);
			} else {
				if (j == 0)
					fill_float = new float[] { (new Color(fill[0])).getRed() };
				else if (j == 1)
					fill_float = new float[] { (new Color(fill[0])).getGreen() };
				else if (j == 2)
					fill_float = new float[] { (new Color(fill[0])).getBlue() };
				
				data_float[j] = scale(width, height, data_float[j], scaleX, scaleY, centerX, centerY, fill_float,
				                      interpolator);
			}
		}
		
		int result[] = new int[width * height];
		
		for (int i = 0 ; i < (width * height) ; i++) {
			int red = Math.round(data_float[0][i]);
			int green = Math.round(data_float[1][i]);
			int blue = Math.round(data_float[2][i]);
			
			red = (red > 0) ? red : 0;
			red = (red < 255) ? red : 255;
			green = (green > 0) ? green : 0;
			green = (green < 255) ? green : 255;
			blue = (blue > 0) ? blue : 0;
			blue = (blue < 255) ? blue : 255;
			result[i] = (new Color(red, green, blue)).getRGB();
		}
		
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------

	static public float[] scale (int width, int height, float[] data, double scaleX, double scaleY, double centerX,
	                             double centerY, float[] fill, xPolyfit2Df interpolator) {
		float border_mean_data[];
		
		if (fill != null) {
			border_mean_data = fill;
		} else {
			
			border_mean_data = new float[] { 0 };
			
			for (int x = 0 ; x < width ; x++)
				border_mean_data[0] += data[x];
			for (int x = 0 ; x < width ; x++)
				border_mean_data[0] += data[x + (height - 1) * width];
			for (int y = 0 ; y < height ; y++)
				border_mean_data[0] += data[y * width];
			for (int y = 0 ; y < height ; y++)
				border_mean_data[0] += data[(width - 1) + y * width];
			
			border_mean_data[0] /= (2 * width + 2 * height);
		}
		
		float result[] = new float[width * height];
		
		if (border_mean_data != null && border_mean_data.length > 0) {
			for (int y = 0 ; y < height ; y++) {
				for (int x = 0 ; x < width ; x++) {
					int rel_x = x - (int) Math.round(centerX);
					int rel_y = y - (int) Math.round(centerY);
					// As in rotate, the offset uses the rounded center, but the unrounded center
					// is added back afterward.
					double x_new = ((double) rel_x / scaleX) + centerX;
					double y_new = ((double) rel_y / scaleY) + centerY;
					
					if ((0 <= x_new) && (x_new < width) && (0 <= y_new) && (y_new < height))
						result[x + y * width] = interpolator.funcVal(data, width, x_new, y_new);
					else
						result[x + y * width] = border_mean_data[0];
				}
			}
		} else {
			for (int y = 0 ; y < height ; y++) {
				for (int x = 0 ; x < width ; x++) {
					int rel_x = x - (int) Math.round(centerX);
					int rel_y = y - (int) Math.round(centerY);
					result[x + y * width] =
						interpolator.funcVal(data, width, (double) rel_x / scaleX + centerX,
						                     (double) rel_y / scaleY + centerY);
				}
			}
		}
		
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------

	static public Object scale (int width, int height, Object data, double scaleX, double scaleY, double centerX,
	                            double centerY, Object fill, xPolyfit2Df interpolator) {
		if ((data instanceof int[]) && ((fill == null) || (fill instanceof int[]))) {
			return scale(width, height, (int[]) data, scaleX, scaleY, centerX, centerY, (int[]) fill, interpolator);
		} else if ((data instanceof float[]) && ((fill == null) || (fill instanceof float[]))) {
			return scale(width, height, (float[]) data, scaleX, scaleY, centerX, centerY, (float[]) fill, interpolator);
		} else if ((data instanceof double[]) && ((fill == null) || (fill instanceof double[]))) {
			float data_float[] = new float[((double[]) data).length];
			for (int i = 0 ; i < ((double[]) data).length ; i++)
				data_float[i] = (float) ((double[]) data)[i];
			
			float fill_float[] = null;
			
			if (fill != null) {
				fill_float = new float[((double[]) fill).length];
				for (int i = 0 ; i < ((double[]) fill).length ; i++)
					fill_float[i] = (float) ((double[]) fill)[i];
			}
			
			return scale(width, height, (float[]) data_float, scaleX, scaleY, centerX, centerY, (float[]) fill_float,
			             interpolator);
		}
		
		throw (new IllegalArgumentException("invalid data type " + data.getClass() + " for \"scale\""));
	}

	//---------------------------------------------------------------------------------------------------------------

}
