package xjava.particle;
import java.util.Arrays;
import xjava.file.xProps;
import xjava.filter.xRoundness;
import xjava.morph.xnLabeln;

/**
 * This class reads/saves main axis properties of particles in 2D/3D.
 */
public class xParticleMainAxis {
	
	/**
	 * Read/write/calculate particle main axis info from/to/in given 2D image and save it.
	 * 
	 * @see #calcParticleMainAxis2D(int[], int[], double[], boolean, int, double, double[], int[], String, int[])
	 */
	public static Object[] allParticleMainAxis2D (int image[], int dims[], double space[], String SizeUnit, 
												  boolean useLabelingAlgor, int nLabel, double threshold,
												  double sizeClasses[], int sizeParams[], String sizeClassUnit, int minMeasured[],
												  xProps props[], int mode, int printResults, String readPath, String writePath, boolean verbose) {
		Object results[] = (Object[])null;
		// retrieve particle main axis info
		if (props!=null && props.length>0 && props[0]!=null) { // read properties from file
			if (verbose) System.out.println("read parameter file "+readPath);
			// Reading ignores the image. The stored particle results come back in slot 1.
			Object tmp[] = rwParticleMainAxis2D(null, props[0], mode);
			results = (Object[])tmp[1];
		} else { // calculate main axis info and save results
			if (verbose) System.out.println("calculate main axis of all particles");
			results = calcParticleMainAxis2D(image, dims, space,  useLabelingAlgor, nLabel, threshold, sizeClasses, sizeParams, sizeClassUnit, minMeasured );				
			// Reached when props exists but props[0] is null. The new properties are stored back
			// into props[0] so the caller sees them. A null props array means compute only,
			// without writing.
			if (props!=null && props.length>0) {// otherwise write particle main axis info to file
				if (verbose) System.out.println("write parameter file to "+writePath);				
				// The header holds the dimension count, dims, space, the particle count and the
				// size class unit. The reader of the file depends on this order.
				Object tmp[] = {new Integer(2), dims, space, new Integer(results.length), sizeClassUnit};
				Object rw[] = rwParticleMainAxis2D(new Object[]{tmp, results}, props[0], mode);
				props[0] = (xProps)rw[0]; // update properties
			}
		}
		// Results are printed whether they were read from the file or calculated.
		printParticleMainAxis2D( results, SizeUnit , sizeClassUnit,  printResults );
		return results;
	}
	

	/**
	 * Read/write/calculate particle main axis info from/to/in given 3D image and save it.
	 * 
	 * @see #calcParticleMainAxis3D(int[], int[], double[], boolean, int, double, double[], int[], String, int[])
	 */
	public static Object[] allParticleMainAxis3D (int image[], int dims[], double space[], String SizeUnit, 
												  boolean useLabelingAlgor, int nLabel, double threshold,
												  double sizeClasses[], int sizeParams[], String sizeClassUnit, int minMeasured[],
												  xProps props[], int mode, int printResults, String readPath, String writePath, boolean verbose) {
		Object results[] = (Object[])null;
		// retrieve particle main axis info
		if (props!=null && props.length>0 && props[0]!=null) { // read properties from file
			if (verbose) System.out.println("read parameter file "+readPath);
			Object tmp[] = rwParticleMainAxis3D(null, props[0], mode);
			results = (Object[])tmp[1];
		} else { // calculate main axis info and save results
			if (verbose) System.out.println("calculate main axis of all particles");
			results = calcParticleMainAxis3D(image, dims, space,  useLabelingAlgor, nLabel, threshold, sizeClasses, sizeParams, sizeClassUnit, minMeasured );				
			if (props!=null && props.length>0) {// otherwise write particle main axis info to file
				if (verbose) System.out.println("write parameter file to "+writePath);				
				Object tmp[] = {new Integer(3), dims, space, new Integer(results.length), sizeClassUnit};
				Object rw[] = rwParticleMainAxis3D(new Object[]{tmp, results}, props[0], mode);
				props[0] = (xProps)rw[0]; // update properties
			}
		}
		printParticleMainAxis3D( results, SizeUnit ,  sizeClassUnit,  printResults );
		return results;
	}
	

	/**
	 * Calculate main axis info from given 2D image.
	 * 
	 * @param useLabelingAlgor: true: xnLabeln; false: xnLabeln.mask2buf
	 * @param minMeasured: four minimum values: particle size in pixels, second largest eigenvalue,
	 * 			 largest eigenvalue, ratio of largest to second largest eigenvalue;
	 * 			 null or fewer than four values keeps all particles
	 * @see xRoundness#roundness2D
	 * @see #calcParticleSizeParams(int[], double[], int[][], double[], int[])
	 */
	public static Object[] calcParticleMainAxis2D( int image[], int dims[], double space[], boolean useLabelingAlgor, int nLabel, double threshold,
												   double sizeClasses[], int sizeParams[], String sizeClassUnit, int minMeasured[] ) {
		try {
		// get general info
		int width = 0, height = 0; if(dims!=null) {width = dims[0]; height = dims[1];}
		// Null space means unit spacing, so sizes come out in pixels.
		double xSpace = 1, ySpace = 1; if(space!=null) {xSpace = space[0]; ySpace = space[1];}
		
		// label image
		int labelBuf[][] = null;
		if (useLabelingAlgor) 	labelBuf = xnLabeln.labelnBuf(width, height, image, nLabel, 8, false); // method xnLabeln
		else 					labelBuf = xnLabeln.mask2buf(image, new int[]{nLabel}); 										// method mask2buf
		// One entry per labelled particle, each an array of pixel indices into image.
		int nLabels = labelBuf.length;
	
		// special initializations for roundness
		Object nn[] = xRoundness.createNeighbours(width, height, 8);
		int neighboursX[] = (int[])nn[0];
		int neighboursY[] = (int[])nn[1];
		int neighboursZ[] = (int[])nn[2];
	
		// run through all particles
		Object results[] = new Object[nLabels];
		int counter = 0;
		int j;
		for (j=0; j<nLabels; j++) {							
			// feature 1: calculate number of measurement
			int nVoxels = labelBuf[j].length;
			// feature 2: calculate size of particles in volume
			double voxelVolume = xSpace*ySpace*labelBuf[j].length;
			// feature 3: image value of the first voxel in measured area
			int imgDens = image[labelBuf[j][0]];									
			// features 4-8: calculate inertia main axis data
			Object[] measurements = {new Integer(nVoxels), new Double(voxelVolume), new Integer(imgDens), null, null, null, null, null, new Double(0.),new Double(0.), new Integer(0), new Double(0.), new Double(0.)};
			double[][] eigenVectors = null;
			double[] eigenValues = null;														
			int[] dimensions = {width, height};
			double[] voxelWidths = {xSpace, ySpace};
			Object[] _params = eigen(dimensions,voxelWidths, labelBuf[j], threshold, sizeClassUnit);
			int z=0;
			// eigen's outputs are taken by position through z. The order of the casts must match
			// the order eigen fills _params, or the casts fail.
			measurements[3] = ((double[])_params[z++]);
			measurements[4] = eigenVectors = ((double[][])_params[z++]);
			measurements[5] = ((double[])_params[z++]);
			measurements[6] = ((double[][])_params[z++]);
			measurements[7] = eigenValues = ((double[])_params[z++]);
			// features 9, 10: calculate roundness factors Rho and Phi
			Object[] roundValues = xRoundness.roundness2D(labelBuf[j], dimensions, voxelWidths, image,-1, null,
																				 neighboursX, neighboursY, neighboursZ, null, 
																				 j, 0);
			measurements[8] = ((Double)roundValues[1]);
			measurements[9] = ((Double)roundValues[2]);
			// features 11-13: calculate size classes
			Object[] classValues = calcParticleSizeParams(dims, space, new int[][]{labelBuf[j]}, sizeClasses, sizeParams ) ; 
			// Only one particle is passed, so element 0 of each returned array belongs to it.
			// Indices 0, 2 and 3 fill features 11 to 13.
			measurements[10] = new Integer(((int[])classValues[0])[0]);
			measurements[11] = new Double(((double[])classValues[2])[0]);
			measurements[12] = new Double(((double[])classValues[3])[0]);
	
			// filter lower criteria: manual threshold 
			// sort eigenvalues in descending order
			double sortCrit[] = (double[])eigenValues.clone();
			Arrays.sort(sortCrit); // sort ascending order
			// This reverses the array in place so it runs largest first. Example: {1,3,2} sorts to
			// {1,2,3} and reverses to {3,2,1}. With an odd length the middle element stays put.
			for( int i=0; i<(int)(sortCrit.length/2); i++) {double dummy = sortCrit[sortCrit.length-1-i]; sortCrit[sortCrit.length-1-i] = sortCrit[i];sortCrit[i] = dummy;} // reverse order
			// result array including the particle's voxel indices
			Object[] resultArray = new Object[measurements.length+1];
			System.arraycopy(measurements, 0, resultArray, 0, measurements.length);
			// The last slot holds the voxel indices, so each result has one more entry than
			// measurements, 14 in all.
			if (labelBuf!=null){resultArray[measurements.length] = labelBuf[j]; } 
			// control filter limits: length(pixels), sigma inertia main axis, inertia main axis ratio	
			boolean keep = true; // default keep
			// A particle is kept only if all four limits are strictly exceeded. sortCrit is
			// descending, so [0] is the largest and [1] the second largest eigenvalue. Example:
			// limits {10,0,0,1} and eigenvalues {2,4} on 12 pixels give 12>10, 2>0, 4>0 and
			// 4/2=2>1, so it is kept. A zero second eigenvalue makes the ratio Infinity, which
			// passes, while 0/0 gives NaN, which fails.
			if (minMeasured != null && minMeasured.length >=4) keep = 
							   nVoxels > minMeasured[0]  && 
						  sortCrit[1] > minMeasured[1]  &&  
						  sortCrit[0] > minMeasured[2]  && 
				( sortCrit[0]/sortCrit[1] > minMeasured[3] );
			if (keep) results[counter++] = resultArray;
		} 
		// Remove unused results
		Object res[] = new Object[counter];
		System.arraycopy(results, 0, res, 0, counter);
		return res;
		} catch (Throwable undeclared$) {
			// Any Throwable, checked ones included, leaves through rethrow$, so callers get no
			// declared checked exception.
			throw rethrow$(undeclared$);
		}
	}


	/**
	 * Calculate main axis info from given 3D image.
	 * 
	 * @param useLabelingAlgor: true: xnLabeln; false: xnLabeln.mask2buf
	 * @param minMeasured: four minimum values: particle size in pixels, third largest eigenvalue,
	 * 			 largest eigenvalue, ratio of largest to third largest eigenvalue;
	 * 			 null or fewer than four values keeps all particles
	 * @see xRoundness#roundness3D
	 * @see #calcParticleSizeParams(int[], double[], int[][], double[], int[])
	 */
	public static Object[] calcParticleMainAxis3D( int image[], int dims[], double space[], boolean useLabelingAlgor, int nLabel, double threshold,
			   									   double sizeClasses[], int sizeParams[], String sizeClassUnit, int minMeasured[] ) {
		try {
		// special initializations
		int width = 0, height = 0, depth = 0; if(dims!=null) {width = dims[0]; height = dims[1]; depth = dims[2];}
		double xSpace = 1, ySpace = 1, zSpace = 1; 	if(space!=null) {xSpace = space[0]; ySpace = space[1]; zSpace = space[2];}
		// special initializations for roundness
		Object nn[] = xRoundness.createNeighbours(width, height, 8);
		int neighboursX[] = (int[])nn[0];
		int neighboursY[] = (int[])nn[1];
		int neighboursZ[] = (int[])nn[2];
		int neighboursW[] = (int[])nn[2];
	
		// label image, using 3D connectivity 26
		int labelBuf[][] = null;
		if (useLabelingAlgor) 	labelBuf = xnLabeln.labelnBuf(width, height, depth, image, nLabel, 26, false); // method xnLabeln
		else 					labelBuf = xnLabeln.mask2buf(image, new int[]{nLabel}); 										// method mask2buf
		int nLabels = labelBuf.length;
	
		// run through all particles
		Object results[] = new Object[nLabels];
		int counter = 0;
		int j;
		for (j=0; j<nLabels; j++) {							
			// feature 1: calculate number of measurement
			int nVoxels = labelBuf[j].length;
			// feature 2: calculate size of particles in volume
			double voxelVolume = xSpace*ySpace*zSpace*labelBuf[j].length;
			// feature 3: image value of the first voxel in measured area
			int imgDens = image[labelBuf[j][0]];									
			// features 4-8: calculate inertia main axis data
			Object[] measurements = {new Integer(nVoxels), new Double(voxelVolume), new Integer(imgDens), null, null, null, null, null, new Double(0.),new Double(0.), new Integer(0), new Double(0.), new Double(0.)};
			double[][] eigenVectors = null;
			double[] eigenValues = null;														
			int[] dimensions = new int[]{width, height, depth};
			double[] voxelWidths = new double[]{xSpace, ySpace, zSpace};
			Object[] _params = eigen(dimensions, voxelWidths, labelBuf[j], threshold, sizeClassUnit);
			int z=0;
			measurements[3] = ((double[])_params[z++]);
			measurements[4] = eigenVectors = ((double[][])_params[z++]);
			measurements[5] = ((double[])_params[z++]);
			measurements[6] = ((double[][])_params[z++]);
			measurements[7] = eigenValues = ((double[])_params[z++]);
			// features 9, 10: calculate roundness factors
			Object[] roundValues = xRoundness.roundness3D(labelBuf[j], dimensions, voxelWidths, image,-1, null,
																			neighboursX, neighboursY, neighboursZ, neighboursW,
																			null, j, 0);
			measurements[8] = ((Double)roundValues[1]);
			measurements[9] = ((Double)roundValues[2]);
			// features 11-13: calculate size classes
			Object[] classValues = calcParticleSizeParams(dims, space, new int[][]{labelBuf[j]}, sizeClasses, sizeParams ) ; 
			measurements[10] = new Integer(((int[])classValues[0])[0]);
			measurements[11] = new Double(((double[])classValues[2])[0]);
			measurements[12] = new Double(((double[])classValues[3])[0]);
	
			// filter lower criteria: manual threshold
			// sort eigenvalues in descending order
			double sortCrit[] = (double[])eigenValues.clone();
			Arrays.sort(sortCrit); // sort ascending order
			// Reverses the ascending copy in place so sortCrit[0] is the largest eigenvalue, as in
			// 2D.
			for( int i=0; i<(int)(sortCrit.length/2); i++) {double dummy = sortCrit[sortCrit.length-1-i]; sortCrit[sortCrit.length-1-i] = sortCrit[i];sortCrit[i] = dummy;} // reverse order
			// result array including the particle's voxel indices
			Object[] resultArray = new Object[measurements.length+1];
			System.arraycopy(measurements, 0, resultArray, 0, measurements.length);
			if (labelBuf!=null){resultArray[measurements.length] = labelBuf[j]; } 
			// control filter limits: length(pixels), sigma inertia main axis, inertia main axis ratio	
			boolean keep = true; // default keep
			// Same rule as in 2D, but the ratio and the second limit use sortCrit[2], the smallest
			// of three eigenvalues. So a flat particle with a near-zero third eigenvalue fails the
			// minMeasured[1] test.
			if (minMeasured != null && minMeasured.length >=4) keep = 
							   nVoxels > minMeasured[0]  && 
						  sortCrit[2] > minMeasured[1]  &&  
						  sortCrit[0] > minMeasured[2]  && 
			( sortCrit[0]/sortCrit[2] > minMeasured[3] );
			if (keep) results[counter++] = resultArray;
		}
		// Remove unused results
		Object res[] = new Object[counter];
		System.arraycopy(results, 0, res, 0, counter);
		return res;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

}
