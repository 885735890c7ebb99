package xjava.canny;

public class xnCannyLine3D {
	
	/**
	 * Orientation angle in radians for each of the 13 direction indices, all multiples of π/4; a
	 * sign-dependent π is added where it is used.
	 */
	private static final float[] ANGLES_0 = { 0.0f, 1.5707964f, 0.0f, 0.7853982f, 0.0f, 1.5707964f, 2.3561945f, 0.0f, 1.5707964f, 0.7853982f, 0.7853982f, 2.3561945f, 2.3561945f };
	
	/**
	 * Second orientation angle per direction index, in the same order as ANGLES_0.
	 */
	private static final float[] ANGLES_1 = { 0.0f, 0.0f, 1.5707964f, 0.0f, 0.7853982f, 0.7853982f, 0.0f, -0.7853982f, -0.7853982f, 0.7853982f, -0.7853982f, 0.7853982f, -0.7853982f };

	/**
	 * Computes the sheet-ness magnitude of each voxel as the most negative second
	 * difference over the 13 neighbour directions, without non-maximal suppression.
	 */
	public static void canny3DSheetNeg(double[][] grad, double[][] mags, double[][][] orient, int[] dims, double[] el) {
		double[] elSq = new double[3];
		elSq[0] = el[0]*el[0];
		elSq[1] = el[1]*el[1];
		elSq[2] = el[2]*el[2];
		// Per-direction weights. The three axis weights are 1/el². For example, el = {1, 1, 2}
		// gives a[2] = 0.25. Each diagonal pair shares one weight. A zero voxel size makes a
		// weight infinite.
		double[] a = new double[13];
		a[0] = 1.0/elSq[0];
		a[1] = 1.0/elSq[1];
		a[2] = 1.0/elSq[2];
		a[3] = ((1.0/elSq[0])+elSq[1]);
		a[4] = a[3];
		a[5] = ((1.0/elSq[0])+elSq[2]);
		a[6] = a[5];
		a[7] = ((1.0/elSq[1])+elSq[2]);
		a[8] = a[7];
		a[9] = (1.0/elSq[0])+elSq[1]+elSq[2];
		a[10] = a[9];
		a[11] = a[9];
		a[12] = a[9];
		double v1;
		double v2;
		double v3;
		double vBest;
		int i;
		int direction = 0;
		double f2mv = 0;
		for (int x = 0; x < dims[0]; x++) {
			for (int y = 0; y < dims[1]; y++) {
				for (int z = 0; z < dims[2]; z++) {
					// Planes are flattened row-major, so a row step is dims[0] and each grad[z]
					// needs at least dims[0]*dims[1] entries, with dims[2] planes.
					i = x+(y*dims[0]);
					// A second difference is (left + right - 2*centre) * weight. Neighbours 1 and
					// 1 around a centre of 3 give -4, so a negative value marks a local peak.
					f2mv = 2.0*grad[z][i];
					direction = 0;
					// [0][0][1]
					if ((x>0)&&(x<dims[0]-1)) {
						// A voxel on a face has no neighbour on one side, so any direction that
						// needs it scores 0 instead of reading out of range.
						v1 = a[0]*(grad[z][i-1]+grad[z][i+1]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					// Ties keep the lower direction index because every later check uses a strict
					// less-than.
					vBest = v1;
					// [0][1][0]
					if ((y>0)&&(y<dims[1]-1)) {
						v1 = a[1]*(grad[z][i-dims[0]]+grad[z][i+dims[0]]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 1;
					}
					// [1][0][0]
					if ((z>0)&&(z<dims[2]-1)) {
						v1 = a[2]*(grad[z-1][i]+grad[z+1][i]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 2;
					}
					// [0][1][1]
					if ((x>0)&&(x<dims[0]-1)&&(y>0)&&(y<dims[1]-1)) {
						v1 = a[3]*(grad[z][i-1-dims[0]]+grad[z][i+1+dims[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 3;
						}
						// The second diagonal of each pair reuses v1, so the shared check below
						// handles both its value and the 0 written at a border.
						v1 = a[4]*(grad[z][i-1+dims[0]]+grad[z][i+1-dims[0]]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 4;
					}
					// [1][0][1]
					if ((x>0)&&(x<dims[0]-1)&&(z>0)&&(z<dims[2]-1)) {
						v1 = a[5]*(grad[z-1][i-1]+grad[z+1][i+1]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 5;
						}
						v1 = a[6]*(grad[z+1][i-1]+grad[z-1][i+1]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 6;
					}
					// [1][1][0]
					if ((y>0)&&(y<dims[1]-1)&&(z>0)&&(z<dims[2]-1)) {
						v1 = a[7]*(grad[z-1][i-dims[0]]+grad[z+1][i+dims[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 7;
						}
						v1 = a[8]*(grad[z+1][i-dims[0]]+grad[z-1][i+dims[0]]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 8;
					}
					// [1][1][1]
					if ((x>0)&&(x<dims[0]-1)&&(y>0)&&(y<dims[1]-1)&&(z>0)&&(z<dims[2]-1)) {
						v1 = a[9]*(grad[z-1][i-1-dims[0]]+grad[z+1][i+1+dims[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 9;
						}
						v2 = a[10]*(grad[z+1][i-1-dims[0]]+grad[z-1][i+1+dims[0]]-f2mv);
						if (v2 < vBest) {
							vBest = v2;
							direction = 10;
						}
						v3 = a[11]*(grad[z-1][i-1+dims[0]]+grad[z+1][i+1-dims[0]]-f2mv);
						if (v3 < vBest) {
							vBest = v3;
							direction = 11;
						}
						v1 = a[12]*(grad[z+1][i-1+dims[0]]+grad[z-1][i+1-dims[0]]-f2mv);
					}
					else {
						v1 = 0.0;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 12;
					}
					// Only negative second differences count. Border voxels always have some 0
					// entry, so vBest is positive only for interior voxels where every direction
					// curves upward.
					if (vBest > 0) {
						mags[z][i] = 0.0;
					}
					else {
						mags[z][i] = -vBest;
					}
					// The sign test reads v1, which at this point holds the last direction scanned
					// (index 12), or 0 at a border.
					if (orient != null) {
						if (v1 > 0.0) {
							orient[0][z][i] = ANGLES_0[direction];
						}
						else {
							orient[0][z][i] = ANGLES_0[direction]+ Math.PI;
						}
						// In this method the second angle is shifted by π/2. The float method
						// below stores it unshifted.
						orient[1][z][i] = ANGLES_1[direction]+ Math.PI/2.0;
					}
				}
			}
		}
	}
	
	/**
	 * Same as canny3DSheetNegNMS2, but no orientations are written.
	 */
	public static void canny3DSheetNegNMS(float[][] responses, float[][] out, int[] dim, float[] el) {
		canny3DSheetNegNMS2(responses, out, null, dim, el);
	}
	
	/**
	 * Takes the sheet-ness response values of all planes and applies non-maximal
	 * suppression.
	 * 
	 * @param responses sheet-ness response values, one array per plane
	 * @param out output array for magnitudes. Should be same size as responses.
	 * @param orient optional output array which will hold orientations.
	 * @param dim function assumes there are dim[0] columns and dim[1] rows in each plane, and dim[2] planes.
	 * @param el voxel size
	 */
	public static void canny3DSheetNegNMS2(float[][] responses, float[][] out, float[][][] orient, int[] dim, float[] el) {
		float[] elSq = new float[3];
		elSq[0] = el[0]*el[0];
		elSq[1] = el[1]*el[1];
		elSq[2] = el[2]*el[2];
		float[] a = new float[13];
		a[0] = 1f/elSq[0];
		a[1] = 1f/elSq[1];
		a[2] = 1f/elSq[2];
		a[3] = ((1f/elSq[0])+elSq[1]);
		a[4] = a[3];
		a[5] = ((1f/elSq[0])+elSq[2]);
		a[6] = a[5];
		a[7] = ((1f/elSq[1])+elSq[2]);
		a[8] = a[7];
		a[9] = (1f/elSq[0])+elSq[1]+elSq[2];
		a[10] = a[9];
		a[11] = a[9];
		a[12] = a[9];
		float v1;
		float v2;
		float v3;
		float vBest;
		int i;
		int direction = 0;
		float f2mv = 0;
		for (int x = 0; x < dim[0]; x++) {
			for (int y = 0; y < dim[1]; y++) {
				// Voxels are independent, so loop order does not matter. out must be separate
				// arrays from responses, because later voxels read neighbours that would otherwise
				// already be overwritten.
				for (int z = 0; z < dim[2]; z++) {
					i = x+(y*dim[0]);
					f2mv = 2f*responses[z][i];
					direction = 0;
					// [0][0][1]
					if ((x>0)&&(x<dim[0]-1)) {
						v1 = a[0]*(responses[z][i-1]+responses[z][i+1]-f2mv);
					}
					else {
						v1 = 0f;
					}
					vBest = v1;
					// [0][1][0]
					if ((y>0)&&(y<dim[1]-1)) {
						v1 = a[1]*(responses[z][i-dim[0]]+responses[z][i+dim[0]]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 1;
					}
					// [1][0][0]
					if ((z>0)&&(z<dim[2]-1)) {
						v1 = a[2]*(responses[z-1][i]+responses[z+1][i]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 2;
					}
					// [0][1][1]
					if ((x>0)&&(x<dim[0]-1)&&(y>0)&&(y<dim[1]-1)) {
						v1 = a[3]*(responses[z][i-1-dim[0]]+responses[z][i+1+dim[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 3;
						}
						v1 = a[4]*(responses[z][i-1+dim[0]]+responses[z][i+1-dim[0]]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 4;
					}
					// [1][0][1]
					if ((x>0)&&(x<dim[0]-1)&&(z>0)&&(z<dim[2]-1)) {
						v1 = a[5]*(responses[z-1][i-1]+responses[z+1][i+1]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 5;
						}
						v1 = a[6]*(responses[z+1][i-1]+responses[z-1][i+1]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 6;
					}
					// [1][1][0]
					if ((y>0)&&(y<dim[1]-1)&&(z>0)&&(z<dim[2]-1)) {
						v1 = a[7]*(responses[z-1][i-dim[0]]+responses[z+1][i+dim[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 7;
						}
						v1 = a[8]*(responses[z+1][i-dim[0]]+responses[z-1][i+dim[0]]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 8;
					}
					// [1][1][1]
					if ((x>0)&&(x<dim[0]-1)&&(y>0)&&(y<dim[1]-1)&&(z>0)&&(z<dim[2]-1)) {
						v1 = a[9]*(responses[z-1][i-1-dim[0]]+responses[z+1][i+1+dim[0]]-f2mv);
						if (v1 < vBest) {
							vBest = v1;
							direction = 9;
						}
						v2 = a[10]*(responses[z+1][i-1-dim[0]]+responses[z-1][i+1+dim[0]]-f2mv);
						if (v2 < vBest) {
							vBest = v2;
							direction = 10;
						}
						v3 = a[11]*(responses[z-1][i-1+dim[0]]+responses[z+1][i+1-dim[0]]-f2mv);
						if (v3 < vBest) {
							vBest = v3;
							direction = 11;
						}
						v1 = a[12]*(responses[z+1][i-1+dim[0]]+responses[z-1][i+1-dim[0]]-f2mv);
					}
					else {
						v1 = 0f;
					}
					if (v1 < vBest) {
						vBest = v1;
						direction = 12;
					}
					// These stay 0 when the voxel is within two steps of a face in the chosen
					// direction. Since vBest <= 0 here, 0 < vBest is false and such voxels are
					// never suppressed.
					float fpa = 0.0f;
					float mpa = 0.0f;
					if (vBest > 0) {
						out[z][i] = 0.0f;
					}
					else {
						 // second differences one step further along the chosen direction, on both sides
						 switch (direction) {
						 	case 0:
						 		// Each case needs a two-voxel margin because the difference
						 		// centred on the next voxel reads two steps away.
						 		if ((x>1)&&(x<dim[0]-2)) {
						 			fpa = a[0]*(responses[z][i+2]+responses[z][i]-2f*responses[z][i+1]);
						 			mpa = a[0]*(responses[z][i-2]+responses[z][i]-2f*responses[z][i-1]);
						 		}
						 		break;
						 	case 1:
						 		if ((y>1)&&(y<dim[1]-2)) {
						 			fpa = a[1]*(responses[z][i+2*dim[0]]+responses[z][i]-2f*responses[z][i+dim[0]]);
						 			mpa = a[1]*(responses[z][i-2*dim[0]]+responses[z][i]-2f*responses[z][i-dim[0]]);
						 		}
						 		break;
						 	case 2:
						 		if ((z>1)&&(z<dim[2]-2)) {
						 			fpa = a[2]*(responses[z+2][i]+responses[z][i]-2f*responses[z+1][i]);
						 			mpa = a[2]*(responses[z-2][i]+responses[z][i]-2f*responses[z-1][i]);
						 		}
						 		break;
						 	case 3:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)) {
						 			fpa = a[3]*(responses[z][i+2+2*dim[0]]+responses[z][i]-2f*responses[z][i+1+dim[0]]);
						 			mpa = a[3]*(responses[z][i-2-2*dim[0]]+responses[z][i]-2f*responses[z][i-1-dim[0]]);
						 		}
						 		break;
						 	case 4:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)) {
						 			fpa = a[4]*(responses[z][i+2-2*dim[0]]+responses[z][i]-2f*responses[z][i+1-dim[0]]);
						 			mpa = a[4]*(responses[z][i-2+2*dim[0]]+responses[z][i]-2f*responses[z][i-1+dim[0]]);
						 		}
						 		break;
						 	case 5:
						 		if ((x>1)&&(x<dim[0]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[5]*(responses[z+2][i+2]+responses[z][i]-2f*responses[z+1][i+1]);
						 			mpa = a[5]*(responses[z-2][i-2]+responses[z][i]-2f*responses[z-1][i-1]);
						 		}
						 		break;
						 	case 6:
						 		if ((x>1)&&(x<dim[0]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[5]*(responses[z-2][i+2]+responses[z][i]-2f*responses[z-1][i+1]);
						 			mpa = a[5]*(responses[z+2][i-2]+responses[z][i]-2f*responses[z+1][i-1]);
						 		}
						 		break;
						 	case 7:
						 		if ((y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[7]*(responses[z+2][i+2*dim[0]]+responses[z][i]-2f*responses[z+1][i+dim[0]]);
						 			mpa = a[7]*(responses[z-2][i-2*dim[0]]+responses[z][i]-2f*responses[z-1][i-dim[0]]);
						 		}
						 		break;
						 	case 8:
						 		if ((y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[8]*(responses[z-2][i+2*dim[0]]+responses[z][i]-2f*responses[z-1][i+dim[0]]);
						 			mpa = a[8]*(responses[z+2][i-2*dim[0]]+responses[z][i]-2f*responses[z+1][i-dim[0]]);
						 		}
						 		break;
						 	case 9:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[9]*(responses[z+2][i+2+2*dim[0]]+responses[z][i]-2f*responses[z+1][i+1+dim[0]]);
						 			mpa = a[9]*(responses[z-2][i-2-2*dim[0]]+responses[z][i]-2f*responses[z-1][i-1-dim[0]]);
						 		}
						 		break;
						 	case 10:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[10]*(responses[z-2][i+2+2*dim[0]]+responses[z][i]-2f*responses[z-1][i+1+dim[0]]);
						 			mpa = a[10]*(responses[z+2][i-2-2*dim[0]]+responses[z][i]-2f*responses[z+1][i-1-dim[0]]);
						 		}
						 		break;
						 	case 11:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[11]*(responses[z+2][i+2-2*dim[0]]+responses[z][i]-2f*responses[z+1][i+1-dim[0]]);
						 			mpa = a[11]*(responses[z-2][i-2+2*dim[0]]+responses[z][i]-2f*responses[z-1][i-1+dim[0]]);
						 		}
						 		break;
						 	case 12:
						 		if ((x>1)&&(x<dim[0]-2)&&(y>1)&&(y<dim[1]-2)&&(z>1)&&(z<dim[2]-2)) {
						 			fpa = a[12]*(responses[z-2][i+2-2*dim[0]]+responses[z][i]-2f*responses[z-1][i+1-dim[0]]);
						 			mpa = a[12]*(responses[z+2][i-2+2*dim[0]]+responses[z][i]-2f*responses[z+1][i-1+dim[0]]);
						 		}
						 		break;
						 }
						 // The voxel survives only if neither neighbour along its direction has a
						 // more negative second difference. Equal values keep it, so flat ridges
						 // two voxels wide are not both removed.
						 if ((fpa < vBest)||(mpa < vBest)) {
							 out[z][i] = 0.0f;
						 }
						 else {
							 out[z][i] = -vBest;
						 }
						// Orientation is written only for voxels that pass the vBest <= 0 test,
						// whether or not suppression zeroes them. Voxels with positive vBest keep
						// whatever orient already held.
						if (orient != null) {
							if (v1 > 0.0) {
								orient[0][z][i] = ANGLES_0[direction];
							}
							else {
								orient[0][z][i] = ANGLES_0[direction]+ (float)Math.PI;
							}
							orient[1][z][i] = ANGLES_1[direction];
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes the sheet-ness response values of all planes and applies non-maximal
	 * suppression.
	 * 
	 * @param responses sheet-ness response values, one array per plane
	 * @param out output array for magnitudes. Should be same size as responses.
	 * @param dim function assumes there are dim[0] columns and dim[1] rows in each plane, and dim[2] planes.
	 * @param el voxel size
	 */
	public static void canny3DSheetNegNMS(double[][] responses, double[][] out, int[] dim, double[] el) {
		// Orientations are not produced by this overload.
		canny3DSheetNegNMS2(responses, out, null, dim, el);
	}
	
}
