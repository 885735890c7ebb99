/*
 * Builds xEigenvalues on a symmetric 3 x 3 matrix with known eigenvalues 1, 3 and 5. The upper 2 x
 * 2 block [[2,1],[1,2]] gives 1 and 3. The test checks the order, that the input is unchanged, and
 * that each column of getV is a unit eigenvector.
 */
package xjava.matrix;

import static org.junit.Assert.*;

import org.junit.Test;

public class xEigenvaluesTest {

   /** Ascending eigenvalues, A v = lambda v per column, unit vectors, input unchanged. */
   @Test
   public void symmetric3x3() {
      double[][] a = {{2, 1, 0}, {1, 2, 0}, {0, 0, 5}};
      xEigenvalues e = new xEigenvalues(a);
      assertArrayEquals(new double[] {1, 3, 5}, e.getRealEigenvalues(), 1e-12);
      assertArrayEquals(new double[] {2, 1, 0, 1, 2, 0, 0, 0, 5},
                        new double[] {a[0][0], a[0][1], a[0][2], a[1][0], a[1][1], a[1][2], a[2][0], a[2][1], a[2][2]}, 0);
      double[][] v = e.getV();
      for (int k = 0; k < 3; k++) {
         double n = 0;
         for (int i = 0; i < 3; i++) {
            double s = 0;
            // s is row i of A times column k of V, which must equal the k-th eigenvalue times
            // v[i][k].
            for (int j = 0; j < 3; j++) s += a[i][j] * v[j][k];
            assertEquals(e.getRealEigenvalues()[k] * v[i][k], s, 1e-12);
            n += v[i][k] * v[i][k];
         }
         assertEquals(1, n, 1e-12);
      }
   }
}
