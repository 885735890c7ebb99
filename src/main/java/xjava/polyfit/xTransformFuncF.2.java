package xjava.polyfit;

import java.awt.Color;

public class xTransformFuncF {

	/** 
	 * translate an image for given shift parameters with a specified
	 * resampling by approximating the function (an unspecified image function)
	 * on each point of the image by the local polynomial fit function with 
	 * the given point on the image as the center of the local neighbourhood
	 * of the local polynomial fit function
	 * @param sizeX x-dimension of the image
	 * @param sizeY y-dimension of the image
	 * @param iImage the input gray scale image
	 * @param m_dx shift in x-direction
	 * @param m_dy shift in y-direction
	 * @param iBackgroundRGBArray if <b>null</b> the average value over the edge is used as background fill
	 *        if not: array of size 1 containing the background fill value
	 *        of the translated image.
	 * @param funcLocal the local function for resampling
	 * @return returns the translated image
	 */
	public static int[] translate(int sizeX, int sizeY, int[] iImage,
									  double m_dx, double m_dy,
									  int[] iBackgroundRGBArray,
							          xPolyfit2Df funcLocal)
	{
		// cast iImage into a float pixel array
		float[] iImageFloat = new float[sizeX * sizeY];
		// The int gray values are copied into floats because the resampling itself runs on float
		// data.
		for (int i = 0; i < sizeX * sizeY; i++)
		{
			iImageFloat[i] = iImage[i];
		}

		// compute an output image
		float[] oImageFloat = null;

		// compute an average gray value of the edge (for the fill value)
		if (iBackgroundRGBArray == null)
		{
			// With no prescribed background, the fill value is the mean of the border pixels.
			// Corners lie in both a row loop and a column loop, so they are counted twice, and the
			// divisor 2 * sizeX + 2 * sizeY counts them twice too. Example: a 3 x 2 image sums 3 +
			// 3 + 2 + 2 = 10 samples.
			float[] backgroundFill = new float[1];
			backgroundFill[0] = 0.0f;

			// average intensity over the edge
			for (int j = 0; j < sizeX; j++)
			{
				backgroundFill[0] += iImageFloat[ j + 0 * sizeX];
			}
			for (int j = 0; j < sizeX; j++)
			{
				backgroundFill[0] += iImageFloat[ j + (sizeY - 1) * sizeX];
			}
			for (int i = 0; i < sizeY; i++)
			{
				backgroundFill[0] += iImageFloat[ 0 + i * sizeX];
			}
			for (int i = 0; i < sizeY; i++)
			{
				backgroundFill[0] += iImageFloat[ (sizeX - 1) + i * sizeX];
			}
			// Float division, so the fill keeps its fraction until the final rounding below.
			backgroundFill[0] /= 2 * sizeX + 2 * sizeY;

			oImageFloat =
				translate(sizeX, sizeY,
						  iImageFloat,
						  m_dx, m_dy,
						  backgroundFill,
						  funcLocal);
		} else
		{
			oImageFloat =
				translate(sizeX, sizeY,
						  iImageFloat,
						  m_dx, m_dy,
						  new float[]{iBackgroundRGBArray[0]},
						  funcLocal);
		}

		// computes the translated image
		int[] oImage = new int[sizeX * sizeY];
		for (int i = 0; i < sizeX * sizeY; i++)
		{
			// The output is rounded but not clamped, so it can fall outside the range of the input
			// gray values where the fit overshoots.
			oImage[i] = Math.round(oImageFloat[i]);
		}
		return oImage;
	}

	/** 
	 * translate an RGB image for given shift parameters with a specified
	 * resampling separately for the red, green and blue component
	 * by approximating the function (an unspecified image function)
	 * on each point of the image by the local polynomial fit function with 
	 * the given point on the image as the center of the local neighbourhood
	 * of the local polynomial fit function
	 * @param sizeX x-dimension of the image
	 * @param sizeY y-dimension of the image
	 * @param iImage the input RGB image
	 * @param m_dx shift in x-direction
	 * @param m_dy shift in y-direction
	 * @param iBackgroundRGBArray if <b>null</b> the average color over the edge is used as background color
	 *        if not: array of size 1 containing an RGB value for the background color
	 *        of the translated RGB image.
	 * @param funcLocal the local function for resampling
	 * @return returns the translated image
	 */
	public static int[] translateRGB(int sizeX, int sizeY, int[] iImage,
									 double m_dx, double m_dy,
									 int[] iBackgroundRGBArray,
							         xPolyfit2Df funcLocal)
	{
		// One plane per color component (0 red, 1 green, 2 blue), so each channel can be resampled
		// by the gray scale float translate independently.
		float[][] iImageFloat = new float[3][ sizeX * sizeY];
		float[][] oImageFloat = new float[3][ sizeX * sizeY];
		
		// convert the input image to an array of floats (for each color component seperatly)
		for (int i = 0; i < sizeX * sizeY; i++)
		{
			// The Color(int) constructor ignores the alpha bits, so any alpha in the input is
			// dropped and the output is always fully opaque.
			iImageFloat[0][i] = (new Color(iImage[i])).getRed();
			iImageFloat[1][i] = (new Color(iImage[i])).getGreen();
			iImageFloat[2][i] = (new Color(iImage[i])).getBlue();
		}
		
		// average intensities over the edge, for the background fill
		int bgFillR = 0, bgFillG = 0, bgFillB = 0;
		
		// compute an average gray value of the edge if a background color is not prescribed
		if (iBackgroundRGBArray == null)
		{
			// Top and bottom rows are summed in one loop, left and right columns in the next;
			// corner pixels therefore enter the sum twice, matching the divisor 2 * sizeX + 2 *
			// sizeY.
			for (int i = 0; i < sizeX; i++)
			{
				// summation of all red-, green- and blue-values of the edge separately
				bgFillR += (new Color(iImage[ i + 0 * sizeX])).getRed() +
						   (new Color(iImage[ i + (sizeY - 1) * sizeX])).getRed();
				bgFillG += (new Color(iImage[ i + 0 * sizeX])).getGreen() +
						   (new Color(iImage[ i + (sizeY - 1) * sizeX])).getGreen();
				bgFillB += (new Color(iImage[ i + 0 * sizeX])).getBlue() +
						   (new Color(iImage[ i + (sizeY - 1) * sizeX])).getBlue();
			}
			for (int j = 0; j < sizeY; j++)
			{
				// summation of all red-, green- and blue-values of the edge separately
				bgFillR += (new Color(iImage[ j * sizeX])).getRed() +
						    (new Color(iImage[ (sizeX - 1) + j * sizeX])).getRed();
				bgFillG += (new Color(iImage[ j * sizeX])).getGreen() +
						    (new Color(iImage[ (sizeX - 1) + j * sizeX])).getGreen();
				bgFillB += (new Color(iImage[ j * sizeX])).getBlue() +
						    (new Color(iImage[ (sizeX - 1) + j * sizeX])).getBlue();
			}
			// Rounded to the nearest integer before use as fill. Example: for a 4 x 3 image the
			// divisor is 2*4 + 2*3 = 14, and a red sum of 1000 gives round(71.43) = 71.
			bgFillR = (int)Math.round((double)bgFillR / (2 * sizeX + 2 * sizeY));
			bgFillG = (int)Math.round((double)bgFillG / (2 * sizeX + 2 * sizeY));
			bgFillB = (int)Math.round((double)bgFillB / (2 * sizeX + 2 * sizeY));
		}
		// translate each color component separately, using the respective
		// background fill value of that color component
		for (int k = 0; k < 3; k++)
		{
			float[] backgroundFill = null;
			// With no prescribed background, each channel takes its own edge average. Otherwise
			// the single RGB value in iBackgroundRGBArray[0] is split into its red, green and blue
			// parts.
			if (iBackgroundRGBArray == null)
			{

				// average intensity over the edge
				if (k == 0)			backgroundFill = new float[]{ (float)bgFillR};
				else if (k == 1)	backgroundFill = new float[]{ (float)bgFillG};
				else if (k == 2)	backgroundFill = new float[]{ (float)bgFillB};
				
				// A one-element fill array is always passed here, so the 2D translate never
				// computes its own edge average for RGB input.
				oImageFloat[k] = translate(sizeX, sizeY,
										   iImageFloat[k],
										   m_dx, m_dy,
										   backgroundFill,
										   funcLocal);
				
			} else
			{
				if (k == 0)			backgroundFill = new float[]{ (float)(new Color(iBackgroundRGBArray[0])).getRed()};
				else if (k == 1)	backgroundFill = new float[]{ (float)(new Color(iBackgroundRGBArray[0])).getGreen()};
				else if (k == 2)	backgroundFill = new float[]{ (float)(new Color(iBackgroundRGBArray[0])).getBlue()};
				
				oImageFloat[k] = translate(sizeX, sizeY,
										   iImageFloat[k],
										   m_dx, m_dy,
										   backgroundFill,
										   funcLocal);
				
			}
		}

		// computes the translated image
		int[] oImage = new int[sizeX * sizeY];
		for (int i = 0; i < sizeX * sizeY; i++)
		{
			// round the float values for the three color components
			int r = Math.round(oImageFloat[0][i]);
			int g = Math.round(oImageFloat[1][i]);
			int b = Math.round(oImageFloat[2][i]);
			// check the RGB values for the limit of 255/0
			if (r > 0) 		{ if (r <  255) r =  r; else r =  255; }
			else 			{ r = 0; }
			if (g > 0) 		{ if (g <  255) g =  g; else g =  255; }
			else 			{ g = 0; }
			if (b > 0) 		{ if (b <  255) b =  b; else b =  255; }
			else 			{ b = 0; }
			// getRGB packs the result with alpha 255.
			oImage[i] = new Color(r,g,b).getRGB();
		}
		return oImage;
	}
	
	
	// special functions for translation
	
	/** 
	 * translate an image for given shift parameters with a specified
	 * resampling by approximating the function (an unspecified image function)
	 * on each point of the image by the local polynomial fit function with 
	 * the given point on the image as the center of the local neighbourhood
	 * of the local polynomial fit function
	 * @param sizeX length of the image
	 * @param iImage the input gray scale image
	 * @param m_dx shift in x-direction
	 * @param iBackgroundFillArray if <b>null</b> or empty every point is resampled
	 *        if not: array of size 1 containing the background fill value
	 *        for points shifted out of the range of the image.
	 * @param funcLocal the local function for resampling
	 * @return returns the translated image
	 */
	public static float[] translate(int sizeX,
									  float[] iImage,
									  double m_dx,
									  float[] iBackgroundFillArray,
									  xPolyfit1Df funcLocal)
	{
		// compute an output image
		float[] oImage = new float[sizeX];
		// The background is used only when a non-empty array is given. A null or empty array means
		// every output point is resampled, including those whose source lies outside the image;
		// the result there depends only on funcLocal.
		if (iBackgroundFillArray != null && iBackgroundFillArray.length > 0)
		{
			for (int i = 0; i < sizeX; i++)
			{
				// position of the pixel out of the range of the referenced image
				if ((0 > Math.round((double)i - m_dx)) || (Math.round((double)i - m_dx) >= sizeX))
				{
					// fill the area beyond the range of the referenced image with a background color
					oImage[i] = iBackgroundFillArray[0];
				} else
				{
					// The unrounded source position is passed, so subpixel shifts are interpolated
					// by the local fit.
					oImage[i] = funcLocal.funcVal(iImage,
												 (double)i - m_dx);
				}
			}
		} else
		{
			for (int i = 0; i < sizeX; i++)
			{
				oImage[i] = funcLocal.funcVal(iImage,
											 (double)i - m_dx);
			}
		}
		return oImage;
	}
	
	
	/** 
	 * translate an image for given shift parameters with a specified
	 * resampling by approximating the function (an unspecified image function)
	 * on each point of the image by the local polynomial fit function with 
	 * the given point on the image as the center of the local neighbourhood
	 * of the local polynomial fit function
	 * @param sizeX length of the image
	 * @param iImage the input gray scale image
	 * @param center of the window where the signal is cut
	 * @param m_dx shift in x-direction
	 * @param iBackgroundFillArray if <b>null</b> or empty every point is resampled
	 *        if not: array of size 1 containing the background fill value
	 *        for points shifted out of the range of the image.
	 * @param funcLocal the local function for resampling
	 * @return returns the translated image
	 */
	public static float[] translate(int sizeX, int center,
									  float[] iImage,
									  double m_dx,
									  float[] iBackgroundFillArray,
									  xPolyfit1Df funcLocal)
	{
		// compute an output image
		float[] oImage = new float[sizeX];
		if (iBackgroundFillArray != null && iBackgroundFillArray.length > 0)
		{
			for (int i = 0; i < sizeX; i++)
			{
				// position of the pixel out of the range of the referenced image
				if ((0 > Math.round((double)i - m_dx)) || (Math.round((double)i - m_dx) >= sizeX))
				{
					// fill the area beyond the range of the referenced image with a background color
					oImage[i] = iBackgroundFillArray[0];
				} else
				{
					// The fit is evaluated at center + i - m_dx, an index into iImage offset by
					// center.
					oImage[i] = funcLocal.funcVal(iImage,
												 center + (double)i - m_dx);
				}
			}
		} else
		{
			for (int i = 0; i < sizeX; i++)
			{
				oImage[i] = funcLocal.funcVal(iImage,
											 center + (double)i - m_dx);
			}
		}
		return oImage;
	}
	
	/** 
	 * translate an image for given shift parameters with a specified
	 * resampling by approximating the function (an unspecified image function)
	 * on each point of the image by the local polynomial fit function with 
	 * the given point on the image as the center of the local neighbourhood
	 * of the local polynomial fit function
	 * @param sizeX length of the image
	 * @param center of the window where the signal is cut
	 * @param iImage the input gray scale image
	 * @param m_dx shift in x-direction
	 * @param offset start index of the translated values in the output array
	 * @param oImage the output array that receives the translated values
	 * @param iBackgroundFillArray if <b>null</b> or empty every point is resampled
	 *        if not: array of size 1 containing the background fill value
	 *        for points shifted out of the range of the image.
	 * @param funcLocal the local function for resampling
	 */
	public static void translate(int sizeX, int center,
								float[] iImage,
								double m_dx,
								int offset,
								float[] oImage,
								float[] iBackgroundFillArray,
								xPolyfit1Df funcLocal)
	{
		// compute an output image
		if (iBackgroundFillArray != null && iBackgroundFillArray.length > 0)
		{
			// Writes into the caller's array starting at offset, so oImage needs at least offset +
			// sizeX elements.
			for (int i = 0; i < sizeX; i++)
			{
				// position of the pixel out of the range of the referenced image
				if ((0 > Math.round((double)i - m_dx)) || (Math.round((double)i - m_dx) >= sizeX))
				{
					// fill the area beyond the range of the referenced image with a background color
					oImage[offset + i] = iBackgroundFillArray[0];
				} else
				{
					oImage[offset + i] = funcLocal.funcVal(iImage,
												 center + (double)i - m_dx);
				}
			}
		} else
		{
			for (int i = 0; i < sizeX; i++)
			{
				oImage[offset + i] = funcLocal.funcVal(iImage,
											 center + (double)i - m_dx);
			}
		}
	}
	
	/** 
	 * translate an image for given shift parameters with a specified
	 * resampling by approximating the function (an unspecified image function)
	 * on each point of the image by the local polynomial fit function with
	 * the given point on the image as the center of the local neighbourhood
	 * of the local polynomial fit function
	 * @param sizeX x-dimension of the image (row size)
	 * @param sizeY y-dimension of the image (column size)
	 * @param iImage the input gray scale image
	 * @param m_dx shift in x-direction
	 * @param m_dy shift in y-direction
	 * @param iBackgroundFillArray if <b>null</b> the average value over the edge is used as background fill
	 *        if not: array of size 1 containing the background fill value
	 *        of the translated image.
	 * @param funcLocal the local function for resampling
	 * @return returns the translated image
	 */
	public static float[] translate(int sizeX, int sizeY,
			                        float[] iImage,
			                        double m_dx, double m_dy,
			                        float[] iBackgroundFillArray,
			                        xPolyfit2Df funcLocal)
	{
		// average intensity over the edge
		if (iBackgroundFillArray == null)
		{
			// This assigns a new array to the parameter only; the caller's argument stays null.
			iBackgroundFillArray = new float[1];
			iBackgroundFillArray[0] = 0f;
			
			for (int j = 0; j < sizeX; j++)
			{
				iBackgroundFillArray[0] += iImage[ j + 0 * sizeX];
			}
			for (int j = 0; j < sizeX; j++)
			{
				iBackgroundFillArray[0] += iImage[ j + (sizeY - 1) * sizeX];
			}
			for (int i = 0; i < sizeY; i++)
			{
				iBackgroundFillArray[0] += iImage[ 0 + i * sizeX];
			}
			for (int i = 0; i < sizeY; i++)
			{
				iBackgroundFillArray[0] += iImage[(sizeX - 1) + i * sizeX];
			}
			// The same border average as the int version: corners are counted twice, and the
			// divisor is 2 * sizeX + 2 * sizeY.
			iBackgroundFillArray[0] /= 2 * sizeX + 2 * sizeY;
		}
		
		// compute an output image
		float[] oImage = new float[sizeX * sizeY];
		// After the block above the array is never null, so the branch without a background is
		// taken only when the caller passes an empty array.
		if (iBackgroundFillArray != null && iBackgroundFillArray.length > 0)
		{
			for (int i = 0; i < sizeY; i++)
			{
				for (int j = 0; j < sizeX; j++)
				{
					// position of the pixel out of the range of the referenced image
					if (	(0 > Math.round((double)j - m_dx)) || (Math.round((double)j - m_dx) >= sizeX)
						 || (0 > Math.round((double)i - m_dy)) || (Math.round((double)i - m_dy) >= sizeY))
					{
						// fill the area beyond the range of the referenced image with a background color
						oImage[j + i * sizeX] = iBackgroundFillArray[0];
					} else
					{
						// sizeX is passed so the fit can find the row stride of iImage.
						oImage[j + i * sizeX] = funcLocal.funcVal(iImage, sizeX,
								(double)j - m_dx, (double)i - m_dy);
					}
				}
			}
		} else
		{
			for (int i = 0; i < sizeY; i++)
			{
				for (int j = 0; j < sizeX; j++)
				{
					oImage[j + i * sizeX] = funcLocal.funcVal(iImage, sizeX,
							(double)j - m_dx, (double)i - m_dy);
				}
			}
		}
		return oImage;
	}
	
	
	/** 
	 * translate a gray scale image of type int[], float[] or double[]
	 * for given shift parameters with a specified resampling
	 * by approximating the function (an unspecified image function)
	 * on each point of the image by the local polynomial fit function with 
	 * the given point on the image as the center of the local neighbourhood
	 * of the local polynomial fit function
	 * @param sizeX x-dimension of the image (row size)
	 * @param sizeY y-dimension of the image (column size)
	 * @param iImageFloat the input gray scale image, type can be:<br>
	 * 		int[]<br>
	 * 		float[]<br>
	 * 		double[]; cast into float before the translation
	 * @param m_dx shift in x-direction
	 * @param m_dy shift in y-direction
	 * @param iBackgroundFillArray if <b>null</b> the average value over the edge is used as background fill
	 *        if not: array of the same type as the image containing the background fill value
	 *        of the translated image.
	 * @param funcLocal the local function for resampling
	 * @return returns the translated image
	 */
	public static Object translate(int sizeX, int sizeY, Object iImageFloat,
			                       double m_dx, double m_dy,
			                       Object iBackgroundFillArray,
			                       xPolyfit2Df funcLocal)
	{
		// differenciate type of iImage
		if ( (iImageFloat instanceof float[]) && (	(iBackgroundFillArray == null) ||
															(iBackgroundFillArray instanceof float[])))
		{
			// perform the translation of a gray scale image with float as data type
			return translate(sizeX, sizeY, (float[]) iImageFloat,
					 m_dx, m_dy, (float[]) iBackgroundFillArray,
					 funcLocal);
		} else
		if ( (iImageFloat instanceof int[]) && (	(iBackgroundFillArray == null) ||
														(iBackgroundFillArray instanceof int[])))
		{
			// perform the translation of a gray scale image with int as data type
			return translate(sizeX, sizeY, (int[]) iImageFloat,
											 m_dx, m_dy,
											 (int[]) iBackgroundFillArray,
											 funcLocal);
		} else
		if ( (iImageFloat instanceof double[]) && (	(iBackgroundFillArray == null) ||
				(iBackgroundFillArray instanceof double[])))
		{
			// cast iImageFloat into a float pixel array
			float[] iImageFloatCasted = new float[ ((double[]) iImageFloat).length];
			// Doubles are narrowed to float, so precision beyond float is lost before resampling.
			for (int i = 0; i < ((double[]) iImageFloat).length; i++)
			{
				iImageFloatCasted[i] = (float) ((double[]) iImageFloat)[i];
			}
			float[] iBackgroundFillArrayCasted = null;
			if (iBackgroundFillArray != null)
			{
				// cast iBackgroundFillArray into a float pixel array
				iBackgroundFillArrayCasted = new float[ ((double[]) iBackgroundFillArray).length];
				for (int i = 0; i < ((double[]) iBackgroundFillArray).length; i++)
				{
					iBackgroundFillArrayCasted[i] = (float) ((double[]) iBackgroundFillArray)[i];
				}
			}

			// perform the translation of a gray scale image with float as data type
			float[] outImage = translate(sizeX, sizeY,iImageFloatCasted,
					     				   m_dx, m_dy,
					     				   iBackgroundFillArrayCasted,
					     				   funcLocal);
			return outImage;
		} else
			throw new IllegalArgumentException("invalid data type " 
					+ iImageFloat.getClass() + " for \"translate\"");
	}
	
	
	/** 
	 * translate an image for given shift parameters with a specified
	 * resampling by approximating the function (an unspecified image function)
	 * on each point of the image by the local polynomial fit function with 
	 * the given point on the image as the center of the local neighbourhood
	 * of the local polynomial fit function
	 * @param sizeX x-dimension of the image
	 * @param sizeY y-dimension of the image
	 * @param sizeZ z-dimension of the image
	 * @param iImage the input gray scale image
	 * @param m_dx shift in x-direction
	 * @param m_dy shift in y-direction
	 * @param m_dz shift in z-direction
	 * @param iBackgroundFillArray if <b>null</b> the average value over the boundary is used as background fill
	 *        if not: array of size 1 containing the background fill value
	 *        of the translated image.
	 * @param funcLocal the local function for resampling
	 * @return returns the translated image
	 */
	public static float[] translate(int sizeX, int sizeY, int sizeZ, 
									  float[] iImage,
									  double m_dx, double m_dy, double m_dz,
									  float[] iBackgroundFillArray,
									  xPolyfit3Df funcLocal)
	{
		// compute an average gray value of the edge (for the fill value)
		if (iBackgroundFillArray == null)
		{
			// The fill is the mean over the six boundary faces, two per axis pair. Pixels on cube
			// edges and corners fall on more than one face and are counted once per face, which
			// matches the divisor.
			iBackgroundFillArray = new float[1];
			iBackgroundFillArray[0] = 0f;
			
			// average intensity over the edge
			for (int i = 0; i < sizeX; i++)
			{
				for (int j = 0; j < sizeY; j++)
				{
					iBackgroundFillArray[0] += iImage[i + j * sizeX];
				}
			}
			for (int i = 0; i < sizeX; i++)
			{
				for (int j = 0; j < sizeY; j++)
				{
					iBackgroundFillArray[0] += iImage[i + j * sizeX + (sizeZ-1) * sizeX * sizeY];
				}
			}
			for (int i = 0; i < sizeX; i++)
			{
				for (int j = 0; j < sizeZ; j++)
				{
					iBackgroundFillArray[0] += iImage[i + j * sizeX * sizeY];
				}
			}
			for (int i = 0; i < sizeX; i++)
			{
				for (int j = 0; j < sizeZ; j++)
				{
					iBackgroundFillArray[0] += iImage[i + (sizeY-1) * sizeX + j * sizeX * sizeY];
				}
			}
			for (int i = 0; i < sizeY; i++)
			{
				for (int j = 0; j < sizeZ; j++)
				{
					iBackgroundFillArray[0] += iImage[0 + i * sizeX + j * sizeX * sizeY];
				}
			}
			for (int i = 0; i < sizeY; i++)
			{
				for (int j = 0; j < sizeZ; j++)
				{
					iBackgroundFillArray[0] += iImage[(sizeX - 1) + i * sizeX + j * sizeX * sizeY];
				}
			}
			// The divisor equals the number of samples summed. Example: for 4 x 3 x 2 it is 2*12 +
			// 2*8 + 2*6 = 52.
			iBackgroundFillArray[0] /= 2 * sizeX * sizeY +
									   2 * sizeX * sizeZ +
									   2 * sizeY * sizeZ;
		}

		// compute an output image
		float[] oImage = new float[sizeX * sizeY * sizeZ];
		if (iBackgroundFillArray != null && iBackgroundFillArray.length > 0)
		{
			for (int k = 0; k < sizeZ; k++)
			{
				for (int i = 0; i < sizeY; i++)
				{
					for (int j = 0; j < sizeX; j++)
					{
						// position of the pixel out of the range of the referenced image
						if (	(0 > Math.round((double)j - m_dx)) || (Math.round((double)j - m_dx) >= sizeX) ||
								(0 > Math.round((double)i - m_dy)) || (Math.round((double)i - m_dy) >= sizeY) ||
								(0 > Math.round((double)k - m_dz)) || (Math.round((double)k - m_dz) >= sizeZ))
						{
							// fill the area beyond the range of the referenced image with a background color
							oImage[j + i * sizeX + k * sizeX * sizeY] = iBackgroundFillArray[0];
						} else
						{
							// sizeX and sizeY give the fit the row and plane strides.
							oImage[j + i * sizeX + k * sizeX * sizeY] = funcLocal.funcVal(iImage, sizeX, sizeY,
									(double)j - m_dx, (double)i - m_dy, (double)k - m_dz);
						}
					}
				}
			}
		} else
		{
			for (int k = 0; k < sizeZ; k++)
			{
				for (int i = 0; i < sizeY; i++)
				{
					for (int j = 0; j < sizeX; j++)
					{
						oImage[j + i * sizeX + k * sizeX * sizeY] = funcLocal.funcVal(iImage, sizeX, sizeY,
								(double)j - m_dx, (double)i - m_dy, (double)k - m_dz);
					}
				}
			}
		}
		return oImage;
	}
	

	// creates a 256 x 256 test image with the given pattern (0 or 1)
	public static int[] xMakeTestImage(int pattern)
	{
		// The test image is a fixed 256 x 256 size, and every pixel not set below stays 0.
		int sizeX = 256, sizeY = 256;
		int[] img = new int[sizeX * sizeY];
		
		// Any pattern value other than 0 or 1 returns an all-zero image.
		if (pattern == 0)
		{
			// Pattern 0: a horizontal line one pixel high in row 80, columns 70 to 179, and a
			// short 4-pixel segment in row 160, columns 120 to 123.
			for (int i = 80; i < 80 + 1; i++)
			{
				for (int j = 70; j < 70 + 110; j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 160; i < 160 + 1; i++)
			{
				for (int j = 120; j < 120 + 4; j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
		} else
		if (pattern == 1)
		{
			// Pattern 1 draws groups of bars that grow in thickness from 1 to 10 pixels, spaced 23
			// pixels apart.
			int space = 23;
			int start = 30;
			// Horizontal bars span 64 columns from column 30; bar n starts at row 23 * n and is n
			// pixels thick, so the last one covers rows 230 to 239.
			for (int j = start; j < start + sizeX/4; j++)
			{
				for (int i = 1*space; i < 1*space + (1+0); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 2*space; i < 2*space + (1+1); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 3*space; i < 3*space + (1+2); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 4*space; i < 4*space + (1+3); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 5*space; i < 5*space + (1+4); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 6*space; i < 6*space + (1+5); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 7*space; i < 7*space + (1+6); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 8*space; i < 8*space + (1+7); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 9*space; i < 9*space + (1+8); i++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int i = 10*space; i < 10*space + (1+9); i++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			// Vertical bars 64 rows long start at row 11 (23 / 2), with three bands placed sizeY/3
			// = 85 rows apart. The lowest band reaches row 11 + 63 + 170 = 244, still inside the
			// image.
			for (int i = space/2; i < space/2 + sizeY/4; i++)
			{
				for (int j = start + sizeX/4 + 1*space; j < start + sizeX/4 + 1*space + (1+0); j++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int j = start + sizeX/4 + 2*space; j < start + sizeX/4 + 2*space + (1+1); j++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int j = start + sizeX/4 + 3*space; j < start + sizeX/4 + 3*space + (1+2); j++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int j = start + sizeX/4 + 4*space; j < start + sizeX/4 + 4*space + (1+3); j++)
				{
					img[j + i * sizeX] = 255;
				}
				for (int j = start + sizeX/4 + 1*space; j < start + sizeX/4 + 1*space + (1+4); j++)
				{
					img[j + (i + 1 * sizeY/3) * sizeX] = 255;
				}
				// 3 * space / 2 is integer division: 69 / 2 = 34.
				for (int j = start + sizeX/4 + 1*space + 3*space/2; j < start + sizeX/4 + 1*space + 3*space/2 + (1+5); j++)
				{
					img[j + (i + 1 * sizeY/3) * sizeX] = 255;
				}
				for (int j = start + sizeX/4 + 1*space + 2*(3*space/2); j < start + sizeX/4 + 1*space + 2*(3*space/2) + (1+6); j++)
				{
					img[j + (i + 1 * sizeY/3) * sizeX] = 255;
				}
				for (int j = start + sizeX/4 + 1*space; j < start + sizeX/4 + 1*space + (1+7); j++)
				{
					img[j + (i + 2 * sizeY/3) * sizeX] = 255;
				}
				for (int j = start + sizeX/4 + 1*space + 3*space/2; j < start + sizeX/4 + 1*space + 3*space/2 + (1+8); j++)
				{
					img[j + (i + 2 * sizeY/3) * sizeX] = 255;
				}
				for (int j = start + sizeX/4 + 1*space + 2*(3*space/2); j < start + sizeX/4 + 1*space + 2*(3*space/2) + (1+9); j++)
				{
					img[j + (i + 2 * sizeY/3) * sizeX] = 255;
				}
			}
			// Squares n x n for n = 1 to 10 at column 222 (30 + 192), each at row 23 * n. The
			// largest covers columns 222 to 231 and rows 230 to 239.
			for (int i = 1*space; i < 1*space + (1+0); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+0); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 2*space; i < 2*space + (1+1); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+1); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 3*space; i < 3*space + (1+2); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+2); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 4*space; i < 4*space + (1+3); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+3); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 5*space; i < 5*space + (1+4); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+4); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 6*space; i < 6*space + (1+5); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+5); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 7*space; i < 7*space + (1+6); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+6); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 8*space; i < 8*space + (1+7); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+7); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 9*space; i < 9*space + (1+8); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+8); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
			for (int i = 10*space; i < 10*space + (1+9); i++)
			{
				for (int j = start + 3 * sizeX/4; j < start + 3 * sizeX/4 + (1+9); j++)
				{
					img[j + i * sizeX] = 255;
				}
			}
		}
		
		return img;
	}
}
