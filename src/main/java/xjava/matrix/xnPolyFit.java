/*
 * Fits polynomials in one, two or three variables to sampled values, evaluates those polynomials,
 * and measures the mean squared error of a fit. Each polyfit builds a design matrix with one row
 * per sample point and one column per monomial whose total degree is at most deg, then passes it
 * with the target values to xLeastSquaresFitB.lsFit and returns the resulting vector as
 * coefficients. The poly overloads read coefficients in the same monomial order polyfit writes
 * them, with the x exponent changing fastest, so their results line up. Grid values are flattened
 * with the x index fastest, then y, then z. The mask variants keep only the flagged points.
 */
package xjava.matrix;

public class xnPolyFit {

	/**
	 * Selects which demo main runs; values 1 to 4 each pick one case, and any other value makes
	 * main print nothing.
	 */
	public static int DEBUG=2;

	/**
	 * Builds small 4-point or 4x4 or 4x4x4 grids, fits or evaluates a cubic and prints
	 * coefficients and the mean squared error.
	 */
	public static void main(String av[]) {
		double x[],y[],z[],v[];
		double c[];
		int degr;
		
		if (DEBUG==1) {
			x = new double[4]; for (int i=0;i<x.length;i++) { x[i]=i+1; }
			y = new double[4]; for (int i=0;i<y.length;i++) { y[i]=i+1; }
			degr=3;
			// Ten coefficients match the count of monomials of total degree at most 3 in two
			// variables: (3+1)(3+2)/2 = 10.
			c = new double[10]; for (int i=0;i<c.length;i++) { c[i]=1; }

			v=poly(new xVectorB(x),new xVectorB(y),degr,new xVectorB(c)).getvect();

			// Prints the flattened grid as one line per y value, reading index i+j*nx.
			for (int j=0;j<y.length;j++) {
				for (int i=0;i<x.length;i++) {
					System.out.print(v[i+j*x.length]+"    ");
				}
				System.out.println();
			}
		} else if (DEBUG==2) {
			x = new double[4]; for (int i=0;i<x.length;i++) { x[i]=i+1; }
			degr = 3;
			// Targets are 1,2,3,1; four points against four cubic coefficients.
			y = new double[x.length]; for (int i=0;i<x.length;i++) { y[i]=i%3+1; }
			c = polyfit(x,y,degr);
			for (int i=0;i<c.length;i++) System.out.println(c[i]);
			double s = polyerrq(x,y,degr,c);
			System.out.println(); System.out.println("mean quadratic error: "+s);
			
		} else if (DEBUG==3) {
			x = new double[4]; for (int i=0;i<x.length;i++) { x[i]=i+1; }
			y = new double[4]; for (int i=0;i<y.length;i++) { y[i]=i+1; }
			degr = 3;
			// Sixteen target values, one per point of the 4x4 grid, ordered with x fastest.
			z = new double[] {1.0, 2.0, 3.0, 1.0, 2.0, 3.0, 4.0, 2.0, 3.0, 5.0, 7.0, 3.0, 2.0, 4.0, 5.0, 1.0};
			c = polyfit(x,y,z,degr);
			for (int i=0;i<c.length;i++) System.out.println(c[i]);
			double s = polyerrq(x,y,z,degr,c);
			System.out.println(); System.out.println("mean quadratic error: "+s);
			
		} else if (DEBUG==4) {
			x = new double[4]; for (int i=0;i<x.length;i++) { x[i]=i+1; }
			y = new double[4]; for (int i=0;i<y.length;i++) { y[i]=i+1; }
			z = new double[4]; for (int i=0;i<z.length;i++) { z[i]=i+1; }
			degr = 3;
			// Sixty-four values fill the 4x4x4 grid; a total-degree-3 fit in three variables has
			// (4)(5)(6)/6 = 20 coefficients.
			v = new double[] {1.0, 2.0, 3.0, 1.0, 2.0, 3.0, 4.0, 2.0, 3.0, 5.0, 7.0, 3.0, 2.0, 4.0, 5.0, 1.0, 2.0, 3.0,
					4.0, 2.0, 3.0, 4.0, 5.0, 3.0, 4.0, 6.0, 8.0, 4.0, 3.0, 5.0, 6.0, 2.0, 4.0, 5.0, 6.0, 4.0, 5.0, 6.0,
					7.0, 5.0, 6.0, 8.0, 10.0, 6.0, 5.0, 7.0, 8.0, 4.0, 1.0, 2.0, 3.0, 1.0, 2.0, 3.0, 4.0, 2.0, 3.0, 5.0,
					7.0, 3.0, 2.0, 4.0, 5.0, 1.0};
			c = polyfit(x,y,z,v,degr);
			for (int i=0;i<c.length;i++) System.out.println(c[i]);
			double s = polyerrq(x,y,z,v,degr,c);
			System.out.println(); System.out.println("mean quadratic error: "+s);
		}
		
	}
	
	/**
	 * Evaluates the fitted polynomial at v and averages the squared differences from tv.
	 */
	public static double polyerrq(double v[],double tv[],int deg,double c[]) {
		double r[];
		
		// With no coefficients the prediction is all zeros, so the result becomes the mean of tv
		// squared.
		if (c != null) r = poly(v,deg,c); else r = new double[tv.length];
		
		int n = v.length;
		double d,e=0;
		for (int i=0;i<n;i++) {
			d = Math.pow(tv[i] - r[i],2);
			e += d;
		}
			
		// The sum is divided by tv.length, not by the number of points looped over.
		return e/tv.length;
	}

	/**
	 * Two-variable error over the nx by ny grid; tv and the prediction share the x-fastest flat
	 * index.
	 */
	public static double polyerrq(double vx[],double vy[],double tv[],int deg,double c[]) {
		double r[];
		
		if (c != null) r = poly(vx,vy,deg,c); else r = new double[tv.length];
		
		int nx = vx.length;
		int ny = vy.length;
		double d,e=0;
		for (int j=0;j<ny;j++)
			for (int i=0;i<nx;i++) {
				d = Math.pow(tv[i+j*nx] - r[i+j*nx],2);
				e += d;
			}
			
		return e/tv.length;
	}

	/**
	 * Three-variable error; point (i,j,k) sits at i+j*nx+k*nx*ny in both tv and the evaluated
	 * grid.
	 */
	public static double polyerrq(double vx[],double vy[],double vz[],double tv[],int deg,double c[]) {
		double r[];
		
		if (c != null) r = poly(vx,vy,vz,deg,c); else r = new double[tv.length];
		
		int nx = vx.length;
		int ny = vy.length;
		int nz = vz.length;
		double d,e=0;
		for (int k=0;k<nz;k++)
			for (int j=0;j<ny;j++)
				for (int i=0;i<nx;i++) {
					d = Math.pow(tv[i+j*nx+k*nx*ny] - r[i+j*nx+k*nx*ny],2);
					e += d;
				}
			
		return e/tv.length;
	}

	/**
	 * Row i holds the powers v[i]^0..v[i]^deg, so v=2 with deg=2 gives the row [1,2,4]; the
	 * returned vector has deg+1 entries, constant term first.
	 */
	public static double[] polyfit(double v[],double fv[],int deg) {
		double s[];
		double m[][] = new double[v.length][deg+1];
		for (int i=0;i<v.length;i++)
			for (int j=0;j<=deg;j++)
				m[i][j]=Math.pow(v[i],j);
		xMatrixB mat = null;
		xVectorB rhs = null;
		xVectorB vec = null;
		mat = new xMatrixB(m);
		rhs = new xVectorB(fv);
		vec = xLeastSquaresFitB.lsFit(mat,rhs);
		s = vec.getvect();
		return s;
	}
	/**
	 * A null mask falls back to the unmasked fit; otherwise mask must have at least v.length
	 * entries and only points flagged true become rows.
	 */
	public static double[] polyfit(double v[],double fv[],boolean mask[],int deg) {
		if (mask==null) return polyfit(v,fv,deg);
		else {
			int vm = 0, vi;
			for (int i=0;i<v.length;i++) if (mask[i]==true) vm++;
			// Returns null instead of fitting when no point is selected.
			if (vm==0) return null;
			double m[][] = new double[vm][deg+1];
			double s[];
			vi = 0;
			double nfv[] = new double[vm];
			for (int i=0;i<v.length;i++) {
				if (mask[i]==true) {
					nfv[vi]=fv[i];
					for (int j=0;j<=deg;j++) m[vi][j]=Math.pow(v[i],j);
					vi++;
				}
			}
			xMatrixB mat = null;
			xVectorB rhs = null;
			xVectorB vec = null;
			mat = new xMatrixB(m);
			rhs = new xVectorB(nfv);
			vec = xLeastSquaresFitB.lsFit(mat,rhs);
			s = vec.getvect();
			return s;
		}
	} 

	
	/**
	 * Builds the design matrix over every (x,y) grid pair, so tv must hold vx.length*vy.length
	 * values in x-fastest order.
	 */
	public static double[] polyfit(double vx[],double vy[],double tv[],int deg) {
		//deg is the total degree of the polynomial
		double s[];
		int d,cc=0;
		// Counts the monomials with exponent sum at most deg; for deg 2 this is 6.
		for (int i=0;i<=deg;i++) {
			for (int j=0;j<=deg;j++) {
				d=j+i;
				if (d<=deg) cc++;
			}
		}
		double m[][] = new double[vx.length*vy.length][cc];
		int nx = vx.length;
		int ny = vy.length;
		// Row i+j*nx matches the flat layout of tv.
		for (int j=0;j<ny;j++) {
			for (int i=0;i<nx;i++) {
				cc=0;
				// Column order is fixed by k (y exponent) outside and l (x exponent) inside: for
				// deg 2 the columns are 1, x, x^2, y, xy, y^2, which poly relies on.
				for (int k=0;k<=deg;k++) {
					for (int l=0;l<=deg;l++) {
						d=l+k;
						if (d<=deg) { 
							m[i+j*nx][cc++] = Math.pow(vx[i],l)*Math.pow(vy[j],k);
						}
					}
				}
			}
		}

		xMatrixB mat = null;
		xVectorB rhs = null;
		xVectorB vec = null;
		mat = new xMatrixB(m);
		rhs = new xVectorB(tv);
		vec = xLeastSquaresFitB.lsFit(mat,rhs);
		s = vec.getvect();
		return s;
	}
	
	/**
	 * Same fit as the unmasked two-variable version, restricted to grid points whose flat index
	 * i+j*nx is true in mask.
	 */
	public static double[] polyfit(double vx[],double vy[],double tv[],
			boolean mask[],int deg) {
		if (mask==null) return polyfit(vx,vy,tv,deg);
		else {
			int d,cc=0;
			for (int i=0;i<=deg;i++) {
				for (int j=0;j<=deg;j++) {
					d=j+i;
					if (d<=deg) cc++;
				}
			}
			int nx = vx.length;
			int ny = vy.length;
			int mc=0;
			// mask is read for every flat grid index, so it needs at least nx*ny entries.
			for (int i=0;i<nx*ny;i++) if (mask[i]==true) mc++;
			if (mc==0) return null;
			double m[][] = new double[mc][cc];
			double newtv[]=new double[mc];
			mc=0;
			for (int j=0;j<ny;j++) {
				for (int i=0;i<nx;i++) {
					// Selected points are packed densely: mc counts kept rows, so newtv and m stay
					// aligned.
					if (mask[i+j*nx]==true) {
						newtv[mc]=tv[i+j*nx];
						cc=0;
						for (int k=0;k<=deg;k++) {
							for (int l=0;l<=deg;l++) {
								d=l+k;
								if (d<=deg) { 
									m[mc][cc++] = Math.pow(vx[i],l)*Math.pow(vy[j],k);
								}
							}
						}
						mc++;
					}
				}
			}

			double s[];
			xMatrixB mat = null;
			xVectorB rhs = null;
			xVectorB vec = null;
			mat = new xMatrixB(m);
			rhs = new xVectorB(newtv);
			vec = xLeastSquaresFitB.lsFit(mat,rhs);
			s = vec.getvect();
			return s;
		}
	}
	
	/**
	 * Three-variable fit over the full nx by ny by nz grid; tv needs nx*ny*nz values, x fastest
	 * then y then z.
	 */
	public static double[] polyfit(double vx[],double vy[],double vz[],
			double tv[],int deg) {
		//deg is the total degree of the polynomial
		double s[];
		int d,cc=0;
		// Counts monomials of total degree at most deg; deg 3 gives 20, deg 1 gives 4.
		for (int i=0;i<=deg;i++)
			for (int j=0;j<=deg;j++)
				for (int k=0;k<=deg;k++) {
					d=k+j+i;
					if (d<=deg) cc++;
				}

		double m[][] = new double[vx.length*vy.length*vz.length][cc];
		int nx = vx.length;
		int ny = vy.length;
		int nz = vz.length;
		for (int k=0;k<nz;k++) {
			for (int j=0;j<ny;j++) {
				for (int i=0;i<nx;i++) {
					cc=0;
					// Column order has the z exponent outermost and the x exponent innermost; for
					// deg 1 the columns are 1, x, y, z.
					for (int l=0;l<=deg;l++) {
						for (int m2=0;m2<=deg;m2++) {
							for (int n=0;n<=deg;n++) {
								d=n+m2+l;
								if (d<=deg) { 
									m[i+j*nx+k*nx*ny][cc++] = 
										Math.pow(vx[i],n)*Math.pow(vy[j],m2)*Math.pow(vz[k],l);
								}
							}
						}
					}
				}
			}
		}
		
		xMatrixB mat = null;
		xVectorB rhs = null;
		xVectorB vec = null;
		mat = new xMatrixB(m);
		rhs = new xVectorB(tv);
		vec = xLeastSquaresFitB.lsFit(mat,rhs);
		s = vec.getvect();
		return s;
	}

	/**
	 * Same as the unmasked three-variable fit, but also reports a residual value through err.
	 */
	public static double[] polyfit(double vx[],double vy[],double vz[],
			double tv[],int deg,double err[]) {
		//deg is the total degree of the polynomial
		int d,cc=0;
		for (int i=0;i<=deg;i++)
			for (int j=0;j<=deg;j++)
				for (int k=0;k<=deg;k++) {
					d=k+j+i;
					if (d<=deg) cc++;
				}

		double m[][] = new double[vx.length*vy.length*vz.length][cc];
		int nx = vx.length;
		int ny = vy.length;
		int nz = vz.length;
		for (int k=0;k<nz;k++) {
			for (int j=0;j<ny;j++) {
				for (int i=0;i<nx;i++) {
					cc=0;
					for (int l=0;l<=deg;l++) {
						for (int m2=0;m2<=deg;m2++) {
							for (int n=0;n<=deg;n++) {
								d=n+m2+l;
								if (d<=deg) { 
									m[i+j*nx+k*nx*ny][cc++] = 
										Math.pow(vx[i],n)*Math.pow(vy[j],m2)*Math.pow(vz[k],l);
								}
							}
						}
					}
				}
			}
		}
		
		xMatrixB mat = null;
		xVectorB rhs = null;
		xVectorB vec = null;
		mat = new xMatrixB(m);
		rhs = new xVectorB(tv);
		vec = xLeastSquaresFitB.lsFit(mat,rhs);
		// When err is non-null and non-empty, err[0] receives xLeastSquaresFitB.sumSqRes for this
		// matrix, solution and target vector; otherwise nothing is written.
		if ((err!=null)&&(err.length>0)) err[0]=xLeastSquaresFitB.sumSqRes(mat,vec,rhs);
		return vec.getvect();
	}
	
	/**
	 * Masked three-variable fit; mask and tv share the x-fastest flat index over nx*ny*nz points,
	 * and the result is null when no point is selected.
	 */
	public static double[] polyfit(double vx[],double vy[],double vz[],
			double tv[],boolean mask[],int deg) {
		//deg is the total degree of the polynomial
		if (mask==null) return polyfit(vx,vy,vz,tv,deg);
		int nx = vx.length;
		int ny = vy.length;
		int nz = vz.length;
		int cc=0;
		for (int i=0;i<=deg;i++)
			for (int j=0;j<=deg;j++)
				for (int k=0;k<=deg;k++) {
					if ((k+j+i)<=deg) cc++;
				}
				
		int mc=0;
		for (int i=0;i<nx*ny*nz;i++) if (mask[i]==true) mc++;
		if (mc==0) return null;
		double m[][] = new double[mc][cc];
		double newtv[] = new double[mc];

		int ll=0,l,m2,n;
		mc=0;
		for (int k=0;k<nz;k++) {
			for (int j=0;j<ny;j++) {
				// ll advances with every grid point, so it always equals i+j*nx+k*nx*ny without
				// recomputing it.
				for (int i=0;i<nx;i++,ll++) {
					if (mask[ll]==true) {
						newtv[mc]=tv[ll];
						cc=0;
						for (l=0;l<=deg;l++) {
							for (m2=0;m2<=deg;m2++) {
								for (n=0;n<=deg;n++) {
									if ((n+m2+l)<=deg) { 
										m[mc][cc++] = 
											Math.pow(vx[i],n)*Math.pow(vy[j],m2)*Math.pow(vz[k],l);
									}
								}
							}
						}
						mc++;
					}
				}
			}
		}

		xMatrixB mat = null;
		xVectorB rhs = null;
		xVectorB vec = null;
		mat = new xMatrixB(m);
		rhs = new xVectorB(newtv);
		vec = xLeastSquaresFitB.lsFit(mat,rhs);
		return vec.getvect();
	}
	
	/**
	 * Evaluates c[0]+c[1]*v+...+c[deg]*v^deg at each element; c must hold at least deg+1 entries,
	 * and a null c gives a zero vector.
	 */
	public static xVector poly(xVector v,int deg,xVector c) {
		int i,j;
		int n = v.length();
		xVector res = new xVector(n);
		if (c==null) return res;
		for (i=0;i<n;i++) for (j=0;j<=deg;j++) res.set(i,res.get(i)+c.get(j)*Math.pow(v.get(i),j));
		return res;
	}
	
	/**
	 * Same one-variable evaluation on xVectorB, whose length is read as a long.
	 */
	public static xVectorB poly(xVectorB v,int deg,xVectorB c) {
		// p(v_i)=a0 + Sum_{j>0} aj * v_i^j , i=0...len
		int i,j;
		long n = v.length();
		xVectorB res = new xVectorB(n);
		if (c==null) return res;
		for (i=0;i<n;i++)
			for (j=0;j<=deg;j++)
				res.set(i,res.get(i)+c.get(j)*Math.pow(v.get(i),j));
		return res;
	}
	
	/**
	 * Array form of the one-variable evaluation; each res entry starts at zero and accumulates the
	 * deg+1 terms.
	 */
	public static double[] poly(double v[],int deg,double c[]) {
		// p(v_i)=a0 + Sum_{j>0} aj * v_i^j , i=0...len
		int i,j;
		int n = v.length;
		double res[] = new double[n];
		if (c==null) return res;
		for (i=0;i<n;i++)
			for (j=0;j<=deg;j++)
				res[i]+=c[j]*Math.pow(v[i],j);
		return res;
	}
	
	/**
	 * Evaluates a two-variable polynomial on the grid vx by vy, reading coefficients in the order
	 * the two-variable polyfit writes them.
	 */
	public static xVector poly(xVector vx,xVector vy,int deg,xVector c) {
		// p(x_i,y_j)=Sum_{l+m<=deg} c_n * x_i^m * y_j^l
		int i,j,l,m,n,nx,ny;
		n  = 0;
		nx = vx.length();
		ny = vy.length();
		xVector res = new xVector(nx * ny);
		if (c==null) return res;
		for (j=0;j<ny;j++) {
			for (i=0;i<nx;i++) {
				// The coefficient index restarts at each grid point because every point uses the
				// full coefficient list.
				n=0;
				for (l=0;l<=deg;l++) {
					for (m=0;m<=deg;m++) {
						if ((m+l)<=deg) {
							res.set((i + j * nx),res.get((i + j * nx))+c.get(n++)*Math.pow(vx.get(i),m)*Math.pow(vy.get(j),l));
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * xVectorB form of the two-variable evaluation; the grid size nx*ny is computed as a long.
	 */
	public static xVectorB poly(xVectorB vx,xVectorB vy,int deg,xVectorB c) {
		// p(x_i,y_j)=Sum_{l+m<=deg} c_n * x_i^m * y_j^l
		int i,j,l,m;
		long n,nx,ny;
		nx = vx.length();
		ny = vy.length();
		xVectorB res = new xVectorB(nx * ny);
		if (c==null) return res;
		for (j=0;j<ny;j++) {
			for (i=0;i<nx;i++) {
				n=0;
				for (l=0;l<=deg;l++) {
					for (m=0;m<=deg;m++) {
						if ((m+l)<=deg) {
							res.set((i + j * nx),res.get((i + j * nx))+c.get(n++)*Math.pow(vx.get(i),m)*Math.pow(vy.get(j),l));
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Array form of the two-variable evaluation; with deg 1 and c = {a,b,d} the value at (x,y) is
	 * a+b*x+d*y.
	 */
	public static double[] poly(double vx[],double vy[],int deg,double c[]) {
		// p(x_i,y_j)=Sum_{l+m<=deg} c_n * x_i^m * y_j^l
		int i,j,l,m,n,nx,ny;
		n = 0;
		nx = vx.length;
		ny = vy.length;
		double res[]=new double[nx * ny];
		if (c==null) return res;
		for (j=0;j<ny;j++) {
			for (i=0;i<nx;i++) {
				n=0;
				for (l=0;l<=deg;l++) {
					for (m=0;m<=deg;m++) {
						if ((m+l)<=deg) {
							res[i + j * nx]+=c[n++]*Math.pow(vx[i],m)*Math.pow(vy[j],l);
						}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Evaluates a three-variable polynomial over the nx by ny by nz grid, matching the
	 * three-variable polyfit column order.
	 */
	public static xVector poly(xVector vx,xVector vy,xVector vz,int deg,xVector c) {
		// p(x_i,y_j,z_k)=Sum_{l+m+p<=deg} c_n * x_i^p * y_j^m * z_k^l
		int i,j,k,l,m,n,p,nx,ny,nz;
		n=0;
		nx = vx.length();
		ny = vy.length();
		nz = vz.length();
		xVector res= new xVector(nx * ny * nz);
		if (c==null) return res;
		for (k=0;k<nz;k++) {
			for (j=0;j<ny;j++) {
				for (i=0;i<nx;i++) {
					n=0;
					for (l=0;l<=deg;l++) {
						for (m=0;m<=deg;m++) {
							for (p=0;p<=deg;p++) {
								if ((p+m+l)<=deg) {
									res.set((i + j * nx + k * nx * ny),res.get((i + j * nx + k * nx * ny))+c.get(n++)*Math.pow(vx.get(i),p)*Math.pow(vy.get(j),m)*Math.pow(vz.get(k),l));
								}
							}
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * xVectorB form of the three-variable evaluation, with lengths and the coefficient index held
	 * as long.
	 */
	public static xVectorB poly(xVectorB vx,xVectorB vy,xVectorB vz,int deg,xVectorB c) {
		// p(x_i,y_j,z_k)=Sum_{l+m+p<=deg} c_n * x_i^p * y_j^m * z_k^l
		int i,j,k,l,m,p;
		long n,nx,ny,nz;
		nx = vx.length();
		ny = vy.length();
		nz = vz.length();
		xVectorB res= new xVectorB(nx * ny * nz);
		if (c==null) return res;
		for (k=0;k<nz;k++) {
			for (j=0;j<ny;j++) {
				for (i=0;i<nx;i++) {
					n=0;
					for (l=0;l<=deg;l++) {
						for (m=0;m<=deg;m++) {
							for (p=0;p<=deg;p++) {
								if ((p+m+l)<=deg) {
									res.set((i + j * nx + k * nx * ny),res.get((i + j * nx + k * nx * ny))+c.get(n++)*Math.pow(vx.get(i),p)*Math.pow(vy.get(j),m)*Math.pow(vz.get(k),l));
								}
							}
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Array form of the three-variable evaluation; a null c returns the zero-filled grid of
	 * nx*ny*nz values.
	 */
	public static double[] poly(double vx[],double vy[],double vz[],int deg,double c[]) {
		// p(x_i,y_j,z_k)=Sum_{l+m+p<=deg} c_n * x_i^p * y_j^m * z_k^l
		int i,j,k,l,m,n,p,nx,ny,nz;
		n=0;
		nx = vx.length;
		ny = vy.length;
		nz = vz.length;
		double res[]=new double[nx * ny * nz];
		if (c==null) return res;
		for (k=0;k<nz;k++) {
			for (j=0;j<ny;j++) {
				for (i=0;i<nx;i++) {
					n=0;
					for (l=0;l<=deg;l++) {
						for (m=0;m<=deg;m++) {
							for (p=0;p<=deg;p++) {
								if ((p+m+l)<=deg) {
									res[i + j * nx + k * nx * ny]+=
										c[n++]*Math.pow(vx[i],p)*Math.pow(vy[j],m)*Math.pow(vz[k],l);
								}
							}
						}
					}
				}
			}
		}
		return res;
	}

}
