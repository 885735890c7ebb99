package xjava.canny;
import java.util.Arrays;

/**
 * Volumes are stored as [z][x + y * stack[0]], and stack holds the x, y and z sizes in that order.
 */
public class xnCannyLine3D {
	// first orientation angle for each of the 13 directions
	private static final float[] ANGLES_0 = {0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.0F, 1.5707964F, 2.3561945F, 0.0F,
			1.5707964F, 0.7853982F, 0.7853982F, 2.3561945F, 2.3561945F};
	// second orientation angle for each of the 13 directions
	private static final float[] ANGLES_1 = {0.0F, 0.0F, 1.5707964F, 0.0F, 0.7853982F, 0.7853982F, 0.0F, -0.7853982F,
			-0.7853982F, 0.7853982F, -0.7853982F, 0.7853982F, -0.7853982F};

	/**
	 * Largest weighted second difference over 13 directions per voxel, with its orientation.
	 */
	public static void canny3DSheetPos(double[][] imData,
			double[][] diff2nd,
			double[][][] diffOrient,
			int[] stack,
			double[] sigma) {
		// initialize
		double[] sigma2 = new double[3];
		sigma2[0] = sigma[0] * sigma[0];
		sigma2[1] = sigma[1] * sigma[1];
		sigma2[2] = sigma[2] * sigma[2];

		// 13 direction
		double[] dirWeight = new double[13];
		// Each direction is weighted by 1 over the summed squared sigmas of the axes it steps
		// along, so steps across wider smoothing count for less.
		dirWeight[0] = 1 / sigma2[0];
		dirWeight[1] = 1 / sigma2[1];
		dirWeight[2] = 1 / sigma2[2];
		dirWeight[3] = 1 / (sigma2[0] + sigma2[1]);
		dirWeight[4] = dirWeight[3];
		dirWeight[5] = 1 / (sigma2[0] + sigma2[2]);
		dirWeight[6] = dirWeight[5];
		dirWeight[7] = 1 / (sigma2[1] + sigma2[2]);
		dirWeight[8] = dirWeight[7];
		// For sigma = {1, 1, 2}, weights are 1, 1, 0.25 on the axes, 0.5 on (x,y), 0.2 on (x,z)
		// and (y,z), and 1/6 on the four space diagonals.
		dirWeight[12] = dirWeight[11] = dirWeight[10] = dirWeight[9] = 1 / (sigma2[0] + sigma2[1] + sigma2[2]);

		int direc = 0, pos;
		double max, max0, max1, max2, max3, cScl;
		// z is the innermost loop, so consecutive iterations jump between slices of imData.
		for (int x = 0; x < stack[0]; x++) {
			for (int y = 0; y < stack[1]; y++) {
				for (int z = 0; z < stack[2]; z++) {
					pos = x + y * stack[0];
					// A direction whose neighbours fall outside the volume keeps 0, so border
					// voxels only compare the directions that fit.
					max = max0 = max1 = max2 = max3 = 0.0;
					direc = 0;
					// Adding -2 times the centre to the two neighbours gives the discrete second
					// difference f(-1) + f(+1) - 2 f(0).
					cScl = -2 * imData[z][pos];

					// x axis
					if (x > 0 && x < stack[0] - 1) {
						max0 = (imData[z][pos - 1] + imData[z][pos + 1] + cScl) * dirWeight[0];
					}
					// max starts from the x-axis value, which may be negative, so later directions
					// win as soon as they exceed it.
					max = max0;
					// y axis
					if (y > 0 && y < stack[1] - 1) {
						max1 = (imData[z][pos - stack[0]] + imData[z][pos + stack[0]] + cScl) * dirWeight[1];
					}
					// Strict comparison keeps the earlier direction on ties, and direc stays 0
					// when nothing beats the x axis.
					if (max1 > max) {
						max = max1;
						direc = 1;
					}
					// z axis
					if (z > 0 && z < stack[2] - 1) {
						max2 = (imData[z - 1][pos] + imData[z + 1][pos] + cScl) * dirWeight[2];
					}
					if (max2 > max) {
						max = max2;
						direc = 2;
					}

					// (x,y)
					// 45,or 135
					if (x > 0 && x < stack[0] - 1 && y > 0 && y < stack[1] - 1) {
						max3 = (imData[z][pos - 1 - stack[0]] + imData[z][pos + 1 + stack[0]] + cScl) * dirWeight[3];
						if (max3 > max) {
							max = max3;
							direc = 3;
						}

						max3 = (imData[z][pos - 1 + stack[0]] + imData[z][pos + 1 - stack[0]] + cScl) * dirWeight[4];
						if (max3 > max) {
							max = max3;
							direc = 4;
						}
					}

					// (z,x)
					// 45,or 135
					if (x > 0 && x < stack[0] - 1 && z > 0 && z < stack[2] - 1) {
						max3 = (imData[z - 1][pos - 1] + imData[z + 1][pos + 1] + cScl) * dirWeight[5];
						if (max3 > max) {
							max = max3;
							direc = 5;
						}

						max3 = (imData[z + 1][pos - 1] + imData[z - 1][pos + 1] + cScl) * dirWeight[6];
						if (max3 > max) {
							max = max3;
							direc = 6;
						}
					}

					// (y,z)
					// 45,or 135
					if (y > 0 && y < stack[1] - 1 && z > 0 && z < stack[2] - 1) {
						max3 = (imData[z - 1][pos - stack[0]] + imData[z + 1][pos + stack[0]] + cScl) * dirWeight[7];
						if (max3 > max) {
							max = max3;
							direc = 7;
						}
						max3 = (imData[z + 1][pos - stack[0]] + imData[z - 1][pos + stack[0]] + cScl) * dirWeight[8];
						if (max3 > max) {
							max = max3;
							direc = 8;
						}
					}

					// (z,x,y)
					max3 = 0.0;
					if (x > 0 && x < stack[0] - 1 && y > 0 && y < stack[1] - 1 && z > 0 && z < stack[2] - 1) {

						max3 = (imData[z - 1][pos - 1 - stack[0]] + imData[z + 1][pos + 1 + stack[0]] + cScl) * dirWeight[9];
						if (max3 > max) {
							max = max3;
							direc = 9;
						}
						max3 = (imData[z + 1][pos - 1 - stack[0]] + imData[z - 1][pos + 1 + stack[0]] + cScl) * dirWeight[10];
						if (max3 > max) {
							max = max3;
							direc = 10;
						}
						max3 = (imData[z - 1][pos - 1 + stack[0]] + imData[z + 1][pos + 1 - stack[0]] + cScl) * dirWeight[11];
						if (max3 > max) {
							max = max3;
							direc = 11;
						}
						max3 = (imData[z + 1][pos - 1 + stack[0]] + imData[z - 1][pos + 1 - stack[0]] + cScl) * dirWeight[12];
						if (max3 > max) {
							max = max3;
							direc = 12;
						}
					}

					// max can still be negative from the x-axis start, so negative responses are
					// stored as 0.
					if (max > 0.) {
						diff2nd[z][pos] = max;
					} else {
						diff2nd[z][pos] = 0.;
					}

					// diffOrient is optional and laid out as [angle][z][pos]; with null only
					// diff2nd is written.
					if (diffOrient != null) {
						if (max3 > 0) {
							diffOrient[0][z][pos] = ANGLES_0[direc];
						} else {
							diffOrient[0][z][pos] = ANGLES_0[direc] + Math.PI;
						}
						// The second angle is shifted by PI/2, so ANGLES_1 values from -PI/4 to
						// PI/4 land between PI/4 and 3PI/4.
						diffOrient[1][z][pos] = ANGLES_1[direc] + Math.PI / 2;
					}
				}
			}
		}
	}

	/**
	 * Non-maximum suppression of the most negative second derivative over 13 directions.
	 */
	public static void canny3DSheetNegNMS(float[][] imData,
			float[][] diff2nd,
			float[][][] diffOrient,
			int[] stack,
			float[] sigma) {

		// Thirteen full-size volumes, one per direction, are held at once, about thirteen times
		// the input's memory.
		float[][] sums0 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums1 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums2 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums3 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums4 = new float[stack[2]][stack[0] * stack[1]];

		float[][] sums5 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums6 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums7 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums8 = new float[stack[2]][stack[0] * stack[1]];

		float[][] sums9 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums10 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums11 = new float[stack[2]][stack[0] * stack[1]];
		float[][] sums12 = new float[stack[2]][stack[0] * stack[1]];

		// initialize all directions to background
		for (int z = 0; z < stack[2]; z++) {
			// Voxels that fail suppression or lie on the border keep this 0 value.
			Arrays.fill(diff2nd[z], 0.0f);
			Arrays.fill(diffOrient[z][0], -1.0f);
			Arrays.fill(diffOrient[z][1], -1.0f);
		}

		// Every direction volume must be complete before the loop, because suppression reads the
		// sums of neighbouring voxels.
		diff2nd3D(imData,
				sums0, sums1, sums2, sums3, sums4,
				sums5, sums6, sums7, sums8,
				sums9, sums10, sums11, sums12,
				stack,
				sigma);

		int direc = 0, pos;
		float min;
		// coord[0] is read back as the index, 0 to 12, of the direction that gave min.
		int[] coord = new int[1];
		for (int x = 0; x < stack[0]; x++) {
			for (int y = 0; y < stack[1]; y++) {
				for (int z = 0; z < stack[2]; z++) {
					pos = x + y * stack[0];
					min = minValue(sums0[z][pos], sums1[z][pos], sums2[z][pos], sums3[z][pos], sums4[z][pos],
							sums5[z][pos], sums6[z][pos], sums7[z][pos], sums8[z][pos],
							sums9[z][pos], sums10[z][pos], sums11[z][pos], sums12[z][pos], coord);

					// only negative second derivatives are kept
					if (min < 0.0) {
						// The case only writes a voxel when both neighbours one step either side
						// exist, so border voxels are never kept.
						direc = coord[0];
						switch (direc) {
						case 0:
							// A voxel is kept when its value is no greater than both neighbours'
							// values; ties keep both, so a flat trough stays more than one voxel
							// thick.
							if (x > 0 && x < stack[0] - 1
									&& min <= sums0[z][x + 1 + y * stack[0]]
									&& min <= sums0[z][x - 1 + y * stack[0]]) {
								// The most negative second derivative is stored as a positive
								// strength.
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = 0.0f;
								diffOrient[z][pos][1] = 0.0f;
							}
							break;
						case 1:
							if (y > 0 && y < stack[1] - 1
									&& min <= sums1[z][x + (y + 1) * stack[0]]
									&& min <= sums1[z][x + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (Math.PI / 2);
								diffOrient[z][pos][1] = 0.0f;
							}
							break;
						case 2:
							if (z > 0 && z < stack[2] - 1
									&& min <= sums2[z + 1][x + y * stack[0]]
									&& min <= sums2[z - 1][x + y * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = 0.0f;
								diffOrient[z][pos][1] = (float) (Math.PI / 2);
							}
							break;
						case 3:
							if (x > 0 && x < stack[0] - 1
									&& y > 0 && y < stack[1] - 1
									&& min <= sums3[z][x + 1 + (y + 1) * stack[0]]
									&& min <= sums3[z][x - 1 + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (Math.PI / 4);
								diffOrient[z][pos][1] = 0.0f;
							}
							break;
						case 4:
							if (x > 0 && x < stack[0] - 1
									&& y > 0 && y < stack[1] - 1
									&& min <= sums6[z][x + 1 + (y - 1) * stack[0]]
									&& min <= sums6[z][x - 1 + (y + 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (3 * Math.PI / 4);
								diffOrient[z][pos][1] = 0.0f;
							}
							break;
						case 5:
							if (x > 0 && x < stack[0] - 1
									&& z > 0 && z < stack[2] - 1
									&& min <= sums4[z + 1][x + 1 + y * stack[0]]
									&& min <= sums4[z - 1][x - 1 + y * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = 0.0f;
								diffOrient[z][pos][1] = (float) (Math.PI / 4);
							}
							break;
						case 6:
							if (x > 0 && x < stack[0] - 1
									&& z > 0 && z < stack[2] - 1
									&& min <= sums7[z - 1][x + 1 + y * stack[0]]
									&& min <= sums7[z + 1][x - 1 + y * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = 0.0f;
								diffOrient[z][pos][1] = (float) (-Math.PI / 4);
							}
							break;

						case 7:
							if (y > 0 && y < stack[1] - 1
									&& z > 0 && z < stack[2] - 1
									&& min <= sums5[z + 1][x + (y + 1) * stack[0]]
									&& min <= sums5[z - 1][x + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (Math.PI / 2);
								diffOrient[z][pos][1] = (float) (Math.PI / 4);
							}
							break;
						case 8:
							if (y > 0 && y < stack[1] - 1
									&& z > 0 && z < stack[2] - 1
									&& min <= sums8[z - 1][x + (y + 1) * stack[0]]
									&& min <= sums8[z + 1][x + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (Math.PI / 2);
								diffOrient[z][pos][1] = (float) (-Math.PI / 4);
							}
							break;
						case 9:
							if (x > 0 && x < stack[0] - 1 &&
									y > 0 && y < stack[1] - 1 &&
									z > 0 && z < stack[2] - 1 &&

									min <= sums9[z + 1][x + 1 + (y + 1) * stack[0]] &&
									min <= sums9[z - 1][x - 1 + (y - 1) * stack[0]]) {

								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (Math.PI / 4);
								diffOrient[z][pos][1] = (float) (Math.PI / 4);

							}
							break;
						case 10:
							if (x > 0 && x < stack[0] - 1 &&
									y > 0 && y < stack[1] - 1 &&
									z > 0 && z < stack[2] - 1 &&

									min <= sums10[z - 1][x + 1 + (y + 1) * stack[0]] &&
									min <= sums10[z + 1][x - 1 + (y - 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (Math.PI / 4);
								diffOrient[z][pos][1] = (float) (-Math.PI / 4);

							}
							break;

						case 11:
							if (x > 0 && x < stack[0] - 1 &&
									y > 0 && y < stack[1] - 1 &&
									z > 0 && z < stack[2] - 1 &&

									min <= sums11[z + 1][x + 1 + (y - 1) * stack[0]] &&
									min <= sums11[z - 1][x - 1 + (y + 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (3 * Math.PI / 4);
								diffOrient[z][pos][1] = (float) (Math.PI / 4);

							}
							break;

						case 12:
							if (x > 0 && x < stack[0] - 1 &&
									y > 0 && y < stack[1] - 1 &&
									z > 0 && z < stack[2] - 1 &&

									min <= sums12[z - 1][x + 1 + (y - 1) * stack[0]] &&
									min <= sums12[z + 1][x - 1 + (y + 1) * stack[0]]) {
								diff2nd[z][pos] = -min;
								diffOrient[z][pos][0] = (float) (3 * Math.PI / 4);
								diffOrient[z][pos][1] = (float) (-Math.PI / 4);

							}
							break;
						}
					}
				}
			}
		}
	}
}
