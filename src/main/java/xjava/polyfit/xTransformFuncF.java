package xjava.polyfit;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.matrix.xMatrix;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;
import java.awt.Color;
import xjava.math.xMath;
import xjava.utilities.xSort;
import xjava.gauss.xGauss;

public class xTransformFuncF {

	public final static int DEBUG = 0;
	public static PrintStream ps = System.out;

	public static void main(String[] argv) {
		// The start time is stored negated so that adding the current time at the end yields the
		// elapsed milliseconds.
		long startTime = -System.currentTimeMillis();
		// define some defaults
		String inputPath = null;
		String outputPath = null;
		String preamble = "x";
		double tx = 0.0, ty = 0.0, tz = 0.0;
		double rx = 0.0, ry = 0.0, rz = 0.0;
		double sx = 0.0, sy = 0.0, sz = 0.0;
		sx = 1.0;
		sy = 1.0;
		sz = 1.0;
		String operations = null;
		double[] center = null;
		boolean inverse = false;
		xMatrix matrix = null;
		int resizeX = 0, resizeY = 0, resizeZ = 0;
		int sampleCount = 3;
		int degree = 3;
		boolean constrain = false;
		boolean cart2polFlag = false;
		boolean pol2cartFlag = false;
		boolean cart2sphFlag = false;
		boolean sph2cartFlag = false;
		boolean display = false;
		boolean verbose = false;

		// With no arguments, "-u" is passed so xArgs shows the usage text. inputPath then stays
		// null and the program exits below.
		if (argv.length == 0) argv = new String[]{"-u"};
		Object[] options = xArgs.getArgs(argv, "xjava.polyfit.xTransformFuncF",
				"Read image file(s) in 2D or 3D and execute some of the following 2D or 3D transforms:\n\n- translation\n- rotation\n- scaling\n- matrix multiplication\n- resampling\n- polar / cylindical to and from cartesian coordinates\n- spherical to and from cartesian coordinates\n\nWrite the result to tiff.  A stack of images is processed in 3D, a single image in 2D.",
				new xArgs()
				.put("-i  <inputPath>", 's', "Input path for image(s).  (Default: "+ inputPath + ")")
				.put("-o  <outputPath>", 's', "Output path for image(s).  (Default: "+ outputPath + ")")
				.put("-p  <preamble>", 's', "Preamble for new image(s).  (Default: "+ preamble + ")")
				.put("-t  <tx ty [tz]>", 'd', "Translation.  (Default: "+ tx +", "+ ty +", "+ tz + ")", 0)
				.put("-r  <[rx ry] rz>", 'd', "Rotation (degrees).  (Default: "+ rx +", "+ ry +", "+ rz +")", 0)
				.put("-s  <sx sy [sz]>", 'd', "Scaling.  (Default: "+ sx +", "+ sy +", "+ sz +")", 0)
				.put("-x  <operations...>", 's', "Operations: string containing translation ('t'), rotation ('r') and / or scaling ('s') operations.  The center point (for rotations and scaling) might be changed at any time by the option 'p'.  Each operation is followed by its comma separated translation, rotation or scaling values.  Thus, an operation\n\n\"t10,-20r30\"\n\ndefines a translation by (10, -20) followed by a rotation by 30 in degrees in 2D around the original center point.  Or\n\n\"s0.5,0.8,1.5p0,0,0r-10,20,30t11-22,33\"\n\ndefines a scaling by (0.5, 0.8, 1.5) followed by a rotation by (-10, 20, 30) in degrees around (0, 0, 0), followd by a translation by (11, -22, 33) in 3D.  (Default: "+ operations +")")
				.put("-z  <p0x p0y [p0z]>", 'd', "Center coordinates.  If null, the geometric image center is being used.  (Default: "+ center + ")", 0)
				.put("-b", 'b', "Inverse?  (Default: '"+ inverse +"')")
				.put("-m  <m0 m1 m2 m3...>", 'd', "Matrix multiplication.  (Default: "+ matrix + ")", 0)
				.put("-n  <nmx nmy [nmz]>", 'i', "Resample image to other pixel size.  (Default: "+ resizeX +", "+ resizeY +", "+ resizeZ + ")", 0)
				.put("-ss  <anzpnt>", 'i', "Array size for resampling polynom fit.  (Default: "+ sampleCount + ")")
				.put("-sd  <anzkoeff>", 'i', "Polynom degree for resampling polynom fit.  (Default: "+ degree + ")")
				.put("-sg", 'b', "For resampling polynom fit, constrict polynom degree to 'anzkoeffT' switch.  (Default: "+ constrain + ")")
				.put("-ccp", 'b', "Convert from cartesian to polar (2D) or cylindrical (3D) coordinates.  (Default: '"+ cart2polFlag + "')")
				.put("-cpc", 'b', "Convert from polar (2D) or cylindrical (3D) to cartesian coordinates.  (Default: '"+ pol2cartFlag + "')")
				.put("-ccs", 'b', "Convert from cartesian to spherical (3D) coordinates.  (Default: '"+ cart2sphFlag + "')")
				.put("-csc", 'b', "Convert from spherical to cartesian (3D) coordinates.  (Default: '"+ sph2cartFlag + "')")
				.put("-d", 'b', "Display images.  (Default: '"+ display + "')")
				.put("-v", 'b', "Verbose.  (Default: '"+ verbose + "')")
		);
		int argIndex = 0;
		// options holds one entry per put() call in the same order, and argIndex walks through it.
		// Adding, removing or reordering an option above means changing these reads to match.
		if (options[argIndex++] != null) inputPath = ((String)options[argIndex-1]).replace('\\', '/');
		// Without an input path there is nothing to do, so the program ends here after the usage
		// output.
		if (inputPath == null) System.exit(0);
		if (options[argIndex++] != null) outputPath = ((String)options[argIndex-1]).replace('\\', '/');
		if (options[argIndex++] != null) preamble = (String)options[argIndex-1];
		if (options[argIndex++] != null) {
			double[] values = (double[])options[argIndex-1];
			if (values.length > 0) tx = values[0];
			if (values.length > 1) ty = values[1];
			if (values.length > 2) tz = values[2];
		}
		if (options[argIndex++] != null) {
			double[] values = (double[])options[argIndex-1];
			// Rotation is given in degrees and stored in radians, e.g. 90 becomes PI/2 = 1.5708.
			if (values.length > 0) rx = values[0] * Math.PI/180.0;
			if (values.length > 1) ry = values[1] * Math.PI/180.0;
			if (values.length > 2) rz = values[2] * Math.PI/180.0;
		}
		if (options[argIndex++] != null) {
			double[] values = (double[])options[argIndex-1];
			if (values.length > 0) sx = values[0];
			if (values.length > 1) sy = values[1];
			if (values.length > 2) sz = values[2];
		}
		if (options[argIndex++] != null) operations = ((String)options[argIndex-1]).toLowerCase();
		// center for rotations and scaling
		double cx = 0.0, cy = 0.0, cz = 0.0;
		if (options[argIndex++] != null) {
			center = (double[])options[argIndex-1];
			if (center.length > 0) cx = center[0];
			if (center.length > 1) cy = center[1];
			if (center.length > 2) cz = center[2];
		}
		// Boolean options flip their default when present, so the default value decides the
		// meaning.
		if (options[argIndex++] != null) inverse = !inverse;
		if (options[argIndex++] != null) {
			double[] values = (double[])options[argIndex-1];
			// The matrix size follows the number of values: 16 or more gives 4x4, 9 to 15 gives
			// 3x3, 4 to 8 gives 2x2. Fewer than 4 leaves matrix null, so no multiplication is
			// done.
			if (values.length >= 16)
				matrix = new xMatrix(4, 4, values);
			else if (values.length >= 9)
				matrix = new xMatrix(3, 3, values);
			else if (values.length >= 4)
				matrix = new xMatrix(2, 2, values);
		}
		if (options[argIndex++] != null) {
			int[] values = (int[])options[argIndex-1];
			if (values.length > 0) resizeX = values[0];
			if (values.length > 1) resizeY = values[1];
			if (values.length > 2) resizeZ = values[2];
		}
		if (options[argIndex++] != null) sampleCount = (Integer)options[argIndex-1];
		if (options[argIndex++] != null) degree = (Integer)options[argIndex-1];
		if (options[argIndex++] != null) constrain = !constrain;
		if (options[argIndex++] != null) cart2polFlag = !cart2polFlag;
		if (options[argIndex++] != null) pol2cartFlag = !pol2cartFlag;
		if (options[argIndex++] != null) cart2sphFlag = !cart2sphFlag;
		if (options[argIndex++] != null) sph2cartFlag = !sph2cartFlag;
		if (options[argIndex++] != null) display = !display;
		if (options[argIndex++] != null) verbose = !verbose;
		String commandLine = "java xjava.polyfit.xTransformFuncF";
		for (int idx=0; idx < argv.length; ++idx) commandLine += " " + argv[idx];
		if (verbose) System.out.println("Call: " + commandLine);
		if (verbose) System.out.println("Start at " + Calendar.getInstance().getTime());

		// A plain file is handled as one 2D image. A directory is read as a stack and processed in
		// 3D.
		if (new File(inputPath).isDirectory() == false) { // process 2D image
			if (verbose) System.out.println("Process single 2D image...");
			if (verbose) System.out.println("read image");
			Object[] results = xImageVolIO.readImaX(inputPath);
			Object image = results[0];
			int width = ((int[])results[1])[0];
			int height = ((int[])results[1])[1];
			int bitDepth = ((int[])results[2])[0];
			int bands = ((int[])results[2])[1];

			// if no center coordinate was defined ...
			if (center == null || center.length <= 0) cx = (double)width / 2.0;
			// A center component that was not given defaults to half the image size, e.g. width
			// 512 gives cx = 256. Given components are kept.
			if (center == null || center.length <= 1) cy = (double)height / 2.0;

			if (verbose) {
				if (image instanceof int[]) System.out.println("Single int image " + width + " x " + height);
				else if (image instanceof float[]) System.out.println("Single float image " + width + " x " + height);
			}
			if (display) {
				if (bands == 1)
					xDisplay.DispIma(width, height, image, "original image", true, 2);
				else
					xDisplay.DispRgbIma(width, height, (int[])image, "original image", true);
			}

			// memory for polynom fitting coefficients
			xPolyfit2Df poly2 = new xPolyfit2Df(sampleCount, degree, constrain);

			// Only single band images and 3-band RGB are supported. Any other band count throws
			// below.
			if (bands == 1) {
				// The steps run in a fixed order: translate, rotate, scale, operations, matrix,
				// coordinate conversion, resample. Each step works on the previous result, so
				// reordering changes the output.
				if (tx != 0.0 || ty != 0.0) { // do translation if requested
					if (verbose) System.out.println("translate...");
					image = translate(width, height, image, tx, ty, null, poly2);
					if (display) xDisplay.DispIma(width, height, image, "translated image", true, 2);
				}
				if (rx != 0.0 || ry != 0.0) { // do rotation if requested
					if (verbose) System.out.println("rotate..." + rx);
					// Only rx is passed as the 2D rotation angle.
					image = rotate(width, height, image, rx, cx, cy, null, poly2);
					if (display) xDisplay.DispIma(width, height, image, "rotated image", true, 2);
				}
				if (sx != 1.0 || sy != 1.0) { // do scaling if requested
					if (verbose) System.out.println("scale...");
					image = scale(width, height, image, sx, sy, cx, cy, null, poly2);
					if (display) xDisplay.DispIma(width, height, image, "scaled image", true, 2);
				}
				if (operations != null) { // do operation
					// The operation string is turned into one matrix about the origin, which matmul
					// puts at the current center. The -b option asks for its inverse.
					xMatrix opMatrix = xMatrix.calcMatOp(operations, new double[]{0, 0}, inverse, verbose);
					if (verbose) System.out.println("translation, rotation, scaling operations...");
					image = matmul(width, height, image, opMatrix, cx, cy, null, poly2);
					if (display) xDisplay.DispIma(width, height, image, "t, r, s opers.", true, 2);
				}
				if (matrix != null) { // do matrix multiplication
					if (verbose) System.out.println("matrix multiplication...");
					image = matmul(width, height, image, matrix, cx, cy, null, poly2);
					if (display) xDisplay.DispIma(width, height, image, "matrix multipl.", true, 2);
				}
				// if requested to transfer cartesian coordinates into polar coordinates...
				if (cart2polFlag) {
					// For cartesian to polar, the resize values give the output size and are then
					// cleared. This keeps the final resampling step from running a second time.
					// width and height take the new size afterwards.
					int outW = width;
					int outH = height;
					if (resizeX > 0) outW = resizeX;
					if (resizeY > 0) outH = resizeY;
					resizeX = resizeY = 0;
					if (verbose) System.out.println("cartesian to polar...");
					image = cart2pol(width, height, outW, outH, cx, cy, image, null, poly2);
					width = outW;
					height = outH;
					if (display) xDisplay.DispIma(width, height, image, "cartesian to polar", true, 2);
				}
				// if requested to transfer polar coordinates into cartesian coordinates...
				if (pol2cartFlag) {
					int outW = width;
					int outH = height;
					// For polar to cartesian, the current size is the polar input and the resize
					// values set the cartesian output size. The default center is therefore
					// recomputed from the new output size.
					if (resizeX > 0) width = resizeX;
					if (resizeY > 0) height = resizeY;
					resizeX = resizeY = 0;
					// if no center coordinate was defined ...
					if (center == null || center.length <= 0) cx = (double)width / 2.0;
					if (center == null || center.length <= 1) cy = (double)height / 2.0;
					if (verbose) System.out.println("polar to cartesian...");
					image = pol2cart(outW, outH, width, height, cx, cy, image, null, poly2);
					if (display) xDisplay.DispIma(width, height, image, "polar to cartesian", true, 2);
				}
				// The resampling step runs only if no coordinate conversion consumed the resize
				// values. Afterwards the dimensions are the requested ones.
				if (resizeX > 0 || resizeY > 0) { // do resize if requested
					if (verbose) System.out.println("resampling...");
					image = resample(width, height, image, resizeX, resizeY, poly2);
					width = resizeX;
					height = resizeY;
					if (display) xDisplay.DispIma(width, height, image, "resampled image", true, 2);
				}
			}
			else if (bands == 3) { // 24 bit rgb image
				// RGB pixels are packed in one int each, so the RGB variants of every step are
				// used.
				int[] rgb = (int[])image;
				if (tx != 0.0 || ty != 0.0) { // do translation if requested
					if (verbose) System.out.println("translate...");
					rgb = translateRGB(width, height, rgb, tx, ty, null, poly2);
					if (display) xDisplay.DispRgbIma(width, height, rgb, "translated image", true);
				}
				if (rx != 0.0 || ry != 0.0) { // do rotation if requested
					if (verbose) System.out.println("rotate...");
					rgb = rotateRGB(width, height, rgb, rx, cx, cy, null, poly2);
					if (display) xDisplay.DispRgbIma(width, height, rgb, "rotated image", true);
				}
				if (sx != 1.0 || sy != 1.0) { // do scaling if requested
					if (verbose) System.out.println("scale...");
					rgb = scaleRGB(width, height, rgb, sx, sy, cx, cy, null, poly2);
					if (display) xDisplay.DispRgbIma(width, height, rgb, "scaled image", true);
				}
				if (operations != null) { // do operation
					xMatrix opMatrix = xMatrix.calcMatOp(operations, new double[]{0, 0}, inverse, verbose);
					if (verbose) System.out.println("translation, rotation, scaling operations...");
					rgb = matmulRGB(width, height, rgb, opMatrix, cx, cy, null, poly2);
					if (display) xDisplay.DispRgbIma(width, height, rgb, "t, r, s opers.", true);
				}
				if (matrix != null) { // if a matrix is defined do matrix multiplication
					if (verbose) System.out.println("matrix multiplication...");
					rgb = matmulRGB(width, height, rgb, matrix, cx, cy, null, poly2);
					if (display) xDisplay.DispRgbIma(width, height, rgb, "matrix multiplication", true);
				}
				// if requested to transfer cartesian coordinates into polar coordinates...
				if (cart2polFlag) {
					int outW = width;
					int outH = height;
					if (resizeX > 0) outW = resizeX;
					if (resizeY > 0) outH = resizeY;
					resizeX = resizeY = 0;
					if (verbose) System.out.println("cartesian to polar...");
					rgb = cart2polRGB(width, height, outW, outH, cx, cy, rgb, null, poly2);
					width = outW;
					height = outH;
					if (display) xDisplay.DispRgbIma(width, height, rgb, "cartesian to polar", true);
				}
				// if requested to transfer polar coordinates into cartesian coordinates...
				if (pol2cartFlag) {
					int outW = width;
					int outH = height;
					if (resizeX > 0) width = resizeX;
					if (resizeY > 0) height = resizeY;
					resizeX = resizeY = 0;
					// if no center coordinate was defined ...
					if (center == null || center.length <= 0) cx = (double)width / 2.0;
					if (center == null || center.length <= 1) cy = (double)height / 2.0;
					if (verbose) System.out.println("polar to cartesian...");
					rgb = pol2cartRGB(outW, outH, width, height, cx, cy, rgb, null, poly2);
					if (display) xDisplay.DispRgbIma(width, height, rgb, "polar to cartesian", true);
				}
				if (resizeX > 0 || resizeY > 0) { // do resize if requested
					if (verbose) System.out.println("resampling...");
					rgb = resampleRGB(width, height, rgb, resizeX, resizeY, poly2);
					width = resizeX;
					height = resizeY;
					if (display) xDisplay.DispRgbIma(width, height, rgb, "resampled image", true);
				}
				// The result is handed back to image so the writer below sees it regardless of the
				// band count.
				image = rgb;
			} else throw new IllegalArgumentException("image with " + bands + " bands, must have either " +
					"1 or 3 bands");

			if (verbose) System.out.println("write image...");
			if (outputPath != null) {
				if (new File(outputPath).isDirectory() ||
						(outputPath.indexOf('.') >= 0 && outputPath.lastIndexOf('/') > outputPath.lastIndexOf('.')))
					outputPath += preamble + inputPath.substring(inputPath.lastIndexOf('/')+1);
				// The writer is chosen by bit depth: 32 expects float data, while 16 and 8 expect
				// int data. Any other depth writes nothing.
				if (bitDepth == 32)
					xImageVolIO.writeIma32(outputPath, (float[])image, width, height);
				else if (bitDepth == 16)
					xImageVolIO.writeIma16(outputPath, (int[])image, width, height);
				else if (bitDepth == 8) {
					// 8-bit images with one band are written as grey values, anything else as
					// packed RGB.
					if (bands == 1)
						xImageVolIO.writeIma(outputPath, (int[])image, width, height);
					else
						xImageVolIO.writeRgbIma(outputPath, (int[])image, width, height);
				}
			}
		}



		else { // process 3D volume
			if (verbose) System.out.println("Process 3D image volume...");
			// The volume is read as float data. Entries 0 to 3 are the dimensions and voxels, 7 is
			// the bits per voxel and 8 the band count (10 and 11 when voxel sizes come back).
			Object[] results = xImageVolIO.readVol(inputPath, 'f', false);
			int dimX = (Integer)results[0];
			int dimY = (Integer)results[1];
			int dimZ = (Integer)results[2];
			float[] data = (float[])results[3];
			double sizeX = 1.0, sizeY = 1.0, sizeZ = 1.0;
			int bitDepth = 8;
			int bands = 1;
			// Voxel sizes, bit depth and bands are taken only when more than 9 results come back.
			// Otherwise they keep 1.0, 8 bits and 1 band.
			if (results.length > 9) {
				sizeX = (Double)results[4];
				sizeY = (Double)results[5];
				sizeZ = (Double)results[6];
				bitDepth = (Integer)results[10];
				bands = (Integer)results[11];
			}
			int bitsPerVoxel = (Integer)results[results.length > 9 ? 10 : 7];

			// if no center coordinate was defined ...
			if (center == null || center.length <= 0) cx = (double)dimX / 2.0;
			if (center == null || center.length <= 1) cy = (double)dimY / 2.0;
			// Missing center components default to the volume middle, e.g. dimZ = 40 gives cz =
			// 20.
			if (center == null || center.length <= 2) cz = (double)dimZ / 2.0;

			if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, data);
			float[] result = data;

			// memory for polynom fitting coefficients
			xPolyfit3Df poly3 = new xPolyfit3Df(sampleCount, degree, constrain);
			// The 2D fit buffer is used for the cylindrical conversions, which work slice by
			// slice. The 3D buffer is used for all other volume steps.
			xPolyfit2Df poly2 = new xPolyfit2Df(sampleCount, degree, constrain);
			float[] borderMean = null;

			// The border mean is computed once from the untransformed data and passed as fill to
			// translate, rotate and scale. Operations and the matrix multiplication get null
			// instead.
			if ((tx > 0.0) || (ty > 0.0) || (tz > 0.0) ||
					(rx > 0.0) || (ry > 0.0) || (rz > 0.0) ||
					(sx > 0.0) || (sy > 0.0) || (sz > 0.0)) {
				// calculate mean value at borders for areas outside the cuboid during the following
				// transform operations ...
				borderMean = new float[]{0.0f};
				// Voxel index is ix + iy*dimX + iz*dimX*dimY, with x varying fastest. The face
				// loops below rely on this layout.
				for (int ix = 0; ix < dimX; ++ix) for (int iy = 0; iy < dimY; ++iy)
					borderMean[0] += data[ix+iy*dimX];
				for (int ix = 0; ix < dimX; ++ix) for (int iy = 0; iy < dimY; ++iy)
					borderMean[0] += data[ix+iy*dimX+(dimZ-1)*dimX*dimY];
				for (int ix = 0; ix < dimX; ++ix) for (int iz = 0; iz < dimZ; ++iz)
					borderMean[0] += data[ix + iz*dimX*dimY];
				for (int ix = 0; ix < dimX; ++ix) for (int iz = 0; iz < dimZ; ++iz)
					borderMean[0] += data[ix + (dimY-1)*dimX + iz*dimX*dimY];
				for (int iy = 0; iy < dimY; ++iy) for (int iz = 0; iz < dimZ; ++iz)
					borderMean[0] += data[iy*dimX + iz*dimX*dimY];
				for (int iy = 0; iy < dimY; ++iy) for (int iz = 0; iz < dimZ; ++iz)
					borderMean[0] += data[dimX-1 + iy*dimX + iz*dimX*dimY];
				// The divisor is the summed area of the six faces. For 10 x 20 x 30 that is 2*200
				// + 2*300 + 2*600 = 2200. Edge and corner voxels lie on several faces and are
				// added once per face.
				borderMean[0] /= (float)(2*dimX * dimY + 2*dimX * dimZ + 2*dimY * dimZ);
			}

			if (tx != 0.0 || ty != 0.0 || tz != 0.0) { // do translation if requested
				if (verbose) System.out.println("translate...");
				result = translate(dimX, dimY, dimZ, result, tx, ty, tz, borderMean, poly3);
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"translated volume", true, 2);
			}
			// All three rotation angles in radians are passed for the 3D rotation.
			if (rx != 0.0 || ry != 0.0 || rz != 0.0) { // do rotation if requested
				if (verbose) System.out.println("rotate...");
				result = rotate(dimX, dimY, dimZ, result, rx, ry, rz, cx, cy, cz, borderMean, poly3);
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"rotated volume", true, 2);
			}
			if (sx != 1.0 || sy != 1.0 || sz != 1.0) { // do scaling if requested
				if (verbose) System.out.println("scale...");
				result = scale(dimX, dimY, dimZ, result, sx, sy, sz, cx, cy, cz, borderMean, poly3);
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"scaled volume", true, 2);
			}
			if (operations != null) { // do operation
				xMatrix opMatrix = xMatrix.calcMatOp(operations, new double[]{0, 0, 0}, inverse, verbose);
				if (verbose) System.out.println("translation, rotation, scaling operations...");
				// The operation matrix is built about the origin (3D), which matmul puts at cx, cy,
				// cz, so it rotates and scales around that center.
				result = matmul(dimX, dimY, dimZ, result, opMatrix, cx, cy, cz, null, poly3);
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"t, r, s opers.", true, 2);
			}
			if (matrix != null) { // if a matrix is defined do matrix multiplication
				if (verbose) System.out.println("matrix multiplication...");
				result = matmul(dimX, dimY, dimZ, result, matrix, cx, cy, cz, null, poly3);
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"matrix multipl.", true, 2);
			}
			// if requested to transfer cartesian coordinates into cylindrical coordinates...
			if (cart2polFlag) {
				// Cartesian to cylindrical changes only the x and y size. dimZ stays as it is, and
				// the resize values are cleared so the final resampling does not run again.
				int outX = dimX;
				int outY = dimY;
				if (resizeX > 0) outX = resizeX;
				if (resizeY > 0) outY = resizeY;
				resizeX = resizeY = 0;
				if (verbose) System.out.println("cartesian to cylindrical...");
				result = cart2cyl(dimX, dimY, dimZ, outX, outY, cx, cy, result, null, poly2);
				dimX = outX;
				dimY = outY;
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"cartesian to cylindrical", true, 2);
			}
			// if requested to transfer cylindrical coordinates into cartesian coordinates...
			if (pol2cartFlag) {
				int outX = dimX;
				int outY = dimY;
				// For cylindrical to cartesian, the current x and y size is the input and the
				// resize values set the output size. The default center follows the output size.
				if (resizeX > 0) dimX = resizeX;
				if (resizeY > 0) dimY = resizeY;
				resizeX = resizeY = 0;
				// if no center coordinate was defined ...
				if (center == null || center.length <= 0) cx = (double)dimX / 2.0;
				if (center == null || center.length <= 1) cy = (double)dimY / 2.0;
				if (verbose) System.out.println("cylindrical to cartesian...");
				result = cyl2cart(outX, outY, dimX, dimY, dimZ, cx, cy, result, null, poly2);
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"cylindrical to cartesian", true, 2);
			}
			// if requested to transfer cartesian coordinates into spherical coordinates...
			if (cart2sphFlag) {
				// Cartesian to spherical may change all three sizes through the resize values,
				// which are then cleared.
				int outX = dimX;
				int outY = dimY;
				int outZ = dimZ;
				if (resizeX > 0) outX = resizeX;
				if (resizeY > 0) outY = resizeY;
				if (resizeZ > 0) outZ = resizeZ;
				resizeX = resizeY = resizeZ = 0;
				if (verbose) System.out.println("cartesian to spherical...");
				result = cart2spher(dimX, dimY, dimZ, outX, outY, outZ, cx, cy, cz, result, null, poly3);
				dimX = outX;
				dimY = outY;
				dimZ = outZ;
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"cartesian to spherical", true, 2);
			}
			// if requested to transfer spherical coordinates into cartesian coordinates...
			if (sph2cartFlag) {
				int outX = dimX;
				int outY = dimY;
				int outZ = dimZ;
				// Spherical to cartesian takes the current size as input and the resize values as
				// output size. Missing center components are recomputed from that output size.
				if (resizeX > 0) dimX = resizeX;
				if (resizeY > 0) dimY = resizeY;
				if (resizeZ > 0) dimZ = resizeZ;
				resizeX = resizeY = resizeZ = 0;
				// if no center coordinate was defined ...
				if (center == null || center.length <= 0) cx = (double)dimX / 2.0;
				if (center == null || center.length <= 1) cy = (double)dimY / 2.0;
				if (center == null || center.length <= 2) cz = (double)dimZ / 2.0;
				if (verbose) System.out.println("spherical to cartesian...");
				result = spher2cart(outX, outY, outZ, dimX, dimY, dimZ, cx, cy, cz, result, null, poly3);
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"spherical to cartesian", true, 2);
			}
			// The final resampling runs only if a coordinate conversion has not consumed the
			// resize values. dimX, dimY and dimZ then become the requested sizes.
			if (resizeX > 0 || resizeY > 0 || resizeZ > 0) {
				if (resizeZ <= 0) resizeZ = dimZ;
				if (verbose) System.out.println("resampling...");
				result = resample(dimX, dimY, dimZ, result, resizeX, resizeY, resizeZ, poly3, verbose);
				dimX = resizeX;
				dimY = resizeY;
				dimZ = resizeZ;
				if (display) xDisplay.DispVol(dimX, dimY, dimZ, 1024, 1024, 4, result,
						"resampled volume", true, 2);
			}

			if (outputPath != null) {
				if (verbose) System.out.println("write image volume...");
				// More than 8 bits per voxel is passed as true, so the volume is written in 16 bits.
				// Otherwise it is written in 8 bits, with the voxel sizes read at input.
				xImageVolIO.writeVol(outputPath, preamble, false, bitsPerVoxel > 8, result,
						new int[]{dimX, dimY, dimZ},
						new double[]{sizeX, sizeY, sizeZ});
			}
		}

		if (verbose) System.out.println("Finished at " + Calendar.getInstance().getTime());
		// startTime was negative, so this sum is the run time in milliseconds.
		if (verbose) System.out.println("total processing time: " + xTimer.calcDHMS(startTime + System.currentTimeMillis()));
	}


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
			return translate(sizeX, sizeY,iImageFloatCasted,
					     				   m_dx, m_dy,
					     				   iBackgroundFillArrayCasted,
					     				   funcLocal);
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

//===================================================================================================================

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
					// samples 2.5.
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
			
			return rotate(width, height, data_float, angle, centerX, centerY, fill_float,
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
			
			return scale(width, height, data_float, scaleX, scaleY, centerX, centerY, fill_float,
			             interpolator);
		}
		
		throw (new IllegalArgumentException("invalid data type " + data.getClass() + " for \"scale\""));
	}

	//---------------------------------------------------------------------------------------------------------------


/*
 * image data geometric transformation with given
 * transformation matrix using polynomial fit functions for interpolation
 */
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

      float[] result = new float[width*height*depth];
      
      int index = 0;
      // With a fill value, source points outside [0,width)x[0,height)x[0,depth) get fill[0]
      // instead of being interpolated.
      if (null != fill && fill.length > 0) {
         for (int k = 0; k < depth; k++) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  // Offsets are rounded to whole pixels before scaling while ox, oy, oz are added
                  // back unrounded, so a fractional origin shifts the sampled position by the
                  // rounding remainder.
                  int relX = c - (int) Math.round(ox);
                  int relY = r - (int) Math.round(oy);
                  int relZ = k - (int) Math.round(oz);
                  // Inverse mapping: each target voxel looks up its source position by dividing by
                  // the scale factor, e.g. sx=2, ox=0, c=6 samples source x=3.
                  double srcX = relX / sx + ox;
                  double srcY = relY / sy + oy;
                  double srcZ = relZ / sz + oz;
                  if (0 <= srcX && srcX < width && 0 <= srcY && srcY < height && 0 <= srcZ && srcZ < depth) {
                     result[index] = func.funcVal(data, width, height, srcX, srcY, srcZ);
                  } else {
                     result[index] = fill[0];
                  }
                  index++;
               }
            }
         }
      } else {
         // No fill value: every position goes to func, including ones outside the image, so func
         // must cope with out-of-range coordinates.
         for (int k = 0; k < depth; k++) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int relX = c - (int) Math.round(ox);
                  int relY = r - (int) Math.round(oy);
                  int relZ = k - (int) Math.round(oz);
                  result[index] = func.funcVal(data, width, height, relX / sx + ox, relY / sy + oy, relZ / sz + oz);
                  index++;
               }
            }
         }
      }
      
      return(result);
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

      int[] result = new int[width*height];
      for (int k = 0; k < width * height; k++) {
         result[k] = Math.round(buffer[k]);
      }

      return(result);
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

      int[] result = new int[width*height];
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
         result[k] = new Color(red, green, blue).getRGB();
      }

      return(result);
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

      float[] result = new float[width*height];
      
      if (null != fill && fill.length > 0) {
         // A 2x2 matrix is a pure linear map about the origin; a 3x3 matrix adds column 2 as a
         // translation, with the third row unused.
         if (matrix.getnh() == 2 && matrix.getnv() == 2) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int relX = c - (int) Math.round(ox);
                  int relY = r - (int) Math.round(oy);
                  // Matrix times column vector (relX, relY); get takes (column, row).
                  double srcX = relX * matrix.get(0, 0) + relY * matrix.get(1, 0) + ox;
                  double srcY = relX * matrix.get(0, 1) + relY * matrix.get(1, 1) + oy;
                  if (0 <= srcX && srcX < width && 0 <= srcY && srcY < height) {
                     result[c + r * width] = func.funcVal(data, width, srcX, srcY);
                  } else {
                     result[c + r * width] = fill[0];
                  }
               }
            }
         } else if (matrix.getnh() == 3 && matrix.getnv() == 3) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int relX = c - (int) Math.round(ox);
                  int relY = r - (int) Math.round(oy);
                  // The translation get(2,0), get(2,1) (column 2) is added to the source position,
                  // in pixels.
                  double srcX = relX * matrix.get(0, 0) + relY * matrix.get(1, 0) + matrix.get(2, 0) + ox;
                  double srcY = relX * matrix.get(0, 1) + relY * matrix.get(1, 1) + matrix.get(2, 1) + oy;
                  if (0 <= srcX && srcX < width && 0 <= srcY && srcY < height) {
                     result[c + r * width] = func.funcVal(data, width, srcX, srcY);
                  } else {
                     result[c + r * width] = fill[0];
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
                  int relX = c - (int) Math.round(ox);
                  int relY = r - (int) Math.round(oy);

                  // No clipping here: out-of-range coordinates go straight to func, so its edge
                  // behaviour decides the result.
                  result[c + r * width] = func.funcVal(data, width, relX * matrix.get(0, 0) + relY * matrix.get(1, 0) + ox,
                                                     relX * matrix.get(0, 1) + relY * matrix.get(1, 1) + oy);
               }
            }
         } else if (matrix.getnh() == 3 && matrix.getnv() == 3) {
            for (int r = 0; r < height; r++) {
               for (int c = 0; c < width; c++) {
                  int relX = c - (int) Math.round(ox);
                  int relY = r - (int) Math.round(oy);
                  result[c + r * width] =
                     func.funcVal(data, width,
                                  relX * matrix.get(0, 0) + relY * matrix.get(1, 0) + matrix.get(2, 0) + ox,
                                  relX * matrix.get(0, 1) + relY * matrix.get(1, 1) + matrix.get(2, 1) + oy);
               }
            }
         } else {
            throw new IllegalArgumentException("mul: illegal matrix size " + matrix.getnh() + ", " + matrix.getnv());
         }
      }
      
      return(result);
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
         return(matmul(width, height, dblPixels, matrix, ox, oy, dblFill, func));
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

      float[] result = new float[width*height*depth];
      
      int index = 0;
      if (null != fill && fill.length > 0) {
         // A 3x3 matrix is a linear map in 3D; a 4x4 matrix adds column 3 as a translation, with
         // its last row unused.
         if (matrix.getnh() == 3 && matrix.getnv() == 3) {
            for (int k = 0; k < depth; k++) {
               for (int r = 0; r < height; r++) {
                  for (int c = 0; c < width; c++) {
                     int relX = c - (int) Math.round(ox);
                     int relY = r - (int) Math.round(oy);
                     int relZ = k - (int) Math.round(oz);
                     double srcX = relX * matrix.get(0, 0) + relY * matrix.get(1, 0) + relZ * matrix.get(2, 0) + ox;
                     double srcY = relX * matrix.get(0, 1) + relY * matrix.get(1, 1) + relZ * matrix.get(2, 1) + oy;
                     double srcZ = relX * matrix.get(0, 2) + relY * matrix.get(1, 2) + relZ * matrix.get(2, 2) + oz;
                     // x, y and z are bounds-checked here; positions outside the volume get the
                     // fill value.
                     if (0 <= srcX && srcX < width && 0 <= srcY && srcY < height && 0 <= srcZ && srcZ < depth) {
                        result[index] = func.funcVal(data, width, height, srcX, srcY, srcZ);
                     } else {
                        result[index] = fill[0];
                     }
                     index++;
                  }
               }
            }
         } else if (matrix.getnh() == 4 && matrix.getnv() == 4) {
            for (int k = 0; k < depth; k++) {
               for (int r = 0; r < height; r++) {
                  for (int c = 0; c < width; c++) {
                     int relX = c - (int) Math.round(ox);
                     int relY = r - (int) Math.round(oy);
                     int relZ = k - (int) Math.round(oz);
                     double srcX = relX * matrix.get(0, 0) + relY * matrix.get(1, 0) + relZ * matrix.get(2, 0) + matrix.get(3, 0) + ox;
                     double srcY = relX * matrix.get(0, 1) + relY * matrix.get(1, 1) + relZ * matrix.get(2, 1) + matrix.get(3, 1) + oy;
                     double srcZ = relX * matrix.get(0, 2) + relY * matrix.get(1, 2) + relZ * matrix.get(2, 2) + matrix.get(3, 2) + oz;
                     // As in the 3x3 case, z is range-checked against depth, like scale() does.
                     if (0 <= srcX && srcX < width && 0 <= srcY && srcY < height && 0 <= srcZ && srcZ < depth) {
                        result[index] = func.funcVal(data, width, height, srcX, srcY, srcZ);
                     } else {
                        result[index] = fill[0];
                     }
                     index++;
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
                     int relX = c - (int) Math.round(ox);
                     int relY = r - (int) Math.round(oy);
                     int relZ = k - (int) Math.round(oz);
                     result[index] = func.funcVal(data, width, height, relX * matrix.get(0, 0) + relY * matrix.get(1, 0) + relZ * matrix.get(2, 0) + ox,
                                             relX * matrix.get(0, 1) + relY * matrix.get(1, 1) + relZ * matrix.get(2, 1) + oy,
                                             relX * matrix.get(0, 2) + relY * matrix.get(1, 2) + relZ * matrix.get(2, 2) + oz);
                     index++;
                  }
               }
            }
         } else if (matrix.getnh() == 4 && matrix.getnv() == 4) {
            for (int k = 0; k < depth; k++) {
               for (int r = 0; r < height; r++) {
                  for (int c = 0; c < width; c++) {
                     int relX = c - (int) Math.round(ox);
                     int relY = r - (int) Math.round(oy);
                     int relZ = k - (int) Math.round(oz);
                     result[index] = func.funcVal(data, width, height,
                                              relX * matrix.get(0, 0) + relY * matrix.get(1, 0) + relZ * matrix.get(2, 0) + matrix.get(3,0) + ox,
                                              relX * matrix.get(0, 1) + relY * matrix.get(1, 1) + relZ * matrix.get(2, 1) + matrix.get(3,1) + oy,
                                              relX * matrix.get(0, 2) + relY * matrix.get(1, 2) + relZ * matrix.get(2, 2) + matrix.get(3,2) + oz);
                     index++;
                  }
               }
            }
         } else {
            throw new IllegalArgumentException("mul: illegal matrix size " + matrix.getnh() + ", " + matrix.getnv());
         }
      }

      return(result);
   }



/*
 * Resampling and polar/Cartesian transform helpers that map image or
 * vector data onto new grids.
 */

  /**
   * resamples an image given as int values
   * @param  w  original image width in pixels
   * @param  h  original image height in pixels
   * @param  x  original image values
   * @param  neu_w new image width in pixels
   * @param  neu_h new image height in pixels
   * @param  df interpolation object
   * @return    image values after interpolation
   */
  public static int[] resample(int w, int h, int[] x,
      int neu_w, int neu_h, xPolyfit2Df df) {
    float[] ddata = new float[w*h];
    // Pixel values are copied to float so the float resampler can be shared. The copy covers the
    // first w*h entries of x.
    for(int i=0; i<w*h; i++) ddata[i] = x[i];
    float[] dneu = resample(w, h, ddata, neu_w, neu_h, df);
    int[] neu = new int[neu_w*neu_h];
    // Rounding only, with no clamping, so interpolation overshoot is passed through into the int
    // values.
    for(int i=0; i<neu_w*neu_h; i++) neu[i] = Math.round(dneu[i]);
    return neu;
  }

  /**
   * resamples a color image
   * @param  w  original image width in pixels
   * @param  h  original image height in pixels
   * @param  x  original image values
   * @param  neu_w new image width in pixels
   * @param  neu_h new image height in pixels
   * @param  df interpolation object
   * @return    image values after interpolation
   */
  public static int[] resampleRGB(int w, int h, int[] x,
      int neu_w, int neu_h, xPolyfit2Df df) {
    float[][] ddata = new float[3][w*h];
    for(int i=0; i<w*h; i++) {
      ddata[0][i] = new Color(x[i]).getRed();
      ddata[1][i] = new Color(x[i]).getGreen();
      ddata[2][i] = new Color(x[i]).getBlue();
    }
    for(int i=0; i<3; i++) {
      ddata[i] = resample(w, h, ddata[i], neu_w, neu_h, df);
    }
    int[] neu = new int[neu_w*neu_h];
    for(int i=0; i<neu_w*neu_h; i++) {
      int ir = Math.round(ddata[0][i]);
      int ig = Math.round(ddata[1][i]);
      int ib = Math.round(ddata[2][i]);
      // Interpolation can overshoot the 0..255 range near sharp edges. Color(int,int,int) throws
      // IllegalArgumentException outside that range, so each channel is clamped first.
      ir = ir > 0 ? ir : 0; ir = ir < 255 ? ir : 255;
      ig = ig > 0 ? ig : 0; ig = ig < 255 ? ig : 255;
      ib = ib > 0 ? ib : 0; ib = ib < 255 ? ib : 255;
      neu[i] = new Color(ir,ig,ib).getRGB();
    }
    return neu;
  }

  /**
   * resamples a one-dimensional function
   * @param  yalt  original values
   * @param  n1    new dimension
   * @param  df    interpolation object
   * @return       values after interpolation
   */
  public static float[] resample(float[] yalt, int n1, xPolyfit1Df df) {
    if(yalt == null)
      throw new IllegalArgumentException("data is null");
    if(yalt.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");

    int d1=yalt.length;
    float[] ylnew = new float[n1];
    for(int i=0; i<n1; i++) 
      ylnew[i] = df.funcVal(yalt,(double)i*d1/(double)n1);

     return ylnew;
  }

  /**
   * resamples a black and white image
   * @param  w   original image width in pixels
   * @param  h   original image height in pixels
   * @param  z   original image values
   * @param  n1  new image width in pixels
   * @param  n2  new image height in pixels
   * @param  df  interpolation object
   * @return     image after resampling
   */
  public static float[] resample(int w, int h, float[] z,
      int n1, int n2, xPolyfit2Df df) {
    if(z == null)
      throw new IllegalArgumentException("data is null");
    if(z.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");

    float[] znew = new float[n1*n2];
    for(int i1=0; i1<n2; i1++) {
      // Rows are the outer loop, and the output is row-major with index i0+i1*n1. Positions run
      // from 0 up to, but not including, w and h.
      double d2 = i1*(double)h/(double)n2;
      for(int i0=0; i0<n1; i0++) {
        double d1 = i0*(double)w/(double)n1;
        znew[i0+i1*n1] = df.funcVal(z,w,d1,d2);
      }
    }

    return znew;
  }


  /**
   * resamples an image using xPolyfit2Df object
   * @param  w     original image width in pixels
   * @param  h     original image height in pixels
   * @param  z     original image data
   * @param  n1    new image width in pixels
   * @param  n2    new image height in pixels
   * @param  df    interpolation object
   * @return       neu new image values 
   */
  public static Object resample(int w, int h, Object z, 
      int n1, int n2, xPolyfit2Df df) {
    // The return type follows the input: int[] input gives an int[] result, while float[] and
    // double[] input give a float[] result. double data is narrowed to float first.
    if(z instanceof int[]) return resample(w,h,(int[])z,n1,n2,df);
    else if(z instanceof float[]) return resample(w,h,(float[])z,n1,n2,df);
    else if(z instanceof double[]) {
      float[] fz = new float[((double[])z).length];
      for(int i=0; i<((double[])z).length; i++) fz[i] = (float)((double[])z)[i];
      return resample(w,h,fz,n1,n2,df);
      }
    else 
      throw new IllegalArgumentException("invalid data type "+z.getClass()+" for \"rotate\"");
  }

  /**
   * resamples a three dimensional function
   * @param  d1  old first dimension
   * @param  d2  old second dimension
   * @param  d3  old third dimension
   * @param  z   original values
   * @param  n1  new first dimension
   * @param  n2  new second dimension
   * @param  n3  new third dimension
   * @param  df  interpolation object
   * @return     new values
   */
  public static float[] resample(int d1, int d2, int d3, float[] z,
      int n1, int n2, int n3, xPolyfit3Df df) {
    if(z == null)
      throw new IllegalArgumentException("data is null");
    if(z.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");

    float[] znew = new float[n1*n2*n3];
    for(int i3=0; i3<n3; i3++) {
      double d3b = i3*(double)d3/(double)n3;
      for(int i2=0; i2<n2; i2++) {
        double d2b = i2*(double)d2/(double)n2;
        for(int i1=0; i1<n1; i1++) {
          double d1b = i1*(double)d1/(double)n1;
  	  // The output is laid out with the first dimension fastest: i1+i2*n1+i3*n1*n2. The source
  	  // layout is given to funcVal through d1 and d2 only.
  	  znew[i1+i2*n1+i3*n1*n2] = df.funcVal(z,d1,d2,d1b,d2b,d3b);
        }
      }
    }

    return znew;
  }

  /**
   * resamples a three dimensional function
   * @param  d1  old first dimension
   * @param  d2  old second dimension
   * @param  d3  old third dimension
   * @param  z   original values
   * @param  n1  new first dimension
   * @param  n2  new second dimension
   * @param  n3  new third dimension
   * @param  df  interpolation object
   * @param  prout print progress for each slice of the third dimension
   * @return     new values
   */
  public static float[] resample(int d1, int d2, int d3, float[] z,
      int n1, int n2, int n3, xPolyfit3Df df, boolean prout) {
    if(z == null)
      throw new IllegalArgumentException("data is null");
    if(z.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");

    float[] znew = new float[n1*n2*n3];
    for(int i3=0; i3<n3; i3++) {
      // One progress line per slice of the third dimension, written to ps, which can be redirected
      // through the public static field.
      if(prout) ps.println("z: "+i3+" of "+n3);
      double d3b = i3*(double)d3/(double)n3;
      for(int i2=0; i2<n2; i2++) {
        double d2b = i2*(double)d2/(double)n2;
        for(int i1=0; i1<n1; i1++) {
          double d1b = i1*(double)d1/(double)n1;
  	  znew[i1+i2*n1+i3*n1*n2] = df.funcVal(z,d1,d2,d1b,d2b,d3b);
        }
      }
    }

    return znew;
  }

  /**
   * interpolates a one-dimensional function at new positions
   * @param  yalt  original values
   * @param  xneu  new positions
   * @param  fill  fill value for positions outside the original data (may be null)
   * @param  df    interpolation object
   * @return       values at the new positions
   */
  public static float[] interpolate(float[] yalt, double[] xneu, float[] fill,
      xPolyfit1Df df) {
    if(yalt == null)
      throw new IllegalArgumentException("yalt is null");
    if(xneu == null)
      throw new IllegalArgumentException("xneu is null");
    if(yalt.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 2");

    float[] ynew = new float[xneu.length];
    if(fill != null && fill.length > 0) {
      for(int i=0; i<xneu.length; i++) {
        // positions outside the original data get the fill value
        if(0 <= Math.round(xneu[i]) && Math.round(xneu[i]) < yalt.length)
          ynew[i] = df.funcVal(yalt,xneu[i]);
        else ynew[i] = fill[0];
      }
    }
    else {
      // With no fill value, every position, including out-of-range ones, goes to funcVal.
      for(int i=0; i<xneu.length; i++) ynew[i] = df.funcVal(yalt,xneu[i]);
    }

    return ynew;
  }

  ////////////////////////////////////////////////////////////////////////////
  // convert cartesian -> polar
  ////////////////////////////////////////////////////////////////////////////

  /**
   * maps an image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values (int[], float[] or double[])
   * @param  ofill fill value of the same type, or null
   * @return      neu new image values
   */
  public static Object cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, Object olt, Object ofill, 
      xPolyfit2Df df) {
    // The fill value must have the same array type as the data or be null. Any other combination
    // falls through to the exception.
    if(olt instanceof int[] && (ofill == null || ofill instanceof int[]))
      return cart2pol(w,h,on1,on2,ox,oy,(int[])olt,(int[])ofill,df);
    else if(olt instanceof float[] && (ofill == null || ofill instanceof float[]))
      return cart2pol(w,h,on1,on2,ox,oy,(float[])olt,(float[])ofill,df);
    else if(olt instanceof double[] && (ofill == null || ofill instanceof double[])) {
      // double data and double fill are narrowed to float and handled by the float version, so the
      // result is float[].
      float[] folt = new float[((double[])olt).length];
      for(int i=0; i<((double[])olt).length; i++) folt[i] = (float)((double[])olt)[i];
      float[] ffill = null;
      if(ofill != null) {
        ffill = new float[((double[])ofill).length];
        for(int i=0; i<((double[])ofill).length; i++) ffill[i] = (float)((double[])ofill)[i];
      }
      return cart2pol(w,h,on1,on2,ox,oy,folt,ffill,df);
      }
    else 
      throw new IllegalArgumentException("invalid data type "+olt.getClass()+" for \"cart2pol\"");
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value; if null the mean of the border pixels is used
   * @return      neu new image values
   */
  public static float[] cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, float[] ofill, 
      xPolyfit2Df df) {
    // fill value
    if(ofill == null) {
      ofill = new float[1];
      ofill[0] = 0.f;
      for(int i=0; i<w; i++) ofill[0] = ofill[0]+olt[i];
      for(int i=0; i<w; i++) ofill[0] = ofill[0]+olt[i+(h-1)*w];
      for(int i=0; i<h; i++) ofill[0] = ofill[0]+olt[i*w];
      for(int i=0; i<h; i++) ofill[0] = ofill[0]+olt[w-1+i*w];
      // Mean over 2w+2h border samples. The four corners are each added twice, once from a row and
      // once from a column. For example, w=h=2 adds 8 values, all of them corners.
      ofill[0] = ofill[0]/(2*w+2*h);
    }

    // transform
    if(ofill != null && ofill.length > 0)
      return cart2pol(w,h,on1,on2,ox,oy,olt,ofill[0],df);
    return cart2pol(w,h,on1,on2,ox,oy,olt,df);
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value for positions outside the original image
   * @return      neu new image values
   */
  public static float[] cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, float ofill, 
      xPolyfit2Df df) {
    // radius
    double rc = Math.sqrt(Math.pow(Math.max(ox,w-ox),2.)+Math.pow(Math.max(oy,h-oy),2.));

    // main loop
    float[] neu = new float[on1*on2]; // return value
    for(int i2=0; i2<on2; i2++) {
      for(int i1=0; i1<on1; i1++) {
        // position in cartesian coordinates
        double[] op = xMath.pol2Cart((i1+0.5)*rc/on1,i2*2*Math.PI/on2);

        // get interpolated value(s)
        double ox2 = op[0]+ox-0.5;
        // The -0.5 moves from pixel-edge coordinates (the centre of pixel 0 is at 0.5) to index
        // coordinates, where the value of pixel k sits at k.
        double oy2 = op[1]+oy-0.5;
        // Only positions inside the [0,w) x [0,h) grid reach funcVal; everything else takes ofill.
        // The result is row-major, with radius varying fastest: index i1+i2*on1.
        if(0<=ox2 && ox2<w && 0<=oy2 && oy2<h)
          neu[i1+i2*on1] = df.funcVal(olt,w,ox2,oy2);
        else neu[i1+i2*on1] = ofill;
      }
    }

    return neu;
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @return      neu new image values
   */
  public static float[] cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, 
      xPolyfit2Df df) {
    // radius
    double rc = Math.sqrt(Math.pow(Math.max(ox,w-ox),2.)+Math.pow(Math.max(oy,h-oy),2.));

    // main loop
    float[] neu = new float[on1*on2]; // return value
    for(int i2=0; i2<on2; i2++) {
      for(int i1=0; i1<on1; i1++) {
        // position in cartesian coordinates
        double[] op = xMath.pol2Cart((i1+0.5)*rc/on1,i2*2*Math.PI/on2);

        // get interpolated value(s)
        double ox2 = op[0]+ox-0.5;
        double oy2 = op[1]+oy-0.5;
        // No bounds test here, so positions outside the image go straight to funcVal. Whatever it
        // returns there ends up in the output.
        neu[i1+i2*on1] = df.funcVal(olt,w,ox2,oy2);
      }
    }

    return neu;
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value for positions outside the original image
   * @return      neu new image values
   */
  public static float[] cart2pol2(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, float ofill, 
      xPolyfit2Df df) {
    // radius
    double rc = 2*Math.sqrt(Math.pow(Math.max(ox,w-ox),2.)+Math.pow(Math.max(oy,h-oy),2.));

    // main loop
    float[] neu = new float[on1*on2]; // return value
    for(int i2=0; i2<on2; i2++) {
      for(int i1=0; i1<on1; i1++) {
        // position in cartesian coordinates
        double[] op = xMath.pol2Cart((i1-on1/2+0.5)*rc/on1,i2*Math.PI/on2);

        // get interpolated value(s)
        double ox2 = op[0]+ox-0.5;
        double oy2 = op[1]+oy-0.5;
        // Same bounds rule as in cart2pol: out-of-grid positions get ofill.
        if(0<=ox2 && ox2<w && 0<=oy2 && oy2<h)
          neu[i1+i2*on1] = df.funcVal(olt,w,ox2,oy2);
        else neu[i1+i2*on1] = ofill;
      }
    }

    return neu;
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @return      neu new image values
   */
  public static float[] cart2pol2(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, 
      xPolyfit2Df df) {
    // radius
    double rc = 2*Math.sqrt(Math.pow(Math.max(ox,w-ox),2.)+Math.pow(Math.max(oy,h-oy),2.));

    // main loop
    float[] neu = new float[on1*on2]; // return value
    for(int i2=0; i2<on2; i2++) {
      for(int i1=0; i1<on1; i1++) {
        // position in cartesian coordinates
        double[] op = xMath.pol2Cart((i1-on1/2+0.5)*rc/on1,i2*Math.PI/on2);

        // get interpolated value(s)
        double ox2 = op[0]+ox-0.5;
        double oy2 = op[1]+oy-0.5;
        neu[i1+i2*on1] = df.funcVal(olt,w,ox2,oy2);
      }
    }

    return neu;
  }

  /**
   * maps an image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value
   * @return      neu new image values
   */
  public static int[] cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, int[] olt, int[] ofill,
      xPolyfit2Df df) {
    float[] dneu = new float[w*h];
    for(int i=0; i<w*h; i++) dneu[i] = olt[i];
    // With no fill value, the fill is the mean of the border pixels, with corners counted twice,
    // as in the float version.
    if(ofill == null) {
      // fill value: mean of the border pixels
      float[] fill = new float[1];
      fill[0] = 0.f;
      for(int i=0; i<w; i++) fill[0] = fill[0]+dneu[i];
      for(int i=0; i<w; i++) fill[0] = fill[0]+dneu[i+(h-1)*w];
      for(int i=0; i<h; i++) fill[0] = fill[0]+dneu[i*w];
      for(int i=0; i<h; i++) fill[0] = fill[0]+dneu[w-1+i*w];
      fill[0] = fill[0]/(2*w+2*h);
      dneu = cart2pol(w,h,on1,on2,ox,oy,dneu,fill,df);
    }
    else dneu = cart2pol(w,h,on1,on2,ox,oy,dneu,new float[] {ofill[0]},df);

    int[] neu = new int[on1*on2];
    // Results are rounded to int but not clamped.
    for(int i=0; i<on1*on2; i++) neu[i] = Math.round(dneu[i]);
    return neu;
  }

  /**
   * maps a color image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill color
   * @return      neu new image values
   */
  public static int[] cart2polRGB(int w, int h, int on1, int on2, 
      double ox, double oy, int[] olt, int[] ofill,
      xPolyfit2Df df) {
    int i, ir, ig, ib;
    float[][] dneu = new float[3][w*h];
    for(int i0=0; i0<w*h; i0++) {
      dneu[0][i0] = new Color(olt[i0]).getRed();
      dneu[1][i0] = new Color(olt[i0]).getGreen();
      dneu[2][i0] = new Color(olt[i0]).getBlue();
    }
    int rtmp=0, gtmp=0, btmp=0;
    if(ofill == null) {
      for(i=0; i<w; i++) rtmp = rtmp+new Color(olt[i]).getRed()
                                   +new Color(olt[i+(h-1)*w]).getRed();
      for(i=0; i<w; i++) gtmp = gtmp+new Color(olt[i]).getGreen()
                                   +new Color(olt[i+(h-1)*w]).getGreen();
      for(i=0; i<w; i++) btmp = btmp+new Color(olt[i]).getBlue()
                                   +new Color(olt[i+(h-1)*w]).getBlue();
      for(i=0; i<h; i++) rtmp = rtmp+new Color(olt[i*w]).getRed()
                                   +new Color(olt[w-1+i*w]).getRed();
      for(i=0; i<h; i++) gtmp = gtmp+new Color(olt[i*w]).getGreen()
                                   +new Color(olt[w-1+i*w]).getGreen();
      for(i=0; i<h; i++) btmp = btmp+new Color(olt[i*w]).getBlue()
                                   +new Color(olt[w-1+i*w]).getBlue();
      // The channel sums are ints, so they are divided by a double before rounding to keep the
      // fraction. This also assumes the sums stay within int range for the border length.
      rtmp = (int) Math.round(rtmp/(2.*(w+h)));
      gtmp = (int) Math.round(gtmp/(2.*(w+h)));
      btmp = (int) Math.round(btmp/(2.*(w+h)));
    }
    float[] fill = null;
    for(i=0; i<3; i++) {
      // Each channel goes through the float cart2pol with a one-element fill array, so the
      // per-channel mean or colour component is always used and the border is never recomputed.
      if(ofill == null) {
        // fill value
        if(i == 0) fill = new float[] {rtmp};
        else if(i == 1) fill = new float[] {gtmp};
        else if(i == 2) fill = new float[] {btmp};
        dneu[i] = cart2pol(w,h,on1,on2,ox,oy,dneu[i],fill,df);
      }
      else {
        // A given fill colour is split into its channels so that each channel is transformed with
        // its own fill value. Only ofill[0] is used.
        if(i == 0) fill = new float[] {new Color(ofill[0]).getRed()};
        else if(i == 1) fill = new float[] {new Color(ofill[0]).getGreen()};
        else if(i == 2) fill = new float[] {new Color(ofill[0]).getBlue()};
        dneu[i] = cart2pol(w,h,on1,on2,ox,oy,dneu[i],fill,df);
      }
    }

    int[] neu = new int[on1*on2];
    for(i=0; i<on1*on2; i++) {
      ir = Math.round(dneu[0][i]);
      ig = Math.round(dneu[1][i]);
      ib = Math.round(dneu[2][i]);
      // Same clamp as in resampleRGB, needed before the Color constructor.
      ir = ir>0 ? ir : 0; ir = ir<255 ? ir : 255;
      ig = ig>0 ? ig : 0; ig = ig<255 ? ig : 255;
      ib = ib>0 ? ib : 0; ib = ib<255 ? ib : 255;
      neu[i] = new Color(ir,ig,ib).getRGB();
    }
    return neu;
  }


  ////////////////////////////////////////////////////////////////////////////
  // convert polar -> cartesian
  ////////////////////////////////////////////////////////////////////////////

  /**
   * maps an image in polar coordinates back
   * into a cartesian coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image width in pixels
   * @param  on2  new image height in pixels
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value; if null the mean of the last column is used
   * @return      neu new image values
   */
  public static int[] pol2cart(int w, int h, int on1, int on2, 
      double ox, double oy, int[] olt, 
      int[] ofill, xPolyfit2Df df) {
    float[] dneu = new float[w*h];
    for(int i=0; i<w*h; i++) dneu[i] = olt[i];
    if(ofill == null) {
      float[] fill = new float[1];
      fill[0] = 0.f;
      for(int i=0; i<h; i++) 
	fill[0] = fill[0]+(float)olt[w-1+i*w];
      // With no fill value, the fill is the mean of the last column. In the polar layout that
      // column is the largest radius.
      fill[0] = fill[0]/(1.f*h);
      // The actual mapping is done by the float pol2cart. The int result is then rounded, without
      // clamping.
      dneu = pol2cart(w,h,on1,on2,ox,oy,dneu,fill,df);
    }
    else dneu = pol2cart(w,h,on1,on2,ox,oy,dneu,new float[] {ofill[0]},df);

    int[] neu = new int[on1*on2];
    for(int i=0; i<on1*on2; i++) neu[i] = Math.round(dneu[i]);
    return neu;
  }


	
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
		double xMax = Math.max(centerX, dstWidth-centerX);
		double yMax = Math.max(centerY, dstHeight-centerY);
		// r_max is the distance from the centre to the farthest destination corner. Example: a
		// 100x60 destination with centre (30, 20) gives max(30, 70) = 70 and max(20, 40) = 40, so
		// r_max = sqrt(4900+1600) ≈ 80.6.
		double r_max = Math.sqrt( Math.pow( xMax, 2) + Math.pow( yMax, 2) );

		float[] result = new float[dstWidth*dstHeight];
		for (int y=0; y<dstHeight; y++) {
			for (int x=0; x<dstWidth; x++) {
				// The +0.5 samples at pixel centres. The -.5 on the radius maps back to the
				// source's pixel-centre convention.
				double [] pol2d = xMath.cart2Pol( x-centerX+0.5, y-centerY+0.5);
				double pol2sx = (double)srcWidth/r_max;
				double pol2sy = srcHeight/(2*Math.PI);
				result[x+y*dstWidth] = func2d.funcVal(data, srcWidth, pol2d[0]*pol2sx-.5, pol2d[1]*pol2sy);
			}
		}
		return result;
	}

	// converts polar coordinates onto cartesian
	public static float[] pol2cart(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d) {
		// the maximal radius of the converted image
		double xMax = Math.max(centerX, dstWidth-centerX);
		double yMax = Math.max(centerY, dstHeight-centerY);
		double r_max = Math.sqrt( Math.pow( xMax, 2) + Math.pow( yMax, 2) );

		float[] result = new float[dstWidth*dstHeight];
		for (int y=0; y<dstHeight; y++) {
			for (int x=0; x<dstWidth; x++) {
				double [] pol2d = xMath.cart2Pol( x-centerX+0.5, y-centerY+0.5);
				double pol2sx = (double)srcWidth/r_max;
				double pol2sy = srcHeight/(2*Math.PI);
				double pol2sx_ = pol2d[0]*pol2sx-.5;
				double pol2sy_ = pol2d[1]*pol2sy;
				// Samples only inside the source grid, where 0 <= sx < srcWidth and 0 <= sy <
				// srcHeight. Anything outside gets the constant fill.
				if (0<=pol2sx_ && pol2sx_<srcWidth && 0<=pol2sy_ && pol2sy_<srcHeight )  
					result[x+y*dstWidth] = func2d.funcVal(data, srcWidth, pol2sx_, pol2sy_);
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
				result[x+y*dstWidth] = func2d.funcVal(data, srcWidth, pol2sx_, pol2sy_ );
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
					result[x+y*dstWidth] = func2d.funcVal(data, srcWidth, pol2sx_, pol2sy_ );
				else
					result[x+y*dstWidth] = fill;
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float[] fill,
									xPolyfit2Df func2d) {
		// The default fill is the mean over all four edges of each of the srcDepth slices of
		// srcWidth*srcHeight values. Corner pixels are counted twice, and the divisor
		// 2*srcWidth*srcDepth + 2*srcHeight*srcDepth matches that doubled count.
		if (fill == null) {
			fill = new float[]{0f};
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x + (srcHeight-1)*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[(srcWidth-1) + x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			fill[0] /= (float)(2*srcWidth*srcDepth + 2*srcHeight*srcDepth);
		}
		return (fill != null && fill.length>0) ? cart2cyl(srcWidth, srcHeight, srcDepth, dstWidth, dstHeight,
						centerX, centerY, data, fill[0], func2d) :
						cart2cyl(srcWidth, srcHeight, srcDepth, dstWidth, dstHeight,
						centerX, centerY, data, func2d);
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data,
									xPolyfit2Df func2d) {
		// the maximal radius within the source image
		double xMax = Math.max(centerX, srcWidth-centerX);
		double yMax = Math.max(centerY, srcHeight-centerY);
		double r_max = Math.sqrt( Math.pow( xMax, 2) + Math.pow( yMax, 2) );

		float[] result = new float[dstWidth*dstHeight*srcDepth];
		float[] sliceCart = new float[srcWidth*srcHeight];
		for (int z=0; z<srcDepth; z++) {
			// pick slice
			for (int k=0; k<srcWidth*srcHeight; k++) sliceCart[k] = data[k+z*srcWidth*srcHeight];
			for (int fi=0; fi<dstHeight; fi++) {
				for (int r=0; r<dstWidth; r++) {
					// The angle step is 2π/dstHeight, so fi = dstHeight is never sampled and the
					// full circle is not duplicated.
					double [] pol2d = xMath.pol2Cart( (r+0.5)*r_max/dstWidth, fi*(2*Math.PI)/dstHeight);
					result[r+fi*dstWidth+z*dstWidth*dstHeight] = func2d.funcVal(
												sliceCart, srcWidth,
												pol2d[0]+centerX-.5, pol2d[1]+centerY-.5 );
				}
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones, using fill outside the source
	public static float[] cart2cyl(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d) {
		// the maximal radius within the source image
		double xMax = Math.max(centerX, srcWidth-centerX);
		double yMax = Math.max(centerY, srcHeight-centerY);
		double r_max = Math.sqrt( Math.pow( xMax, 2) + Math.pow( yMax, 2) );

		float[] result = new float[dstWidth*dstHeight*srcDepth];
		float[] sliceCart = new float[srcWidth*srcHeight];
		for (int z=0; z<srcDepth; z++) {
			// pick slice
			for (int k=0; k<srcWidth*srcHeight; k++) sliceCart[k] = data[k+z*srcWidth*srcHeight];
			for (int fi=0; fi<dstHeight; fi++) {
				for (int r=0; r<dstWidth; r++) {
					double [] pol2d = xMath.pol2Cart( (r+0.5)*r_max/dstWidth, fi*(2*Math.PI)/dstHeight);
					double pol2_x = pol2d[0]+centerX-.5;
					double pol2_y = pol2d[1]+centerY-.5;
					// The bounds test is applied after the -.5 shift, so it compares pixel-centre
					// coordinates against the grid.
					if (0<=pol2_x && pol2_x<srcWidth && 0<=pol2_y && pol2_y<srcHeight )  
						result[r+fi*dstWidth+z*dstWidth*dstHeight] = func2d.funcVal(
											sliceCart, srcWidth,
											pol2_x, pol2_y);
					else
						result[r+fi*dstWidth+z*dstWidth*dstHeight] = fill;
				}
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float[] fill,
									xPolyfit3Df func3d) {
		if (fill == null) {
			fill = new float[]{0f};
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x + (srcHeight-1)*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[(srcWidth-1) + x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			fill[0] /= (float)(2*srcWidth*srcDepth + 2*srcHeight*srcDepth);
		}
		// This passes the fill array through unchanged. It therefore resolves back to this same
		// float[] overload rather than to one taking a single float.
		return (fill != null && fill.length>0) ? cart2cyl(srcWidth, srcHeight, srcDepth, dstWidth, dstHeight,
						centerX, centerY, data, fill, func3d) :
						cart2cyl(srcWidth, srcHeight, srcDepth, dstWidth, dstHeight,
						centerX, centerY, data, func3d);
	}
	
	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
								double centerX, double centerY, float[] data,
								xPolyfit3Df func3d) {
		// the maximal radius within the source image
		double xMax = Math.max(centerX, srcWidth-centerX);
		double yMax = Math.max(centerY, srcHeight-centerY);
		double r_max = Math.sqrt( Math.pow( xMax, 2) + Math.pow( yMax, 2) );

		float[] result = new float[dstWidth*dstHeight*srcDepth];
		for (int z=0; z<srcDepth; z++) {
			for (int fi=0; fi<dstHeight; fi++) {
				for (int r=0; r<dstWidth; r++) {
					double [] pol2d = xMath.pol2Cart( (r+0.5)*r_max/dstWidth, fi*(2*Math.PI)/dstHeight);
					// func3d interpolates within the whole volume, taking the slice index z as its
					// third coordinate, so no per-slice copy is made.
					result[r+fi*dstWidth+z*dstWidth*dstHeight] = func3d.funcVal(	data, srcWidth, srcHeight,
												pol2d[0]+centerX-.5, pol2d[1]+centerY-.5, z);
				}
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones, using fill outside the source
	public static float[] cart2cyl2(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d) {
		// Uses the defaults average = false and border = false.
		return cart2cyl2(srcWidth, srcHeight, srcDepth, dstWidth, dstHeight, centerX, centerY, data, fill, func2d, false, false);
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl2(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float[] fill,
									xPolyfit2Df func2d, boolean average, boolean border) {
		// The default fill is computed exactly as in cart2cyl: an edge mean over srcDepth slices,
		// with corners counted twice.
		if (fill == null) {
			fill = new float[]{0f};
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcWidth; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x + (srcHeight-1)*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			for (int x=0; x<srcHeight; x++) {
				for (int y=0; y<srcDepth; y++) {
					fill[0] += data[(srcWidth-1) + x*srcWidth + y*srcWidth*srcHeight];
				}
			}
			fill[0] /= (float)(2*srcWidth*srcDepth + 2*srcHeight*srcDepth);
		}
		return (fill != null && fill.length>0) ? cart2cyl2(srcWidth, srcHeight, srcDepth, dstWidth, dstHeight,
						centerX, centerY, data, fill[0], func2d, average, border) :
					cart2cyl2(srcWidth, srcHeight, srcDepth, dstWidth, dstHeight,
						centerX, centerY, data, func2d, average, border);
	}

	// converts cartesian coordinates to cylindrical ones
	public static float[] cart2cyl2(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data,
									xPolyfit2Df func2d, boolean average, boolean border) {
		// the diameter of the converted image
		double diameterCart = 2 * Math.sqrt( Math.pow( Math.max(centerX, srcWidth-centerX), 2) +
									 Math.pow( Math.max(centerY, srcHeight-centerY), 2) );

		float[] result = new float[dstWidth*srcDepth*dstHeight];
		float[] sliceCart = new float[srcWidth*srcHeight];
		for (int z=0; z<srcDepth; z++) {
			// pick slice
			for (int k=0; k<srcWidth*srcHeight; k++) sliceCart[k] = data[k+z*srcWidth*srcHeight];
			for (int fi=0; fi<dstHeight; fi++) {
				for (int r=0; r<dstWidth; r++) {
					// dstWidth/2 is integer division. For odd dstWidth the sample positions are
					// offset by half a bin.
					double [] pol2d = xMath.pol2Cart( (r-dstWidth/2+0.5)*diameterCart/dstWidth, fi*Math.PI/dstHeight);
					double pol2_x = pol2d[0]+centerX-.5;
					double pol2_y = pol2d[1]+centerY-.5;
					result[r+z*dstWidth+fi*dstWidth*srcDepth] = func2d.funcVal(sliceCart, srcWidth, srcHeight, pol2_x, pol2_y, average, border);
				}
			}
		}
		return result;
	}

	// converts cartesian coordinates to cylindrical ones, using fill outside the source
	public static float[] cart2cyl2(int srcWidth, int srcHeight, int srcDepth, int dstWidth, int dstHeight,
									double centerX, double centerY, float[] data, float fill,
									xPolyfit2Df func2d, boolean average, boolean border) {
		// the diameter of the converted image
		double diameterCart = 2 * Math.sqrt( Math.pow( Math.max(centerX, srcWidth-centerX), 2) +
									 Math.pow( Math.max(centerY, srcHeight-centerY), 2) );

		float[] result = new float[dstWidth*srcDepth*dstHeight];
		float[] sliceCart = new float[srcWidth*srcHeight];
		for (int z=0; z<srcDepth; z++) {
			// pick slice
			for (int k=0; k<srcWidth*srcHeight; k++) sliceCart[k] = data[k+z*srcWidth*srcHeight];
			for (int fi=0; fi<dstHeight; fi++) {
				for (int r=0; r<dstWidth; r++) {
					double [] pol2d = xMath.pol2Cart( (r-dstWidth/2+0.5)*diameterCart/dstWidth, fi*Math.PI/dstHeight);
					double pol2_x = pol2d[0]+centerX-.5;
					double pol2_y = pol2d[1]+centerY-.5;
					if (0<=pol2_x && pol2_x<srcWidth && 0<=pol2_y && pol2_y<srcHeight )  
						result[r+z*dstWidth+fi*dstWidth*srcDepth] = func2d.funcVal(sliceCart, srcWidth, srcHeight, pol2_x, pol2_y, average, border);
					else
						result[r+z*dstWidth+fi*dstWidth*srcDepth] = fill;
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



    //####################################### CYL2CART #######################################

    public static float [] cyl2cart(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, xPolyfit2Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            // Copies slice z of src, which must hold at least od*sw*sh values.
            for(int n=0; n<sw*sh; n++){
                frame[n] = src[n+z*sw*sh];
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    // Radius is scaled so the farthest output corner (distance mr from (cx, cy))
                    // maps to column sw-0.5; the 0.5 shifts move between pixel centres and pixel
                    // edges.
                    double xx = (polar[0]/mr)*sw-0.5;
                    // Angle in [0, 2*PI) maps linearly onto rows 0..sh, so one full turn spans the
                    // whole input height.
                    double yy = ((sh/(2*Math.PI)))*(polar[1]);

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(frame, sw, xx, yy);
                }
            }
        }
        return temp2;
    }

    public static float [] cyl2cart(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float fill, xPolyfit2Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            for(int n=0; n<sw*sh; n++){
                frame[n] = src[n+z*sw*sh];
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    double xx = (polar[0]/mr)*sw-0.5;
                    double yy = ((sh/(2*Math.PI)))*(polar[1]);

                    // get spline value
                    if(0 <= xx && xx < sw && 0 <= yy && yy < sh){
                        temp2[x+y*ow+z*ow*oh] = PF.funcVal(frame, sw, xx, yy);
                    }
                    else{
                        temp2[x+y*ow+z*ow*oh] = fill;
                    }
                }
            }
        }
        return temp2;
    }

    public static float [] cyl2cart(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(ow*ow+oh*oh)/2;
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-ow/2.0+0.5, y-oh/2.0+0.5);
                    double xx = (polar[0]/mr)*sw-0.5;
                    double yy = ((sh/(2*Math.PI)))*(polar[1]);

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, xx, yy, z);
                }
            }
        }
        return temp2;
    }

    public static float [] cyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float[] fill, xPolyfit2Df PF, boolean flag1, boolean flag2){
        // if fill is null, set default constant (mean near edge)
        if(fill==null) {
            fill = new float[]{0};
            // Default fill is the mean of the last column (x = sw-1) across every row and slice,
            // so src is read here as sw wide, sh rows per slice and od slices; e.g. sh=4, od=2
            // averages 8 samples.
            for (int z = 0; z < sh; z++) {
                for (int x = 0; x < od; x++) {
                    fill[0] += src[sw-1 + z*sw + x*sw*sh];
                }
            }
            fill[0] /= (float) (sh*od);
        }

        // if fill has length
        if(fill!=null && fill.length>0) {
            return cyl2cart2(sw, sh, ow, oh, od, cx, cy, src, fill[0], PF, flag1, flag2);
        }
        else {
            return cyl2cart2(sw, sh, ow, oh, od, cx, cy, src, PF, flag1, flag2);
        }
    }


    public static float [] cyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float fill, xPolyfit2Df PF){
        return cyl2cart2(sw, sh, ow, oh, od, cx, cy, src, fill, PF, false, false);
    }

    public static float [] cyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, xPolyfit2Df PF, boolean flag1, boolean flag2){
        // set params for output 2D frames
        double mr = 2*Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];
        int [] tempC = new int[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            // This overload reads src with slices interleaved between rows: element (x, y) of
            // slice z is at x + z*sw + y*sw*od, not the x + y*sw + z*sw*sh layout used by
            // cyl2cart.
            for(int y=0; y<sh; y++){
                for(int x=0; x<sw; x++){
                    frame[x+y*sw] = src[x+z*sw + y*sw*od];
                }
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    // mr is twice the farthest corner distance, so the radius term spans at most
                    // sw/2 columns; added to sw/2 it keeps xx inside [sw/2-0.5, sw-0.5) before
                    // mirroring. E.g. sw=100, radius = mr/2 gives xx = 99.5.
                    double xx = (polar[0]/mr)*sw+sw/2-0.5;
                    //if to the right or left of the spline origin
                    if(polar[1]>Math.PI){
                        polar[1] -= Math.PI;
                        xx = sw-xx;
                    }

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(frame, sw, sh, xx, (sh/Math.PI)*(polar[1]), flag1, flag2);
                }
            }
        }

        return temp2;
    }

    public static float [] cyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float fill, xPolyfit2Df PF, boolean flag1, boolean flag2){
        // set params for output 2D frames
        double mr = 2*Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];
        int [] tempC = new int[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            for(int y=0; y<sh; y++){
                for(int x=0; x<sw; x++){
                    frame[x+y*sw] = src[x+z*sw + y*sw*od];
                }
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    double xx = (polar[0]/mr)*sw+sw/2-0.5;
                    //if to the right or left of the spline origin
                    if(polar[1]>Math.PI){
                        polar[1] -= Math.PI;
                        xx = sw-xx;
                    }
                    double yy = (sh/Math.PI)*(polar[1]);

                    // get spline value
                    if(0 <= xx && xx < sw && 0 <= yy && yy < sh) {
                        temp2[x + y * ow + z * ow * oh] = PF.funcVal(frame, sw, sh, xx, (sh / Math.PI) * (polar[1]), flag1, flag2);
                    }
                    else{
                        temp2[x+y*ow+z*ow*oh] = fill;
                    }
                }
            }
        }

        return temp2;
    }

    public static float [] xcart2cyl2(int sw, int sh, int od, int ow, int oh, double cx, double cy, float[] src, float fill, xPolyfit2Df PF){
        // set params for output 2D frames
        double mr = 2*Math.sqrt(Math.pow(Math.max(cx,sw-cx),2)+Math.pow(Math.max(cy,sh-cy),2));
        float[] temp2 = new float[ow*od*oh];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            for(int n=0; n<sw*sh; n++){
                frame[n] = src[n+z*sw*sh];
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.pol2Cart((x-ow/2+0.5)*mr/ow, (1.5*y*Math.PI)/oh);
                    double xx = polar[0]+cx-0.5;
                    double yy = polar[1]+cy-0.5;

                    // get spline value
                    if(0 <= xx && xx < sw && 0 <= yy && yy < sh){
                        // Output is stored with rows outermost and slices in between (x + z*ow +
                        // y*ow*od), the interleaved layout read by cyl2cart2.
                        temp2[x+z*ow + y*ow*od] = PF.funcVal(frame, sw, xx, yy);
                    }
                    else{
                        temp2[x+z*ow + y*ow*od] = fill;
                    }
                }
            }
        }
        return temp2;
    }

    public static float [] xcyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float fill, xPolyfit2Df PF){
        // erase cut lines
        float [] newsrc = new float[src.length];
        for(int n=0;n<src.length; n++){
            newsrc[n] = src[n];
        }
        // Blends the first third of the angular rows with mirrored rows from the last third,
        // weight rising linearly from 0 to 1. E.g. sh=9: row 0 takes all of row 6 mirrored, row 2
        // is 2/3 its own value plus 1/3 of row 8. This hides the seam where the 1.5*PI range
        // overlaps.
        for(int z=0; z<sh/3; z++){
            for(int y=0; y<od; y++){
                for(int x=0; x<sw; x++){
                    newsrc[x + y*sw + z*sw*od] *= (float)z*3/sh;
                    newsrc[x + y*sw + z*sw*od] += (1-(float)z*3/sh)*src[sw-1-x + y*sw + Math.round(2*(float)sh/3+z)*sw*od];
                }
            }
        }

        src = newsrc;


        // set params for output 2D frames
        double mr = 2*Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];
        int [] tempC = new int[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            for(int y=0; y<sh; y++){
                for(int x=0; x<sw; x++){
                    frame[x+y*sw] = src[x+z*sw + y*sw*od];
                }
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    double xx = (polar[0]/mr)*sw+sw/2-0.5;
                    //if to the right or left of the spline origin
                    if(polar[1]>Math.PI){
                        polar[1] -= Math.PI;
                        xx = sw-xx;
                    }
                    // Rows are divided by 1.5 to match the 1.5*PI angular span used by xcart2cyl2.
                    double yy = (sh/(Math.PI))*(polar[1])/1.5;

                    // get spline value
                    if(0 <= xx && xx < sw && 0 <= yy && yy < sh) {
                        temp2[x + y * ow + z * ow * oh] = PF.funcVal(frame, sw, xx, yy);
                    }
                    else{
                        temp2[x+y*ow+z*ow*oh] = fill;
                    }
                }
            }
        }

        return temp2;
    }




    //####################################### CART2SPHER #######################################

    public static float [] cart2spher(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, float[] fill, xPolyfit3Df PF){
        // if fill is null, set default constant (mean near edge)
        if(fill==null) {
            // top and bottom
            fill = new float[]{0};
            for (int x = 0; x < sw; x++) {
                for (int y = 0; y < sh; y++) {
                    // The default fill is the mean over all six faces of the volume. Edge and
                    // corner voxels lie on more than one face, so they are counted more than once,
                    // and the divisor counts face voxels the same way.
                    fill[0] += src[x + y * sw];
                }
            }
            for (int x = 0; x < sw; x++) {
                for (int y = 0; y < sh; y++) {
                    fill[0] += src[x + y * sw + (sd-1) * sw * sh];
                }
            }
            // front and back
            for (int x = 0; x < sw; x++) {
                for (int z = 0; z < sd; z++) {
                    fill[0] += src[x + z * sw * sh];
                }
            }
            for (int x = 0; x < sw; x++) {
                for (int z = 0; z < sd; z++) {
                    fill[0] += src[x + (sh-1) * sw + z * sw * sh];
                }
            }
            // left and right
            for (int y = 0; y < sh; y++) {
                for (int z = 0; z < sd; z++) {
                    fill[0] += src[y * sw + z * sw * sh];
                }
            }
            for (int y = 0; y < sh; y++) {
                for (int z = 0; z < sd; z++) {
                    fill[0] += src[sw - 1 + y * sw + z *  sw * sh];
                }
            }
            // E.g. sw=sh=sd=10 divides by 600, the total number of face samples added above.
            fill[0] /= (float) (2*sw*sh + 2*sw*sd + 2*sh*sd);
        }

        // if fill has length
        if(fill!=null && fill.length>0) {
            return cart2spher(sw, sh, sd, ow, oh, od, cx, cy, cz, src, fill[0], PF);
        }
        else {
            return cart2spher(sw, sh, sd, ow, oh, od, cx, cy, cz, src, PF);
        }
    }


    public static float [] cart2spher(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,sw-cx),2)+Math.pow(Math.max(cy,sh-cy),2)+Math.pow(Math.max(cz,sd-cz),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] sphere = xMath.spher2Cart((x+0.5)*mr/(ow),(y*2*Math.PI)/oh,(z*Math.PI)/od);
                    // The centre is added back and 0.5 is subtracted to turn a continuous position
                    // into a pixel-centre index.
                    double xx = sphere[0]+cx-0.5;
                    double yy = sphere[1]+cy-0.5;
                    double zz = sphere[2]+cz-0.5;

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, xx, yy, zz);
                }
            }
        }
        return temp2;
    }

    public static float [] cart2spher(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, float fill, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,sw-cx),2)+Math.pow(Math.max(cy,sh-cy),2)+Math.pow(Math.max(cz,sd-cz),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){

                // for each point in output 2D frame
                for(int y=0; y<oh; y++){
                    for(int x=0; x<ow; x++){
                        // convert output location to input 2D frame location
                        double[] sphere = xMath.spher2Cart((x+0.5)*mr/(ow),(y*2*Math.PI)/oh,(z*Math.PI)/od);
                        double xx = sphere[0]+cx-0.5;
                        double yy = sphere[1]+cy-0.5;
                        double zz = sphere[2]+cz-0.5;

                        // get spline value
                        if(0 <= xx && xx < sw && 0 <= yy && yy < sh && 0 <= zz && zz < sd){
                            temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, xx, yy, zz);
                        }
                        else{
                            temp2[x+y*ow+z*ow*oh] = fill;
                        }
                    }
                }
        }
        return temp2;
    }




    //####################################### SPHER2CART #######################################

    public static float [] spher2cart(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, float[] fill, xPolyfit3Df PF){
        // if fill is null, set default constant (mean near edge)
        if(fill==null) {
            fill = new float[]{0};
            for (int z = 0; z < sd; z++) {
                for (int y = 0; y < sh; y++) {
                    // Default fill is the mean of the outermost radius column (a = sw-1) over
                    // every angle pair, i.e. the sphere's outer shell.
                    fill[0] += src[sw-1 + y*sw + z*sw*sh];
                }
            }
            fill[0] /= (float) (sh*sd);
        }

        // if fill has length
        if(fill!=null && fill.length>0) {
            return spher2cart(sw, sh, sd, ow, oh, od, cx, cy, cz, src, fill[0], PF);
        }
        else {
            return spher2cart(sw, sh, sd, ow, oh, od, cx, cy, cz, src, PF);
        }
    }


    public static float [] spher2cart(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2)+Math.pow(Math.max(cz,od-cz),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] sphere = xMath.cart2Spher(x-cx+0.5,y-cy+0.5,z-cz+0.5);
                    double aa = (sphere[0]/mr)*sw-0.5;
                    // The first angle covers [0, 2*PI) over sh rows; the second covers [0, PI]
                    // over sd slices.
                    double bb = ((sh/(2*Math.PI)))*(sphere[1]);
                    double cc = ((sd/(Math.PI)))*(sphere[2]);

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, aa, bb, cc);
                }
            }
        }
        return temp2;
    }


    public static float [] spher2cart(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, float fill, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2)+Math.pow(Math.max(cz,od-cz),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] sphere = xMath.cart2Spher(x-cx+0.5,y-cy+0.5,z-cz+0.5);
                    double aa = (sphere[0]/mr)*sw-0.5;
                    double bb = ((sh/(2*Math.PI)))*(sphere[1]);
                    double cc = ((sd/(Math.PI)))*(sphere[2]);

                    // get spline value
                    if(0 <= aa && aa < sw && 0 <= bb && bb < sh && 0 <= cc && cc < sd){
                        temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, aa, bb, cc);
                    }
                    else{
                        temp2[x+y*ow+z*ow*oh] = fill;
                    }
                }
            }
        }
        return temp2;
    }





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


/* This class was designed to transform the given vector or matrix 
 * information. The input data and output results are always defined 
 * as vector or matrix by one dimensional float arrays, respectively.
 * */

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
		gaussSrc = xGauss.gauss2D(data, width, height, sigma, sigma, maskSize, maskSize);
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
				int wdt = fit.anzpnt; 
				int side = fit.anzpnt / 2;
				// nxp and nyp are the clamped window centres, as in
				// gradient(width,height,...). The fit start is the centre minus side in each
				// direction.
				int nxp = Math.round(x); if(nxp < side) nxp = side;
				if(nxp > width-wdt+side) nxp = width-wdt+side;
				int nyp = Math.round(y); if(nyp < side) nyp = side;
				// The row count here comes from the filtered image's length divided by width.
				if(nyp > gaussSrc.length/width-wdt+side) nyp = gaussSrc.length/width-wdt+side;
				fit.polyfit2d(gaussSrc, nxp-side + (nyp-side) * width, width);
				gradX[x + y*width] = fit.derivX().funcVal(x-nxp, y-nyp);
				gradY[x + y*width] = fit.derivY().funcVal(x-nxp, y-nyp);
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
		float[][] shiftedShiftMaxVector = null;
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
	
}
