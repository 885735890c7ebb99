package xjava.polyfit;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.matrix.xMatrix;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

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
					// The operation string is turned into one matrix around the current center.
					// The -b option asks for its inverse.
					xMatrix opMatrix = xMatrix.calcMatOp(operations, new double[]{cx, cy}, inverse, verbose);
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
					xMatrix opMatrix = xMatrix.calcMatOp(operations, new double[]{cx, cy}, inverse, verbose);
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
					if (center == null || center.length <= 0) cx = (double)outW / 2.0;
					if (center == null || center.length <= 1) cy = (double)outH / 2.0;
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
			// the depth and 8 the byte order.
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
			int depth = (Integer)results[7];
			int byteorder = (Integer)results[8];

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
				xMatrix opMatrix = xMatrix.calcMatOp(operations, new double[]{cx, cy, cz}, inverse, verbose);
				if (verbose) System.out.println("translation, rotation, scaling operations...");
				// The operation matrix is built from the 3D center, so it rotates and scales
				// around cx, cy, cz.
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
				// A depth above 8 bits is passed as true, so the volume is written in 16 bits.
				// Otherwise it is written in 8 bits, with the voxel sizes read at input.
				xImageVolIO.writeVol(outputPath, preamble, false, depth > 8, result,
						new int[]{dimX, dimY, dimZ},
						new double[]{sizeX, sizeY, sizeZ});
			}
		}

		if (verbose) System.out.println("Finished at " + Calendar.getInstance().getTime());
		// startTime was negative, so this sum is the run time in milliseconds.
		if (verbose) System.out.println("total processing time: " + xTimer.calcDHMS(startTime + System.currentTimeMillis()));
	}
}
