package xjava.matrix;

import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
* matrix computations (int indices, row-major double[] storage)
*/
public
class xMatrix
{
   protected int      nh=0;          // number of columns (horizontal)
   protected int      nv=0;          // number of rows    (vertical)
   /**
    * For example, with nh = 3, element (ih = 2, iv = 1) is at 2 + 1*3 = 5.
    */
   protected double[] matrix=null;   // all the data, element (ih, iv) at ih + iv*nh

   /**
    * public constructors:
    */

   // constructors
   public        // empty matrix
   xMatrix
      (int nh, int nv)
   {
      // check arguments
      if (nh == 0 || nv == 0) throw new IllegalArgumentException("void matrix");

      this.nh = nh;
      this.nv = nv;
      matrix = new double[nh*nv];
   }
   public        // matrix by vector (row-major; missing values stay 0, surplus ones are ignored)
   xMatrix
      (int nh, int nv, double[] matrix)
   {
      this(nh, nv);

      if (matrix == null || matrix.length == 0) throw new IllegalArgumentException("void matrix");
      // For example, a 2x2 matrix given 3 values gets 0 as its last element.
      System.arraycopy(matrix, 0, this.matrix, 0, Math.min(matrix.length, nh*nv));
   }
   public        // matrix by matrix (two dimensional): rows give nv, row 0 gives nh
   xMatrix
      (double[][] matrix)
   {
      // nh is taken from row 0. Shorter rows leave 0 at the end, and longer rows are cut off.
      this(matrix[0].length, matrix.length);

      for (int iv=0; iv<nv; iv++) for (int ih=0; ih<nh && ih<matrix[iv].length; ih++)
         this.matrix[ih + iv*nh] = matrix[iv][ih];
   }

   /**
    * selectors:
    *    getnh, getnv, get, getrow
    */
   public int getnh           () { return nh; }
   public int getnv           () { return nv; }
   /**
    * Element of column ih and row iv.
    */
   public double get          (int ih, int iv) { return matrix[ih + iv*nh]; }
   public xVector getrow      (int irow)
   {
      xVector xv = new xVector(nh);

      // The nh values of row irow start at irow*nh. A row outside 0..nv-1 makes arraycopy throw.
      System.arraycopy(matrix, irow*nh, xv.matrix, 0, nh);

      return xv;
   }

   /**
    * Rows of formatted values, each value formatted by <code>fmt</code> and
    * concatenated as it is; rows are separated by new lines.
    */
   public String toString     (String fmt)
   {
      StringBuilder sb = new StringBuilder();
      for (int iv=0; iv<nv; iv++) {
         if (iv > 0) sb.append("\n");
         for (int ih=0; ih<nh; ih++)
            sb.append(xFormat.sprintf(fmt, new xParam().put(matrix[ih + iv*nh])));
      }
      return sb.toString();
   }

   /**
    * extensions:
    *    calcMatOp
    */
   /**
    * Homogeneous transform matrix of an operations string (translations 't',
    * rotations 'r', scalings 's', centre point changes 'p'), as
    * <code>xnMatrix.calcMatOp</code> computes it.
    */
   public static xMatrix calcMatOp
      (String operations, double[] center, boolean inverse, boolean verbose)
   {
      // The result takes its size from the two-dimensional array: its rows give nv and row 0 gives
      // nh.
      return new xMatrix(xnMatrix.calcMatOp(operations, center, inverse, verbose).getmatrix());
   }

} // xMatrix
