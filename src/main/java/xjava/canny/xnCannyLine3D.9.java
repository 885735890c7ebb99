package xjava.canny;

import java.io.PrintStream;
import xjava.region.xRegGrow3D_27;

public class xnCannyLine3D {
	/**
	 * One entry per direction tested in canny3DSheetAbs, indexed by the chosen direction 0..12. It
	 * becomes the first output angle, with PI added when xyz4 is not positive.
	 */
	private static final float[] ANGLES_0 =
	new float[] {
		0f,
		(float)(Math.PI/2.0),
		0f,
		(float)(Math.PI/4.0),
		0f,
		(float)(Math.PI/2.0),
		(float)(3.0*Math.PI/4.0),
		0f,
		(float)(Math.PI/2.0),
		(float)(Math.PI/4.0),
		(float)(Math.PI/4.0),
		(float)(3.0*Math.PI/4.0),
		(float)(3.0*Math.PI/4.0)
	};

	/**
	 * Second output angle per direction, with the same 0..12 indexing as ANGLES_0.
	 */
	private static final float[] ANGLES_1 =
	new float[] {
		0f,
		0f,
		(float)(Math.PI/2.0),
		0f,
		(float)(Math.PI/4.0),
		(float)(Math.PI/4.0),
		0f,
		(float)(-Math.PI/4.0),
		(float)(-Math.PI/4.0),
		(float)(Math.PI/4.0),
		(float)(-Math.PI/4.0),
		(float)(Math.PI/4.0),
		(float)(-Math.PI/4.0)
	};

	public static PrintStream ps = System.out;
	
	/**
	 * Non-maximum suppression on a 3D volume, repeated until a pass deletes no voxel.
	 */
	public static void nms(double[][] D, int[] dims, boolean verbose){
		try{
			// Values at or below 0.00001, negatives included, are forced to 0, so every later ">
			// 0.00001" test treats them as background.
			for(int slice = 0; slice < D.length; ++slice)
				for(int i = 0; i < D[slice].length; ++i)
					if(D[slice][i]<=0.00001)
						D[slice][i] = 0;
			int k =  0;
			int del = 0;
			int dim=3;
			int mask=3;
			int n = 26;
			// dims is {width, height, slices}. Each D[slice] must hold at least w*h values in
			// row-major order, col + row*w.
			int w = dims[0], h = dims[1], slices = dims[2];
			xRegGrow3D_27 gr = new xRegGrow3D_27(dim,mask,mask,n);
			
			// Repeats until a full pass deletes nothing. D is changed in place, so a deletion is
			// seen at once by later voxels of the same pass and the result depends on scan order.
			do{
				del = 0;
				for(int slice = 0; slice < slices; ++slice){
					// The 2D suppression runs on a copy so D is untouched, and it sees deletions
					// already made in earlier slices of this pass.
					double[] bigslice = new double[w*h];
					System.arraycopy(D[slice], 0, bigslice, 0, w*h);
					xCannyLine2D.nms(bigslice, dims);
					
					for(int row = 0; row < h; ++row){
						for(int col = 0; col < w; ++col){
							int loc = col + row *w;
							if(!(D[slice][loc] > 0.00001))
								continue;
							
							// only points removed by the 2D suppression are candidates
							boolean state = true;
							// A voxel that survives the 2D suppression of its slice is never
							// removed here.
							if(bigslice[col + row*w] > 0.00001)
								state = false;
							
							//get window for 3D pivots
							double[] window = null;
							if(state){
								// 27-cell window indexed coladd+1 + (rowadd+1)*3 + (sliceadd+1)*9.
								// Cells outside the volume stay 0 and read as background. The
								// column check stops the flat index from wrapping into the next
								// row.
								window = new double[mask*mask*mask];
								for(int sliceadd = -1; sliceadd <= 1; ++sliceadd)
									for(int rowadd = -1; rowadd <= 1; ++rowadd)
										for(int coladd = -1; coladd <= 1; ++coladd){
											if(0 <= col + coladd && col + coladd < w &&
												0 <= row + rowadd && row + rowadd < h &&
												0 <= slice + sliceadd && slice + sliceadd < slices)
												window[coladd+1+(rowadd+1)*mask+(sliceadd+1)*mask*mask] = D[slice+sliceadd][loc + coladd + rowadd * w];
										}
							}
							
							int regionPoints = 0;
							double min = Double.MAX_VALUE;
							double max = -Double.MAX_VALUE;
							if(state){
								for(int x = 0; x < window.length; ++x){
									if(window[x] > 0.00001){
										regionPoints++;
										min = window[x] < min ? window[x] : min;
										max = window[x] > max ? window[x] : max;
									}
								}
								// The window includes the centre, so max is at least the centre
								// value. A voxel equal to the brightest value around it is kept.
								if(!(D[slice][loc] < max))
									state = false;
								// Keep voxels with nearly full neighbourhoods (23 or more of 27
								// cells) or sparse ones (3 or fewer, the centre included).
								if(regionPoints >= mask*mask*mask - 4 || regionPoints <= 3)
									state = false;
							}
							
							if(state){
								// Cell 13 is the centre. It is cleared so the connectivity checks
								// below see the neighbourhood without this voxel.
								window[mask*mask*mask/2] = 0;
								int seed2 = 0;
								while(seed2 < window.length && window[seed2] <= 0.00001){seed2++;}
								if(seed2 == window.length)
									state = false;
								else{
									int[] regionLinked = gr.reggro3Dmin(seed2,min,window);	
									// regionPoints counts the centre, so regionPoints-1 neighbours
									// remain. If growth from one of them reaches fewer, removing
									// the voxel would split the neighbourhood, so it is kept.
									if(regionLinked.length < regionPoints - 1)
										state = false;
								}
								
								// count the regions grown with the centre value kept, then with it cleared
								int lastmax = 0;
								boolean maxdone = false;
								double[] windowCopy = window.clone();
								// This copy restores the centre, so lastmax counts background
								// regions while the voxel is still present.
								windowCopy[mask*mask*mask/2] = D[slice][loc];
								do{
									int seed = 0;
									// Seeds on the first background cell. Grown cells are set to 1
									// so the next scan skips them, and the loop ends once no
									// background cell is left.
									while(seed < windowCopy.length && windowCopy[seed] > 0.00001){
										seed++;
									}
									if(seed == windowCopy.length){
										maxdone = true;
										continue;
									}
										
									int[] regionMaxed = gr.reggro3Dmax(seed, min, windowCopy);
																	
									for(int aa = 0; aa < regionMaxed.length; ++ aa)
										windowCopy[regionMaxed[aa]] = 1;
									
									lastmax++;
								}while(!maxdone);
								
								// Same count on the window with the centre cleared, where the
								// centre joins the background.
								int basemax = 0;
								maxdone = false;
								windowCopy = window.clone();
								do{
									int seed = 0;
									while(seed < windowCopy.length && windowCopy[seed] > 0.00001){
										seed++;
									}
									if(seed == windowCopy.length){
										maxdone = true;
										continue;
									}
										
									int[] regionMaxed = gr.reggro3Dmax(seed, min, windowCopy);
																
									for(int aa = 0; aa < regionMaxed.length; ++ aa)
										windowCopy[regionMaxed[aa]] = 1;
									
									basemax++;
								}while(!maxdone);
				
								
								// More background regions with the centre present means deleting
								// it would merge them, so the voxel is kept.
								if(lastmax > basemax)
									state = false;
							}
							
							
							if(state){
								// Bounding box of the foreground neighbours in the 3x3x3 window,
								// with the centre excluded.
								int minx = Integer.MAX_VALUE;
								int maxx = Integer.MIN_VALUE;
								int miny = Integer.MAX_VALUE;
								int maxy = Integer.MIN_VALUE;
								int minz = Integer.MAX_VALUE;
								int maxz = Integer.MIN_VALUE;
								for(int m = 0; m < 3; ++m)
									for(int l = 0; l < 3; ++ l)
										for(int x = 0; x < 3; ++x)
											if(window[x+l*3+m*9] > 0.00001){
												minx = x < minx ? x : minx;
												maxx = x > maxx ? x : maxx;
												miny = l < miny ? l : miny;
												maxy = l > maxy ? l : maxy;
												minz = m < minz ? m : minz;
												maxz = m > maxz ? m : maxz;
											}
								boolean orthx = minx == 0 && maxx == mask-1;
								boolean orthy = miny == 0 && maxy == mask-1;
								boolean orthz = minz == 0 && maxz == mask-1;
								// Delete only if the neighbours span the whole window along at
								// least two axes.
								if( (!orthx||!orthy) && (!orthy||!orthz) && (!orthz|| !orthx))
									state = false;
								
							}
							
							if(state){
								// A nonzero count forces another pass.
								del++;
								D[slice][loc] = 0;
							}
							
						}
					}
				}
				if(verbose)
					ps.println("deleted at run " + k + ": " + del);
				k++;
			}while(del>0);
			// Count of surviving voxels, used only for the verbose report.
			int ctr = 0;

			for(int i = 0; i < D.length; ++i)
				for(int x = 0; x < D[i].length; ++x)
					if(D[i][x] > .00001)
						ctr++;
			if(verbose)
				ps.println("Count: " + ctr);
		}catch(Throwable undeclared$){
			throw rethrow$(undeclared$);
		}
	}
	
	
	
	
	
	/**
	 * Same as the full overload without angle output.
	 */
	public static void canny3DSheetAbs(float[][] dataiAbs, float[][] result, int[] dims, float[] zoom){
		canny3DSheetAbs(dataiAbs, result, null, dims, zoom);
	}
	/**
	 * Computes second directional derivatives along 13 directions on a stack of slices
	 * and keeps, per voxel, the one with the smallest magnitude.
	 *
	 * @param dataiAbs input slices
	 * @param result receives the selected derivative
	 * @param Dp receives the direction angles, may be null
	 */
	public static void canny3DSheetAbs(float[][] dataiAbs, float[][] result, float[][][] Dp, int[] dims, float[] zoom){
		// Squared zoom per axis.
		float[] w = new float[3];

		float[] multipliers = new float[13];
		w[0] = zoom[0]*zoom[0];
		w[1] = zoom[1]*zoom[1];
		w[2] = zoom[2]*zoom[2];
		// Directions 0-2 are the axes, 3-8 the in-plane diagonals and 9-12 the space diagonals.
		// Paired directions share a multiplier. With zoom {2,1,1}: w[0]=4, multipliers[0]=0.25,
		// multipliers[3]=0.25+1=1.25, multipliers[9]=0.25+1+1=2.25.
		multipliers[0] = 1f/w[0];
		multipliers[1] = 1f/w[1];
		multipliers[2] = 1f/w[2];
		multipliers[3] = 1f/w[0] + w[1];
		multipliers[4] = multipliers[3];
		multipliers[5] = 1f/w[0] + w[2];
		multipliers[6] = multipliers[5];
		multipliers[7] = 1f/w[1] + w[2];
		multipliers[8] = multipliers[7];
		multipliers[9] = 1f/w[0] + w[1] + w[2];
		multipliers[10] = multipliers[9];
		multipliers[11] = multipliers[9];
		multipliers[12] = multipliers[9];
	
		// i runs over x, j over y and k over slices. location indexes a voxel within slice k.
		for(int i = 0; i < dims[0]; ++i)
			for(int j = 0; j < dims[1]; ++j)
				for(int k = 0; k < dims[2]; ++k){
					int location = i + j * dims[0];
					
					int minDirection = 0;
				
					//POSITION 0, 0, 0
					float x = 0;
					// Central second difference a+b-2c along the direction. It stays 0 where a
					// neighbour would fall outside the volume, and that 0 beats any nonzero
					// magnitude, so border voxels often yield 0.
					if(i > 0 && i < dims[0]-1){
						x = multipliers[0] * (dataiAbs[k][location-1] + dataiAbs[k][location+1] - 2 * dataiAbs[k][location]);
					}
					// current holds the derivative with the smallest magnitude so far
					float current = x;
					float minValue = Math.abs(x);
				
					//POSITION 0, 1, 0
					float xx = 0;
					if(j > 0 && j < dims[1]-1){
						xx = multipliers[1] * (dataiAbs[k][location-dims[0]] + dataiAbs[k][location+dims[0]] - 2 * dataiAbs[k][location]);
					}
				
					// Strict comparison: on equal magnitudes the lower direction index is kept.
					if(Math.abs(xx) < minValue){
						minValue = Math.abs(xx);
						current = xx;
						minDirection = 1; 
					}
					
					//POSITION 0, 0, 1
					float xxx = 0;
					if(k > 0 && k < dims[2]-1){
						xxx = multipliers[2] * (dataiAbs[k-1][location] + dataiAbs[k+1][location] - 2 * dataiAbs[k][location]);
					}
									
					if(Math.abs(xxx) < minValue){
						minValue = Math.abs(xxx);
						current = xxx;
						minDirection = 2; 
					}
					
					//POSITION 1, 1, 0
					float yx = 0;
					if(i > 0 && i < dims[0]-1 && j > 0 && j < dims[1]-1){
						float xy = multipliers[3] * (dataiAbs[k][location-1-dims[0]] + dataiAbs[k][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xy) < minValue){
							minValue = Math.abs(xy);
							current = xy;
							minDirection = 3; 
						}
						
						yx = multipliers[4] * (dataiAbs[k][location-1+dims[0]] + dataiAbs[k][location+1-dims[0]] - 2 * dataiAbs[k][location]);
					}
					
					// Tested even when yx stayed 0 at a border, so a 0 here still wins over any
					// nonzero value found before.
					if(Math.abs(yx) < minValue){
						minValue = Math.abs(yx);
						current = yx;
						minDirection = 4; 
					}
					
					//POSITION 1, 0, 1
					float zx = 0;
					if(i > 0 && i < dims[0]-1 && k > 0 && k < dims[2]-1){
						float xz = multipliers[5] * (dataiAbs[k-1][location-1] + dataiAbs[k+1][location+1] - 2 * dataiAbs[k][location]);
						if(Math.abs(xz) < minValue){
							minValue = Math.abs(xz);
							current = xz;
							minDirection = 5; 
						}
						
						zx = multipliers[6] * (dataiAbs[k+1][location-1] + dataiAbs[k-1][location+1] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(zx) < minValue){
						minValue = Math.abs(zx);
						current = zx;
						minDirection = 6; 
					}
					
					//POSITION 0, 1, 1
					float zy = 0;
					if(j > 0 && j < dims[1]-1 && k > 0 && k < dims[2]-1){
						float yz = multipliers[7] * (dataiAbs[k-1][location-dims[0]] + dataiAbs[k+1][location+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(yz) < minValue){
							minValue = Math.abs(yz);
							current = yz;
							minDirection = 7; 
						}
						
						zy = multipliers[8] * (dataiAbs[k+1][location-dims[0]] + dataiAbs[k-1][location+dims[0]] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(zy) < minValue){
						minValue = Math.abs(zy);
						current = zy;
						minDirection = 8; 
					}
					
					//POSITION 1, 1, 1
					float xyz4 = 0;
					if(i > 0 && i < dims[0]-1 && j > 0 && j < dims[1]-1 && k > 0 && k < dims[2]-1){
						float xyz = multipliers[9] * (dataiAbs[k-1][location-1-dims[0]] + dataiAbs[k+1][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz) < minValue){
							minValue = Math.abs(xyz);
							current = xyz;
							minDirection = 9; 
						}
						
						float xyz2 = multipliers[10] * (dataiAbs[k+1][location-1-dims[0]] + dataiAbs[k-1][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz2) < minValue){
							minValue = Math.abs(xyz2);
							current = xyz2;
							minDirection = 10; 
						}
						
						float xyz3 = multipliers[11] * (dataiAbs[k-1][location-1+dims[0]] + dataiAbs[k+1][location+1-dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz3) < minValue){
							minValue = Math.abs(xyz3);
							current = xyz3;
							minDirection = 11; 
						}
						
						xyz4 = multipliers[12] * (dataiAbs[k+1][location-1+dims[0]] + dataiAbs[k-1][location+1-dims[0]] - 2 * dataiAbs[k][location]);
					}
									
					if(Math.abs(xyz4) < minValue){
						minValue = Math.abs(xyz4);
						current = xyz4;
						minDirection = 12; 
					}
					
					// Signed value of the winning derivative, not its magnitude.
					result[k][location] = current;
		
					// Dp[0] and Dp[1] receive two angles per voxel for the winning direction.
					// Dp[0] is offset by PI whenever xyz4 is zero or negative, regardless of which
					// direction won.
					if(Dp != null){
						if(xyz4 >0)
							Dp[0][k][location] = ANGLES_0[minDirection];
						else
							Dp[0][k][location] = ANGLES_0[minDirection] + (float)Math.PI;
						
						Dp[1][k][location] = ANGLES_1[minDirection];
					}
					
					
				}	
		
	}
	
	
	/**
	 * Same as the full double overload without angle output.
	 */
	public static void canny3DSheetAbs(double[][] dataiAbs, double[][] result, int[] dims, double[] zoom){
		canny3DSheetAbs(dataiAbs, result, null, dims, zoom);
	}
	/**
	 * Computes second directional derivatives along 13 directions on a stack of slices
	 * and keeps, per voxel, the one with the smallest magnitude.
	 *
	 * @param dataiAbs input slices
	 * @param result receives the selected derivative
	 * @param Dp receives the direction angles, may be null
	 */
	public static void canny3DSheetAbs(double[][] dataiAbs, double[][] result, double[][][] Dp, int[] dims, double[] zoom){
		double[] w = new double[3];

		double[] multipliers = new double[13];
		w[0] = zoom[0]*zoom[0];
		w[1] = zoom[1]*zoom[1];
		w[2] = zoom[2]*zoom[2];
		// Same weighting as the float overload, evaluated in double.
		multipliers[0] = 1f/w[0];
		multipliers[1] = 1f/w[1];
		multipliers[2] = 1f/w[2];
		multipliers[3] = 1f/w[0] + w[1];
		multipliers[4] = multipliers[3];
		multipliers[5] = 1f/w[0] + w[2];
		multipliers[6] = multipliers[5];
		multipliers[7] = 1f/w[1] + w[2];
		multipliers[8] = multipliers[7];
		multipliers[9] = 1f/w[0] + w[1] + w[2];
		multipliers[10] = multipliers[9];
		multipliers[11] = multipliers[9];
		multipliers[12] = multipliers[9];
	
		for(int i = 0; i < dims[0]; ++i)
			for(int j = 0; j < dims[1]; ++j)
				for(int k = 0; k < dims[2]; ++k){
					int location = i + j * dims[0];
					
					int minDPos = 0;
				
					//POSITION 0, 0, 0
					double x = 0;
					if(i > 0 && i < dims[0]-1)
						x = multipliers[0] * (dataiAbs[k][location-1] + dataiAbs[k][location+1] - 2 * dataiAbs[k][location]);
					// current holds the derivative with the smallest magnitude so far
					double current = x;
					double Dmin = Math.abs(x);
				
					//POSITION 0, 1, 0
					double xx = 0;
					if(j > 0 && j < dims[1]-1)
						xx = multipliers[1] * (dataiAbs[k][location-dims[0]] + dataiAbs[k][location+dims[0]] - 2 * dataiAbs[k][location]);
				
					if(Math.abs(xx) < Dmin){
						Dmin = Math.abs(xx);
						current = xx;
						minDPos = 1; 
					}
					
					//POSITION 0, 0, 1
					double xxx = 0;
					if(k > 0 && k < dims[2]-1)
						xxx = multipliers[2] * (dataiAbs[k-1][location] + dataiAbs[k+1][location] - 2 * dataiAbs[k][location]);
									
					if(Math.abs(xxx) < Dmin){
						Dmin = Math.abs(xxx);
						current = xxx;
						minDPos = 2; 
					}
					
					//POSITION 1, 1, 0
					double yx = 0;
					if(i > 0 && i < dims[0]-1 && j > 0 && j < dims[1]-1){
						double xy = multipliers[3] * (dataiAbs[k][location-1-dims[0]] + dataiAbs[k][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xy) < Dmin){
							Dmin = Math.abs(xy);
							current = xy;
							minDPos = 3; 
						}
						
						yx = multipliers[4] * (dataiAbs[k][location-1+dims[0]] + dataiAbs[k][location+1-dims[0]] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(yx) < Dmin){
						Dmin = Math.abs(yx);
						current = yx;
						minDPos = 4; 
					}
					
					//POSITION 1, 0, 1
					double zx = 0;
					if(i > 0 && i < dims[0]-1 && k > 0 && k < dims[2]-1){
						double xz = multipliers[5] * (dataiAbs[k-1][location-1] + dataiAbs[k+1][location+1] - 2 * dataiAbs[k][location]);
						if(Math.abs(xz) < Dmin){
							Dmin = Math.abs(xz);
							current = xz;
							minDPos = 5; 
						}
						
						zx = multipliers[6] * (dataiAbs[k+1][location-1] + dataiAbs[k-1][location+1] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(zx) < Dmin){
						Dmin = Math.abs(zx);
						current = zx;
						minDPos = 6; 
					}
					
					//POSITION 0, 1, 1
					double zy = 0;
					if(j > 0 && j < dims[1]-1 && k > 0 && k < dims[2]-1){
						double yz = multipliers[7] * (dataiAbs[k-1][location-dims[0]] + dataiAbs[k+1][location+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(yz) < Dmin){
							Dmin = Math.abs(yz);
							current = yz;
							minDPos = 7; 
						}
						
						zy = multipliers[8] * (dataiAbs[k+1][location-dims[0]] + dataiAbs[k-1][location+dims[0]] - 2 * dataiAbs[k][location]);
					}
					
					if(Math.abs(zy) < Dmin){
						Dmin = Math.abs(zy);
						current = zy;
						minDPos = 8; 
					}
					
					//POSITION 1, 1, 1
					double xyz4 = 0;
					if(i > 0 && i < dims[0]-1 && j > 0 && j < dims[1]-1 && k > 0 && k < dims[2]-1){
						double xyz = multipliers[9] * (dataiAbs[k-1][location-1-dims[0]] + dataiAbs[k+1][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz) < Dmin){
							Dmin = Math.abs(xyz);
							current = xyz;
							minDPos = 9; 
						}
						
						double xyz2 = multipliers[10] * (dataiAbs[k+1][location-1-dims[0]] + dataiAbs[k-1][location+1+dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz2) < Dmin){
							Dmin = Math.abs(xyz2);
							current = xyz2;
							minDPos = 10; 
						}
						
						double xyz3 = multipliers[11] * (dataiAbs[k-1][location-1+dims[0]] + dataiAbs[k+1][location+1-dims[0]] - 2 * dataiAbs[k][location]);
						if(Math.abs(xyz3) < Dmin){
							Dmin = Math.abs(xyz3);
							current = xyz3;
							minDPos = 11; 
						}
						
						xyz4 = multipliers[12] * (dataiAbs[k+1][location-1+dims[0]] + dataiAbs[k-1][location+1-dims[0]] - 2 * dataiAbs[k][location]);
					}
		
					if(Math.abs(xyz4) < Dmin){
						Dmin = Math.abs(xyz4);
						current = xyz4;
						minDPos = 12; 
					}
					
					result[k][location] = current;
		
					if(Dp != null){
						if(xyz4 >0)
							Dp[0][k][location] = ANGLES_0[minDPos];
						else
							Dp[0][k][location] = ANGLES_0[minDPos] + (double)Math.PI;
						
						// In this overload the second angle is offset by PI/2 from ANGLES_1; the
						// float overload stores it unshifted.
						Dp[1][k][location] = ANGLES_1[minDPos] + (double)Math.PI/2;
					}
				}	
		
	}
	
	
	/**
	 * Forwards with no angle output.
	 */
	public static void canny3DSheetAbsNMS(float[][] dataiAbs, float[][] result, int[] dims, float[] zoom){
		canny3DSheetAbsNMS(dataiAbs, result, null, dims, zoom);
	}
	
}
