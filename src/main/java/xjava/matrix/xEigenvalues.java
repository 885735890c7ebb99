package xjava.matrix;

/**
* eigen decomposition of a real symmetric matrix (cyclic Jacobi rotations):
* eigenvalues in ascending order, unit eigenvectors in the columns of V;
* the input matrix is left unchanged
*/
public
class xEigenvalues
{
   private double[]   d;   // eigenvalues
   private double[][] V;   // eigenvectors (columns)

   /**
    * decompose the symmetric matrix A (n x n)
    */
   public
   xEigenvalues
      (double[][] A)
   {
      int n = A.length;
      double[][] a = new double[n][];
      // The rows are copied so that A stays unchanged.
      for (int i=0; i<n; i++) a[i] = A[i].clone();
      V = new double[n][n];
      for (int i=0; i<n; i++) V[i][i] = 1.;

      // annihilate the off-diagonal elements by plane rotations
      for (int sweep=0; sweep<100; sweep++) {
         double off = 0., diag = 0.;
         for (int p=0; p<n; p++) {
            diag += a[p][p] * a[p][p];
            for (int q=p+1; q<n; q++) off += a[p][q] * a[p][q];
         }
         if (off <= 1e-30 * diag || off == 0.) break;

         for (int p=0; p<n-1; p++) for (int q=p+1; q<n; q++) {
            if (a[p][q] == 0.) continue;
            double theta = (a[q][q] - a[p][p]) / (2. * a[p][q]);
            // t is the smaller root of t^2 + 2 theta t - 1 = 0, so |t| <= 1.
            double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.));
            // When theta is 0, signum gives t = 0. The root there is 1, a rotation by 45 degrees.
            if (theta == 0.) t = 1.;
            double c = 1. / Math.sqrt(t * t + 1.), s = t * c;
            // The rotation is applied to columns p and q and then to rows p and q, which keeps a
            // symmetric.
            for (int k=0; k<n; k++) {  // columns p, q
               double akp = a[k][p], akq = a[k][q];
               a[k][p] = c * akp - s * akq;
               a[k][q] = s * akp + c * akq;
            }
            for (int k=0; k<n; k++) {  // rows p, q
               double apk = a[p][k], aqk = a[q][k];
               a[p][k] = c * apk - s * aqk;
               a[q][k] = s * apk + c * aqk;
            }
            // V collects the product of all rotations, so its columns become the eigenvectors.
            for (int k=0; k<n; k++) {  // eigenvectors
               double vkp = V[k][p], vkq = V[k][q];
               V[k][p] = c * vkp - s * vkq;
               V[k][q] = s * vkp + c * vkq;
            }
         }
      }

      // sort ascending, eigenvectors along
      d = new double[n];
      for (int i=0; i<n; i++) d[i] = a[i][i];
      // This is a selection sort. Each swap also swaps the columns of V, so column k stays paired
      // with d[k].
      for (int i=0; i<n-1; i++) {
         int k = i;
         for (int j=i+1; j<n; j++) if (d[j] < d[k]) k = j;
         if (k == i) continue;
         double tmp = d[i]; d[i] = d[k]; d[k] = tmp;
         for (int j=0; j<n; j++) { tmp = V[j][i]; V[j][i] = V[j][k]; V[j][k] = tmp; }
      }
   }

   /**
    * eigenvalues in ascending order
    */
   public double[] getRealEigenvalues() { return d; }

   /**
    * eigenvectors: column k belongs to eigenvalue k
    */
   public double[][] getV() { return V; }

} // xEigenvalues
