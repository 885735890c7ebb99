package xjava.canny;
import xjava.math.xMath;

public class xCannyLine3D
{


    public static void canny3DSheetPhase(double[] ws,
		double[] mx, double[] my, double[] phi, int[] nxyz, double espread[])
    {
	// Holds the winning direction number 0..12 that picks the switch case below; reset to 0 for
	// every voxel so ties and an all-zero voxel default to the x axis.
	int[] index = new int[1];
	double[] e = new double[3];
	double[] h = new double[13];
	double[] nmod = new double[13];
	
          	
	// compute denominators

	e[0] = espread[0]*espread[0];	 
	e[1] = espread[1]*espread[1];
	e[2] = espread[2]*espread[2];

	// h[k] is the inverse squared step length along direction k, e.g. with espread {1,1,2}:
	// h[0]=1, h[3]=1/2, h[5]=1/5, h[9]=1/6. A zero spread gives an infinite weight.
	h[0] =1.0/e[0];
	h[1] =1.0/e[1];
	h[2] =1.0/e[2];
	// Directions 3..8 are the six face diagonals, two per plane, and share one weight per plane
	// because both diagonals in a plane have the same length.
	h[3] =1.0/(e[0] + e[1]);
	h[4] = h[3];
	h[5] =1.0/(e[0] + e[2]);
	h[6] = h[5];
	h[7] =1.0/(e[1] + e[2]);
	h[8] = h[7];
	// Directions 9..12 are the four body diagonals of the voxel cube, all of the same length.
	h[9] =1.0/(e[0] + e[1] +e[2]) ;
	h[10]= h[9];
	h[11]= h[9];
	h[12]= h[9];

	// normalisation factors
	for (int i=0; i<13; i++) {
	    // nmod[k] = 0.5/step length, so slope below is a central difference over two steps, e.g.
	    // h=1/4 gives nmod=0.25.
	    nmod[i]= 0.5*Math.sqrt((double)h[i]);

	}
		
	// Arrays are x-fastest: loc = x + y*nx + z*nx*ny, so every neighbour offset below is a sum of
	// +-1, +-nx and +-nx*ny.
	for(int x=0; x<nxyz[0]; x++){
	    for(int y=0; y<nxyz[1]; y++){
		for(int z=0; z< nxyz[2]; z++){
		    
		    //  finding location in 1-d arrays
		    int loc = x + y*nxyz[0] + z*nxyz[0]*nxyz[1];

		    // Second order directional derivatives
		    double src = 2.0*ws[loc];
		    // Every directional term defaults to 0.0 on the border. A border voxel can therefore
		    // only win the minimum with a negative interior-side term, and with no negative term
		    // mlap ends at 0 or above.
		    double wxx=0.0, wyy=0.0, wzz=0.0, wyx=0.0, wyxx=0.0, wzx=0.0;
		    double wzy=0.0, wyxy=0.0, wyxxx=0.0, wzyy=0.0, wzxx=0.0, wxy=0.0, wyy_xy=0.0;
		    double wzz_zx=0.0;
		    // Each second difference needs both neighbours along its direction, so it is taken
		    // only when the voxel is strictly inside in each axis that direction moves along.
		    if( x >0 && x< nxyz[0]-1 ){
			wxx=(ws[loc-1]+ws[loc+1]-src)*h[0];
		    }
		    if( y >0 && y< nxyz[1]-1 ){
			
			wyy=(ws[loc-nxyz[0]]+ws[loc+nxyz[0]]-src)*h[1];
		    }
		    if( z >0 && z< nxyz[2]-1 ){
			wzz=(ws[loc-nxyz[0]*nxyz[1]]+ws[loc+nxyz[0]*nxyz[1]]-src)*h[2];
		    }
		    if( x>0 && x< nxyz[0]-1
			&& y>0 && y< nxyz[1]-1) {  	
	
			wyx=(ws[loc-1-nxyz[0]]+ws[loc+1+nxyz[0]]-src)*h[3];
			wyxx = (ws[loc-1+nxyz[0]]+ws[loc+1-nxyz[0]]-src)*h[4];

		    }
		    if( x>0 && x< nxyz[0]-1
			&& z>0 && z< nxyz[2]-1) {
			wzx=(ws[loc-1-nxyz[0]*nxyz[1]]+ws[loc+1+nxyz[0]*nxyz[1]]-src)*h[5];
			wzyy = (ws[loc-1+nxyz[0]*nxyz[1]]+ws[loc+1-nxyz[0]*nxyz[1]]-src)*h[6];
		    }
		    if( y>0 && y< nxyz[1]-1
			&& z>0 && z< nxyz[2]-1) {
			wzy=(ws[loc-nxyz[0] -nxyz[0]*nxyz[1]]+ws[loc+nxyz[0]+nxyz[0]*nxyz[1]]-src)*h[7];
			wyxxx = (ws[loc-nxyz[0]+nxyz[0]*nxyz[1]]+ws[loc+nxyz[0]-nxyz[0]*nxyz[1]]-src)*h[8];
		    }
		    if( x>0 && x< nxyz[0]-1
			&& y>0 && y< nxyz[1]-1
			&& z>0 && z< nxyz[2]-1) {
			wyxy=(ws[loc-1-nxyz[0] -nxyz[0]*nxyz[1]]+ws[loc+1+nxyz[0]+nxyz[0]*nxyz[1]]-src)*h[9];
			wxy = (ws[loc-1-nxyz[0]+nxyz[0]*nxyz[1]]+ws[loc+1+nxyz[0]-nxyz[0]*nxyz[1]]-src)*h[10];
			wzz_zx = (ws[loc-1+nxyz[0] -nxyz[0]*nxyz[1]]+ws[loc+1-nxyz[0]+nxyz[0]*nxyz[1]]-src)*h[11];
			wyy_xy = (ws[loc-1+nxyz[0] +nxyz[0]*nxyz[1]]+ws[loc+1-nxyz[0]-nxyz[0]*nxyz[1]]-src)*h[12];
		    }

		    // now find the minimum signed directional derivative and its direction index

		    index[0]=0;
		    // A scan for the smallest term. Strict '<' keeps the lowest index on ties, so the
		    // order of these tests sets the tie-break.
		    double mlap=wxx;
		    if( wyy< mlap) {
			mlap=wyy;
			index[0]=1;
		    }
		    if( wzz< mlap) {
			mlap=wzz;
			index[0]=2;
		    }
		    if( wyx< mlap) {
			mlap=wyx;
			index[0]=3;
		    }
		    if( wyxx< mlap) {
			mlap=wyxx;
			index[0]=4;
		    }
		    if( wzx< mlap) {
			mlap=wzx;
			index[0]=5;
		    }
		    if( wzyy< mlap) {
			mlap=wzyy;
			index[0]=6;
		    }
		    if( wzy< mlap) {
			mlap=wzy;
			index[0]=7;
		    }
		    if( wyxxx< mlap) {
			mlap=wyxxx;
			index[0]=8;
		    }
		    if( wyxy< mlap) {
			mlap=wyxy;
			index[0]=9;
		    }
		    if( wxy< mlap) {
			mlap=wxy;
			index[0]=10;
		    }
		    if( wzz_zx< mlap) {
			mlap=wzz_zx;
			index[0]=11;
		    }
		    if( wyy_xy< mlap) {
			mlap=wyy_xy;
			index[0]=12;
		    }
		    
		    
		    // calculate the image of the laplace
		    
		    mx[loc]=-mlap;

		    // Only a strictly positive minimum is rejected. mlap == 0, as on a flat region or a
		    // full border, falls through and yields slope 0 and phi from atan(0,0).
		    if(mlap>0. )
		    { // all directional second derivatives positive: no sheet here
			my[loc]=0.0;
			mx[loc]=0.0;
			phi[loc]=0.;
			continue;
		    }
		    
		    double delz = 0.0;
		    double slope=0.0;
		    // c and Axx need two-step neighbours, so each case guards them with the tighter 1..n-2
		    // range. They are not read after the switch.
		    double c, Axx;

		    // the second order terms c and Axx along the chosen direction are computed but not used
		    switch (index[0]) {
		    case 0: { //Ax
			// This repeats the guard used for the chosen term. Since a term left at 0.0 can still
			// win when no other term is lower, the guard keeps the indices in bounds in that case
			// too.
			if( x>0 && x< nxyz[0]-1) {
			    if ( x>1 && x< nxyz[0]-2) {
				c = (ws[loc+2] + ws[loc] - 2.0*ws[loc+1])*h[0];
				Axx = (ws[loc-2] + ws[loc] - 2.0*ws[loc-1])*h[0];
			    }
			    // The first difference is taken along the same direction as the minimum second
			    // difference, with neighbour order matching the sign used when that term was
			    // computed.
			    slope = (ws[loc+1] - ws[loc-1])*nmod[0];
			}
			// else slope stays 0.0
			break;
		    }
		    case 1: { // Ay       
			if( y>0 && y< nxyz[1]-1) {
			    if ( y>1 && y< nxyz[1]-2) {
				c = (ws[loc+2*nxyz[0]] + ws[loc] - 2.0*ws[loc+nxyz[0]])*h[1];
				Axx = (ws[loc-2*nxyz[0]] + ws[loc] - 2.0*ws[loc-nxyz[0]])*h[1];
			    }
			    slope = (ws[loc+nxyz[0]] - ws[loc-nxyz[0]])*nmod[1];
			}
			break;
		    }	
		    case 2: { // Az       
			if( z>0 && z< nxyz[2]-1) {
			    if ( z>1 && z< nxyz[2]-2) {
				c = (ws[loc+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+nxyz[0]*nxyz[1]])*h[2];
				Axx = (ws[loc-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-nxyz[0]*nxyz[1]])*h[2];
	     
			    }
			    slope = (ws[loc+nxyz[0]*nxyz[1]] - ws[loc-nxyz[0]*nxyz[1]])*nmod[2];
			}
			break;
		    }
		    case  3: { // Ayx
			if( x>0 && x< nxyz[0]-1
			    && y>0 && y< nxyz[1]-1) {  	
			    if( x>1 && x< nxyz[0]-2
				&& y>1 && y< nxyz[1]-2) {
				c = (ws[loc+2+2*nxyz[0]] + ws[loc] - 2.0*ws[loc+1+nxyz[0]])*h[3];
				Axx = (ws[loc-2-2*nxyz[0]] + ws[loc] - 2.0*ws[loc-1-nxyz[0]])*h[3];
			    }
			    slope = (ws[loc+1+nxyz[0]] - ws[loc-1-nxyz[0]])*nmod[3];
			}
			break;
		    }
		    case 4: { // Ayxx
			if( x>0 && x< nxyz[0]-1
			    && y>0 && y< nxyz[1]-1) {  	
			    if( x>1 && x< nxyz[0]-2
				&& y>1 && y< nxyz[1]-2) {
				c = (ws[loc+2-2*nxyz[0]] + ws[loc] - 2.0*ws[loc+1-nxyz[0]])*h[4];
				Axx = (ws[loc-2+2*nxyz[0]] + ws[loc] - 2.0*ws[loc-1+nxyz[0]])*h[4];
			    }
			    slope = (ws[loc+1-nxyz[0]] - ws[loc-1+nxyz[0]])*nmod[4];
			}
			break;
		    }
		    case 5: { // Azx
			if( x>0 && x< nxyz[0]-1
			    && z>0 && z< nxyz[2]-1) {
			    if( x>1 && x< nxyz[0]-2
				&& z>1 && z< nxyz[2]-2) {
				c = (ws[loc+2+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+1+nxyz[0]*nxyz[1]])*h[5];
				Axx = (ws[loc-2-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-1-nxyz[0]*nxyz[1]])*h[5];
			    }
			    slope = (ws[loc+1+nxyz[0]*nxyz[1]] - ws[loc-1-nxyz[0]*nxyz[1]])*nmod[5];
			}
			break;
		    }
		    case 6: { // Azxx
			if( x>0 && x< nxyz[0]-1
			    && z>0 && z< nxyz[2]-1) {
			    if( x>1 && x< nxyz[0]-2
				&& z>1 && z< nxyz[2]-2) {
				// Both the weights and nmod use index 5 here. Since h[6]==h[5], the values equal
				// those of index 6.
				c = (ws[loc+2-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+1-nxyz[0]*nxyz[1]])*h[5];
				Axx = (ws[loc-2+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-1+nxyz[0]*nxyz[1]])*h[5];
			    }
			    slope = (ws[loc+1-nxyz[0]*nxyz[1]] - ws[loc-1+nxyz[0]*nxyz[1]])*nmod[5];
			}
			break;
		    }
		    case 7: {  // Azy
			if( y>0 && y< nxyz[1]-1
			    && z>0 && z< nxyz[2]-1) {
			    if( y>1 && y< nxyz[1]-2
				&& z>1 && z< nxyz[2]-2) {
				c = (ws[loc+2*nxyz[0]+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+nxyz[0]+nxyz[0]*nxyz[1]])*h[7];
				Axx = (ws[loc-2*nxyz[0]-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-nxyz[0]-nxyz[0]*nxyz[1]])*h[7];
			    }
			    slope = (ws[loc+nxyz[0]+nxyz[0]*nxyz[1]] - ws[loc-nxyz[0]-nxyz[0]*nxyz[1]])*nmod[7];
			}
			break;
		    }
		    case 8: { 
			if( y>0 && y< nxyz[1]-1
			    && z>0 && z< nxyz[2]-1) {
			    if( y>1 && y< nxyz[1]-2
				&& z>1 && z< nxyz[2]-2) {
				c = (ws[loc+2*nxyz[0]-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+nxyz[0]-nxyz[0]*nxyz[1]])*h[8];
				Axx = (ws[loc-2*nxyz[0]+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-nxyz[0]+nxyz[0]*nxyz[1]])*h[8];
			    }
			    slope = (ws[loc+nxyz[0]-nxyz[0]*nxyz[1]] - ws[loc-nxyz[0]+nxyz[0]*nxyz[1]])*nmod[8];
			}
			break;
		    }
		    case 9: {
			if( x>0 && x< nxyz[0]-1
			    && y>0 && y< nxyz[1]-1
			    && z>0 && z< nxyz[2]-1) {
			    if( x>1 && x< nxyz[0]-2
				&& y>1 && y< nxyz[1]-2
				&& z>1 && z< nxyz[2]-2) {
				c = (ws[loc+2+2*nxyz[0]+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+1+nxyz[0]+nxyz[0]*nxyz[1]])*h[9];
				Axx = (ws[loc-2-2*nxyz[0]-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-1-nxyz[0]-nxyz[0]*nxyz[1]])*h[9];
			    }
			    slope = (ws[loc+1+nxyz[0]+nxyz[0]*nxyz[1]] - ws[loc-1-nxyz[0]-nxyz[0]*nxyz[1]])*nmod[9];
			}
			break;
		    }
		    case 10: {
			if( x>0 && x< nxyz[0]-1
			    && y>0 && y< nxyz[1]-1
			    && z>0 && z< nxyz[2]-1) {
			    if( x>1 && x< nxyz[0]-2
				&& y>1 && y< nxyz[1]-2
				&& z>1 && z< nxyz[2]-2) {
				c = (ws[loc+2+2*nxyz[0]-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+1+nxyz[0]-nxyz[0]*nxyz[1]])*h[10];
				Axx = (ws[loc-2-2*nxyz[0]+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-1-nxyz[0]+nxyz[0]*nxyz[1]])*h[10];
			    }
			    slope = (ws[loc+1+nxyz[0]-nxyz[0]*nxyz[1]] - ws[loc-1-nxyz[0]+nxyz[0]*nxyz[1]])*nmod[10];
			}
			break;
		    }
		    case 11: {
			if( x>0 && x< nxyz[0]-1
			    && y>0 && y< nxyz[1]-1
			    && z>0 && z< nxyz[2]-1) {
			    if( x>1 && x< nxyz[0]-2
				&& y>1 && y< nxyz[1]-2
				&& z>1 && z< nxyz[2]-2) {
				c = (ws[loc+2-2*nxyz[0]+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+1-nxyz[0]+nxyz[0]*nxyz[1]])*h[11];
				Axx = (ws[loc-2+2*nxyz[0]-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-1+nxyz[0]-nxyz[0]*nxyz[1]])*h[11];
			    }
			    slope = (ws[loc+1-nxyz[0]+nxyz[0]*nxyz[1]] - ws[loc-1+nxyz[0]-nxyz[0]*nxyz[1]])*nmod[11];
			}
			break;
		    }
		    
		    case 12: {
			if( x>0 && x< nxyz[0]-1
			    && y>0 && y< nxyz[1]-1
			    && z>0 && z< nxyz[2]-1) {
			    if( x>1 && x< nxyz[0]-2
				&& y>1 && y< nxyz[1]-2
				&& z>1 && z< nxyz[2]-2) {
				c = (ws[loc+2-2*nxyz[0]-2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc+1-nxyz[0]-nxyz[0]*nxyz[1]])*h[12];
				Axx = (ws[loc-2+2*nxyz[0]+2*nxyz[0]*nxyz[1]] + ws[loc] - 2.0*ws[loc-1+nxyz[0]+nxyz[0]*nxyz[1]])*h[12];
			    }
			    slope = (ws[loc+1-nxyz[0]-nxyz[0]*nxyz[1]] - ws[loc-1+nxyz[0]+nxyz[0]*nxyz[1]])*nmod[12];
			}
			break;
		    }
		    default: {
	
		    }
		    
		    } // End switch
		    

		    
		    
		    // slope into my, negated laplace in mx, signed direction in phi
		    my[loc]=slope;
		    // The angle is taken from slope and the non-positive mlap. Its range is +/- pi as
		    // noted, so callers get a signed phase per voxel.
		    phi[loc]=xMath.atan(slope,mlap); // +/- pi
		    
		} // z		
	    } // y
	} // x
	
    }// End canny3Dsheet method
    
    
    
    /**
     * This evaluates a quadratic form in a symmetric 3x3 array a at angles theta and phi. Only the
     * upper triangle a[i][j], i<=j, is read.
     */
    public static float laplace2D(float[][] a, float theta, float phi) {
	float result=0.0f;
	
	double psx = Math.sin(theta);
	double pcx = Math.cos(theta);
	double psy = Math.sin(phi);
	double pcy = Math.cos(phi);
	
	// With theta=0 this reduces to a[0][0] + a[1][1], the same as laplace2DZ.
	result = (float)(a[0][0]*((1.0 - psx*psx)*(1.0 - psy*psy) + psy*psy) 
			 - a[0][1]*2.0*psx*psx*pcy*psy - a[0][2]*2.0*pcx*pcy*psx
			 + a[1][1]*((1.0 - psy*psy) + (1.0 - psx*psx)*psy*psy) 
			 - a[1][2]*pcx*psx*psy + a[2][2]*psx*psx);
	
	return result;
    }  // End laplace2D method
    
    // Overload for double
    public static double laplace2D(double[][] a, double theta, double phi) {
	double result=0.0f;
	
	double psx = Math.sin(theta);
	double pcx = Math.cos(theta);
	double psy = Math.sin(phi);
	double pcy = Math.cos(phi);
	
	result = (double)(a[0][0]*((1.0 - psx*psx)*(1.0 - psy*psy) + psy*psy) 
			  - a[0][1]*2.0*psx*psx*pcy*psy - a[0][2]*2.0*pcx*pcy*psx
			  + a[1][1]*((1.0 - psy*psy) + (1.0 - psx*psx)*psy*psy) 
			  - a[1][2]*pcx*psx*psy + a[2][2]*psx*psx);
	
	return result;
    }  // End laplace2D method for double
    
    /**
     * The fixed-axis forms drop the diagonal entry of the named axis and sum the other two.
     */
    public static float laplace2DX(float[][] a) {
	float result=0.0f;
	
	result = a[1][1] + a[2][2];
	
	return result;
    }  // End laplace2Dx method
    
    public static float laplace2DY(float[][] a) {
	float result=0.0f;
	
	result = a[0][0] + a[2][2];
	
	return result;
    }
    
    public static float laplace2DZ(float[][] a) {
	float result=0.0f;
	
	result = a[0][0] + a[1][1];
	
	return result;
    }

    /**
     * These diagonal-plane forms take half the two in-plane diagonal entries, subtract (XY) or add
     * (X_Y) their cross term, then add the third diagonal entry.
     */
    public static float laplace2DXY(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[0][0] + a[1][1]) - a[0][1] + a[2][2];
	
	return result;
    }  // End laplace2DXY method

    public static float laplace2DX_Y(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[0][0] + a[1][1]) + a[0][1] + a[2][2];
	
	return result;
    }

    public static float laplace2DXZ(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[0][0] + a[2][2]) - a[0][2] + a[1][1];
	
	return result;
    }

    public static float laplace2DX_Z(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[0][0] + a[2][2]) + a[0][2] + a[1][1];
	
	return result;
    }


    public static float laplace2DYZ(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[1][1] + a[2][2]) - a[1][2] + a[0][0];
	
	return result;
    }  // End laplace2DYZ method

    public static float laplace2DY_Z(float[][] a) {
	float result=0.0f;
	
	result = 0.5f*(a[1][1] + a[2][2]) + a[1][2] + a[0][0];
	
	return result;
    }

    public static float laplace2DXYZ(float[][] a) {
	float result=0.0f;
	
	// The cube-diagonal forms are 2/3 of a signed sum over the upper triangle. The float constant
	// is slightly below 2/3, so results are about 1e-7 relative low.
	result = 0.66666660f*(a[0][0] - a[0][1] - a[0][2] + a[1][1]  - a[1][2] + a[2][2]);
	
	return result;
    }


    public static float laplace2DXY_Z(float[][] a) {
	float result=0.0f;
	
	result = 0.66666660f*(a[0][0] - a[0][1] + a[0][2] + a[1][1]  + a[1][2] + a[2][2]);
	
	return result;
    }


    public static float laplace2DX_YZ(float[][] a) {
	float result=0.0f;
	
	result = 0.66666660f*(a[0][0] + a[0][1] - a[0][2] + a[1][1]  + a[1][2] + a[2][2]);
	
	return result;
    }


    public static float laplace2DX_Y_Z(float[][] a) {
	float result=0.0f;
	
	result = 0.66666660f*(a[0][0] + a[0][1] + a[0][2] + a[1][1]  - a[1][2] + a[2][2]);
	
	return result;
    }

    // double versions

    public static double laplace2DX(double[][] a) {
	double result=0.0f;
	
	result = a[1][1] + a[2][2];
	
	return result;
    }  // End laplace2Dx method
    
    public static double laplace2DY(double[][] a) {
	double result=0.0f;
	
	result = a[0][0] + a[2][2];
	
	return result;
    }
    
    public static double laplace2DZ(double[][] a) {
	double result=0.0f;
	
	result = a[0][0] + a[1][1];
	
	return result;
    }

    public static double laplace2DXY(double[][] a) {
	double result=0.0f;
	
	// 0.5f and 0.66666660f are float literals widened to double, so the double versions use the
	// same slightly short 2/3 factor as the float ones.
	result = 0.5f*(a[0][0] + a[1][1]) - a[0][1] + a[2][2];
	
	return result;
    }  // End laplace2DXY method

    public static double laplace2DX_Y(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[0][0] + a[1][1]) + a[0][1] + a[2][2];
	
	return result;
    }

    public static double laplace2DXZ(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[0][0] + a[2][2]) - a[0][2] + a[1][1];
	
	return result;
    }

    public static double laplace2DX_Z(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[0][0] + a[2][2]) + a[0][2] + a[1][1];
	
	return result;
    }


    public static double laplace2DYZ(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[1][1] + a[2][2]) - a[1][2] + a[0][0];
	
	return result;
    }  // End laplace2DYZ method

    public static double laplace2DY_Z(double[][] a) {
	double result=0.0f;
	
	result = 0.5f*(a[1][1] + a[2][2]) + a[1][2] + a[0][0];
	
	return result;
    }

    public static double laplace2DXYZ(double[][] a) {
	double result=0.0f;
	
	result = 0.66666660f*(a[0][0] - a[0][1] - a[0][2] + a[1][1]  - a[1][2] + a[2][2]);
	
	return result;
    }


    public static double laplace2DXY_Z(double[][] a) {
	double result=0.0f;
	
	result = 0.66666660f*(a[0][0] - a[0][1] + a[0][2] + a[1][1]  + a[1][2] + a[2][2]);
	
	return result;
    }


    public static double laplace2DX_YZ(double[][] a) {
	double result=0.0f;
	
	result = 0.66666660f*(a[0][0] + a[0][1] - a[0][2] + a[1][1]  + a[1][2] + a[2][2]);
	
	return result;
    }


    public static double laplace2DX_Y_Z(double[][] a) {
	double result=0.0f;
	
	result = 0.66666660f*(a[0][0] + a[0][1] + a[0][2] + a[1][1]  - a[1][2] + a[2][2]);
	
	return result;
    }
    
}
