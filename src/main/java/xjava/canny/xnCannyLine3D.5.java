package xjava.canny;

public class xnCannyLine3D {
	
	/**
	 * Both tables need 13 entries, one per step_pos 0..12, in the same direction order as the
	 * tests below; the values are multiples of pi/4.
	 */
	private final static  float ANGLES_0[] = {0.0f, 1.5707964f, 0.0f, 0.7853982f, 0.0f, 1.5707964f, 2.3561945f, 0.0f,
			1.5707964f, 0.7853982f, 0.7853982f, 2.3561945f, 2.3561945f};
	private final static  float ANGLES_1[] = {0.0f, 0.0f, 1.5707964f, 0.0f, 0.7853982f, 0.7853982f, 0.0f, -0.7853982f,
			-0.7853982f, 0.7853982f, -0.7853982f, 0.7853982f, -0.7853982f};
	
    /*
     * Picks, per voxel, the direction (3 axes, 6 face diagonals, 4 space diagonals) with the largest
     * second difference and keeps it only if it is not exceeded by the second differences one step
     * further along that direction on either side.
     */
    public static void canny3DSheetPosNMS(float[][] data, float[][] input_data, float[][][] dirs, int dims[], float step[])
    {
		float dzx = step[0]*step[0];
		float dzy = step[1]*step[1];
		float dzz = step[2]*step[2];

		// Each weight is the inverse squared length of its step. For step = {1,1,2}: step_z = 1/4,
		// step_xz = 1/5 and step_xyz = 1/6.
		float step_x  = 1/dzx;
		float step_y  = 1/dzy;
		float step_z  = 1/dzz;
		float step_xy = 1/(dzx+dzy);
		float step_xz = 1/(dzx+dzz);
		float step_yz = 1/(dzy+dzz);
		float step_xyz = 1/(dzx+dzy+dzz);

		// Each data[z] holds one z slice flattened with x fastest, so it needs at least
		// dims[0]*dims[1] entries.
		int W = dims[0];
	    // Reads come only from data and writes go only to input_data, so the two must be different
	    // arrays or the result depends on the visit order.
	    for (int x=0; x<dims[0]; ++x)
	    for (int y=0; y<dims[1]; ++y) 
	    for (int z=0; z<dims[2]; ++z) 
	    {

	        float step_max = 0.0f;
	        // For W = 10, x = 3, y = 2 gives i = 23; i±1 steps along x and i±W steps along y.
	        int i = x +  y*W;
			// The centre is doubled so that the sum of the two neighbours minus val is the second
			// difference.
			float val = 2*data[z][i];
			  
	        int step_pos;
	        
	        step_pos = 0;
	        // A direction needs one neighbour on each side; on a boundary its response stays 0.
	        if (0< x && x < dims[0]-1) {
	            step_max = step_x*(data[z][i-1]+data[z][i+1]-val);
	        } 
	        
	        float step_dim = 0.0f;
	        if (0< y && y < dims[1]-1) {
	            step_dim = step_y*(data[z][i-W]+data[z][i+W]-val);
	        }
	        // The strict > keeps the earlier direction on a tie.
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 1;
	        }
	        
	        step_dim = 0.0f;
	        if (0< z && z < dims[2]-1) {
	        	step_dim = step_z*(data[z-1][i]+data[z+1][i]-val);
	        }
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 2;
	        }

	        step_dim = 0.0f;
	        if (0<x&&x<dims[0]-1 && 0<y&&y<dims[1]-1) {
	            step_dim = step_xy*(data[z][i-1-W]+data[z][i+1+W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 3;
	            }
	            step_dim = step_xy*(data[z][i-1+W]+data[z][i+1-W]-val);
	        }
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 4;
	        }
	        
	        step_dim = 0.0f;
	        if (0<x&&x<dims[0]-1 && 0<z&&z<dims[2]-1) {
	            step_dim = step_xz*(data[z-1][i-1]+data[z+1][i+1]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 5;
	            }
	       
	            step_dim = step_xz*(data[z+1][i-1]+data[z-1][i+1]-val);
	        }
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 6;
	        }
	        
	        step_dim = 0.0f;
	        if (0<y&&y<dims[1]-1 && 0<z&&z<dims[2]-1) {
	            step_dim = step_yz*(data[z-1][i-W]+data[z+1][i+W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 7;
	            }
	            step_dim = step_yz*(data[z+1][i-W]+data[z-1][i+W]-val);
	        } 
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 8;
	        }
	        
	        step_dim = 0.0f;
	        if (0<x&&x<dims[0]-1 && 0<y&&y<dims[1]-1 && 0<z&&z<dims[2]-1) {
	            step_dim = step_xyz*(data[z-1][i-1-W]+data[z+1][i+1+W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 9;
	            }
	       
	            step_dim = step_xyz*(data[z+1][i-1-W]+data[z-1][i+1+W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 10;
	            }
	       
	            step_dim = step_xyz*(data[z-1][i-1+W]+data[z+1][i+1-W]-val);
	            if (step_dim>step_max) {
	                step_max = step_dim;
	                step_pos = 11;
	            }
	       
	            step_dim = step_xyz*(data[z+1][i-1+W]+data[z-1][i+1-W]-val);
	        }
	        if (step_dim>step_max) {
	            step_max = step_dim;
	            step_pos = 12;
	        }
	        
	        // Beyond this point, both values stay 0 for any voxel within two steps of a boundary
	        // along the chosen direction.
	        float step_left = 0.0f, step_right = 0.0f;
	        switch(step_pos)
	        {
	        case 0:
	            // The neighbour's own second difference needs two voxels on each side, hence 1 < x
	            // < dims[0]-2.
	            if (1< x && x < dims[0]-2) {
	                step_left  = step_x*(data[z][i+2]+data[z][i]-2*data[z][i+1]);
	                step_right = step_x*(data[z][i-2]+data[z][i]-2*data[z][i-1]);
	            } 
	            break;
 
	        case 1:
	            if (1< y && y < dims[1]-2) {
	                step_left  = step_y*(data[z][i+2*W]+data[z][i]-2*data[z][i+W]);
	                step_right = step_y*(data[z][i-2*W]+data[z][i]-2*data[z][i-W]);
	            } 
	            break;
	           
	        case 2:	 	        
	            if (1< z && z < dims[2]-2) {
	                step_left  = step_z*(data[z+2][i]+data[z][i]-2*data[z+1][i]);
	                step_right = step_z*(data[z-2][i]+data[z][i]-2*data[z-1][i]);
	            } 
	            break;
	   
	        case 3:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2) {
	                step_left  = step_xy*(data[z][i+2+2*W]+data[z][i]-2*data[z][i+1+W]);
	                step_right = step_xy*(data[z][i-2-2*W]+data[z][i]-2*data[z][i-1-W]);
	            } 
	            break;
	   
	        case 4:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2) {
	                step_left  = step_xy*(data[z][i+2-2*W]+data[z][i]-2*data[z][i+1-W]);
	                step_right = step_xy*(data[z][i-2+2*W]+data[z][i]-2*data[z][i-1+W]);
	            } 
	            break;
	   

	        case 5:
	            if (1< x && x < dims[0]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xz*(data[z+2][i+2]+data[z][i]-2*data[z+1][i+1]);
	                step_right = step_xz*(data[z-2][i-2]+data[z][i]-2*data[z-1][i-1]);
	            } 
	            break;
	   
	        case 6:
	            if (1< x && x < dims[0]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xz*(data[z-2][i+2]+data[z][i]-2*data[z-1][i+1]);
	                step_right = step_xz*(data[z+2][i-2]+data[z][i]-2*data[z+1][i-1]);
	            }	        
	            break;

	        case 7:
	            if (1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_yz*(data[z+2][i+2*W]+data[z][i]-2*data[z+1][i+W]);
	                step_right = step_yz*(data[z-2][i-2*W]+data[z][i]-2*data[z-1][i-W]);
	            } 
	            break;
	   

	        case 8:
	            if (1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_yz*(data[z-2][i+2*W]+data[z][i]-2*data[z-1][i+W]);
	                step_right = step_yz*(data[z+2][i-2*W]+data[z][i]-2*data[z+1][i-W]);
	            }
	            break;
   

	        case 9:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xyz*(data[z+2][i+2+2*W]+data[z][i]-2*data[z+1][i+1+W]);
	                step_right = step_xyz*(data[z-2][i-2-2*W]+data[z][i]-2*data[z-1][i-1-W]);
	            } 
	            break;
	  
	        case 10:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xyz*(data[z-2][i+2+2*W]+data[z][i]-2*data[z-1][i+1+W]);
	                step_right = step_xyz*(data[z+2][i-2-2*W]+data[z][i]-2*data[z+1][i-1-W]);
	            }	        
	            break;
	        
	        case 11:
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xyz*(data[z+2][i+2-2*W]+data[z][i]-2*data[z+1][i+1-W]);
	                step_right = step_xyz*(data[z-2][i-2+2*W]+data[z][i]-2*data[z-1][i-1+W]);
	            } 
	            break;

	        case 12:	  
	            if (1< x && x < dims[0]-2 && 1< y && y < dims[1]-2 && 1< z && z < dims[2]-2) {
	                step_left  = step_xyz*(data[z-2][i+2-2*W]+data[z][i]-2*data[z-1][i+1-W]);
	                step_right = step_xyz*(data[z+2][i-2+2*W]+data[z][i]-2*data[z+1][i-1+W]);
	            }
	            break; 
	        }
	        
		      // A response equal to a neighbour's is kept; only a strictly larger neighbour
		      // suppresses it.
		      if ((step_max < step_left) || (step_max < step_right)) {
		    	  input_data[z][i] = 0.0f;
		        }
		      else {
		    	  input_data[z][i] = step_max;
		      }
	        
	        // dirs is optional and, when given, is indexed [angle][z][i].
	        if (null!=dirs) {
	            // step_dim still holds the last space-diagonal response here
	            if (step_dim>0.0) {
	             	dirs[0][z][i]  = ANGLES_0[step_pos];
	            }
	            else {
		            // When that response is not positive, the first angle is turned by pi.
		            dirs[0][z][i]  = ANGLES_0[step_pos] + 3.1415927f;
	            }
	            dirs[1][z][i]  = ANGLES_1[step_pos];
	        }
	    }
    }
    
    
    
    /**
     * 3D NMS canny edge sheet only pos.
     * @param input input volume.
     * @param output output nms volume.
     * @param dims dimensions.
     * @param step step.
     */
    public static void canny3DSheetPosNMS(double[][] input, double[][] output, int[] dims, double[] step)
    {
    	canny3DSheetPosNMS(input, output, (double[][][]) null, dims, step);
    }
    
 }
