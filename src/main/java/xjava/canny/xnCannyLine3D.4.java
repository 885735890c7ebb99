package xjava.canny;
import java.util.Arrays;

public class xnCannyLine3D{

	/**
	 * Returns the smallest of 13 values and writes its position, 0 to 12, into out[0], so out
	 * needs at least one element. Ties go to the earlier argument, except x0 against x1, where
	 * equal values give index 1. If x1 is NaN, the result is NaN with index 1, because every later
	 * comparison against NaN is false.
	 */
	public static float minValue(float x0, float x1, float x2, float x3, float x4, float x5, float x6, float x7, float x8, float x9, float x10, float x11, float x12, int [] out){
		float min=0;
		if(x0 < x1){
			out[0]=0;
			min=x0;}
		else{
			out[0]=1;
			min=x1;}
		if(x2 < min){
			out[0]=2;
			min=x2;}
		
		if(x3 < min){
			out[0]=3;
			min=x3;}

		if(x4 < min){
			out[0]=4;
			min=x4;}

		if(x5 < min){
			out[0]=5;
			min=x5;}

		if(x6 < min){
			out[0]=6;
			min=x6;}

		if(x7 < min){
			out[0]=7;
			min=x7;}

		if(x8 < min){
			out[0]=8;
			min=x8;}

		if(x9 < min){
			out[0]=9;
			min=x9;}

		if(x10 < min){
			out[0]=10;
			min=x10;}

		if(x11 < min){
			out[0]=11;
			min=x11;}

		if(x12 < min){
			out[0]=12;
			min=x12;}

		return min;
	}	

	/**
	 * Same selection and tie rules as the float version, in double precision.
	 */
	public static double minValue(double x0, double x1, double x2, double x3, double x4, double x5, double x6, double x7, double x8, double x9, double x10, double x11, double x12, int [] out){
		double min=0;
		if(x0 < x1){
			out[0]=0;
			min=x0;}
		else{
			out[0]=1;
			min=x1;}
		if(x2 < min){
			out[0]=2;
			min=x2;}
		
		if(x3 < min){
			out[0]=3;
			min=x3;}

		if(x4 < min){
			out[0]=4;
			min=x4;}

		if(x5 < min){
			out[0]=5;
			min=x5;}

		if(x6 < min){
			out[0]=6;
			min=x6;}

		if(x7 < min){
			out[0]=7;
			min=x7;}

		if(x8 < min){
			out[0]=8;
			min=x8;}

		if(x9 < min){
			out[0]=9;
			min=x9;}

		if(x10 < min){
			out[0]=10;
			min=x10;}

		if(x11 < min){
			out[0]=11;
			min=x11;}

		if(x12 < min){
			out[0]=12;
			min=x12;}

		return min;
	}	
	
	//3D PLANE CANNY - NEGATIVE
	public static void canny3DSheetNegNMS(double [][] i_bImg, double [][] out_n, double [][][] out_t, int [] dim, double [] fltDim){
		// Thirteen full-volume double buffers are allocated on every call, one per
		// second-derivative direction. That is 104 bytes per voxel, so a 256x256x100 volume needs
		// about 682 MB of scratch.
		double [][] tmpX         = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmpY         = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmpZ         = new double [dim[2]][dim[0]*dim[1]]; //NEW

		double [][] tmpXY         = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmpXZ         = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmpYZ         = new double [dim[2]][dim[0]*dim[1]]; //NEW
		
		double [][] tmpXYi         = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmpXZi         = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmpYZi         = new double [dim[2]][dim[0]*dim[1]]; //NEW  
	    
	    double [][] tmp3D        = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmp3Di       = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmp3Dii      = new double [dim[2]][dim[0]*dim[1]]; //NEW
	    double [][] tmp3Div      = new double [dim[2]][dim[0]*dim[1]]; //NEW
		
		int [] p  = new int [1];
		int i=0, j=0, k=0;
		int [] sWidth=new int[1];
		double [] windowMin = new double [1];
		int cmpn=0;

		//SET OUTPUTS TO 0
		for(k=0;k<dim[2];k++){
			// out_n starts at zero so that only voxels passing the test below carry a value.
			Arrays.fill(out_n[k],0);
			Arrays.fill(out_t[k][0],-1);
			Arrays.fill(out_t[k][1],-1);
		}		

		//GET 2ND DERIVATIVES
		diff2nd3D(i_bImg, tmpX, tmpY, tmpZ, tmpXY, tmpXZ, tmpYZ, tmpXYi, tmpXZi, tmpYZi, tmp3D, tmp3Di, tmp3Dii, tmp3Div, dim, fltDim);
		sWidth[0] = dim[0];
		int index=0;

	    for(i=0;i<dim[0];i++){
	        for(j=0;j<dim[1];j++){
	            for(k=0;k<dim[2];k++){
	            	// Voxels are stored slice by slice with x fastest, at i + j*dim[0] within
	            	// slice k. With dim[0]=10, voxel (3,2) is at 23.
	            	index=i+j*sWidth[0];
	                // The argument order fixes what p[0] means: 0 to 2 are the axis terms, then
	                // the mixed and 3D terms in the order listed.
	                windowMin[0] = minValue(
		            		tmpX[k][index], 
		            		tmpY[k][index], 
		            		tmpZ[k][index], 
		            		tmpXY[k][index], 
		            		tmpXZ[k][index], 
		            		tmpYZ[k][index],
		            		tmpXYi[k][index], 
		            		tmpXZi[k][index], 
		            		tmpYZi[k][index],
		            		tmp3D[k][index],
		            		tmp3Di[k][index],
		            		tmp3Dii[k][index],
		            		tmp3Div[k][index],
		            		p);

	                // Only negative curvature is kept, and the stored strength is its magnitude: a
	                // minimum of -3.5 writes 3.5 to out_n. Voxels that fail keep the 0 set above.
	                if (windowMin[0]<0){
	                	cmpn=0;
	                	//KEEP ONLY IF MINIMUM ALONG THE DIRECTION OF STRONGEST CURVATURE
	                    switch (p[0]){
	                    	// Each case keeps the voxel only if its value is no greater than both
	                    	// neighbours at the offsets used in that case. The bounds test runs
	                    	// first, so voxels on the edge are dropped rather than read out of
	                    	// range. Because the test is <=, a plateau of equal values keeps every
	                    	// voxel on it.
	                    	case 0: cmpn=(i>0 && i<(dim[0]-1) && windowMin[0]<=tmpX[k][i+1+j*sWidth[0]] && windowMin[0]<=tmpX[k][i-1+j*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=0;
		            					out_t[k][index][1]=0;
		            				};break;
	                    	case 1: cmpn=(j>0 && j<(dim[1]-1) && windowMin[0]<=tmpY[k][i+(j+1)*sWidth[0]] && windowMin[0]<=tmpY[k][i+(j-1)*sWidth[0]])?1:0;
				   				if (cmpn==1){
				   					out_n[k][index]=-(windowMin[0]);
		            				out_t[k][index][0]=(float)(Math.PI/2.0);
		            				out_t[k][index][1]=0;
	                    		}; break;
	                    	case 2: cmpn=(k>0 && k<(dim[2]-1) && windowMin[0]<=tmpZ[k+1][i+j*sWidth[0]] && windowMin[0]<=tmpZ[k-1][i+j*sWidth[0]])?1:0;
				   				if (cmpn==1){
				   					out_n[k][index]=-(windowMin[0]);
		            				out_t[k][index][0]=0;
		            				out_t[k][index][1]=(float)(Math.PI/2.0);
	                    		}; break;
	                    	case 3: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && windowMin[0]<=tmpXY[k][i+1+(j+1)*sWidth[0]] && windowMin[0]<=tmpXY[k][i-1+(j-1)*sWidth[0]])?1:0; 
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=(float)(Math.PI/4.0);
		            					out_t[k][index][1]=0;
		            					}; break;
	                    	case 4: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && windowMin[0]<=tmpXYi[k][i+1+(j-1)*sWidth[0]] && windowMin[0]<=tmpXYi[k][i-1+(j+1)*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=(float)(3.0*Math.PI/4.0);
		            					out_t[k][index][1]=0;
		            					}; break;
	                    	case 5: cmpn=(i>0 && i<(dim[0]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmpXZ[k+1][i+1+j*sWidth[0]] && windowMin[0]<=tmpXZ[k-1][i-1+j*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=0;
		            					out_t[k][index][1]=(float)(Math.PI/4.0);
	                    				}; break;
	                    	case 6: cmpn=(i>0 && i<(dim[0]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmpXZi[k-1][i+1+j*sWidth[0]] && windowMin[0]<=tmpXZi[k+1][i-1+j*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=0;
		            					out_t[k][index][1]=-(float)(Math.PI/4.0);
		            					}; break;
	                    	case 7: cmpn=(j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmpYZ[k+1][i+(j+1)*sWidth[0]] && windowMin[0]<=tmpYZ[k-1][i+(j-1)*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=(float)(Math.PI/2.0);
		            					out_t[k][index][1]=(float)(Math.PI/4.0);
		            					}; break;
	                    	case 8: cmpn=(j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmpYZi[k-1][i+(j+1)*sWidth[0]] && windowMin[0]<=tmpYZi[k+1][i+(j-1)*sWidth[0]])?1:0;
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=(float)(Math.PI/2.0);
		            					out_t[k][index][1]=-(float)(Math.PI/4.0);
		            					}; break;	
	                    	case 9: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmp3D[k+1][i+1+(j+1)*sWidth[0]] && windowMin[0]<=tmp3D[k-1][i-1+(j-1)*sWidth[0]])?1:0; 
		            				if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=(float)(Math.PI/4.0);
		            					out_t[k][index][1]=(float)(Math.PI/4.0);
		            					}; break;	
	                    	case 10: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1)&& windowMin[0]<=tmp3Di[k-1][i+1+(j+1)*sWidth[0]] && windowMin[0]<=tmp3Di[k+1][i-1+(j-1)*sWidth[0]])?1:0;
		            				if (cmpn==1){
			            				out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=(float)(Math.PI/4.0);
		            					out_t[k][index][1]=-(float)(Math.PI/4.0);
		            				}; break;	
	                    	case 11: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmp3Dii[k+1][i+1+(j-1)*sWidth[0]] && windowMin[0]<=tmp3Dii[k-1][i-1+(j+1)*sWidth[0]])?1:0;
				   				if (cmpn==1){
			            			out_n[k][index]=-(windowMin[0]);
			            			out_t[k][index][0]=(float)(3.0*Math.PI/4.0);
			            			out_t[k][index][1]=(float)(Math.PI/4.0);
			            			}; break;
	                    	case 12: cmpn=(i>0 && i<(dim[0]-1) && j>0 && j<(dim[1]-1) && k>0 && k<(dim[2]-1) && windowMin[0]<=tmp3Div[k-1][i+1+(j-1)*sWidth[0]] && windowMin[0]<=tmp3Div[k+1][i-1+(j+1)*sWidth[0]])?1:0; 
			            			if (cmpn==1){
		            					out_n[k][index]=-(windowMin[0]);
		            					out_t[k][index][0]=(float)(3.0*Math.PI/4.0);
		            					out_t[k][index][1]=-(float)(Math.PI/4.0);
		            					}; break;
	                    	default: break;
	                    }
	                }
	            }
	        }
	  }

	return;
}

	/**
	 * Float version of the 13-direction second difference. Each output is (a + b - 2c) times one
	 * over the squared step length, where a and b are the neighbours on opposite sides of c. Every
	 * array must be [dim[2]][dim[0]*dim[1]]. A voxel lacking both neighbours in a direction gets 0
	 * for that direction.
	 */
	public static void diff2nd3D(float [][] i_d, float [][] d_xx, float [][] d_yy, float [][] d_zz, 
								float [][] d_xy, float [][] d_xz, float [][] d_yz,
								float [][] d_xyi, float [][] d_xzi, float [][] d_yzi, 
								float [][] d_3d, float [][] d_3di, float [][] d_3dii, float [][] d_3div,
								int [] dim, float [] pixdim){
			
			// d_xy i means inverse
			
			int x, y ,z, xc=0;
			float [] px2 = new float[3];
			px2[0]=pixdim[0]*pixdim[0]; px2[1]=pixdim[1]*pixdim[1]; px2[2]=pixdim[2]*pixdim[2];
			float [] co = new float[13];

			// Axis terms divide by the squared spacing. Diagonals divide by the sum of the squared
			// spacings, which is the squared length of the diagonal step. With pixdim (1,1,2):
			// co[0]=1, co[2]=0.25, co[3]=0.5, co[5]=0.2, co[9]=1/6. pixdim values must be nonzero.
			co[0]=1.0f/px2[0];
			co[1]=1.0f/px2[1];
			co[2]=1.0f/px2[2];
			co[3]=1.0f/(px2[0]+px2[1]);
			co[4]=co[3];
			co[5]=1.0f/(px2[0]+px2[2]);
			co[6]=co[5];
			co[7]=1.0f/(px2[1]+px2[2]);
			co[8]=co[7];
		    co[9]=1.0f/(px2[0]+px2[1]+px2[2]);
		    co[10]=co[9];
		    co[11]=co[9];
		    co[12]=co[9];

			float f,fii,fiii;
		    int sWidth=dim[0];
				
			for (x = 0; x <dim[0]; x++) {
				for(y = 0; y < dim[1]; y++){
					for(z = 0; z < dim[2]; z++){
						
						xc=x+y*sWidth;
						// f holds twice the centre value and is shared by all thirteen differences
						// at this voxel.
						f=2.0f*i_d[z][xc];
						
						if(x>0 && x<(dim[0]-1)){
							d_xx[z][xc]     = (i_d[z][xc-1]+i_d[z][xc+1]-f)*co[0];
						}else{d_xx[z][xc]     = 0;}
						
						if(y>0 && y<(dim[1]-1)){
							d_yy[z][xc]     = (i_d[z][xc-sWidth]+i_d[z][xc+sWidth]-f)*co[1];
						}else{d_yy[z][xc]     = 0;}
						
						if(z>0 && z<(dim[2]-1)){
							d_zz[z][xc]     = (i_d[z-1][xc]+i_d[z+1][xc]-f)*co[2];
						}else{d_zz[z][xc]    = 0;}
						
						// Each pair below uses opposite corners, so the two differences in a pair
						// cross each other in the same plane.
						if(x>0 && x<(dim[0]-1) && y>0 && y<(dim[1]-1) ){
							// ///////////////// 1,1  ///////////              
							fiii=i_d[z][xc-1-sWidth];
							fii=i_d[z][xc+1+sWidth];
							d_xy[z][xc]=(fiii+fii-f)*co[3];
							// /////////////////////  1,-1 //////////////////
							fiii=i_d[z][xc-1+sWidth];
							fii=i_d[z][xc+1-sWidth];
							d_xyi[z][xc]=(fiii+fii-f)*co[4];
						}else{
							d_xy[z][xc]=0;d_xyi[z][xc]=0;
						}
						
						if(x>0 && x<(dim[0]-1) && z>0 && z<(dim[2]-1) ){
							// ///////////////// 1,1  ///////////              
							fiii=i_d[z-1][xc-1];
							fii=i_d[z+1][xc+1];
							d_xz[z][xc]=(fiii+fii-f)*co[5];
							// /////////////////////  1,-1 //////////////////
							fiii=i_d[z+1][xc-1];
							fii=i_d[z-1][xc+1];
							d_xzi[z][xc]=(fiii+fii-f)*co[6];
						}else{
							d_xz[z][xc]=0; d_xzi[z][xc]=0;}
						
						if(y>0 && y<(dim[1]-1) && z>0 && z<(dim[2]-1)){
							// ///////////////// 1,1  ///////////              
							fiii=i_d[z-1][xc-sWidth];
							fii=i_d[z+1][xc+sWidth];
							d_yz[z][xc]=(fiii+fii-f)*co[7];
							// /////////////////////  1,-1 //////////////////
							fiii=i_d[z+1][xc-sWidth];
							fii=i_d[z-1][xc+sWidth];
							d_yzi[z][xc]=(fiii+fii-f)*co[8];
						}else{
							d_yz[z][xc]=0; d_yzi[z][xc]=0;}
						

						// The four 3D diagonals need a voxel interior in all three axes. If any
						// dimension is under 3, these outputs are all zero.
						if(x>0 && x<(dim[0]-1) && y>0 && y<(dim[1]-1) && z>0 && z<(dim[2]-1)){
							// 3D
		          			// ///////////////// 1,1  ///////////              
		          			fiii=i_d[z-1][xc-1-sWidth];
		          			fii=i_d[z+1][xc+1+sWidth];
		          			d_3d[z][xc]=(fiii+fii-f)*co[9];
		          			// /////  3D Inverse ii ///////////////////////
		          			fiii=i_d[z+1][xc-1-sWidth];
		          			fii=i_d[z-1][xc+1+sWidth];
		          			d_3di[z][xc]=(fiii+fii-f)*co[10];
		          			// /////  3D Inverse iii ///////////////////////
		          			fiii=i_d[z-1][xc-1+sWidth];
		          			fii=i_d[z+1][xc+1-sWidth];
		          			d_3dii[z][xc]=(fiii+fii-f)*co[11];
		          			// /////  3D Inverse iv ///////////////////////
		          			fiii=i_d[z+1][xc-1+sWidth];
		          			fii=i_d[z-1][xc+1-sWidth];
		          			d_3div[z][xc]=(fiii+fii-f)*co[12];
						}else{
							d_3d[z][xc]=0; d_3di[z][xc]=0; d_3dii[z][xc]=0; d_3div[z][xc]=0;
						}
						
						
					
			        }
			      }
			    }

			  }	
	
	/**
	 * Double-precision twin of the float method, and the one the NMS routine above calls. A change
	 * to a stencil must be made in both for their results to match.
	 */
	public static void diff2nd3D(double [][] i_d, double [][] d_xx, double [][] d_yy, double [][] d_zz, 
			double [][] d_xy, double [][] d_xz, double [][] d_yz,
			double [][] d_xyi, double [][] d_xzi, double [][] d_yzi, 
			double [][] d_3d, double [][] d_3di, double [][] d_3dii, double [][] d_3div, 
			int [] dim, double [] pixdim){
		
		// d_xy i means inverse

		int x, y ,z, xc=0;
		double [] px2 = new double[3];
		px2[0]=pixdim[0]*pixdim[0]; px2[1]=pixdim[1]*pixdim[1]; px2[2]=pixdim[2]*pixdim[2];
		double [] co = new double[13];
		
		// Same spacing weights as the float version. With unit spacing, co[0..2]=1, co[3..8]=0.5
		// and co[9..12]=1/3.
		co[0]=1.0/px2[0];
		co[1]=1.0/px2[1];
		co[2]=1.0/px2[2];
		co[3]=1.0/(px2[0]+px2[1]);
		co[4]=co[3];
		co[5]=1.0/(px2[0]+px2[2]);
		co[6]=co[5];
		co[7]=1.0/(px2[1]+px2[2]);
		co[8]=co[7];
		co[9]=1.0/(px2[0]+px2[1]+px2[2]);
	    co[10]=co[9];
	    co[11]=co[9];
	    co[12]=co[9];

		double f,fii,fiii;

	    int sWidth=dim[0];
			
		for (x = 0; x <dim[0]; x++) {
			for(y = 0; y < dim[1]; y++){
				for(z = 0; z < dim[2]; z++){
					
					xc=x+y*sWidth;
					f=2.0*i_d[z][xc];
					
					if(x>0 && x<(dim[0]-1)){
						d_xx[z][xc]     = (i_d[z][xc-1]+i_d[z][xc+1]-f)*co[0];
					}else{d_xx[z][xc]     = 0;}
					
					if(y>0 && y<(dim[1]-1)){
						d_yy[z][xc]     = (i_d[z][xc-sWidth]+i_d[z][xc+sWidth]-f)*co[1];
					}else{d_yy[z][xc]     = 0;}
					
					if(z>0 && z<(dim[2]-1)){
						d_zz[z][xc]     = (i_d[z-1][xc]+i_d[z+1][xc]-f)*co[2];
					}else{d_zz[z][xc]    = 0;}
					

					if(x>0 && x<(dim[0]-1) && y>0 && y<(dim[1]-1) ){
						// ///////////////// 1,1  ///////////
						fiii=i_d[z][xc-1-sWidth];
						fii=i_d[z][xc+1+sWidth];
						d_xy[z][xc]=(fiii+fii-f)*co[3];
						// /////////////////////  1,-1 //////////////////
						fiii=i_d[z][xc-1+sWidth];
						fii=i_d[z][xc+1-sWidth];
						d_xyi[z][xc]=(fiii+fii-f)*co[4];
					}else{
						d_xy[z][xc]=0;d_xyi[z][xc]=0;
					}
					
					if(x>0 && x<(dim[0]-1) && z>0 && z<(dim[2]-1) ){
						// ///////////////// 1,1  ///////////              
						fiii=i_d[z-1][xc-1];
						fii=i_d[z+1][xc+1];
						d_xz[z][xc]=(fiii+fii-f)*co[5];
						// /////////////////////  1,-1 //////////////////
						fiii=i_d[z+1][xc-1];
						fii=i_d[z-1][xc+1];
						d_xzi[z][xc]=(fiii+fii-f)*co[6];
					}else{
						d_xz[z][xc]=0; d_xzi[z][xc]=0;}
					
					if(y>0 && y<(dim[1]-1) && z>0 && z<(dim[2]-1)){
						// ///////////////// 1,1  ///////////              
						fiii=i_d[z-1][xc-sWidth];
						fii=i_d[z+1][xc+sWidth];
						d_yz[z][xc]=(fiii+fii-f)*co[7];
						// /////////////////////  1,-1 //////////////////
						fiii=i_d[z+1][xc-sWidth];
						fii=i_d[z-1][xc+sWidth];
						d_yzi[z][xc]=(fiii+fii-f)*co[8];
					}else{
						d_yz[z][xc]=0; d_yzi[z][xc]=0;}
					
					if(x>0 && x<(dim[0]-1) && y>0 && y<(dim[1]-1) && z>0 && z<(dim[2]-1)){
	          			// ///////////////// 1,1  ///////////              
	          			fiii=i_d[z-1][xc-1-sWidth];
	          			fii=i_d[z+1][xc+1+sWidth];
	          			d_3d[z][xc]=(fiii+fii-f)*co[9];
	          			// /////  3D Inverse ii ///////////////////////
	          			fiii=i_d[z+1][xc-1-sWidth];
	          			fii=i_d[z-1][xc+1+sWidth];
	          			d_3di[z][xc]=(fiii+fii-f)*co[10];
	          			// /////  3D Inverse iii ///////////////////////
	          			fiii=i_d[z-1][xc-1+sWidth];
	          			fii=i_d[z+1][xc+1-sWidth];
	          			d_3dii[z][xc]=(fiii+fii-f)*co[11];
	          			// /////  3D Inverse iv ///////////////////////
	          			fiii=i_d[z+1][xc-1+sWidth];
	          			fii=i_d[z-1][xc+1-sWidth];
	          			d_3div[z][xc]=(fiii+fii-f)*co[12];
					}else{
						d_3d[z][xc]=0; d_3di[z][xc]=0; d_3dii[z][xc]=0; d_3div[z][xc]=0;
					}
					
					
				
		        }
		      }
		    }

		  }		
	
	//WRAPPER WITHOUT ORIENTATION OUTPUT
	public static void canny3DSheetPosNMS(float [][] i_bImg, float [][] out_n, int [] dim, float [] fltDim){
		canny3DSheetPosNMS( i_bImg, out_n, null, dim, fltDim);
	}	
		
	

}
