package xjava.matrix;

/**
* Fit discrete data to polynomial functions of the form:
* y(x)=sum(a_j*x^j)
*   
* Fit discrete data to polynomial functions of 2 variables
* of the form:
* z(x,y)=sum(a_j*x^n*y^m)
* where n>=0, m>=0 and n+m<=order
*
* Fit discrete data to polynomial functions of 3 variables
* of the form:
* u(x,y,z)=sum(a_j*x^n*y^m*z^l)
* where n>=0, m>=0, l>=0 and n+m+l<=order
*/

public class xPolyFit
{
	/**
	 * Selects which demo main runs: 1 evaluates a 2D polynomial, 2 fits 1D, 3 fits 2D, 4 fits 3D;
	 * any other value does nothing.
	 */
	public static int DEBUG=2;
	
	/**
	* Simple testing method used to test the polyfit
	* method
	*/
	
	public static void main(String args[])
	{
		if(DEBUG==1)
		{
			double[] x1={1.0,2.0,3.0,4.0};
			double[] x2={1.0,2.0,3.0,4.0};
			int order=3;
			// Order 3 in two variables needs 10 coefficients.
			double[] coff={1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0};
			xnVector x=new xnVector(x1);
			xnVector y=new xnVector(x2);
			xnVector ans=new xnVector(coff);
		
			double[] res=poly(x,y,order,ans).getvect();
		
			for(int j=0; j<x2.length; j++)
			{
				for(int i=0; i<x1.length; i++)
				{
					// Result is printed one row per y value, with x varying along the row.
					System.out.print(res[i+j*x1.length]+"    ");
				}
				System.out.println();
			}
		}
		else if(DEBUG==2)
		{
			double[] x={1.0,2.0,3.0,4.0};
			int order=3;
			// Four points with order 3 give four unknowns, so the cubic passes through every point
			// and the error printed is near zero.
			double[] y={1.0,2.0,3.0,1.0};
		
			double[] coff=polyfit(x,y,order);
		
			for(int i=0; i<coff.length; i++)
			{
				System.out.println(coff[i]);
			}
		
			double err=polyerrq(x,y,order,coff);
		
			System.out.println();
		
			System.out.println("mean quadratic error: "+err);
		}
		else if(DEBUG==3)
		{
			double[] x={1.0,2.0,3.0,4.0};
			double[] y={1.0,2.0,3.0,4.0};
			int order=3;
			// 16 values for a 4x4 grid, x varying fastest within each row of four.
			double[] z={1.0,2.0,3.0,1.0,
			            2.0,3.0,4.0,2.0,
				    3.0,5.0,7.0,3.0,
				    2.0,4.0,5.0,1.0};
												
			double[] coff=polyfit(x,y,z,order);
		
			for(int i=0; i<coff.length; i++)
			{
				System.out.println(coff[i]);
			}
		
			double err2=polyerrq(x,y,z,order,coff);
		
			System.out.println();
		
			System.out.println("mean quadratic error: "+err2);
		}
		else if(DEBUG==4)
		{
			double[] x={1.0,2.0,3.0,4.0};
			double[] y={1.0,2.0,3.0,4.0};
			double[] v={1.0,2.0,3.0,4.0};
			int order=3;
			// 64 values for a 4x4x4 grid: 16-value blocks per v, each block rows of y with x
			// fastest.
			double[] u={1.0,2.0,3.0,1.0,
			            2.0,3.0,4.0,2.0,
				    3.0,5.0,7.0,3.0,
				    2.0,4.0,5.0,1.0,
				    
				    2.0,3.0,4.0,2.0,
			            3.0,4.0,5.0,3.0,
				    4.0,6.0,8.0,4.0,
				    3.0,5.0,6.0,2.0,
				    
				    4.0,5.0,6.0,4.0,
			            5.0,6.0,7.0,5.0,
				    6.0,8.0,10.0,6.0,
				    5.0,7.0,8.0,4.0,
				    
				    1.0,2.0,3.0,1.0,
			            2.0,3.0,4.0,2.0,
				    3.0,5.0,7.0,3.0,
				    2.0,4.0,5.0,1.0};
												
			double[] coff=polyfit(x,y,v,u,order);
		
			for(int i=0; i<coff.length; i++)
			{
				System.out.println(coff[i]);
			}
		
			double err3=polyerrq(x,y,v,u,order,coff);
		
			System.out.println();
		
			System.out.println("mean quadratic error: "+err3);
		}
	}
	
	/**
	* Method computes the mean quadratic error of the
	* polynomial model over the selected data
	*
	* @param xV X values
	* @param yV Y values
	* @param m Order
	* @param model polynomial coefficients (null means a zero model)
	* @return mean quadratic error
	*/
  
	public static double polyerrq(double[] xV, double[] yV, int m, double[] model)
	{
		double[] F;
	
		if(model!=null)
		{
			F=poly(xV,m,model);
		}
		else
		{
			// A zero model makes the result the mean of y^2.
			F=new double[yV.length];
		}
	
		int N=xV.length;
		double s=0.0;
	
		// Sums over xV.length but divides by yV.length, so both arrays are expected to be the same
		// length.
		for(int i=0; i<N; i++)
		{
			s+=java.lang.Math.pow((yV[i]-F[i]),2);
		}
	
		// Example: residuals 1, -1, 0, 2 give (1+1+0+4)/4 = 1.5.
		return s/yV.length;
	}
	
	
	/**
	* Method computes the mean quadratic error of the
	* polynomial model over the selected data
	*
	* @param xV x1 values
	* @param yV x2 values
	* @param z Y-Values
	* @param m Order
	* @param model polynomial coefficients (null means a zero model)
	* @return mean quadratic error
	*/
  
	public static double polyerrq(double[] xV, double[] yV, double[] z, int m, double[] model)
	{
		double[] F;
	
		if(model!=null)
		{
			F=poly(xV,yV,m,model);
		}
		else
		{
			F=new double[z.length];
		}
	
		int N=xV.length;
		int N2=yV.length;
		double s=0.0;
	
		for(int j=0; j<N2; j++)
		{
			for(int i=0; i<N; i++)
			{
				// z and F share the i+j*N layout, x fastest.
				s+=java.lang.Math.pow((z[i+j*N]-F[i+j*N]),2);
			}
		}
	
		// Divides by z.length, which equals N*N2 when z covers the grid exactly.
		return s/z.length;
	}
	
	/**
	* Method computes the mean quadratic error of the
	* polynomial model over the selected data
	*
	* @param xV x1 values
	* @param yV x2 values
	* @param vV x3 values
	* @param z Y-Values
	* @param m Order
	* @param model polynomial coefficients (null means a zero model)
	* @return mean quadratic error
	*/
  
	public static double polyerrq(double[] xV, double[] yV, double[] vV, double[] z, int m, double[] model)
	{
	  	double[] F;
	
		if(model!=null)
		{
			F=poly(xV,yV,vV,m,model);
		}
		else
		{
			F=new double[z.length];
		}
	
	  	int N=xV.length;
	  	int N2=yV.length;
		int N3=vV.length;
	  	double s=0.0;
	
		for(int u=0; u<N3; u++)
		{								
	  		for(int j=0; j<N2; j++)
			{
				for(int i=0; i<N; i++)
				{
		    			// Same x-fastest, then y, then v layout as the three-variable fit.
		    			s+=java.lang.Math.pow((z[i+j*N+u*(N*N2)]-F[i+j*N+u*(N*N2)]),2);
				}
	      		}
		}
	
	  	return s/z.length;
	}
  
	/**
	* Method fits discrete data to polynomials of the 
	* form y(x)=sum(a_j*x^j):
	*
	* @param xV xV<br>x-values
	* @param yV yV<br>y-values
	* @param m m<br>order (maximum exponent)
	* @return <font color="green">vector</font> - the coefficients
	* @see xnVector
	* @see xnMatrix
	* @see xnLeastSquaresFit
	*/
	        
	public static double[] polyfit(double[] xV, double[] yV, int m)
	{
	  int N=xV.length;
	  // Vandermonde-style design matrix: row i is 1, x_i, x_i^2, ..., x_i^m, so coefficient j
	  // multiplies x^j. The fit is unique only with at least m+1 distinct x values.
	  double[][] A=new double[N][m+1];
		for(int i=0; i<N; i++)
		{
			for(int j=0; j<=m; j++)
			{
				A[i][j]=java.lang.Math.pow(xV[i],j);
			}
		}
	
	  xnMatrix matA=new xnMatrix(A);
	
	  xnVector matb=new xnVector(yV);
		xnVector matans=xnLeastSquaresFit.lsFit(matA,matb);
	
	  return matans.getvect();
	}

	/**
	* Fits y(x)=sum(a_j*x^j) using only the points whose
	* node flag is set; returns null if no point is selected
	*/
	
	public static double[] polyfit(double[] xV, double[] yV, boolean[] nodes, int m)
	{
		if(nodes==null)
		{
			return polyfit(xV,yV,m);
		}
		
	  	int num=xV.length;
		int count=0;
	
		for(int i=0; i<num; i++)
		{
			if(nodes[i]==true)count++;
		}
	
	  	// With no flagged point the design matrix would have no rows, so null is returned.
	  	if(count==0)
		{
			return null;
		}
	
		int pos=0;
	
	  	// Only flagged points become rows, kept in their original order so temp[pos] pairs with
	  	// A[pos].
	  	double[][] A=new double[count][m+1];
		double[] temp=new double[count];
	  
		for(int j=0; j<num; j++)
	   	{
			if(nodes[j]==true)
			{
				temp[pos]=yV[j];
				for(int k=0; k<=m; k++)
				{
		    			A[pos][k]=java.lang.Math.pow(xV[j],k);
				}
				pos++;
			}
	    	}
			
	  	xnMatrix matA=new xnMatrix(A);
	  	xnVector matb=new xnVector(temp);
	
	  	xnVector matans=xnLeastSquaresFit.lsFit(matA,matb);
	
	  	return matans.getvect();
	}
	
	/**
	* Method fits discrete data to polynomials of the form:
	* z(x,y)=sum(a_j*x^m*y^n) where n>=0, m>=0 and n+m<=order
	*
	* @param xV xV<br>x-values
	* @param yV yV<br>y-values
	* @param z z<br>z-values
	* @param order order<br>maximum total exponent
	* @return <font color="green">vector</font> - the coefficients
	* @see xnVector
	* @see xnMatrix
	* @see xnLeastSquaresFit
	*/
	
	public static double[] polyfit(double[] xV, double[] yV, double[] z, int order)
	{
		// Counts exponent pairs with i+k<=order, which is (order+1)(order+2)/2 terms; order 3
		// gives 10, matching the ten coefficients used in main.
		int size=0;
	
		for(int i=0; i<=order; i++)
	   	{
			for(int k=0; k<=order; k++)
			{
				if((i+k)<=order)size++;
			}
		}

		int N=xV.length;
	  	int N2=yV.length;

		// One row per grid point (x_i, y_j) at row i+j*N, so z must hold N*N2 values with x
		// varying fastest; this is the same layout poly and polyerrq use.
		double[][] A=new double[N*N2][size];
	
		for(int j=0; j<N2; j++)
	 	{
			for(int i=0; i<N; i++)
		 	{
				int m=0;	
				for(int u=0; u<=order; u++)
				{
			    		for(int v=0; v<=order; v++)
			    		{
						if((u+v)<=order)
			    			{
							// Coefficient order is y-exponent u outer, x-exponent v inner, keeping
							// only u+v<=order; for order 2 that gives 1, x, x^2, y, x*y, y^2. The
							// poly evaluators walk the same order, so changing it here breaks
							// every fit-then-evaluate pair.
							A[i+j*N][m++]=java.lang.Math.pow(xV[i],v)*java.lang.Math.pow(yV[j],u);
						}
			    		}
				}
		   	}
		}

		xnMatrix matA=new xnMatrix(A);
		xnVector matans=xnLeastSquaresFit.lsFit(matA, new xnVector(z));
	
		return matans.getvect();
	}
	/**
	* Solves for two-variable polynomial fits using only the grid
	* points whose node flag is set; returns null if none is selected
	*
	* @param xV xV<br>x-values
	* @param yV yV<br>y-values
	* @param z z<br>z-values
	* @param nodes nodes<br>selected grid points
	* @param order order<br>maximum total exponent
	* @return <font color="green">vector</font> - the coefficients
	*/
	public static double[] polyfit(double[] xV, double[] yV, double[] z, boolean[] nodes, int order)
	{
	  	if(nodes==null)
		{
			return polyfit(xV,yV,z,order);
		}
	
	  	int num=0;
	
		for(int i=0; i<=order; i++)
		{
			for(int j=0; j<=order; j++)
			{
				if((i+j)<=order)num++;
			}
		}
	
	  	int N=xV.length;
	  	int N2=yV.length;
		int count=0;
	
		// nodes is indexed like the grid, k+j*N, so it needs at least N*N2 entries.
		for(int i=0; i<(N*N2); i++)
		{
			if(nodes[i]==true)count++;
		}
	
	  	// No selected point leaves no rows to fit, so null is returned instead of calling the
	  	// solver.
	  	if(count==0)
		{
			return null;
		}
	
		int pos=0;
	
	  	double[][] A=new double[count][num];
		double[] temp=new double[count];
	  
		for(int j=0; j<N2; j++)
	   	{
			for(int k=0; k<N; k++)
			{
				if(nodes[k+j*N]==true)
		    		{
					temp[pos]=z[k+j*N];
					int m=0;
		
					for(int u=0; u<=order; u++)
			    		{
						for(int q=0; q<=order; q++)
						{
							if((u+q)<=order)
				    			{
								A[pos][m++]=java.lang.Math.pow(xV[k],q)*java.lang.Math.pow(yV[j],u);
				    			}
						}
			    		}
					pos++;
		    		}
			}
	    	}
	
	  	xnMatrix matA=new xnMatrix(A);
	  	xnVector matb=new xnVector(temp);
	
	  	xnVector matans=xnLeastSquaresFit.lsFit(matA,matb);
	
	  	return matans.getvect();
	}

	/**
	* Solves for three-variable polynomial fits
	*
	* @param xV xV<br>x-values
	* @param yV yV<br>y-values
	* @param vV vV<br>v-values
	* @param z z<br>u-values
	* @param order order<br>maximum total exponent
	* @return <font color="green">vector</font> - the coefficients
	*/
	public static double[] polyfit(double[] xV, double[] yV, double[] vV, double[] z, int order)
	{
	  	// Counts exponent triples with sum <=order, (order+1)(order+2)(order+3)/6 terms; order 3
	  	// gives 20.
	  	int size=0;
	
		for(int i=0; i<=order; i++)
	   	{
			for(int k=0; k<=order; k++)
			{
				for(int j=0; j<=order; j++)
				{
					if((i+k+j)<=order)size++;
				}
			}
		}
	
		int N=xV.length;
	  	int N2=yV.length;
	  	int N3=vV.length;
	
		// Rows follow i+j*N+l*N*N2, so z must be N*N2*N3 values with x fastest, then y, then v.
		double[][] A=new double[N*N2*N3][size];
	
		for(int l=0; l<N3; l++)
		{
			for(int j=0; j<N2; j++)
	   		{
				for(int i=0; i<N; i++)
		 		{
					int m=0;
		
					for(int u=0; u<=order; u++)
					{
			   			for(int v=0; v<=order; v++)
			   			{
							for(int h=0; h<=order; h++)
							{
								if((u+v+h)<=order)
				   				{
									// Column order is v-exponent u outermost, then y-exponent v,
									// then x-exponent h innermost; the three-variable poly
									// evaluators must keep this order.
									A[i+j*N+l*(N*N2)][m++]=java.lang.Math.pow(xV[i],h)*java.lang.Math.pow(yV[j],v)*java.lang.Math.pow(vV[l],u);
				   				}
							}
			   			}
					}
				}
	      		}
		}
	  	
		xnMatrix matA=new xnMatrix(A);
	  	xnVector matb=new xnVector(z);
	
	  	xnVector matans=xnLeastSquaresFit.lsFit(matA,matb);
	
	  	return matans.getvect();
	}
	
	/**
	* Solves for three-variable polynomial fits; if rem is non-empty,
	* rem[0] receives the sum of squared residuals
	*/
	public static double[] polyfit(double[] xV, double[] yV, double[] vV, double[] z, int order, double[] rem)
	{
	  	int size=0;
	
		for(int i=0; i<=order; i++)
	   	{
			for(int k=0; k<=order; k++)
			{
				for(int j=0; j<=order; j++)
				{
					if((i+k+j)<=order)size++;
				}
			}
		}
	
		int N=xV.length;
	  	int N2=yV.length;
	  	int N3=vV.length;
	
		double[][] A=new double[N*N2*N3][size];
	
		for(int l=0; l<N3; l++)
		{
			for(int j=0; j<N2; j++)
	   		{
				for(int i=0; i<N; i++)
		 		{
					int m=0;
		
					for(int u=0; u<=order; u++)
					{
			   			for(int v=0; v<=order; v++)
			   			{
							for(int h=0; h<=order; h++)
							{
								if((u+v+h)<=order)
				   				{
									A[i+j*N+l*(N*N2)][m++]=java.lang.Math.pow(xV[i],h)*java.lang.Math.pow(yV[j],v)*java.lang.Math.pow(vV[l],u);
				   				}
							}
			   			}
					}
				}
	      		}
		}
	  	
		xnMatrix matA=new xnMatrix(A);
	  	xnVector matb=new xnVector(z);
	
	  	xnVector matans=xnLeastSquaresFit.lsFit(matA,matb);
	
		// The residual is reported only when the caller passes an array with room for it; a null
		// or empty rem skips the extra computation.
		if((rem!=null)&&(rem.length>0))rem[0]=xnLeastSquaresFit.sumSqRes(matA,matans,matb);
	
	  	return matans.getvect();
	}
	
	/**
	* Solves for three-variable polynomial fits using only the grid
	* points whose node flag is set; returns null if none is selected
	*
	* @param xV xV<br>x-values
	* @param yV yV<br>y-values
	* @param vV vV<br>v-values
	* @param z z<br>u-values
	* @param nodes nodes<br>selected grid points
	* @param order order<br>maximum total exponent
	* @return <font color="green">vector</font> - the coefficients
	*/
	
	public static double[] polyfit(double[] xV, double[] yV, double[] vV, double[] z, boolean[] nodes, int order)
	{
	  	if(nodes==null)
		{
			return polyfit(xV,yV,vV,z,order);
		}
	  
		int num=0;
	
		for(int i=0; i<=order; i++)
	   	{
			for(int k=0; k<=order; k++)
			{
				for(int j=0; j<=order; j++)
				{
					if((i+k+j)<=order)num++;
				}
			}
		}
	
		int N=xV.length;
	  	int N2=yV.length;
	  	int N3=vV.length;
		int count=0;
	
		// nodes must have at least N*N2*N3 entries, indexed k+j*N+l*N*N2 like z.
		for(int i=0; i<(N*N2*N3); i++)
		{
			if(nodes[i]==true)count++;
		}
	
	  	if(count==0)
		{
			return null;
		}
	
		int pos=0;
	
	  	double[][] A=new double[count][num];
		double[] temp=new double[count];
	  
		for(int l=0; l<N3; l++)
		{							
			for(int j=0; j<N2; j++)
	   		{
			   	for(int k=0; k<N; k++)
				{
					if(nodes[k+j*N+l*(N*N2)]==true)
		    			{
						temp[pos]=z[k+j*N+l*(N*N2)];
						int m=0;
		
						for(int u=0; u<=order; u++)
			    			{
							for(int v=0; v<=order; v++)
							{
								// This extra u+v test only drops combinations the inner u+v+h test
								// would drop anyway, so the column order matches the unflagged
								// three-variable fit.
								if((u+v)<=order)
				    				{
									for(int h=0; h<=order; h++)
									{
										if(((u+v+h)<=order))
										{
											A[pos][m++]=java.lang.Math.pow(xV[k],h)*java.lang.Math.pow(yV[j],v)*java.lang.Math.pow(vV[l],u);
										}
									}
				    				}
							}
			    			}
						pos++;
		    			}
				}
	    		}
		}
	
	  	xnMatrix matA=new xnMatrix(A);
	  	xnVector matb=new xnVector(temp);
	
	  	xnVector matans=xnLeastSquaresFit.lsFit(matA,matb);
	
	  	return matans.getvect();
	}
  
  	/**
	* Evaluates a polynomial function of the form y(x)=sum(a_j*x^j)
	*
	* @param xV xV<br>x-values
	* @param order order<br>max exponent
	* @param coff coff<br>xVector of coefficents
	* @return <font color="green">vector</font> - the values
	* at the x-values
	*/
  
	public static xVector poly(xVector xV, int order, xVector coff)
	{
		int N=xV.length();
		xVector yV=new xVector(N);
	
		// A null coefficient vector gives all zeros of length N.
		if(coff==null)
		{
			return yV;
		}
	
		for(int i=0; i<N; i++)
		{
			for(int j=0; j<=order; j++)
			{
				yV.set(i,yV.get(i)+coff.get(j)*java.lang.Math.pow(xV.get(i),j));
			}
		}
		
		return yV;
	}
	
	/**
	* Evaluates a polynomial function of the form y(x)=SUM(a_j*x^j)
	*
	* @param xV xV<br>x-values
	* @param order order<br>max exponent
	* @param coff coff<br>xnVector of coefficents
	* @return <font color="green">vector</font> - the values
	* at the x-values
	* @see xnVector
	*/
  
	public static xnVector poly(xnVector xV, int order, xnVector coff)
	{
		int N=xV.length();
		xnVector yV=new xnVector(N);
	
		if(coff==null)
		{
			return yV;
		}
	
		for(int i=0; i<N; i++)
		{
			for(int j=0; j<=order; j++)
			{
				yV.set(i,yV.get(i)+coff.get(j)*java.lang.Math.pow(xV.get(i),j));
			}
		}
		
		return yV;
	}
	
	/**
	* Evaluates a polynomial function of the form y(x)=sum(a_j*x^j)
	*
	* @param x x-values
	* @param m max exponent
	* @param a coefficients
	* @return <font color="green">array</font> - the values
	* at the x-values
	*/
	
	public static double[] poly(double[] x, int m, double[] a)
	{
		int N=x.length;
		double[] y=new double[N];
	
		// A null coefficient array gives an all-zero result, which polyerrq relies on for its
		// zero-model case.
		if(a==null)
		{
			return y;
		}
		
		for(int i=0; i<N; i++)
		{
			for(int k=0; k<=m; k++)
			{
				// Needs a.length >= m+1; a shorter array throws ArrayIndexOutOfBoundsException.
				y[i]+=a[k]*Math.pow(x[i],k);
			}
		}
		
		return y;	
	}
	
	/**
	* Evaluates a polynomial function of the form z(x,y)=sum(a_j*x^v*y^u) where u+v<=m
	*
	* @param x x-values in a vector
	* @param y y-values in a vector
	* @param m max exponent
	* @param coff xVector of coefficents
	* @return <font color="green">vector</font> - the z-values in a vector
	* @see xVector
	*/

	public static xVector poly(xVector x, xVector y, int m, xVector coff)
	{
		int xR=x.length();
		int yR=y.length();
		xVector z=new xVector(xR*yR);
						
		if(coff==null)
		{
			return z;
		}
		
		for(int j=0; j<yR; j++)
		{
			for(int i=0; i<xR; i++)
			{	
				// k restarts for each grid point because every point uses the full coefficient
				// list in the order set by the fitting methods.
				int k=0;
				for(int u=0; u<=m; u++)
				{
					for(int v=0; v<=m; v++)
					{
						if((u+v)<=m)
						{
							// z is indexed i+j*xR, x fastest, matching the row layout of the
							// two-variable polyfit.
							z.set(i+j*xR,z.get(i+j*xR)+coff.get(k++)*java.lang.Math.pow(x.get(i),v)*java.lang.Math.pow(y.get(j),u));
						}
					}
				}
			}
		}
	
		return z;
	}
  
	/**
	* Evaluates a polynomial function of the form z(x,y)=SUM(a_j*x^v*y^u) where u+v<=m
	*
	* @param x x-values in a vector
	* @param y y-values in a vector
	* @param m max exponent
	* @param coff coff<br>xnVector of coefficents
	* @return <font color="green">vector</font> - the z-values in a vector
	* @see xnVector
	*/

	public static xnVector poly(xnVector x, xnVector y, int m, xnVector coff)
	{
		int xR=x.length();
		int yR=y.length();
		xnVector z=new xnVector(xR*yR);
						
		if(coff==null)
		{
			return z;
		}
		
		for(int j=0; j<yR; j++)
		{
			for(int i=0; i<xR; i++)
			{	
				int k=0;
				for(int u=0; u<=m; u++)
				{
					for(int v=0; v<=m; v++)
					{
						if((u+v)<=m)
						{
							z.set(i+j*xR,z.get(i+j*xR)+coff.get(k++)*java.lang.Math.pow(x.get(i),v)*java.lang.Math.pow(y.get(j),u));
						}
					}
				}
			}
		}
	
		return z;
	}
	
	/**
	* Evaluates a polynomial function of the form z(x,y)=sum(a_j*x^v*y^u) where u+v<=m
	*
	* @param x x-values in an array
	* @param y y-values in an array
	* @param m max exponent
	* @param a array of coefficents
	* @return <font color="green">array</font> - the z-values
	*/

	public static double[] poly(double[] x, double[] y, int m, double[] a)
	{
		int xR=x.length;
		int yR=y.length;
		double[] z=new double[xR*yR];
						
		if(a==null)
		{
			return z;
		}
		
		for(int j=0; j<yR; j++)
		{
			for(int i=0; i<xR; i++)
			{	
				int k=0;
				for(int u=0; u<=m; u++)
				{
					for(int v=0; v<=m; v++)
					{
						if((u+v)<=m)
						{
							z[i+j*xR]+=a[k++]*java.lang.Math.pow(x[i],v)*java.lang.Math.pow(y[j],u);
						}
					}
				}
			}
		}
	
		return z;
	}

	/**
	* Evaluates a polynomial function of the form u(x,y,z)=sum(a_j*x^v*y^u*z^w)
	* where u+v+w<=m
	*
	* @param x x-values in a xVector
	* @param y y-values in a xVector
	* @param z z-values in a xVector
	* @param m max exponent
	* @param coff xVector of coefficents
	* @return <font color="green">vector</font> - the values
	* at the grid points
	* @see xVector
	*/

	public static xVector poly(xVector x, xVector y, xVector z, int m, xVector coff)
	{
		int xR=x.length();
		int yR=y.length();
		int zR=z.length();
		xVector u=new xVector(xR*yR*zR);
						
		if(coff==null)
		{
			return u;
		}
		
		for(int k=0; k<zR; k++)
		{
			for(int v=0; v<yR; v++)
			{
				for(int j=0; j<xR; j++)
	   			{
					// l restarts per point; loop i is the z exponent, o the y exponent and r the x
					// exponent, matching the three-variable polyfit column order.
					int l=0;
					for(int i=0; i<=m; i++)
					{
						for(int o=0; o<=m; o++)
						{
							for(int r=0; r<=m; r++)
							{
								if((i+o+r)<=m)
				   				{
									u.set(j+v*xR+k*(xR*yR),u.get(j+v*xR+k*(xR*yR))+coff.get(l++)*java.lang.Math.pow(x.get(j),r)*java.lang.Math.pow(y.get(v),o)*java.lang.Math.pow(z.get(k),i));
				   				}
							}
						}
					}
				}
	      		}
		}
	
		return u;
	}
	
	/**
	* Evaluates a polynomial function of the form u(x,y,z)=SUM(a_j*x^v*y^u*z^w)
	* where u+v+w<=m
	*
	* @param x x-values in a xnVector
	* @param y y-values in a xnVector
	* @param z z-values in a xnVector
	* @param m max exponent
	* @param coff coff<br>xnVector of coefficents
	* @return <font color="green">vector</font> - the values
	* at the grid points
	* @see xnVector
	*/

	public static xnVector poly(xnVector x, xnVector y, xnVector z, int m, xnVector coff)
	{
		int xR=x.length();
		int yR=y.length();
		int zR=z.length();
		xnVector u=new xnVector(xR*yR*zR);
						
		if(coff==null)
		{
			return u;
		}
		
		for(int k=0; k<zR; k++)
		{
			for(int v=0; v<yR; v++)
			{
				for(int j=0; j<xR; j++)
	   			{
					int l=0;
					for(int i=0; i<=m; i++)
					{
						for(int o=0; o<=m; o++)
						{
							for(int r=0; r<=m; r++)
							{
								if((i+o+r)<=m)
				   				{
									u.set(j+v*xR+k*(xR*yR),u.get(j+v*xR+k*(xR*yR))+coff.get(l++)*java.lang.Math.pow(x.get(j),r)*java.lang.Math.pow(y.get(v),o)*java.lang.Math.pow(z.get(k),i));
				   				}
							}
						}
					}
				}
	      		}
		}
	
		return u;
	}
	
	/**
	* Evaluates a polynomial function of the form u(x,y,z)=sum(a_j*x^v*y^u*z^w)
	* where u+v+w<=m
	*
	* @param X x-values in a array
	* @param Y y-values in a array
	* @param Z z-values in a array
	* @param m max exponent
	* @param a coff<br>array of coefficents
	* @return <font color="green">array</font> - the values
	* at the grid points
	*/

	public static double[] poly(double[] X, double[] Y, double[] Z, int m, double[] a)
	{
		int xR=X.length;
		int yR=Y.length;
		int zR=Z.length;
		double[] u=new double[xR*yR*zR];
						
		if(a==null)
		{
			return u;
		}
		
		for(int k=0; k<zR; k++)
		{
			for(int v=0; v<yR; v++)
			{
				for(int j=0; j<xR; j++)
	   			{
					int l=0;
					for(int i=0; i<=m; i++)
					{
						for(int o=0; o<=m; o++)
						{
							for(int r=0; r<=m; r++)
							{
								if((i+o+r)<=m)
				   				{
									u[j+v*xR+k*(xR*yR)]+=a[l++]*java.lang.Math.pow(X[j],r)*java.lang.Math.pow(Y[v],o)*java.lang.Math.pow(Z[k],i);
				   				}
							}
						}
					}
				}
	      		}
		}
	
		return u;
	}
}
