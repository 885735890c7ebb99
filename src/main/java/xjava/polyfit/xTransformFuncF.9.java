package xjava.polyfit;
import java.io.PrintStream;

import xjava.display.xDisplay;
import xjava.gauss.xGauss;

/** This class was designed to transform the given vector or matrix 
 * information. The input data and output results are always defined 
 * as vector or matrix by one dimensional float arrays, respectively.
 * */
public class xTransformFuncF {
	/** Default stream for printing confirmation messages */
	public static PrintStream ps = System.out;

	/**
	 * Calculates the gradient of the given input vector.
	 * 0.0..size-1.0 are all discrete coordinates inside the valid data range.
	 * @param size dimension of the input vector/data matrix
	 * @param data vector data array
	 * @param fit settings for the polynomial fit
	 * @return unit defined array[0...size-1] equivalent to the size of the input array
	 */
	public static float[] gradient(int size, final float [] data, xPolyfit1Df fit) {
		if(data==null) throw new IllegalArgumentException("data is null");
		float[] ret = new float[size];
		//vector: y=f(x)	
		for(int i=0; i<size; i++) {
			//valid range for x-shifts: [0...size-1]
			int startPnt = Math.round(i) - fit.anzpnt / 2; 
			//left limit
			if(startPnt < 0) startPnt = 0;
			//right limit, then apply the polynomial fit of the expected order
			if(startPnt + fit.anzpnt > size) startPnt = size - fit.anzpnt;
			fit.polyfit1d(data, startPnt);
			//gradient for significant dimension only the first/horizontal direction
			xPolyfit1Df diffx = fit.derivX();
			// The offset is measured from the centre of the derivative's window. Away from the
			// borders this is zero. When the window is clamped it is not. Example: size 10 and
			// anzpnt 5 give i=9 a startPnt of 7, which is clamped to 5. The window then covers
			// 5..9, and the sample sits off-centre.
			ret[i] = diffx.funcVal(i-startPnt-(diffx.anzpnt/2));
		} //for i<size
		//return result
		return ret;
	}
		
	/**
	 * Calculates the gradient of the given input matrix.
	 * 0.0..size-1.0 are all discrete coordinates inside the valid data range.
	 * The gradient vector is calculated row based. Since the values of a vector
	 * must be given for the gradient calculation, the input dimension must be bigger
	 * than 1.
	 * The extraction of the shift vector information starts at the 0th position,
	 * the horizontal component relates to row [0], the vertical to row [1],
	 * respectively.
	 * Example how to calculate the square of the gradient array:
	 * - Matlab code: diffx.^2 + diffy.^2;
	 * - Java code: for(int i=0; i<grad[0].length; i++) 
	 * grad[0][i] * grad[0][i]  +  grad[1][i] * grad[1][i];
	 * @param width specifies the dimensions of the input/gradient matrices
	 * @param height height of the rectangular matrix
	 * @param data vector or linearized matrix data array (requires more than 1 element)
	 * @param fit settings for the polynomial fit
	 * @return float [2] [width * heights] array with the calculated vector components
	 */
	public static float[][] gradient(int width, int height, float[] data, xPolyfit2Df fit) {
		if(data==null) throw new IllegalArgumentException("data is null");
		if(data.length<2) throw new IllegalArgumentException("input vector dimension must be greater than 1");
		float[][] ret = new float[2][width * height];
		// calculate the gradients in y...
		for(int y=0; y<height; y++) {
			  // ...and in x direction (rectangular Matrix)
		     for(int x=0; x<width; x++) {
		    	   //valid range for x-/y-shifts: [0...wdt-1]
		          int wdt = fit.anzpnt;
					 int side = fit.anzpnt/2;
					 // nxp is the centre of the fit window, clamped to [side, width-wdt+side].
					 // This keeps the window inside the row. Example: width 10 and wdt 3 give side
					 // 1, so nxp stays within 1..8.
					 int nxp = Math.round(x); if(nxp < side) nxp = side;
					 if(nxp > width-wdt+side) nxp= width-wdt+side;
					 int nyp = Math.round(y); if(nyp < side) nyp = side;
					 // The row count used here is data.length/width, not the height parameter. The
					 // clamp therefore follows the actual array size.
					 if(nyp > data.length/width-wdt+side) nyp = data.length/width-wdt+side;
					 //linearized startposition: round down to integer position
		          int istart = (nxp - side) + (nyp - side) * width;
		          fit.polyfit2d(data, istart, width);
		          //horizontal gradient (row 0 of the matrix)
		          xPolyfit2Df diffx = fit.derivX();
		          // x-nxp is the pixel's offset from the window centre. It is zero inside the
		          // image and nonzero only where the centre was clamped at a border.
		          ret[0][x + y * width] = diffx.funcVal(x-nxp, y-nyp);
		          //vertical gradient (row 1 of the matrix)
		          xPolyfit2Df diffy = fit.derivY();
		          ret[1][x + y * width] = diffy.funcVal(x-nxp, y-nyp);
		      } //for<width		
		} //for<height
		//return result
		return ret;
	}
	
	/**
	 * Calculates the gradient of the given input image cube.
	 * 0.0..size-1.0 are all discrete coordinates inside the valid data range.
	 * The gradient vector is calculated row based. Since the values of a vector
	 * must be given for the gradient calculation, the input dimension must be bigger
	 * than 1.
	 * The extraction of the shift vector information starts at the 0th position,
	 * the horizontal component relates to row [0], the vertical to row [1],
	 * the depth to row [2], respectively.
	 * Example how to calculate the square of the gradient array:
	 * - Matlab code: diffx.^2 + diffy.^2;
	 * - Java code: for(int i=0; i<grad[0].length; i++) 
	 * grad[0][i] * grad[0][i]  +  grad[1][i] * grad[1][i]  +  grad[2][i] * grad[2][i]  ;
	 * @param width specifies the dimensions of the input/gradient matrices
	 * @param height height of the rectangular matrix
	 * @param depth defines the number of planes of the input matrix cube
	 * @param data vector or linearized matrix data array (requires more than 1 element)
	 * @param fit settings for the polynomial fit
	 * @return float [3] [width * heights * depth] array with the calculated vector components
	 */
	public static float[][] gradient(int width, int height, int depth, float[] data, xPolyfit3Df fit) {
		if(data==null) throw new IllegalArgumentException("data is null");
		if(data.length<2) throw new IllegalArgumentException("input vector dimension must be greater than 1");
		float[][] ret = new float[3][width * height * depth];
		//calculate the gradients in z...
		for(int z=0; z<depth; z++) {
			// ...in y...
			for(int y=0; y<height; y++) {
				  //...and in x direction for each rectangular matrix
			     for(int x=0; x<width; x++) {
		          int startx = Math.round(x)-fit.anzpnt/2; 
		          if(startx < 0) startx = 0;
		          if( (startx + fit.anzpnt) > width) startx = width - fit.anzpnt;
		          int starty = Math.round(y)-fit.anzpnt/2; 
		          if(starty < 0) starty = 0;
		          if( (starty + fit.anzpnt) > height) starty = height - fit.anzpnt;
		          int startz = Math.round(z)-fit.anzpnt/2; 
		          if(startz < 0) startz = 0;
		          // The plane count used for the clamp is derived from data.length/(width*height),
		          // not from depth.
		          if( (startz + fit.anzpnt) > data.length/(width * height)) 
		        	  					            startz = data.length/(width * height) - fit.anzpnt;
		          //linearized startposition
		          int istart = startx+starty*width+startz*width*height;
		          fit.polyfit3d(data, istart, width, height);
		          //horizontal gradient (row 0 of the structured vector data)
		          xPolyfit3Df diffx=fit.derivX();
		          int pos = x+y*width+z*width*height;
		          // The fit's derivative is evaluated at the pixel's position relative to the
		          // centre of the derivative window. Each component uses its own derivative's
		          // anzpnt.
		          ret[0][pos] = diffx.funcVal(x - startx - diffx.anzpnt/2, 
		        		                            y - starty - diffx.anzpnt/2, 
		        		                            z - startz - diffx.anzpnt/2);
		          //vertical gradient (row 1 of the structured vector data)
		          xPolyfit3Df diffy = fit.derivY();
		          ret[1][pos] = diffy.funcVal(x - startx - diffy.anzpnt/2, 
		        		                            y - starty - diffy.anzpnt/2, 
		        		                            z - startz - diffy.anzpnt/2);
		          //depth gradient (row 2 of the structured vector data)
		          xPolyfit3Df diffz = fit.derivZ();
		          ret[2][pos] = diffz.funcVal(x - startx - diffz.anzpnt/2, 
		        		                            y - starty - diffz.anzpnt/2, 
		        		                            z - startz- diffz.anzpnt/2);
		      } //for<width		
		   } //for<height
		} //for<depth
		//return result
		return ret;
	}
	
	/**
	 * Calculates the second derivative of the input.
	 * 0.0..size-1.0 are all discrete coordinates inside the valid data range.
	 * @param size dimension of the input vector/data matrix
	 * @param data vector data array
	 * @param fit settings for the polynomial fit
	 * @return unit defined array[0...size-1] equivalent to the size of the input array
	 */
	public static float[] gradient2(int size, final float [] data, xPolyfit1Df fit) {
		if(data==null) throw new IllegalArgumentException("data is null");
		float[] ret = new float[size];
		//vector: y=f(x)	
		for(int i=0; i<size; i++) {
			//valid range for x-shifts: [0...size-1]
			int startPnt = Math.round(i) - fit.anzpnt / 2; 
			//left limit
			if(startPnt < 0) startPnt = 0;
			//right limit, then apply the polynomial fit of the expected order
			if(startPnt + fit.anzpnt > size) startPnt = size - fit.anzpnt;
			fit.polyfit1d(data, startPnt);
			//second derivative for significant dimension only the first/horizontal direction
			xPolyfit1Df diffx = fit.derivX().derivX();
			ret[i] = diffx.funcVal(i-startPnt-diffx.anzpnt/2);
		} //for i<size
		return ret;
	}
	
	/**
	 * Calculates the second derivative of the input.
	 * 0.0..size-1.0 are all discrete coordinates inside the valid data range.
	 * The second derivative (Lapalace) of the vector calculated. 
	 * Since the values of a vector must be given 
	 * for the calculation, the input dimension must be bigger than 1.
	 * The extraction of the shift vector information starts at the 0th position,
	 * the horizontal component relates to the 0 row, the vertical to the 1 row,
	 * respectively.
	 * Example how to calculate the square of the gradient array:
	 * - Matlab code: diffx.^2 + diffy.^2;
	 * - Java code: sqrt(grad[0][i] * grad[0][i]  +  grad[1][i] * grad[1][i]);
	 * @param width specifies the dimensions of the input/gradient matrices
	 * @param height height of the rectangular matrix
	 * @param data vector or linearized matrix data array (requires more than 1 element)
	 * @param fit settings for the polynomial fit
	 * @return float [2] [width * heights] array with the calculated vector components
	 */
	public static float[][] gradient2(int width, int height, float [] data, xPolyfit2Df fit) {
		if(data==null) throw new IllegalArgumentException("data is null");
		if(data.length<2) throw new IllegalArgumentException("input vector dimension must be greater than 1");
		float[][] ret = new float[2][width * height];
		//calculate the gradients in y...
		for(int y=0; y<height; y++) {
			  // ...and in x direction
		     for(int x=0; x<width; x++) {
		    	  //valid range for x-/y-shifts: [0...wdt-1]
		          int startx = Math.round(x)-fit.anzpnt/2; 
		          if(startx < 0) startx = 0;
		          if( (startx + fit.anzpnt) > width) startx = width - fit.anzpnt;
		          int starty = Math.round(y)-fit.anzpnt/2; 
		          if(starty < 0) starty = 0;
		          // As in the first-order version, the row limit comes from data.length/width
		          // rather than height.
		          if( (starty + fit.anzpnt) > data.length/width) starty = data.length/width - fit.anzpnt;
		          //linearized startposition (round to integer position)
		          int istart = startx+starty*width;
		          fit.polyfit2d(data, istart, width);
		          //horizontal gradient (row 0 of the matrix)
		          xPolyfit2Df diffx = fit.derivX().derivX();
		          ret[0][x + y * width] = diffx.funcVal(x-startx-diffx.anzpnt/2, y-starty-diffx.anzpnt/2);
		          //vertical gradient (row 1 of the matrix)
		          xPolyfit2Df diffy = fit.derivY().derivY();
		          ret[1][x + y * width] = diffy.funcVal(x-startx-diffy.anzpnt/2, y-starty-diffy.anzpnt/2);
		      } //for<width		
		} //for<height
		return ret;
	}

	/**
	 * Calculates the second derivatives in the horizontal, vertical and depth dimension
	 * of the input cube (3D). The z dimension is defined by arrays behind each other.
	 * @param width width of each plane
	 * @param height height of each plane
	 * @param depth number of planes
	 * @param data linearized cube data array (requires more than 1 element)
	 * @param fit settings for the polynomial fit
	 * @return float [3] [width * heights * depth] float value array
	 */
	public static float[][] gradient2(int width, int height, int depth, float[] data, xPolyfit3Df fit) {
		if(data==null) throw new IllegalArgumentException("data is null");
		if(data.length<2) throw new IllegalArgumentException("input vector dimension must be greater than 1");
		float[][] ret = new float[3][width * height * depth];
		//calculate the gradients in z...
		for(int z=0; z<depth; z++) {
			// ...in y ...
			for(int y=0; y<height; y++) {
				//... in x direction
			   for(int x=0; x<width; x++) {
			      //valid range for x-/y-shifts: [0...wdt-1]
			      int startx = Math.round(x)-fit.anzpnt/2; 
			      if(startx < 0) startx = 0;
			      if( (startx + fit.anzpnt) > width) startx = width - fit.anzpnt;
			      int starty = Math.round(y)-fit.anzpnt/2; 
			      if(starty < 0) starty = 0;
			      if( (starty + fit.anzpnt) > height) starty = height - fit.anzpnt;
			      int startz = Math.round(z)-fit.anzpnt/2; 
			      if(startz < 0) startz = 0;
			      // The plane limit is computed from the data length, not from depth.
			      if( (startz + fit.anzpnt) > (data.length/(width*height)) ) startz = (data.length/(width*height)) - fit.anzpnt;
			      //linearized startposition (round to integer position)
			      int istart = startx + starty * width + startz * width * height;
			      fit.polyfit3d(data, istart, width, height);
			      //horizontal gradient (row 0 of the matrix)
			      xPolyfit3Df diffx = fit.derivX().derivX();
			      int pos = x + y * width + z * width * height;
			      ret[0][pos] = diffx.funcVal(x-startx-diffx.anzpnt/2, y-starty-diffx.anzpnt/2, z-startz-diffx.anzpnt/2);
			      //vertical gradient (row 1 of the matrix)
			      xPolyfit3Df diffy = fit.derivY().derivY();
			      ret[1][pos] = diffy.funcVal(x-startx-diffy.anzpnt/2, y-starty-diffy.anzpnt/2, z-startz-diffy.anzpnt/2);
			      //depth gradient (row 2 of the matrix)
			      xPolyfit3Df diffz = fit.derivZ().derivZ();
			      ret[2][pos] = diffz.funcVal(x-startx-diffz.anzpnt/2, y-starty-diffz.anzpnt/2, z-startz-diffz.anzpnt/2);
			} //for<width		
		} //for<height
	 } //for<depth
	 return ret;
	}

	/** Maximizes the input image for reducing the energy by morphing. Therefore
	 * the bright pixels are spread into  the surrounding area. The grid allows 
	 * comparing the original input image with the morphed result.
	 * @param width dimensions of the input image
	 * @param height dimensions of the input image
	 * @param data input image representation
	 * @param sigma size for the Gaussian filer
	 * @param gain gain of the morph shift
	 * @param threshold value for enabling morphing of the spread (NaN disables the check)
	 * @param gridStep defines the displayed grid size
	 * @param altShift alternative mode (use true for shift calculations)
	 * @param display display intermediate images
	 * @param verbose report about the computing process
	 * @return max. spread float[width*height] array
	 */
	public static float[] stretchMorph(int width, int height, float[] data, float sigma, float gain, float threshold, int gridStep, 
			                                               boolean altShift, boolean display, boolean verbose) {
		if(data==null) throw new IllegalArgumentException("data is null");
		if(data.length<2) throw new IllegalArgumentException("input vector dimension must be greater than 1");
		// gradient calculation
		float[] gradX;
		float[] gradY;
		float maxGrad;
		float[] gaussSrc;
		
		if(verbose) ps.println("stretchMorph: Gauss filtering");
		// The mask spans about four sigma plus the centre sample. Example: sigma 2 gives a mask
		// size of 9.
		int maskSize = (int)(4.0f*sigma+1);
		gaussSrc = xGauss.gauss2D(data, width, height, sigma, sigma, (int)maskSize, (int)maskSize);
		//View the result
		if(display) xDisplay.DispIma(width, height, 4*width, 4*height, gaussSrc, "gauss", true, 2);

		//get 2D gradient of the Gauss filtered image
		if(verbose) ps.println("stretchMorph: 2D gradient of Gauss filtered image");
		gradX = new float[width*height];
		gradY = new float[width*height];
		xPolyfit2Df fit = new xPolyfit2Df(3,3,false);
		for(int y=0; y<height; y++) {
			for(int x=0; x<width; x++) {
				//check for locations closer to the border and dislocate the fit.
				int nxp = fit.anzpnt; 
				int np2 = fit.anzpnt / 2;
				// istart and iystart are the clamped window centres, as in
				// gradient(width,height,...). The fit start is the centre minus np2 in each
				// direction.
				int istart = Math.round(x); if(istart < np2) istart = np2;
				if(istart > width-nxp+np2) istart = width-nxp+np2;
				int iystart = Math.round(y); if(iystart < np2) iystart = np2;
				// The row count here comes from the filtered image's length divided by width.
				if(iystart > gaussSrc.length/width-nxp+np2) iystart = gaussSrc.length/width-nxp+np2;
				fit.polyfit2d(gaussSrc, istart-np2 + (iystart-np2) * width, width);
				gradX[x + y*width] = fit.derivX().funcVal(x-istart, y-iystart);
				gradY[x + y*width] = fit.derivY().funcVal(x-istart, y-iystart);
			}
		}
		if(display) xDisplay.DispIma(width, height, 4*width, 4*height, gradX, "gradX", true, 2);
		if(display) xDisplay.DispIma(width, height, 4*width, 4*height, gradY, "gradY", true, 2);

		//find the maximum gradient for the normalization
		if(verbose) ps.println("stretchMorph: normalize gradients");
		// Starting at -Float.MAX_VALUE lets the first gradient value always replace the initial
		// maximum. The maximum is taken over signed values of both components, not over
		// magnitudes.
		maxGrad = -Float.MAX_VALUE;
		for(int y=0; y<height; y++) {
			for(int x=0; x<width; x++) {
				maxGrad = (gradX[x + y*width] > maxGrad) ? gradX[x + y*width] :maxGrad;
				maxGrad = (gradY[x + y*width] > maxGrad) ? gradY[x + y*width] :maxGrad;
			}
		}
		
		// calculate data versions maximized in the shifted domain. This looks up the maximum 
		// inside the square shift radius for each target position in the matrix:
		// calculate required size
		int maxShiftVectorValue = 0;
		float[][] shiftedShiftMaxVector = (float[][])null;
		if(altShift) {
			if(verbose) ps.println("stretchMorph: create data versions maximized in the shifted domain");
			// One maximized version of the data is built per whole shift radius up to
			// ceil(sigma/2). Example: sigma 3 gives 2 versions, one for radius 1 and one for
			// radius 2.
			maxShiftVectorValue = (int)Math.ceil(sigma/2.0f);
			//one maximized data version per shift radius
			shiftedShiftMaxVector = new float[maxShiftVectorValue][width*height];
			//create maximum version of the data
			for(int y=0; y<height; y++) {
				for(int x=0; x<width; x++) {
					for(int shiftVec=1; shiftVec<maxShiftVectorValue+1; shiftVec++) {
						float mx = data[x  + y*width];  
						// The square spans -shiftVec to shiftVec-1 in each direction. Example:
						// radius 1 covers offsets -1 and 0. The pixel's own value seeds the
						// maximum, so a result is never below the original.
						for(int sy=-shiftVec; sy<shiftVec; sy++)
							for(int sx=-shiftVec; sx<shiftVec; sx++) {
								// Neighbours outside the image are skipped rather than padded.
								if(0 <= x+sx && x+sx < width && 0<=y+sy && y+sy < height) {
									mx = (data[x+sx + (y+sy)*width] > mx) ? data[x+sx + (y+sy)*width] : mx;
								}
						} //for cols and rows inside the square shift vector radius
						//store
						shiftedShiftMaxVector[shiftVec-1][x + y*width] = mx;
					} //for shift
				}
			} //image max
		}

		float [] grid = null;
		if(gridStep>0) {
			//create grid structure for the given gridStep in x and y
			if(verbose) ps.println("stretchMorph: grid image");
			grid = new float[width*height];
			//vertical direction
			for(int y=0; y<height; y++) {
				// Vertical grid lines are drawn at every column that is a multiple of gridStep,
				// starting at column 0.
				for(int x=0; x<width; x+=gridStep) {
					grid[x + y*width] = 255.0f;
				}
			}
			//horizontal direction: draw lines
			for(int y=0; y<height; y+=gridStep) {
				for(int x=0; x<width; x++) {
					grid[x + y*width] = 255.0f;
				}
			}
			if(display) xDisplay.DispIma(width, height, 4*width, 4*height, grid, "grid", true, 2);
		} //grid

		//create shift flow fields and distort the original image vectors
		if(verbose) ps.println("stretchMorph: spread");
		// The interpolating fit uses the same window size as the gradient fit.
		xPolyfit2Df dispImaFit = new xPolyfit2Df(fit.anzpnt,fit.anzpnt,false);
		//morphed output image
		float[] dispIma = new float[width*height];
		for(int y=0;y<height; y++) {
			for(int x=0; x<width; x++) {
				// displace
				//normalization of the morph vector, gain for morphing
				gradX[x+y*width] = gain*sigma*gradX[x+y*width]/maxGrad;
				gradY[x+y*width] = gain*sigma*gradY[x+y*width]/maxGrad;
				// correct the actual position of the gradient-morphed target pixel:
				float xSrc = x + gradX[x+y*width];
				float ySrc = y + gradY[x+y*width];
				//check if position valid
				if((0 <= Math.round(xSrc)) && (Math.round(xSrc) < width) && 
						(0 <= Math.round(ySrc)) && (Math.round(ySrc) < height) && 
						(Double.isNaN(threshold) || dispImaFit.funcVal(data, width, xSrc, ySrc)>threshold) ) {
					// The grid takes precedence. When gridStep is positive, the altShift mode is
					// not used for the output, even though its data versions were built.
					if(gridStep>0) {
						dispIma[x+y*width] = dispImaFit.funcVal(grid, width, xSrc, ySrc);					
					} else if(altShift) {
						//displace with shifted shift vector
						int iShiftValue = (int)Math.sqrt(
								Math.pow(gradX[x+y*width], 2.0) + 
								Math.pow(gradY[x+y*width], 2.0));
						// The radius is capped at the largest prepared version. A radius of 0
						// falls back to sampling the unmaximized data.
						int shiftVec = (iShiftValue<maxShiftVectorValue)?iShiftValue:maxShiftVectorValue;
						if(shiftVec>=1) {
							dispIma[x+y*width] = dispImaFit.funcVal(shiftedShiftMaxVector[shiftVec-1], width, xSrc, ySrc);
						} else {
							dispIma[x+y*width] = dispImaFit.funcVal(data, width, xSrc, ySrc);
						}
					} else {
						//2D interpolation
						dispIma[x+y*width] = dispImaFit.funcVal(data, width, xSrc, ySrc);
					}
				} else {
					// if outside/near correct filling for non interpolateable areas
					if(gridStep>0) {
						// Pixels whose source falls outside the image, or fails the threshold,
						// keep their undisplaced grid or data value.
						dispIma[x+y*width] = grid[x + y*width];					
					} else {
						dispIma[x+y*width] = data[x+y*width];
					}
				}
			}
		}
		
		return dispIma;
	}
	
} //xTransformFuncF
