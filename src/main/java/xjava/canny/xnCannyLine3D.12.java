package xjava.canny;
import xjava.math.xMath;

public class xnCannyLine3D {

	/**
	 * Each of the stackDims[2] slices in grayStack and the output stacks is a flat x-fastest array
	 * of at least stackDims[0] * stackDims[1] values; scale needs three entries.
	 */
	public static void canny3DSheetPhase(
	  float[][] grayStack, float[][] responseStack, float[][] slopeStack, float[][] orientationStack,
	  int[] stackDims, float[] scale )
	{
		// Squared scale per axis.
	  final float[] sigma =
	    { scale[0] * scale[0], scale[1] * scale[1], scale[2] * scale[2] };


		// Weights of the second differences along the 13 directions.
	  final float[] s = new float[ 13 ];

	  // Each entry of scale must be nonzero: a zero makes this weight infinite. Scale 2 gives
	  // 0.25.
	  s[0] = 1f / sigma[0];
	  s[1] = 1f / sigma[1];
	  s[2] = 1f / sigma[2];
	  s[3] = 1f / sigma[0] + sigma[1];
	  s[4] = s[3];
	  s[5] = 1f / sigma[0] + sigma[2];
	  s[6] = s[5];
	  s[7] = 1f / sigma[1] + sigma[2];
	  s[8] = s[7];
	  s[9] = 1f / sigma[0] + sigma[1] + sigma[2];
	  s[12] = s[9];
	  s[11] = s[9];
	  s[10] = s[9];

	  final float[] v = new float[ 13 ];
	  for ( int j = 0; j < 13; j++ ) {
	    v[j] = 0.5f * (float)Math.sqrt( s[j] );
	  }

		// Rows in a slice are stackDims[0] long, which is why it serves as the y stride.
		for ( int x = 0, xStride = stackDims[0]; x < stackDims[0]; x++ )
		{
			for ( int y = 0; y < stackDims[1]; y++ )
			{
				for ( int z = 0; z < stackDims[2]; z++ )
				{
					// The slice is picked by z, so the offset within a slice has no z term.
					final int i = x + y * xStride;
					final float f_000 = grayStack[z][i];
					// A second difference is f(-1) + f(+1) - 2 f(0): values 1, 5, 1 give -8 (a
					// ridge), values 3, 1, 3 give +4.
					final float f3 = 2.f * f_000;

					float a0 = 0, a1 = 0, a2 = 0, a3 = 0, a4 = 0, a5 = 0, a6 = 0, a7 = 0, a8 = 0, a9 = 0, a10 = 0, a11 = 0,
					  a12 = 0;
					// Comparisons are strict, so on a tie the lower direction index keeps the
					// minimum.
					float min = 0;
					int minIdx = 0;

					// Second order difference in X direction
					if ( x > 0 && x < stackDims[0] - 1 ) {
						// When x is interior, min starts as a0 even if a0 is positive; elsewhere
						// it stays 0, so there only a strictly negative difference can become the
						// minimum.
						min = a0 = s[0] * (grayStack[z][i - 1] + grayStack[z][i + 1] - f3);
						minIdx = 0;
					}
					// Second order difference in Y direction
					if ( y > 0 && y < stackDims[1] - 1 )
					{
						a1 = s[1] * (grayStack[z][i - xStride] + grayStack[z][i + xStride] - f3);
					}
					// Outside its guard a1 stays 0, so this test can still replace a positive a0
					// with 0 and pick direction 1; the later tests on a2, a4, a6, a8 and a12
					// behave the same way.
					if ( a1 < min )
					{
						min = a1;
						minIdx = 1;
					}
					// Second order difference in Z direction
					if ( z > 0 && z < stackDims[2] - 1 )
					{
						a2 = s[2] * (grayStack[z - 1][i] + grayStack[z + 1][i] - f3);
					}
					if ( a2 < min )
					{
						min = a2;
						minIdx = 2;
					}
					// Second order difference in XY direction
					if ( x > 0 && x < stackDims[0] - 1 && y > 0 && y < stackDims[1] - 1 )
					{
						a3 = s[3] * (grayStack[z][i - 1 - xStride] + grayStack[z][i + 1 + xStride] - f3);
						if ( a3 < min )
						{
							min = a3;
							minIdx = 3;
						}
						a4 = s[4] * (grayStack[z][i - 1 + xStride] + grayStack[z][i + 1 - xStride] - f3);
					}
					if ( a4 < min )
					{
						min = a4;
						minIdx = 4;
					}

					// Second order difference in XZ direction
					if ( x > 0 && x < stackDims[0] - 1 && z > 0 && z < stackDims[2] - 1 )
					{
						a5 = s[5] * (grayStack[z - 1][i - 1] + grayStack[z + 1][i + 1] - f3);
						if ( a5 < min )
						{
							min = a5;
							minIdx = 5;
						}
						a6 = s[6] * (grayStack[z + 1][i - 1] + grayStack[z - 1][i + 1] - f3);
					}
					if ( a6 < min )
					{
						min = a6;
						minIdx = 6;
					}

					// Second order difference in YZ direction
					if ( y > 0 && y < stackDims[1] - 1 && z > 0 && z < stackDims[2] - 1 )
					{
						a7 = s[7] * (grayStack[z - 1][i - xStride] + grayStack[z + 1][i + xStride] - f3);
						if ( a7 < min )
						{
							min = a7;
							minIdx = 7;
						}
						a8 = s[8] * (grayStack[z + 1][i - xStride] + grayStack[z - 1][i + xStride] - f3);
					}
					if ( a8 < min )
					{
						min = a8;
						minIdx = 8;
					}

					// Second order difference in XYZ direction
					if ( x > 0 && x < stackDims[0] - 1 && y > 0 && y < stackDims[1] - 1 && z > 0
					  && z < stackDims[2] - 1 )
					{
						a9 = s[9] * (grayStack[z - 1][i - 1 - xStride] + grayStack[z + 1][i + 1 + xStride] - f3);
						if ( a9 < min )
						{
							min = a9;
							minIdx = 9;
						}

						a10 = s[10] * (grayStack[z + 1][i - 1 - xStride] + grayStack[z - 1][i + 1 + xStride] - f3);
						if ( a10 < min )
						{
							min = a10;
							minIdx = 10;
						}

						a11 = s[11] * (grayStack[z - 1][i - 1 + xStride] + grayStack[z + 1][i + 1 - xStride] - f3);
						if ( a11 < min )
						{
							min = a11;
							minIdx = 11;
						}

						a12 = s[12] * (grayStack[z + 1][i - 1 + xStride] + grayStack[z - 1][i + 1 - xStride] - f3);
					}
					if ( a12 < min )
					{
					  min = a12;
						minIdx = 12;
					}

					// Only a non-positive minimum second difference gives a response.
					if ( !(min > 0) ) {
						// The test is written as !(min > 0), so a NaN minimum also takes this
						// branch and is written out.
						float f1 = 0, f2 = 0, a = 0;
						switch (minIdx){
						case 0:
							if (x > 0 && x < stackDims[0] - 1){
								// f1 and f2 are filled only when two voxels of margin exist on
								// both sides along the chosen direction; otherwise they stay 0,
								// and a stays 0 without one voxel of margin.
								if (x > 1 && x < stackDims[0] - 2){
									f1 = s[0] * (grayStack[z][i + 2]
												    + grayStack[z][i ]
												    - 2 * grayStack[z][i + 1]);
									f2 = s[0] * (grayStack[z][i - 2]
												   + grayStack[z][i ]
												   - 2 * grayStack[z][i - 1]);
								}
								// v[0] is 0.5 / |scale[0]|, so a is the scaled central difference:
								// scale 2 gives v[0] 0.25, and neighbours 10 and 2 give a = 2.
								a = v[0] * (grayStack[z][i + 1] - grayStack[z][i - 1]);
							}
							break;
						case 1:
							if (y > 0 && y < stackDims[1] - 1){
								if (y > 1 && y < stackDims[1] - 2){
									f1 = s[1] * (grayStack[z][i + 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i + xStride]);
									f2 = s[1] * (grayStack[z][i - 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i - xStride]);
								}
								a = v[1]
								* (grayStack[z][i + xStride] - grayStack[z][i - xStride]);
							}
							break;
						case 2:
							if (z > 0 && z < stackDims[2] - 1){
								if (z > 1 && z < stackDims[2] - 2){
									f1 = s[2] * (grayStack[z + 2][i]
																+ grayStack[z ][i]
																- 2 * grayStack[z + 1][i]);
									f2 = s[2] * (grayStack[z - 2][i]
																+ grayStack[z ][i]
																- 2 * grayStack[z - 1][i]);
								}
								a = v[2] * (grayStack[z+1][i] - grayStack[z-1][i]);
							}
							break;
						case 3:
							if (x > 0 && x < stackDims[0] - 1
								    && y > 0 && y < stackDims[1] - 1){
								if (x > 1 && x < stackDims[0] - 2
									      && y > 1 && y < stackDims[1] - 2){
									f1 = s[3] * (grayStack[z][i + 2 + 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i + 1 + xStride]);
									f2 = s[3] * (grayStack[z][i - 2 - 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i - 1 - xStride]);
								}
								a = v[3] * (grayStack[z][i + 1 + xStride]
										          - grayStack[z][i - 1 - xStride]);
							}
							break;
						case 4:
							if (x > 0 && x < stackDims[0] - 1
								  && y > 0 && y < stackDims[1] - 1){
								if (x > 1 && x < stackDims[0] - 2
									  && y > 1 && y < stackDims[1] - 2){
									f1 = s[4] * (grayStack[z][i + 2 - 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i + 1 - xStride]);
									f2 = s[4] * (grayStack[z][i - 2 + 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z][i - 1 + xStride]);
								}
								a = v[4] * (grayStack[z][i + 1 - xStride]
										        - grayStack[z][i - 1 + xStride]);
							}
							break;
						case 5:
							if (x > 0 && x < stackDims[0] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if ( x > 1 && x < stackDims[0] - 2
										&& z > 1 && z < stackDims[2] - 2){
									f1 = s[5] * (grayStack[z + 2][i + 2]
																+ grayStack[z][i]
																	      - 2 * grayStack[z + 1][i + 1]);
									f2 = s[5] * (grayStack[z - 2][i - 2]
																+ grayStack[z][i]
																	      - 2 * grayStack[z - 1][i - 1]);
								}
								a = v[5] * (grayStack[z + 1][i + 1]
										        - grayStack[z - 1][i - 1]);
							}
							break;
						case 6:
							if (x > 0 && x < stackDims[0] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (x > 1 && x < stackDims[0] - 2
										&& z > 1 && z < stackDims[2] - 2){
									f1 = s[5] * (grayStack[z - 2][i + 2]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i + 1]);
									f2 = s[5] * (grayStack[z + 2][i - 2]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i - 1]);
								}
								a = v[5] * (grayStack[z - 1][i + 1]
										        - grayStack[z + 1][i - 1]);
							}
							break;
						case 7:
							if (y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if ( y > 1 && y < stackDims[1] - 2
										&& z > 1 && z < stackDims[2] - 2){
									f1 = s[7] * (grayStack[z + 2][i + 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i + xStride]);
									f2 = s[7] * (grayStack[z - 2][i - 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i - xStride]);
								}
								a = v[7] * (grayStack[z + 1][i + xStride]
										        - grayStack[z - 1][i - xStride]);
							}
							break;
						case 8:
							if (y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (y > 1 && y < stackDims[1] - 2
										&& z > 1 && z < stackDims[2] - 2){
									f1 = s[8] * (grayStack[z - 2][i + 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i + xStride]);
									f2 = s[8] * (grayStack[z + 2][i - 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i - xStride]);
								}
								a =  v[8] * (grayStack[z - 1][i + xStride]
										         - grayStack[z + 1][i - xStride]);
							}
							break;
						case 9:
							if (x > 0 && x < stackDims[0] - 1
									&& y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (x > 1 && x < stackDims[0] - 2
										      && y > 1 && y < stackDims[1] - 2
										      && z > 1 && z < stackDims[2] - 2){
									f1 = s[9] * (grayStack[z + 2][i + 2 + 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i + 1 + xStride]);
									f2 = s[9] * (grayStack[z - 2][i - 2 - 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i - 1 - xStride]);
								}
								a = v[9] * (grayStack[z + 1][i + 1 + xStride]
										        - grayStack[z - 1][i - 1 - xStride]);
							}
							break;
						case 10:
							if (x > 0 && x < stackDims[0] - 1
									&& y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (x > 1 && x < stackDims[0] - 2
										      && y > 1 && y < stackDims[1] - 2
										      && z > 1 && z < stackDims[2] - 2){
									f1 = s[10] * (grayStack[z - 2][i + 2 + 2 * xStride]
																  + grayStack[z][i]
																  - 2 * grayStack[z - 1][i + 1 + xStride]);
									f2 = s[10] * (grayStack[z + 2][i - 2 - 2 * xStride]
																  + grayStack[z][i]
																  - 2 * grayStack[z + 1][i - 1 - xStride]);
								}
								a = v[10] * (grayStack[z - 1][i + 1 + xStride]
										         - grayStack[z + 1][i - 1 - xStride]);
							}
							break;
						case 11:
							if ((x > 0 && x < stackDims[0] - 1)
									&& (y > 0 && y < stackDims[1] - 1)
									&& (z > 0 && z < stackDims[2] - 1)){
								if (x > 1 && x < stackDims[0] - 2
										      && y > 1 && y < stackDims[1] - 2
										      && z > 1 && z < stackDims[2] - 2){
									f1 = s[11] * (grayStack[z + 2][i + 2 - 2 * xStride]
																	+ grayStack[z][i]
																	- 2 * grayStack[z + 1][i + 1 - xStride]);
									f2 = s[11] * (grayStack[z - 2][i - 2 + 2 * xStride]
																	+ grayStack[z][i]
																	- 2 * grayStack[z - 1][i - 1 + xStride]);
								}
								a = v[11] * (grayStack[z + 1][i + 1 - xStride]
											    -grayStack[z - 1][i - 1 + xStride]);
							}
							break;
						case 12:
							if (x > 0 && x < stackDims[0] - 1
									&& y > 0 && y < stackDims[1] - 1
									&& z > 0 && z < stackDims[2] - 1){
								if (x > 1 && x < stackDims[0] - 2
										      && y > 1 && y < stackDims[1] - 2
										      && z > 1 && z < stackDims[2] - 2) {
									f1 = s[12] * (grayStack[z - 2][i + 2 - 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z - 1][i + 1 - xStride]);
									f2 = s[12] * (grayStack[z + 2][i - 2 + 2 * xStride]
																+ grayStack[z][i]
																- 2 * grayStack[z + 1][i - 1 + xStride]);
								}
								a = v[12] * (grayStack[z - 1][i + 1 - xStride]
																- grayStack[z + 1][i - 1 + xStride]);
							}
							break;
						}

						// Here min is at most 0, so the response is never negative.
						responseStack[z][i] = -min;
						slopeStack[z][i] = a;
						orientationStack[z][i] = (float)xMath.atan( a, min );
					} else {
						// Both branches write all three outputs, so they need no clearing
						// beforehand.
						responseStack[z][i] = 0;
						slopeStack[z][i] = 0;
						orientationStack[z][i] = 0;
					}
				}
			}
		}
	}

	public static float laplace2D(
	  float[][] Hessian,
	  float theta, float psi )
	{
	  final double stheta = Math.sin( theta );
	  final double ctheta = Math.cos( theta );
	  final double spsi = Math.sin( psi );
	  final double cpsi = Math.cos( psi );
	  final double stheta2 = stheta * stheta;
	  // cos² is derived as 1 - sin², which saves a product and matches up to rounding.
	  final double ctheta2 = 1.0 - stheta2;
	  final double spsi2 = spsi * spsi;
	  final double cpsi2 = 1.0 - spsi2;

	  // Only the upper triangle of Hessian is read, so the lower entries must match it or are
	  // ignored. With theta 0 the sum is Hessian[0][0] + Hessian[1][1] for any psi, as in
	  // laplace2DZ.
	  return (float)(
	      Hessian[0][0] * ( ctheta2 * cpsi2 + spsi2 )
	    - Hessian[0][1] * 2.0 * stheta2 * cpsi * spsi
	    - Hessian[0][2] * 2.0 * ctheta * cpsi * stheta
	    + Hessian[1][1] * ( cpsi2 + ctheta2 * spsi2 )
	    - Hessian[1][2] * ctheta * stheta * spsi
	    + Hessian[2][2] * stheta2 );
	}

	public static double laplace2D(
	  double[][] Hessian,
	  double theta, double psi )
	{
	  final double stheta = Math.sin( theta );
	  final double ctheta = Math.cos( theta );
	  final double spsi = Math.sin( psi );
	  final double cpsi = Math.cos( psi );
	  final double stheta2 = stheta * stheta;
	  final double ctheta2 = 1.0 - stheta2;
	  final double spsi2 = spsi * spsi;
	  final double cpsi2 = 1.0 - spsi2;

	  return
	      Hessian[0][0] * ( ctheta2 * cpsi2 + spsi2 )
 	    - Hessian[0][1] * 2.0 * stheta2 * cpsi * spsi
	    - Hessian[0][2] * 2.0 * ctheta * cpsi * stheta
	    + Hessian[1][1] * ( cpsi2 + ctheta2 * spsi2 )
	    - Hessian[1][2] * ctheta * stheta * spsi
	    + Hessian[2][2] * stheta2;
	}

	// Laplacian along principal axis
	public static float laplace2DX( final float[][] Hessian )
	{
		// The two diagonal entries other than X: with diagonal 1, 2, 3 the result is 5.
		return ( Hessian[1][1] + Hessian[2][2] );
	}

	public static float laplace2DY( final float[][] Hessian )
	{
		return ( Hessian[0][0] + Hessian[2][2] );
	}

	public static float laplace2DZ( final float[][] Hessian )
	{
		return ( Hessian[0][0] + Hessian[1][1] );
	}

	// Laplacian along rotated axes
	public static float laplace2DXY( final float[][] Hessian )
	{
		// Trace minus the curvature along (1,1,0)/√2, that is the sum of second derivatives in the
		// plane normal to it.
		return 0.5f * ( Hessian[0][0] + Hessian[1][1] ) - Hessian[0][1]
		    + Hessian[2][2];
	}

	public static float laplace2DX_Y( final float[][] Hessian )
	{
		// Same sum for the plane normal to (1,-1,0).
		return 0.5f * ( Hessian[0][0] + Hessian[1][1] ) + Hessian[0][1]
		    + Hessian[2][2];
	}

	public static float laplace2DXZ( final float[][] Hessian )
	{
		// Same sum for the plane normal to (1,0,1).
		return 0.5f * ( Hessian[0][0] + Hessian[2][2] ) - Hessian[0][2]
		    + Hessian[1][1];
	}

	public static float laplace2DX_Z( final float[][] Hessian )
	{
		// Same sum for the plane normal to (1,0,-1).
		return 0.5f * ( Hessian[0][0] + Hessian[2][2] ) + Hessian[0][2]
		    + Hessian[1][1];
	}

	public static float laplace2DYZ( final float[][] Hessian )
	{
		// Same sum for the plane normal to (0,1,1).
		return 0.5f * ( Hessian[1][1] + Hessian[2][2] ) - Hessian[1][2]
		    + Hessian[0][0];
	}

	public static float laplace2DY_Z( final float[][] Hessian )
	{
		// Same sum for the plane normal to (0,1,-1).
		return 0.5f * ( Hessian[1][1] + Hessian[2][2] ) + Hessian[1][2]
		    + Hessian[0][0];
	}

	public static float laplace2DXYZ( final float[][] Hessian )
	{
		// 0.6666666f is 2/3 rounded: trace minus the curvature along (1,1,1)/√3 gives 2/3 of the
		// diagonal sum minus the off-diagonal sum.
		return 0.6666666f
		    * ( Hessian[0][0] - Hessian[0][1] - Hessian[0][2] + Hessian[1][1]
		        - Hessian[1][2] + Hessian[2][2] );
	}

	public static float laplace2DXY_Z( final float[][] Hessian )
	{
		// Same sum for the plane normal to (1,1,-1).
		return 0.6666666f
		    * ( Hessian[0][0] - Hessian[0][1] + Hessian[0][2] + Hessian[1][1]
		        + Hessian[1][2] + Hessian[2][2] );
	}

	public static float laplace2DX_YZ( final float[][] Hessian )
	{
		// Same sum for the plane normal to (1,-1,1).
		return 0.6666666f
		    * ( Hessian[0][0] + Hessian[0][1] - Hessian[0][2] + Hessian[1][1]
		        + Hessian[1][2] + Hessian[2][2] );
	}

	public static float laplace2DX_Y_Z( final float[][] Hessian )
	{
		// Same sum for the plane normal to (1,-1,-1).
		return 0.6666666f
		    * ( Hessian[0][0] + Hessian[0][1] + Hessian[0][2] + Hessian[1][1]
		        - Hessian[1][2] + Hessian[2][2] );
	}

	// Laplacian along principal axis
	public static double laplace2DX( final double[][] Hessian )
	{
		return ( Hessian[1][1] + Hessian[2][2] );
	}

	public static double laplace2DY( final double[][] Hessian )
	{
		return ( Hessian[0][0] + Hessian[2][2] );
	}

	public static double laplace2DZ( final double[][] Hessian )
	{
		return ( Hessian[0][0] + Hessian[1][1] );
	}

	// Laplacian along rotated axes
	public static double laplace2DXY( final double[][] Hessian )
	{
		// Double form of the float version, with the plane normal to (1,1,0).
		return 0.5 * ( Hessian[0][0] + Hessian[1][1] ) - Hessian[0][1]
		    + Hessian[2][2];
	}

	public static double laplace2DX_Y( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[0][0] + Hessian[1][1] ) + Hessian[0][1]
		    + Hessian[2][2];
	}

	public static double laplace2DXZ( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[0][0] + Hessian[2][2] ) - Hessian[0][2]
		    + Hessian[1][1];
	}

	public static double laplace2DX_Z( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[0][0] + Hessian[2][2] ) + Hessian[0][2]
		    + Hessian[1][1];
	}

	public static double laplace2DYZ( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[1][1] + Hessian[2][2] ) - Hessian[1][2]
		    + Hessian[0][0];
	}

	public static double laplace2DY_Z( final double[][] Hessian )
	{
		return 0.5 * ( Hessian[1][1] + Hessian[2][2] ) + Hessian[1][2]
		    + Hessian[0][0];
	}

	public static double laplace2DXYZ( final double[][] Hessian )
	{
		// The float constant 2/3 is widened to double here, so precision stays at float level.
		return 0.6666666f
		    * ( Hessian[0][0] - Hessian[0][1] - Hessian[0][2] + Hessian[1][1]
		        - Hessian[1][2] + Hessian[2][2] );
	}

	public static double laplace2DXY_Z( final double[][] Hessian )
	{
		return 0.6666666f
		    * ( Hessian[0][0] - Hessian[0][1] + Hessian[0][2] + Hessian[1][1]
		        + Hessian[1][2] + Hessian[2][2] );
	}

	public static double laplace2DX_YZ( final double[][] Hessian )
	{
		return 0.6666666f
		    * ( Hessian[0][0] + Hessian[0][1] - Hessian[0][2] + Hessian[1][1]
		        + Hessian[1][2] + Hessian[2][2] );
	}

	public static double laplace2DX_Y_Z( final double[][] Hessian )
	{
		return 0.6666666f
		    * ( Hessian[0][0] + Hessian[0][1] + Hessian[0][2] + Hessian[1][1]
		        - Hessian[1][2] + Hessian[2][2] );
	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$( Throwable thrown ) throws T
	{
		// The cast to T is unchecked and erased at run time, so it raises no ClassCastException
		// and the given throwable, checked or not, leaves unchanged; the method never returns
		// normally, and its RuntimeException return type lets a caller write throw rethrow$(e).
		throw (T) thrown;
	}
}
