package xjava.canny;

// Canny Line operations
public class xCannyLine3D {

	/**
	 * Indexed by maxAngle (0 to 12); together with ANGLES_1 this gives the stored direction for
	 * each of the 13 sampled directions.
	 */
	static private final float[] ANGLES_0 = {
		(float) 0.0, (float) 0.5 * (float) Math.PI, (float) 0.0, (float) 0.25 * (float) Math.PI, (float) 0.0,
		(float) 0.5 * (float) Math.PI, (float) 0.75 * (float) Math.PI, (float) 0.0, (float) 0.5 * (float) Math.PI,
		(float) 0.25 * (float) Math.PI, (float) 0.25 * (float) Math.PI, (float) 0.75 * (float) Math.PI,
		(float) 0.75 * (float) Math.PI
	};
	static private final float[] ANGLES_1 = {
		(float) 0.0, (float) 0.0, (float) 0.5 * (float) Math.PI, (float) 0.0, (float) 0.25 * (float) Math.PI,
		(float) 0.25 * (float) Math.PI, (float) 0.0, -(float) 0.25 * (float) Math.PI, -(float) 0.25 * (float) Math.PI,
		(float) 0.25 * (float) Math.PI, -(float) 0.25 * (float) Math.PI, (float) 0.25 * (float) Math.PI,
		-(float) 0.25 * (float) Math.PI
	};

	/**
	 * Finds, at each voxel, the largest second difference over 13 directions (3 axes, 6 plane
	 * diagonals, 4 space diagonals). It keeps that value only where it is not below the second
	 * differences at the two next voxels along the same direction. img and nmsImgRet are flat
	 * volumes of imgSize[0]*imgSize[1]*imgSize[2] entries. nmsDir, when not null, needs two arrays
	 * of that length.
	 */
	static public void canny3DSheetPosNMS(float[] img, float[] nmsImgRet, float[][] nmsDir, int[] imgSize, float[] sigma) {
		// -- Create More Parameters
		float[] sigmaSq = new float[3];
		sigmaSq[0] = sigma[0] * sigma[0];
		sigmaSq[1] = sigma[1] * sigma[1];
		sigmaSq[2] = sigma[2] * sigma[2];
		
		// One weight per direction index, matching maxAngle and the ANGLES tables.
		float[] div = new float[13];
		div[0] = 1.0f / sigmaSq[0];
		div[1] = 1.0f / sigmaSq[1];
		div[2] = 1.0f / sigmaSq[2];
		div[3] = 1.0f / sigmaSq[0] + sigmaSq[1];
		div[4] = div[3];
		div[5] = 1.0f / sigmaSq[0] + sigmaSq[2];
		div[6] = div[5];
		div[7] = 1.0f / sigmaSq[1] + sigmaSq[2];
		div[8] = div[7];
		div[9] = 1.0f / sigmaSq[0] + sigmaSq[1] + sigmaSq[2];
		div[10] = div[9];
		div[11] = div[9];
		div[12] = div[9];

		// Find maximum point
		int xOffset = imgSize[0];
		// Voxel index is x + y*xOffset + z*xyOffset. For example, with imgSize {4,3,2} the voxel
		// (1,2,1) is at 1 + 8 + 12 = 21.
		int xyOffset = imgSize[0] * imgSize[1];

		int pos0;

		for (int x = 0; x < imgSize[0]; x++) {
			for (int y = 0; y < imgSize[1]; y++) {
				for (int z = 0; z < imgSize[2]; z++) {

					pos0 = x + y * xOffset + z * xyOffset;
					// Stays 0 when no later direction beats the x value.
					int maxAngle = 0;
					float maxDeriv;
					// These stay 0 when the voxel is too near the border for the second neighbour.
					// The suppression test then only compares against 0.
					float current, derivativePlus1 = 0, derivativeMinus1 = 0;

					// x
					if (x > 0 && x < imgSize[0] - 1) {
						// Second difference f(-1) + f(+1) - 2f(0). Border voxels get 0 because one
						// neighbour would fall outside the volume.
						current = (img[pos0 - 1] + img[pos0 + 1] - 2.0f * img[pos0]) * div[0];
					} else {
						current = (float) 0.0;
					}
					// the x derivative is the starting value, even when negative
					maxDeriv = current;

					// y
					if (y > 0 && y < imgSize[1] - 1) {
						current = (img[pos0 - xOffset] + img[pos0 + xOffset] - 2.0f * img[pos0]) * div[1];
					} else {
						current = (float) 0.0;
					}
					// Strict comparison, so on a tie the earlier direction index wins.
					if (current > maxDeriv) {
						maxDeriv = current;
						maxAngle = 1;
					}

					// z
					if (z > 0 && z < imgSize[2] - 1) {
						current = (img[pos0 - xyOffset] + img[pos0 + xyOffset] - 2.0f * img[pos0]) * div[2];
					} else {
						current = (float) 0.0;
					}
					if (current > maxDeriv) {
						maxDeriv = current;
						maxAngle = 2;
					}

					// xy 1-1
					if (x > 0 && x < imgSize[0] - 1 && y > 0 && y < imgSize[1] - 1) {
						current = (img[pos0 - 1 - xOffset] + img[pos0 + 1 + xOffset] - 2.0f * img[pos0]) * div[3];
						if (current > maxDeriv) {
							maxAngle = 3;
							maxDeriv = current;
						}
						
						// xy 1+1
						current = (img[pos0 - 1 + xOffset] + img[pos0 + 1 - xOffset] - 2.0f * img[pos0]) * div[4];
					} else {
						current = (float) 0.0;
					}
					// Outside the xy interior this compares 0. It can still pick index 4 when
					// every earlier value is negative.
					if (current > maxDeriv) {
						maxAngle = 4;
						maxDeriv = current;
					}

					// xz 1-1
					if (x > 0 && x < imgSize[0] - 1 && z > 0 && z < imgSize[2] - 1) {
						current = (img[pos0 - 1 - xyOffset] + img[pos0 + 1 + xyOffset] - 2.0f * img[pos0]) * div[5];
						if (current > maxDeriv) {
							maxAngle = 5;
							maxDeriv = current;
						}
						
						// xz 1+1
						current = (img[pos0 - 1 + xyOffset] + img[pos0 + 1 - xyOffset] - 2.0f * img[pos0]) * div[6];
					} else {
						current = (float) 0.0;
					}
					if (current > maxDeriv) {
						maxAngle = 6;
						maxDeriv = current;
					}

					// yz 1-1
					if (y > 0 && y < imgSize[1] - 1 && z > 0 && z < imgSize[2] - 1) {
						current = (img[pos0 - xOffset - xyOffset] + img[pos0 + xOffset + xyOffset] - 2.0f * img[pos0]) * div[7];
						if (current > maxDeriv) {
							maxAngle = 7;
							maxDeriv = current;
						}
						
						// yz 1+1
						current = (img[pos0 - xOffset + xyOffset] + img[pos0 + xOffset - xyOffset] - 2.0f * img[pos0]) * div[8];
					} else {
						current = (float) 0.0;
					}
					if (current > maxDeriv) {
						maxAngle = 8;
						maxDeriv = current;
					}

					// xyz -1-1-1
					if (x > 0 && x < imgSize[0] - 1 && y > 0 && y < imgSize[1] - 1 && z > 0 && z < imgSize[2] - 1) {
						current = (img[pos0 - 1 - xOffset - xyOffset] + img[pos0 + 1 + xOffset + xyOffset] - 2.0f * img[pos0]) * div[9];
						if (current > maxDeriv) {
							maxAngle = 9;
							maxDeriv = current;
						}
						
						// xyz -1-1+1
						current = (img[pos0 - 1 - xOffset + xyOffset] + img[pos0 + 1 + xOffset - xyOffset] - 2.0f * img[pos0]) * div[10];
						if (current > maxDeriv) {
							maxAngle = 10;
							maxDeriv = current;
						}
						
						// xyz -1+1-1
						current = (img[pos0 - 1 + xOffset - xyOffset] + img[pos0 + 1 - xOffset + xyOffset] - 2.0f * img[pos0]) * div[11];
						if (current > maxDeriv) {
							maxAngle = 11;
							maxDeriv = current;
						}
						
						// xyz -1+1+1
						current = (img[pos0 - 1 + xOffset + xyOffset] + img[pos0 + 1 - xOffset - xyOffset] - 2.0f * img[pos0]) * div[12];
						
					} else {
						current = (float) 0.0;
					}
					// Also reached with current = 0 near the border, so index 12 can win over
					// all-negative values there.
					if (current > maxDeriv) {
						maxAngle = 12;
						maxDeriv = current;
					}

					// -- Do the comparison to eliminate non-maximums
					switch (maxAngle) {
						case 0:
							if (x > 1 && x < imgSize[0] - 2) {
								derivativePlus1 = (img[pos0 + 2] + img[pos0] - 2.0f * img[pos0 + 1]) * div[0];
								derivativeMinus1 = (img[pos0 - 2] + img[pos0] - 2.0f * img[pos0 - 1]) * div[0];
							}
							break;
						case 1:
							if (y > 1 && y < imgSize[1] - 2) {
								derivativePlus1 = (img[pos0 + 2 * xOffset] + img[pos0] - 2.0f * img[pos0 + xOffset]) * div[1];
								derivativeMinus1 = (img[pos0 - 2 * xOffset] + img[pos0] - 2.0f * img[pos0 - xOffset]) * div[1];
							}
							break;
						case 2:
							if (z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + xyOffset]) * div[2];
								derivativeMinus1 = (img[pos0 - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - xyOffset]) * div[2];
							}
							break;
						case 3:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2) {
								derivativePlus1 = (img[pos0 + 2 + 2 * xOffset] + img[pos0] - 2.0f * img[pos0 + 1 + xOffset]) * div[3];
								derivativeMinus1 = (img[pos0 - 2 - 2 * xOffset] + img[pos0] - 2.0f * img[pos0 - 1 - xOffset]) * div[3];
							}
							break;
						case 4:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2) {
								derivativePlus1 = (img[pos0 + 2 - 2 * xOffset] + img[pos0] - 2.0f * img[pos0 + 1 - xOffset]) * div[4];
								derivativeMinus1 = (img[pos0 - 2 + 2 * xOffset] + img[pos0] - 2.0f * img[pos0 - 1 + xOffset]) * div[4];
							}
							break;
						case 5:
							if (x > 1 && x < imgSize[0] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 + xyOffset]) * div[5];
								derivativeMinus1 = (img[pos0 - 2 - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 - xyOffset]) * div[5];
							}
							break;
						case 6:
							if (x > 1 && x < imgSize[0] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 - xyOffset]) * div[5];
								derivativeMinus1 = (img[pos0 - 2 + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 + xyOffset]) * div[5];
							}
							break;
						case 7:
							if (y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + xOffset + xyOffset]) * div[7];
								derivativeMinus1 = (img[pos0 - 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - xOffset - xyOffset]) * div[7];
							}
							break;
						case 8:
							if (y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + xOffset - xyOffset]) * div[8];
								derivativeMinus1 = (img[pos0 - 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - xOffset + xyOffset]) * div[8];
							}
							break;
						case 9:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 + 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 + xOffset + xyOffset]) * div[9];
								derivativeMinus1 = (img[pos0 - 2 - 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 - xOffset - xyOffset]) * div[9];
							}
							break;
						case 10:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 + 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 + xOffset - xyOffset]) * div[10];
								derivativeMinus1 = (img[pos0 - 2 - 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 - xOffset + xyOffset]) * div[10];
							}
							break;
						case 11:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 - 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 - xOffset + xyOffset]) * div[11];
								derivativeMinus1 = (img[pos0 - 2 + 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 + xOffset - xyOffset]) * div[11];
							}
							break;
						case 12:
							if (x > 1 && x < imgSize[0] - 2 && y > 1 && y < imgSize[1] - 2 && z > 1 && z < imgSize[2] - 2) {
								derivativePlus1 = (img[pos0 + 2 - 2 * xOffset - 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 + 1 - xOffset - xyOffset]) * div[12];
								derivativeMinus1 = (img[pos0 - 2 + 2 * xOffset + 2 * xyOffset] + img[pos0] - 2.0f * img[pos0 - 1 + xOffset + xyOffset]) * div[12];
							}
							break;
					}
					
					// The voxel survives only when its value is at least both neighbouring values.
					// Equal values are kept.
					if (maxDeriv < derivativePlus1 || maxDeriv < derivativeMinus1) {
						nmsImgRet[pos0] = (float) 0.0;
					} else {
						nmsImgRet[pos0] = maxDeriv;
					}

					if (nmsDir != null) {
						// Tests current, which after the direction search holds the value of the
						// last direction examined (index 12, or 0 near the border), not maxDeriv.
						if (current > 0.0) {
							nmsDir[0][pos0] = ANGLES_0[maxAngle];
						} else {
							// Adds pi to flip the stored direction to the opposite sense.
							nmsDir[0][pos0] = ANGLES_0[maxAngle] + (float) Math.PI;
						}

						nmsDir[1][pos0] = ANGLES_1[maxAngle];
					}
				} // z
			} // y
		} // x

		return;
	}

	/**
	 * Convenience overload for double data. It passes a null direction array, so it only fills
	 * nmsImgRet.
	 */
	static public void canny3DSheetPosNMS(double[] img, double[] nmsImgRet, int[] imgSize, double[] sigmas) {
		canny3DSheetPosNMS(img, nmsImgRet, (double[][]) null, imgSize, sigmas);
	}

}
