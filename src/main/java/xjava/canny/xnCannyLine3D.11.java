package xjava.canny;

/**
 *	3D Canny edge detection: non-maximum suppression on a stack of slices.
 */
public class xnCannyLine3D {
	// First orientation angle for each of the 13 directions
	private static final float[] ANGLES_0 = { 0.0f, ((float) Math.PI) / 2.0f, 0.0f, ((float) Math.PI) / 4.0f,
			0.0f, ((float) Math.PI) / 2.0f, 3.0f * ((float) Math.PI) / 4.0f, 0.0f,
			((float) Math.PI) / 2.0f, ((float) Math.PI) / 4.0f, ((float) Math.PI) / 4.0f, 3.0f * ((float) Math.PI) / 4.0f,
			3.0f * ((float) Math.PI) / 4.0f };
	// Second orientation angle for each of the 13 directions
	private static final float[] ANGLES_1 = { 0.0f, 0.0f, ((float) Math.PI) / 2.0f,
			0.0f, ((float) Math.PI) / 4.0f, ((float) Math.PI) / 4.0f,
			0.0f, -((float) Math.PI) / 4.0f, -((float) Math.PI) / 4.0f,
			((float) Math.PI) / 4.0f, -((float) Math.PI) / 4.0f, ((float) Math.PI) / 4.0f,
			-((float) Math.PI) / 4.0f };

	/**
	 *	canny3DSheetAbsNMS: 3D non-maximum suppression.
	 *	For every voxel the direction (out of 13) with the strongest weighted second difference
	 *	is chosen; the voxel keeps that value only if it is not smaller than the values of the
	 *	two neighbours along that direction, otherwise it is set to 0.
	 *	The slices are stored as 1-D arrays indexed by x + y * width.
	 *	If o3DAngle is not null, the two orientation angles of the chosen direction are stored there.
	 */
	public static void canny3DSheetAbsNMS(double [][] v3DSheetAbsNMS, double [][] v3DSheetPeakNMS, double [][][] o3DAngle, int [] d3DSSize, double [] d3DVoxel) {
		// Both sheet arrays hold d3DSSize[2] slices of at least d3DSSize[0] * d3DSSize[1] values,
		// and d3DVoxel holds the x, y and z voxel sizes. Only v3DSheetAbsNMS is read and only
		// v3DSheetPeakNMS is written, so passing the same array would let peaks already written
		// feed the differences of later voxels.
		int i, j, k;
		double u;
		double [] weight =  new double[13];

		// Per-direction weights derived from the squared voxel sizes
		double [] voxelSequ=new double [3];
		voxelSequ[0] = d3DVoxel[0]*d3DVoxel[0];
		voxelSequ[1] = d3DVoxel[1]*d3DVoxel[1];
		voxelSequ[2] = d3DVoxel[2]*d3DVoxel[2];

		// Axis weights are inverse squared voxel sizes, so a finer axis counts more. For example,
		// a voxel size of 0.5 gives 1 / 0.25 = 4. A zero size gives an infinite weight.
		weight[0] = 1.0 / (voxelSequ[0]);
		weight[1] = 1.0 / (voxelSequ[1]);
		weight[2] = 1.0 / (voxelSequ[2]);
		// Mirrored diagonals share one weight (3-4 in xy, 5-6 in xz, 7-8 in yz, 9-12 through all
		// three axes), so the two members of a pair compete on equal terms.
		weight[3] = 1.0 / (voxelSequ[0]) + (voxelSequ[1]);
		weight[4] = weight[3];
		weight[5] = 1.0 / (voxelSequ[0]) + (voxelSequ[2]);
		weight[6] = weight[5];
		weight[7] = 1.0 / (voxelSequ[1]) + (voxelSequ[2]);
		weight[8] = weight[7];
		weight[9] = 1.0 / (voxelSequ[0]) + (voxelSequ[1]) + (voxelSequ[2]);
		weight[12] = weight[11] = weight[10] = weight[9];

		int  dir;
		double e_dim1=0,e_dim2=0, maxi;

		for (i = 0; i < d3DSSize[0]; i++) {
			for (j = 0; j < d3DSSize[1]; j++) {
				for (k = 0; k < d3DSSize[2]; k++) {
					// Slices are row-major with width d3DSSize[0]. With width 10, voxel (3, 2) is
					// at 23, and 13 and 33 are its y neighbours.
					int iIndex=i + j * d3DSSize[0];// array index(N-D -> 1-D)
					// Twice the centre, so each candidate below is the second difference left +
					// right - 2 * centre. Neighbours 1 and 3 around a centre of 5 give |4 - 10| =
					// 6 before weighting.
					double val=2.0 * v3DSheetAbsNMS[k][iIndex];
					// Reset per voxel, otherwise a voxel whose switch guard fails would be
					// compared with the previous voxel's values.
					e_dim1 = 0.0;
					e_dim2 = 0.0;

					// Direction 0 is the default when nothing beats it, including on every border.
					// The strict comparisons below mean that ties keep the lower-numbered
					// direction.
					dir=0;
					// A direction is measured only where both of its neighbours exist. On an x
					// border direction 0 starts at 0.
					if (i > 0 && i < d3DSSize[0] - 1)
						maxi = Math.abs((v3DSheetAbsNMS[k][iIndex - 1] +  v3DSheetAbsNMS[k][iIndex+ 1] - val) * weight[0]);
					else
						maxi= 0.0;

					if (j > 0 && j < d3DSSize[1] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k][iIndex - d3DSSize[0]] +  v3DSheetAbsNMS[k][iIndex + d3DSSize[0]] - val) * weight[1]);
						if (u > maxi) {
							maxi = u;
							dir=1;
						}
					}

					if (k > 0 && k < d3DSSize[2] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex] + v3DSheetAbsNMS[k+ 1][iIndex] - val) * weight[2]);
						if (u > maxi) {
							maxi = u;
							dir=2;
						}
					}

					if (i > 0 && i < d3DSSize[0] - 1 && j > 0 && j < d3DSSize[1] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k][iIndex - 1 -d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex + 1 + d3DSSize[0]] - val) * weight[3]);
						if (u > maxi) {
							maxi = u;
							dir=3;
						}
						u = Math.abs((v3DSheetAbsNMS[k][iIndex - 1 + d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex + 1 - d3DSSize[0]] - val) * weight[4]);
						if (u > maxi) {
							maxi = u;
							dir=4;
						}
					}

					if (i > 0 && i < d3DSSize[0] - 1 && k > 0 && k < d3DSSize[2] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex - 1] + v3DSheetAbsNMS[k + 1][iIndex + 1] - val) * weight[5]);
						if (u > maxi) {
							maxi = u;
							dir=5;
						}
						u = Math.abs((v3DSheetAbsNMS[k + 1][iIndex - 1] + v3DSheetAbsNMS[k - 1][iIndex + 1] - val) * weight[6]);
						if (u > maxi) {
							maxi = u;
							dir=6;
						}
					}

					if (j > 0 && j < d3DSSize[1] - 1 && k > 0 && k < d3DSSize[2] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex - d3DSSize[0]] + v3DSheetAbsNMS[k + 1][iIndex + d3DSSize[0]] - val) * weight[7]);
						if (u > maxi) {
							maxi = u;
							dir=7;
						}
						u = Math.abs((v3DSheetAbsNMS[k + 1][iIndex - d3DSSize[0]] + v3DSheetAbsNMS[k - 1][iIndex + d3DSSize[0]] - val) * weight[8]);
						if (u > maxi) {
							maxi = u;
							dir=8;
						}
					}


					if (i > 0 && i < d3DSSize[0] - 1 && j > 0 && j < d3DSSize[1] - 1 && k > 0 && k < d3DSSize[2] - 1) {
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex - 1 - d3DSSize[0]] + v3DSheetAbsNMS[k + 1][iIndex + 1 + d3DSSize[0]] - val) * weight[9]);
						if (u > maxi) {
							maxi = u;
							dir=9;
						}
						u = Math.abs((v3DSheetAbsNMS[k + 1][iIndex - 1 - d3DSSize[0]] + v3DSheetAbsNMS[k - 1][iIndex + 1 + d3DSSize[0]] - val) * weight[10]);
						if (u > maxi) {
							maxi = u;
							dir=10;
						}
						u = Math.abs((v3DSheetAbsNMS[k - 1][iIndex - 1 + d3DSSize[0]] + v3DSheetAbsNMS[k + 1][iIndex + 1 - d3DSSize[0]] - val) * weight[11]);
						if (u > maxi) {
							maxi = u;
							dir=11;
						}
						u = Math.abs((v3DSheetAbsNMS[k + 1][iIndex - 1 + d3DSSize[0]] + v3DSheetAbsNMS[k - 1][iIndex + 1 - d3DSSize[0]] - val) * weight[12]);
						if (u > maxi) {
							maxi = u;
							dir=12;
						}
					} else
						u = 0.0;

					// e_dim1 and e_dim2 are the same weighted second difference, centred on the
					// forward and backward neighbour along dir. Each needs a two-voxel margin on
					// the axes that dir uses. Within one voxel of such a border both stay 0, so
					// the voxel is never suppressed there.
					switch (dir) { // NMS for every orientation
					case 0:
						if (i>1 && i<d3DSSize[0]-2) {
							e_dim1= Math.abs((v3DSheetAbsNMS[k][iIndex + 2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex + 1]) * weight[0]);
							e_dim2= Math.abs((v3DSheetAbsNMS[k][iIndex - 2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex - 1]) * weight[0]);
						}
						break;
					case 1:
						if (j>1 && j<d3DSSize[1]-2) {
							e_dim1= Math.abs((v3DSheetAbsNMS[k][iIndex+2 * d3DSSize[0]] +  v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex + d3DSSize[0]]) * weight[1]);
							e_dim2= Math.abs((v3DSheetAbsNMS[k][iIndex-2 * d3DSSize[0]] +  v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k ][iIndex - d3DSSize[0]]) * weight[1]);
						}
						break;
					case 2:
						if (k>1 && k<d3DSSize[2]-2) {
							e_dim1= Math.abs((v3DSheetAbsNMS[k+2][iIndex] + v3DSheetAbsNMS[k][iIndex] - 2.0*v3DSheetAbsNMS[k+1][iIndex]) * weight[2]);
							e_dim2= Math.abs((v3DSheetAbsNMS[k-2][iIndex] + v3DSheetAbsNMS[k][iIndex] - 2.0*v3DSheetAbsNMS[k-1][iIndex]) * weight[2]);
						}
						break;
					case 3:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k][iIndex + 2 +2 *d3DSSize[0]]
									+ v3DSheetAbsNMS[k][iIndex] -2.0* v3DSheetAbsNMS[k][iIndex + 1 +  d3DSSize[0]]) * weight[3]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k][iIndex -2- 2 *d3DSSize[0]]
									+ v3DSheetAbsNMS[k][iIndex]-2.0 * v3DSheetAbsNMS[k][iIndex - 1 -  d3DSSize[0]]) * weight[3]);
						}
						break;
					case 4:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k][iIndex+2 -2*d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex + 1 -  d3DSSize[0]]) * weight[4]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k][iIndex-2 +2*d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k][iIndex- 1 +  d3DSSize[0]]) * weight[4]);
						}
						break;
					case 5:
						if (i>1 && i<d3DSSize[0]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k+2][iIndex + 2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex + 1]) * weight[5]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k-2][iIndex -2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex -1]) * weight[5]);
						}
						break;
					case 6:
						if (i>1 && i<d3DSSize[0]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k-2][iIndex + 2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex + 1]) * weight[5]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k+2][iIndex -2] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex -1]) * weight[5]);
						}
						break;
					case 7:
						if (j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k+2][iIndex +2 *d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex + d3DSSize[0]]) * weight[7]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k-2][iIndex -2 *d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex -d3DSSize[0]]) * weight[7]);
						}
						break;
					case 8:
						if (j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k-2][iIndex + 2 *d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex + d3DSSize[0]]) * weight[8]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k+2][iIndex -2 *d3DSSize[0]] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex -d3DSSize[0]]) * weight[8]);
						}
						break;
					case 9:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k+2][iIndex + 2 +2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex + 1 +  d3DSSize[0]]) * weight[9]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k-2][iIndex - 2 -2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex - 1 -  d3DSSize[0]]) * weight[9]);
						}
						break;
					case 10:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k-2][iIndex + 2 +2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex + 1 +  d3DSSize[0]]) * weight[10]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k+2][iIndex - 2 -2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex - 1 -  d3DSSize[0]]) * weight[10]);
						}
						break;
					case 11:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k+2][iIndex + 2 -2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex + 1 -  d3DSSize[0]]) * weight[11]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k-2][iIndex - 2 +2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex - 1 +  d3DSSize[0]]) * weight[11]);
						}
						break;
					case 12:
						if (i>1 && i<d3DSSize[0]-2 && j>1 && j<d3DSSize[1]-2 && k>1 && k<d3DSSize[2]-2) {
							e_dim1=Math.abs((v3DSheetAbsNMS[k-2][iIndex + 2 -2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k-1][iIndex + 1 -  d3DSSize[0]]) * weight[12]);
							e_dim2=Math.abs((v3DSheetAbsNMS[k+2][iIndex - 2 +2*d3DSSize[0] ] + v3DSheetAbsNMS[k][iIndex] - 2.0* v3DSheetAbsNMS[k+1][iIndex - 1 +  d3DSSize[0]]) * weight[12]);
						}
						break;
					}

					// Equal values survive, so a flat ridge of equal responses is not erased.
					if (maxi < e_dim1 || maxi < e_dim2)
						maxi = 0.0;

					// The stored value is the weighted second difference of the chosen direction,
					// not the input value, and 0 where suppressed.
					v3DSheetPeakNMS[k][iIndex]=maxi;/* NMS-real value of peak */

					if (o3DAngle != null) {
						// u holds the value of direction 12 (0 outside the full interior)
						if (u>0.0)
							o3DAngle[0][k][iIndex]= ANGLES_0[dir];
						else
							o3DAngle[0][k][iIndex]= ANGLES_0[dir] +  Math.PI;

						// The second angle is always offset by a quarter turn from the table
						// value, whatever the sign of u.
						o3DAngle[1][k][iIndex]= ANGLES_1[dir] + (Math.PI/2.0);
					}
				} // z
			}//j
		}//i
	}
}
