/*
 * Holds a dense matrix of doubles, nv rows by nh columns, in one flat xBigArrDouble. It offers
 * construction from arrays, element access, printing, element-wise and matrix arithmetic, a
 * cofactor determinant and a Gauss-Jordan inverse, and these arithmetic methods return new
 * instances without changing this one. Two constructors build 2D (3x3) and 3D (4x4) homogeneous
 * transformation matrices from scale, rotation and translation values. calcMatOp parses a string
 * of 't', 'r', 's' and 'p' steps into such matrices and multiplies them together. main reads
 * command-line options, calls calcMatOp and prints the result.
 */
package xjava.matrix;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xInputArgs;

/**
* matrix computations
*/
public
class xMatrixB
{
   // class constants
   public static final boolean DEBUG=false;  // print local debugging information?

   /**
    * Pivot threshold for inv: a candidate element whose absolute value is below 1e-9 counts as
    * zero and is skipped, so a row whose unused candidates are all that small makes inv report the
    * matrix as not invertable.
    */
   protected static final double MAXERR=1e-9;   // maximum error

   protected long        nh=0;             // number of columns (horizontal)
   protected long        nv=0;             // number of rows    (vertical)
   /**
    * Row-major storage of nv rows by nh columns: the element in column ih and row iv sits at index
    * ih + iv*nh, which is the layout every accessor, printer and arithmetic method here indexes
    * by.
    */
   protected xBigArrDouble matrix=null;  // all the data

   /**
    * call class from command line
    */
   public static
      void main
      (String[] argv)
   {
      // alternative arguments
      String       operations=null;  // operations string
      // Stays null unless -z is given; a null center adds no leading 'p' step in calcMatOp.
      double[]     center=null;      // center point (if any)
      boolean      inverse=false;    // 'b'
      boolean      oneLine=false;    // 'l'
      boolean      verbose=false;    // 'v'
      
      // check input arguments for default arguments (-u)
      if (argv.length == 0) argv = new String[] {"-u"};
 
      // input arguments
      Object[] args = xArgs.getArgs
         (argv, "xjava.matrix.xMatrixB",
          "Convert translation, rotation and scaling to matrix operation.",
          new xArgs()
         .put("-x  <operations...>", 's',
              "Operations: string containing translation (\'t\'), rotation" +
              " (\'r\') and / or scaling (\'s\') operations.  The center point" +
              " (for rotations and scaling) might be changed at any time by" +
              " the option \'p\'.  Each operation is followed by its comma" +
              " separated translation, rotation or scaling values.  Thus, an" +
              " operation\n\n\"t10,-20r30\"\n\ndefines a translation by" +
              " (10, -20) followed by a rotation by 30 in degrees in 2D around" +
              " the original center point.  Or\n\n\"s0.5,0.8,1.5p0,0,0r-10,20,30t11-22,33\"\n\ndefines a scaling by (0.5, 0.8, 1.5)" +
              " followed by a rotation by (-10, 20, 30) in degrees around" +
              " (0, 0, 0), followd by a translation by (11, -22, 33) in 3D." +
              "  (Default: " + operations + ")")
         .put("-z", 'd', "Initial center point (if not" +
              " (0, 0, 0)).  (Default: \'" + center + "\')", 0)
         .put("-b", 'b', "Inverse?  (Default: \'" + inverse + "\')")
         .put("-l", 'b', "Print matrix in one single line?  (Default: \'" +
                         oneLine + "\')")
         .put("-v", 'b', "Verbose?  (Default: \'" + verbose + "\')")
         );

      // assign input variables
      int i = 0;
      // args holds one slot per option in the order they were put (-x, -z, -b, -l, -v), and a null
      // slot means the option was absent, so i must advance even when a slot is skipped.
      if (args[i++] != null) {
         operations = ((String) args[i-1]).toLowerCase();
      }
      if (args[i++] != null) {
         // The given values are copied into a three-element array, so missing components stay 0
         // and values beyond the third are dropped; -z 5 gives (5, 0, 0).
         double[] d = (double[]) args[i-1];
         center = new double[] {0.,0.,0.};
         if (d.length > 0) center[0] = d[0];
         if (d.length > 1) center[1] = d[1];
         if (d.length > 2) center[2] = d[2];
      }
      // Each flag's presence flips its false default to true.
      if (args[i++] != null) inverse = !inverse;
      if (args[i++] != null) oneLine = !oneLine;
      if (args[i++] != null) verbose = !verbose;
      
      // calculate matrix operation
      xMatrixB matOp = calcMatOp(operations, center, inverse, verbose);

      // Every element is formatted with "%f " row after row into one string, so a 3x3 result
      // prints nine numbers separated by single spaces.
      if (oneLine) { // print all elements on one single line
         String result="";
         for (long iv=0; iv<matOp.nv; iv++) {
            for (long ih=0; ih<matOp.nh; ih++) {
               result += xFormat.sprintf("%f ",
                  new xParam().put(matOp.matrix.get(ih + iv*matOp.nh)));
            }
            result=result.substring(0, result.length());
         }
         // Removes the single trailing space left by the last "%f " so the line ends on a digit.
         result = result.substring(0, result.length() - 1);
         System.out.println(result);
      } else {
         // Multi-line form: one row per line, each number followed by a space.
         System.out.println(matOp.toString("%f "));
      }

   } // main

   /**
    * public constructors:
    */

   // constructors
   public        // empty matrix
   xMatrixB
      (long nh, long nv)
   {
      // check arguments
      if (nh == 0 || nv == 0) throw new IllegalArgumentException("void matrix");
      
      // init
      this.nh = nh;
      this.nv = nv;

      // array
      matrix = new xBigArrDouble(this.nh*this.nv);
   }
   public        // identity matrix
   xMatrixB
      (long nh, long nv, double value)
   {
      // check arguments
      if (nh == 0 || nv == 0) throw new IllegalArgumentException("void matrix");
      
      // init
      this.nh = nh;
      this.nv = nv;

      // array
      matrix = new xBigArrDouble(this.nh*this.nv);
      
      // Only the main diagonal up to the smaller dimension receives value; for nh=3, nv=2 that is
      // flat indices 0 and 4, and every other slot is left as allocated.
      long min = nh < nv ? nh : nv;
      for (long i=0; i<min; i++) matrix.set(i+i*nh, value);
   }
   public        // matrix by vector
   xMatrixB
      (long nh, long nv, float[] matrix)
   {
      // Delegates to setmatrix, which checks the sizes and copies at most nh*nv values.
      setmatrix(nh, nv, matrix);
   }
   public        // matrix by vector
   xMatrixB
      (long nh, long nv, double[] matrix)
   {
      setmatrix(nh, nv, matrix);
   }
   /**
    * Takes its dimensions from the array itself: the row count becomes nv and the first row's
    * length becomes nh.
    */
   public        // matrix by matrix (two dimensional)
   xMatrixB
      (double[][] matrix)
   {
      setmatrix(matrix);
   }
   public        // matrix by matrix (two dimensional)
   xMatrixB
      (long nh, long nv, double[][] matrix)
   {
      setmatrix(nh, nv, matrix);
   }
   /**
    * Copies the first nh*nv values into newly allocated storage, so later changes to the argument
    * do not reach this matrix.
    */
   public        // matrix by array
   xMatrixB
      (long nh, long nv, xBigArrDouble matrix)
   {
      setmatrix(nh, nv, matrix);
   }
   /**
    * Builds the 3x3 homogeneous matrix for a 2D transform with phi in radians; dir +1 gives the
    * forward form, dir -1 its inverse, and any other value the identity.
    */
   public        // 2D transformation matrix
   xMatrixB
      (double scalex, double scaley, double phi,
       double deltax, double deltay, int dir)
   {
      // simulate two dimensionsal matrix
      double[][] m = new double [3][3];

      // clear all elements
      for (int i=0; i<3; i++) for (int j=0; j<3; j++) m[i][j] = 0.;

      // Forward: the upper-left 2x2 block is the rotation by phi times diag(scalex, scaley), so
      // the scales act on columns, and the last column holds the translation; scale 1, phi 0 and
      // delta (5, -3) yield only the translation column (5, -3, 1).
      if (dir == +1) {
         double sx=scalex, sy=scaley, dx=deltax, dy=deltay, p=phi;
         m[0][0] = sx * Math.cos(p); m[0][1] = sy * (-Math.sin(p)); m[0][2] = dx;
         m[1][0] = sx * Math.sin(p); m[1][1] = sy * Math.cos(p);    m[1][2] = dy;
                                     m[2][0] = 0.;                  m[2][1] = 0.;                  m[2][2] = 1.;
      } else if (dir == -1) {
         // Inverse: the block is diag(1/scalex, 1/scaley) times the rotation by -phi, so the
         // reciprocal scales act on rows, and the last column is that block applied to (-deltax,
         // -deltay); this undoes the dir +1 matrix built from the same arguments.
         double sx=1./scalex, sy=1./scaley, dx=-deltax, dy=-deltay, p=-phi;
         m[0][0] = sx * Math.cos(p); m[0][1] = -sx * Math.sin(p); m[0][2] = dx*m[0][0] + dy*m[0][1];
         m[1][0] = sy * Math.sin(p); m[1][1] = sy  * Math.cos(p); m[1][2] = dx*m[1][0] + dy*m[1][1];
                                     m[2][0] = 0.;                m[2][1] = 0.;                m[2][2] = 1.;
         m[2][2] = dx*m[2][0] + dy*m[2][1];
              m[2][2] = 1.;
      } else { // otherwise: unit matrix
         m[0][0] = 1.; m[1][1] = 1.; m[2][2] = 1.;
      }

      setmatrix(m);
   }
   /**
    * 3D counterpart producing a 4x4 homogeneous matrix with omegax, omegay and omegaz in radians;
    * dir selects the forward form, the inverse or the identity exactly as in the 2D constructor.
    */
   public        // matrix 3D transformation matrix
   xMatrixB
      (double scalex, double scaley, double scalez,
       double omegax, double omegay, double omegaz,
       double deltax, double deltay, double deltaz,
       int dir)
   {
      // simulate three dimensionsal matrix
      double[][] m = new double [4][4];

      // clear all elements
      for (int i=0; i<4; i++) for (int j=0; j<4; j++) m[i][j] = 0.;

      if (dir == +1) {
         // p, q and r are the angles about x, y and z; the forward 3x3 block equals
         // Rz(r)·Ry(q)·Rx(p)·diag(sx, sy, sz), and the translation fills the fourth column.
         double sx=scalex, sy=scaley, sz=scalez, dx=deltax, dy=deltay, dz=deltaz, p=omegax, q=omegay, r=omegaz;
         m[0][0] = sx * Math.cos(r)          * Math.cos(q);    m[0][1] = sy * (-Math.sin(r)*Math.cos(p) + Math.cos(r)*Math.sin(q)*Math.sin(p)); m[0][2] = sz * (Math.sin(r)*Math.sin(p) + Math.cos(r)*Math.sin(q)*Math.cos(p)); m[0][3] = dx;
         m[1][0] = sx * Math.sin(r)          * Math.cos(q);    m[1][1] = sy * (Math.cos(r)*Math.cos(p) + Math.sin(r)*Math.sin(q)*Math.sin(p));  m[1][2] = sz * (-Math.cos(r)*Math.sin(p) + Math.sin(r)*Math.sin(q)*Math.cos(p)); m[1][3] = dy;
         m[2][0] = -sx * Math.sin(q);                          m[2][1] = sy * Math.cos(q)*Math.sin(p);                                          m[2][2] = sz * Math.cos(q)*Math.cos(p);                                         m[2][3] = dz;
                                      m[3][0] = 0.;                                               m[3][1] = 0.;                                                                   m[3][2] = 0.;                                                                   m[3][3] = 1.;
      } else if (dir == -1) {
         // The inverse block is diag(1/sx, 1/sy, 1/sz)·Rx(-omegax)·Ry(-omegay)·Rz(-omegaz), the
         // reversed product of the forward one, and its translation column is this block applied
         // to the negated deltas, so the matrix undoes the dir +1 result.
         double sx=1./scalex, sy=1./scaley, sz=1./scalez, dx=-deltax, dy=-deltay, dz=-deltaz, p=-omegax, q=-omegay, r=-omegaz;
         m[0][0] = sx * Math.cos(q)          * Math.cos(r);     m[0][1] = -sx  * Math.cos(q)*Math.sin(r);                                         m[0][2] = sx * Math.sin(q);        m[0][3] = dx*m[0][0] + dy*m[0][1] + dz*m[0][2];
         m[1][0] = sy * (Math.cos(p)*Math.sin(r) + Math.sin(p)*Math.sin(q)*Math.cos(r)); m[1][1] = sy * (Math.cos(p)*Math.cos(r) - Math.sin(p)*Math.sin(q)*Math.sin(r));  m[1][2] = -sy * Math.sin(p)*Math.cos(q); m[1][3] = dx*m[1][0] + dy*m[1][1] + dz*m[1][2];
         m[2][0] = sz * (Math.sin(p)*Math.sin(r) - Math.cos(p)*Math.sin(q)*Math.cos(r));  m[2][1] = sz * (Math.sin(p)*Math.cos(r) + Math.cos(p)*Math.sin(q)*Math.sin(r));  m[2][2] = sz * Math.cos(p)*Math.cos(q);        m[2][3] = dx*m[2][0] + dy*m[2][1] + dz*m[2][2];
                                      m[3][0] = 0.;                                                                  m[3][1] = 0.;                                                        m[3][2] = 0.;                     m[3][3] = 1.;
      } else { // otherwise: unit matrix
         m[0][0] = 1.; m[1][1] = 1.; m[2][2] = 1.; m[3][3] = 1.;
      }

      setmatrix(m);
   }

   /**
    * selectors:
    *    getnh, getnv, get, getmatrix, getrow, getcol
    */
   public long getnh           () { return nh; };
   public long getnv           () { return nv; };
   /**
    * The column index comes first: get(ih, iv) reads column ih of row iv, and no range check is
    * made here.
    */
   public double get           (long ih, long iv) { return matrix.get(ih + iv*nh); }
   /**
    * Returns the backing store itself, so writes through it change this matrix.
    */
   public xBigArrDouble getmatrix(       ) { return matrix; };
   /**
    * Copies row irow into a new vector of length nh, reading indices irow*nh through irow*nh + nh
    * - 1.
    */
   public xVectorB getrow    (long irow)
     {
       xVectorB xvb = new xVectorB (nh);

       for (long ih=0; ih<nh; ih++) xvb.matrix.set (ih, matrix.get(ih + irow*nh));

       return xvb;
    };
   /**
    * Copies column icol into a new vector of length nv by stepping through the storage with stride
    * nh.
    */
   public xVectorB getcol    (long icol)
   {
     xVectorB xvb = new xVectorB (nv);

     for (long iv=0; iv<nv; iv++) xvb.matrix.set (iv, matrix.get(icol + iv*nh));

     return xvb;
   };
   
   /**
    * modifiers:
    *    set, setnh, setnv, setmatrix
    */
   public void set            (long ih, long iv, double value) { matrix.set(ih + iv*nh, value); };
   /**
    * setnh and setnv change only the dimension field and leave the storage as it is, so later
    * index arithmetic applies the new width to the old data; setmatrix(double[]) takes its size
    * from these values.
    */
   public void setnh          (long nh)      { this.nh = nh; };
   public void setnv          (long nv)      { this.nv = nv; };
   /**
    * Uses the current nh and nv, so set them first; the array must hold at least nh*nv values, any
    * beyond that are ignored, and fresh storage is allocated on each call.
    */
   public void setmatrix      (double[] matrix)
   {
      // check input data
      if (matrix == null || matrix.length < nh*nv) throw new IllegalArgumentException("void matrix");
      
      // matrix (dims must have been set prior to this)
      this.matrix = new xBigArrDouble(nh*nv);
      for (long i=0; i<nv*nh; i++) if (i < matrix.length) this.matrix.set(i, matrix[(int) i]);
   }
   /**
    * An array shorter than nh*nv is accepted: only its length is copied and the remaining slots
    * keep whatever the new storage holds, so nh=nv=2 with three values leaves index 3 unwritten.
    */
   public void setmatrix      (long nh, long nv, float[] matrix)
   {
      // check input data
      if (nh == 0 || nv == 0 || matrix == null || matrix.length == 0)
         throw new IllegalArgumentException("void matrix");
         
      // dims
      this.nh = nh;
      this.nv = nv;
      
      // matrix
      this.matrix = new xBigArrDouble(this.nh*this.nv);
      for (long i=0; i<nv*nh; i++) if (i < matrix.length) this.matrix.set(i, matrix[(int) i]);
   }
   /**
    * Same rules as the float overload: a short array fills only a prefix, and a longer one is cut
    * at nh*nv.
    */
   public void setmatrix      (long nh, long nv, double[] matrix)
   {
      // check input data
      if (nh == 0 || nv == 0 || matrix == null || matrix.length == 0)
         throw new IllegalArgumentException("void matrix");
         
      // dims
      this.nh = nh;
      this.nv = nv;
      
      // matrix
      this.matrix = new xBigArrDouble(this.nh*this.nv);
      for (long i=0; i<nv*nh; i++) if (i < matrix.length) this.matrix.set(i, matrix[(int) i]);
   }
   /**
    * Rows shorter than the first leave their missing slots unwritten, and longer rows are cut to
    * the first row's length; for {{1,2},{3}} the matrix is 2x2 with index 3 unwritten.
    */
   public void setmatrix      (double[][] matrix)
   {
      // check input data
      if (matrix == null || matrix.length == 0 || matrix[0].length == 0)
         throw new IllegalArgumentException("void matrix");

      // dims
      nh = matrix[0].length;
      nv = matrix.length;
      
      // matrix
      this.matrix = new xBigArrDouble(nh*nv);
      for (long iv=0; iv<nv; iv++) for (long ih=0; ih<nh; ih++)
         if (iv < matrix.length && ih < matrix[(int) iv].length)
         this.matrix.set(ih + iv*nh, matrix[(int) iv][(int) ih]);
   }
   /**
    * The nested array is first flattened by xBigArrDouble, and the first nh*nv of those values
    * fill this matrix in row-major order, so the given dims need not match the array's own shape.
    */
   public void setmatrix      (long nh, long nv, float[][] matrix)
   {
      // check input data
      if (nh == 0 || nv == 0 || matrix == null || matrix[0].length == 0 || matrix.length == 0)
         throw new IllegalArgumentException("void matrix");

      // BigArray
      xBigArrDouble xbad = new xBigArrDouble (matrix);
      
      // dims
      this.nh = nh;
      this.nv = nv;
      
      // matrix
      this.matrix = new xBigArrDouble(this.nh*this.nv);
      for (long i=0; i<nv*nh; i++) if (i < xbad.length) this.matrix.set(i, xbad.get(i));
   }
   public void setmatrix      (long nh, long nv, double[][] matrix)
   {
      // check input data
      if (nh == 0 || nv == 0 || matrix == null || matrix[0].length == 0 || matrix.length == 0)
         throw new IllegalArgumentException("void matrix");

      // BigArray
      xBigArrDouble xbad = new xBigArrDouble (matrix);
      
      // dims
      this.nh = nh;
      this.nv = nv;
      
      // matrix
      this.matrix = new xBigArrDouble(this.nh*this.nv);
      for (long i=0; i<nv*nh; i++) if (i < xbad.length) this.matrix.set(i, xbad.get(i));
   }
   /**
    * The source must hold at least nh*nv values, since every index up to nh*nv - 1 is read; clone
    * and subset rely on this overload for a fresh copy.
    */
   public void setmatrix      (long nh, long nv, xBigArrDouble matrix)
   {
      // check input data
      if (nh == 0 || nv == 0 || matrix == null || matrix.length == 0)
         throw new IllegalArgumentException("void matrix");
         
      // dims
      this.nh = nh;
      this.nv = nv;
      
      // matrix
      this.matrix = new xBigArrDouble(this.nh*this.nv);
      for (int i=0; i<this.nh*this.nv; i++) this.matrix.set(i, matrix.get(i));
   }

   /**
    * utilities:
    *    toString
    *    toString
    *    clone
    *    equals
    *    subset
    *    subsetRow
    *    subsetCol
    */
   public String toString           () {
      // Joins a row's values with ", ", trims the last separator, ends the row with a newline and
      // finally drops the last newline; [1 2; 3 4] prints as "1.0, 2.0" above "3.0, 4.0".
      String result="";
      for (long iv=0; iv<nv; iv++) {
         for (long ih=0; ih<nh; ih++) {
            result = result + matrix.get(ih + iv*nh) + ", ";
         }
         result = result.substring(0, result.length()-2) + "\n";
      }

      return result.substring(0, result.length() - 1);
   }
   /**
    * Unlike toString(), any text the format adds after each number is kept on every row; only the
    * final newline is removed.
    */
   public String toString           (String format) {
      String result="";
      for (long iv=0; iv<nv; iv++) {
         for (long ih=0; ih<nh; ih++) {
            result = result + xFormat.sprintf(format,
               new xParam().put(matrix.get(ih + iv*nh)));
         }
         result = result + "\n";
      }

      return result.substring(0, result.length() - 1);
   }
   /**
    * Produces an independent copy, because the constructor used allocates new storage and copies
    * every value.
    */
   public Object clone              () {
      return new xMatrixB(nh, nv, matrix);
   }
   /**
    * Bounds are inclusive: columns ih0..ih1 and rows iv0..iv1 are copied into a new matrix with
    * ih1-ih0+1 columns and iv1-iv0+1 rows; subset(1, 2, 0, 0) of a 3x2 matrix yields the last two
    * entries of the first row.
    */
   public xMatrixB subset      (long ih0, long ih1, long iv0, long iv1)
   {
      // dims
      long nh = ih1-ih0+1, nv = iv1-iv0+1;
      
      // matrix
      xBigArrDouble matrix = new xBigArrDouble(nh*nv);
      for (long iv=iv0; iv<=iv1; iv++) for (long ih=ih0; ih<=ih1; ih++)
         matrix.set(ih-ih0 + (iv-iv0)*nh, this.matrix.get(ih + iv*this.nh));
         
      return new xMatrixB(nh, nv, matrix);
   }
   /**
    * Keeps every row and the column range ih0..ih1.
    */
   public xMatrixB subsetRow   (long ih0, long ih1)
   {
      return subset(ih0, ih1, 0, nv-1);
   }
   /**
    * Keeps every column and the row range iv0..iv1.
    */
   public xMatrixB subsetCol   (long iv0, long iv1)
   {
      return subset(0, nh-1, iv0, iv1);
   }
   /**
    * Overloads rather than overrides Object.equals, so equals(Object) callers do not reach it;
    * values are compared exactly, without the MAXERR tolerance.
    */
   public boolean              equals(xMatrixB m) // matrix compare
   {
      if (nh != m.nh || nv != m.nv) return false;

      for (long i=0; i<nh*nv; i++) {
         if (matrix.get(i) != m.matrix.get(i)) return false;
      }

      return true;
   }
   
   /**
    * arithmetics:
    *    neg
    *    + - emul ediv
    *    mul mul trn
    *    det inv
    */
   public xMatrixB neg              () // negate matrix
   {
      xMatrixB m = new xMatrixB (nh, nv);

      for (long i=0; i<nh*nv; i++) m.matrix.set(i, -matrix.get(i));

      return m;
   };
   /**
    * Both operands must have equal, nonzero dimensions; the result starts as a clone and takes in
    * each element of m through plusgleich.
    */
   public xMatrixB add             (xMatrixB m) // add matrix
   {
      // check input parameters
      if (m == null || nh == 0 || nv == 0 || nh != m.nh || nv != m.nv) throw new IllegalArgumentException("illegal matrix dimensions");

      // result
      xMatrixB result = (xMatrixB) clone();
      for (long i=0; i<nh*nv; i++) result.matrix.plusgleich(i, m.matrix.get(i));

      return result;
   }
   public xMatrixB sub             (xMatrixB m) // subtract matrix
   {
      // check input parameters
      if (m == null || nh == 0 || nv == 0 || nh != m.nh || nv != m.nv) throw new IllegalArgumentException("illegal matrix dimensions");

      // result
      xMatrixB result = (xMatrixB) clone();
      // Passes the negated element of m to the same plusgleich call that add uses.
      for (long i=0; i<nh*nv; i++) result.matrix.plusgleich(i, -m.matrix.get(i));

      return result;
   }
   /**
    * m may match this matrix in shape, be a single row (m.nv == 1) whose values are reused for
    * every row, or be a single column (m.nh == 1) whose values are reused for every column; any
    * other shape throws.
    */
   public xMatrixB emul            (xMatrixB m) // element-wise multiplication (m may also be a single row or column)
   {
      // check input parameters
      if (m == null || nh == 0 || nv == 0 || ((nh != m.nh || nv != m.nv) && m.nh != 1 && m.nv != 1))
         throw new IllegalArgumentException("illegal matrix dimensions");

      // result
      xMatrixB result = (xMatrixB) clone();
      // The nested tests pick the case: equal shapes take the flat loop; otherwise m.nh != 1
      // implies m is a single row, because the check above passed, and m.nh == 1 means a single
      // column.
      if ((nh == m.nh && nv == m.nv) || m.nh != 1) {
         if ((nh == m.nh && nv == m.nv) || m.nv != 1) {
            for (long i=0; i<nh*nv; i++)
               result.matrix.malgleich(i, m.matrix.get(i));
         } else {
            // Row case: a 3x2 matrix (nh=3, nv=2) times m with nh=3, nv=1 multiplies both rows
            // element by element by m's three values.
            for (long iv=0; iv<nv; iv++) {
               for (long ih=0; ih<nh; ih++) {
                  result.matrix.malgleich(ih + iv*nh, m.matrix.get(ih));
               }
            }
         }
      } else {
         // Column case: every element of row iv is multiplied by m's entry iv.
         for (long iv=0; iv<nv; iv++) {
            for (long ih=0; ih<nh; ih++) {
               result.matrix.malgleich(ih + iv*nh, m.matrix.get(iv));
            }
         }
      }

      return result;
   }
   /**
    * Same shape rules and case selection as emul, multiplying by the reciprocal of each divisor
    * element; a zero divisor gives an infinite or NaN entry under IEEE arithmetic rather than an
    * exception.
    */
   public xMatrixB ediv            (xMatrixB m) // element-wise division
   {
      // check input parameters
      if (m == null || nh == 0 || nv == 0 || ((nh != m.nh || nv != m.nv) && m.nh != 1 && m.nv != 1))
         throw new IllegalArgumentException("illegal matrix dimensions");

      // result
      xMatrixB result = (xMatrixB) clone();
      if ((nh == m.nh && nv == m.nv) || m.nh != 1) {
         if ((nh == m.nh && nv == m.nv) || m.nv != 1) {
            for (long i=0; i<nh*nv; i++)
               result.matrix.malgleich(i, 1./m.matrix.get(i));
         } else {
            for (long iv=0; iv<nv; iv++) {
               for (long ih=0; ih<nh; ih++) {
                  result.matrix.malgleich(ih + iv*nh, 1./m.matrix.get(ih));
               }
            }
         }
      } else {
         for (long iv=0; iv<nv; iv++) {
            for (long ih=0; ih<nh; ih++) {
               result.matrix.malgleich(ih + iv*nh, 1./m.matrix.get(iv));
            }
         }
      }

      return result;
   }
   public xMatrixB mul             (double m) // multiply with double
   {
      xMatrixB result = new xMatrixB (nh, nv);

      for (long i=0; i<nh*nv; i++) result.matrix.set(i, m*matrix.get(i));

      return result;
   }
   /**
    * Divides each row by its own sum: row (1, 3) becomes (0.25, 0.75), and a row summing to zero
    * yields infinities or NaN.
    */
   public xMatrixB normSumRow       () // normalize for sum rows
   {
      xMatrixB result = new xMatrixB (nh, nv);

      long ih, iv;
      double sum;
      for (iv=0; iv<nv; iv++) {
         sum = 0.;
         for (ih=0; ih<nh; ih++) sum += matrix.get(ih + iv*nh);
         for (ih=0; ih<nh; ih++)
            result.matrix.set(ih + iv*nh, matrix.get(ih + iv*nh)/sum);
      }

      return result;
   }
   /**
    * Same as normSumRow but per column: each element is divided by the sum of its column.
    */
   public xMatrixB normSumCol       () // normalize for sum cols
   {
      xMatrixB result = new xMatrixB (nh, nv);

      long ih, iv;
      double sum;
      for (ih=0; ih<nh; ih++) {
         sum = 0.;
         for (iv=0; iv<nv; iv++) sum += matrix.get(ih + iv*nh);
         for (iv=0; iv<nv; iv++)
            result.matrix.set(ih + iv*nh, matrix.get(ih + iv*nh)/sum);
      }

      return result;
   }
   /**
    * Treats v as a column vector: v.length() must equal nh, and entry iv of the new length-nv
    * vector is the dot product of row iv with v; a matrix with nh=3, nv=2 times a length-3 vector
    * gives length 2.
    */
   public xVectorB mul             (xVectorB v) // vector for matrix (vector implied to be transposed)
   {
      // check input parameters
      long nh = this.nh, nv = this.nv;
      long length = v.length();

      if (nh != length) throw new IllegalArgumentException("illegal matrix dimensions");

      // calculate result
      xVectorB result = new xVectorB (nv);

      long iv, iw;
      double sum;

      for (iv=0; iv<nv; iv++) {            // rows
         sum = 0.;
         for (iw=0; iw<length; iw++) {        // elements in row
            sum = sum + matrix.get(iw + iv*nh) * v.matrix.get(iw);
         }
         result.matrix.set(iv, sum);
      }

      return result;
   }
   /**
    * Standard product this·m: the columns of this (nh) must equal the rows of m (m.nv), the result
    * has this.nv rows and m.nh columns, and each entry is the dot product of a row of this with a
    * column of m.
    */
   public xMatrixB mul             (xMatrixB m) // matrix for matrix
   {
      // check input parameters
      long nh = this.nh, nv = this.nv;
      long mnh = m.nh, mnv = m.nv;
      long length = nh;
      long rnh = mnh, rnv = nv;

      if (nh != mnv) throw new IllegalArgumentException("illegal matrix dimensions");

      // result matrix
      xMatrixB result = new xMatrixB (rnh, rnv);

      long ih, iv, iw;
      double sum;

      for (iv=0; iv<nv; iv++)             // rows
         for (ih=0; ih<mnh; ih++) {      // columns
            sum = 0.;
            for (iw=0; iw<length; iw++) { // elements in row
               sum = sum + matrix.get(iw + iv*nh) * m.matrix.get(ih + iw*mnh);
            }
            result.matrix.set(ih + iv*rnh, sum);
         }

      return result;
   }
   /**
    * The element at column ih, row iv moves to column iv, row ih, so nh and nv swap and a single
    * row becomes a single column.
    */
   public xMatrixB trn             () // transpose matrix
   {
      xMatrixB result = new xMatrixB (nv, nh);

      long ih, iv;
      for (ih=0; ih<nh; ih++)
         for (iv=0; iv<nv; iv++)
            result.matrix.set(iv + ih*nv, matrix.get(ih + iv*nh));

      return result;
   }
   /**
    * Laplace expansion down the first column, recursing until 1x1, so the work grows factorially
    * with the size; only square matrices are accepted.
    */
   public double det               () { // calculate determinant
      if (nh != nv) {
         throw new IllegalArgumentException ("illegal matrix dimensions (" +
            nh + ", " + nv + ")");
      }

      double det = 0.;

      // 1x1 matrix
      if (nh == 1 && nv == 1) {
         return get(0, 0);
      }
      else {
         // generate sub-matrix
         int sign = 1;
         // Term m is sign times the element in column 0, row m, times the determinant of the minor
         // without that column and row; for [a b; c d] this gives a·d - c·b.
         for (long m = 0; m < nv; m++) {
            xMatrixB subMatrix = getSubmatrix (this, m);
            det += sign * get(0, m) * subMatrix.det();
            sign *= -1;
         }
      }

      return det;
   }
   /**
    * Builds the minor that drops column 0 and row dPosition: rows above dPosition keep their
    * place, rows below shift up by one, and every column shifts left by one.
    */
   private static
      xMatrixB getSubmatrix
      (xMatrixB matrix, long dPosition)
   {
      long m = matrix.getnh();
      long n = matrix.getnv();
      xMatrixB sub = new xMatrixB (m - 1, n - 1);

      for (long mIter = 0; mIter < dPosition; mIter++) {
         for (long nIter = 0; nIter < m - 1; nIter++) {
            sub.set(nIter, mIter, matrix.get (nIter + 1, mIter));
         }
      }
      for (long mIter = dPosition; mIter < n - 1; mIter++) {
         for (long nIter = 0; nIter < m - 1; nIter++) {
            sub.set(nIter, mIter, matrix.get (nIter + 1, mIter + 1));
         }
      }

      return sub;
   }
   /**
    * Runs in-place Gauss-Jordan exchange steps on a copy of this, choosing for each row a
    * not-yet-used column as pivot, then undoes the row and column permutations those choices
    * introduced; only square matrices are accepted.
    */
   public xMatrixB inv             () { // Gauss-Jordan elimination

      if (nh != nv) {
         throw new IllegalArgumentException ("illegal matrix dimensions (" +
            nh + ", " + nv + ")");
      }

      xMatrixB result = new xMatrixB (nh, nv);

      long rows = nh < nv ? nh : nv;

      long iz, pz, px, py, i, j, hk, m;

      // result is this
      for (iz=0; iz<nh*nv; iz++) {
         result.matrix.set(iz, matrix.get(iz));
      }

      // pivot and hkol keep track of the permutation of the rows and columns
      xBigArrLong pivot = new xBigArrLong (rows); // keep track of use of rows
      // pivot[px] holds the 1-based step in which column px became a pivot, with 0 meaning unused,
      // and hkol[pz] holds the column chosen at step pz; both are read afterwards to restore the
      // row and column order.
      xBigArrLong hkol = new xBigArrLong (rows);    // keep track of permutation of the columns

      // loops over all diagonal elements
      for (pz=0; pz<rows; pz++) {
         // find still unused column px with result(px, py) != 0.
         py = pz;
         // Scans row py for the first column not yet used whose element is at least MAXERR in
         // magnitude; px ends at nh when none qualifies.
         for (px=0; px<nh && ((pivot.get(px) != 0L) || (Math.abs(result.matrix.get(px + py*nh)) < MAXERR)); px++);
         if (px == rows) {
            throw new IllegalArgumentException ("matrix is not invertable");
         }
         else {
            // pivot found
            pivot.set(px, pz+1);
            hkol.set(pz, px);
         }
         // calculate inverse
         result.matrix.set(px + py*nh, 1. / result.matrix.get(px + py*nh));
         // With p the pivot, now stored as 1/p, the other pivot-row entries become -a/p; every
         // entry outside the pivot row and column then gains its rewritten pivot-row entry times
         // its unchanged pivot-column entry, i.e. minus a(i,py)·a(px,j)/p; the pivot column is
         // scaled by 1/p last, so that product still sees the old column values.
         for (iz=0; iz<nh; iz++) {
            if (iz != px) {
               result.matrix.set(iz + py*nh, -result.matrix.get(iz + py*nh) * result.matrix.get(px + py*nh));
            }
         }
         for (j=0; j<nv; j++) {
            for (i=0; i<nh; i++) {
               if (i != px && j != py) {
                  result.matrix.set(i + j*nh, result.matrix.get(i + j*nh) + result.matrix.get(i + py*nh) * result.matrix.get(px + j*nh));
               }
            }
         }
         for (j=0; j<nv; j++) {
            if (j != py) {
               result.matrix.set(px + j*nh, result.matrix.get(px + j*nh) * result.matrix.get(px + py*nh));
            }
         }
      };

      // untangle rows of <result>
      for (iz=0; iz<nh; iz++) pivot.plusgleich(iz, -1L);
      // After the decrement pivot[px] is the 0-based step of column px; for each slot whose entry
      // differs from its index, m locates the entry equal to iz, and the rows and the bookkeeping
      // entries are exchanged.
      for (iz=0; iz<nv; iz++) {
         if (pivot.get(iz) != iz) {
            m = iz + 1;
            while (pivot.get(m) != iz) m++;
            for (hk=0; hk<nh; hk++) {
               double tmpD = result.matrix.get(hk + iz*nh);
               result.matrix.set(hk + iz*nh, result.matrix.get(hk + pivot.get(iz)*nh));
               result.matrix.set(hk + pivot.get(iz)*nh, tmpD);
            }
            long tmpL = pivot.get(iz);
            pivot.set(iz, pivot.get(m));
            pivot.set(m, tmpL);
         }
      }

      // untangle columns of <result>
      for (iz=0; iz<nh; iz++) {
         // Same untangling for columns, driven by hkol, which maps each step to the column chosen
         // in it.
         if (hkol.get(iz) != iz) {
            m=iz+1;
            while (hkol.get(m) != iz) m++;
            for (hk=0; hk<nv; hk++) {
               double tmpD = result.matrix.get(iz + hk*nh);
               result.matrix.set(iz + hk*nh, result.matrix.get(hkol.get(iz) + hk*nh));
               result.matrix.set(hkol.get(iz) + hk*nh, tmpD);
            }
            long tmpL = hkol.get(iz);
            hkol.set(iz, hkol.get(m));
            hkol.set(m, tmpL);
         }
      };

      return result;
   }
   
   /**
    * extensions:
    *    calcMatOp
    */
   public static xMatrixB calcMatOp
      (String operations, double[] center, boolean inverse, boolean verbose)
   {
      // Passing dim -1 makes calcMatOp derive the dimension from the parsed parameter lists.
      return calcMatOp(operations, -1, center, inverse, verbose);
   }
   /**
    * Turns an operation string into one homogeneous (dim+1)x(dim+1) matrix; matOpsCenter, when
    * given, becomes a leading 'p' step, and matOpsInverse builds inverse steps in reverse order.
    */
   public static xMatrixB calcMatOp
      (String matOps, int dim, double[] matOpsCenter,
       boolean matOpsInverse, boolean verbose)
   {
      if (verbose) System.out.println("Operations string: \"" + matOps + "\"");

      boolean undefDim = false; // dim <= 0: max(translation.dim, rotation.dim, center.dim)
      // A dim of 0 or below marks the dimension as undefined, so it becomes the length of the
      // longest parameter list parsed from the string; the matOpsCenter array is not counted.
      if (dim <= 0) {
         undefDim = true;
         dim = 0;
      }

      double[] currentCenter = {0., 0., 0.};  // default: (0, 0, 0)

      // string for operations
      String tst = "";
      // This first pass only counts the operation letters so that ops and pars can be sized; the
      // match is case-sensitive, and main lowercases its string before calling.
      for (int ic=0; ic<matOps.length(); ic++) {
         if (matOps.charAt(ic) == 't' || matOps.charAt(ic) == 'r' ||
             matOps.charAt(ic) == 's' || matOps.charAt(ic) == 'p') {
            tst += matOps.charAt(ic);
         }
      }
      int nOps = tst.length();

      if (matOpsCenter != null) nOps++;  // modify centre point

      // identify all operations from input string: translation (t), rotation
      // (r), scaling (s), centre point (p)
      char[]  ops = new char  [nOps];      // translation, rotation, scaling, or centre point
      double[][] pars = new double [nOps][];  // values for translation, rotation, scaling, or centre point

      int opsCount  =  0;
      // The center takes slot 0, so it is the first step processed forward and the last one in
      // inverse mode.
      if (matOpsCenter != null) {
         pars[opsCount]   = matOpsCenter;
         ops [opsCount++] = 'p';
      }
      for (int i = 0; i < matOps.length(); i++) {
         if (matOps.charAt(i) == 't' || matOps.charAt(i) == 'r' ||
             matOps.charAt(i) == 's' || matOps.charAt(i) == 'p') {
            ops[opsCount]    = matOps.charAt(i);  // save operation (t, r, s, or p)
            // par is everything after the letter up to the next operation letter, and adding j to
            // i makes the loop's i++ land on that letter; each letter needs non-blank text after
            // it, since charAt(0) on an empty par throws StringIndexOutOfBoundsException.
            String par = matOps.substring(i + 1);
            int j = 0;
            while (j < par.length() && par.charAt(j) != 't' && par.charAt(j) != 'r' &&
                   par.charAt(j) != 's' && par.charAt(j) != 'p') j++;
            i += j;  // next operation
            par = par.substring(0, j).trim();
            // One leading non-numeric character such as a comma or '+' is dropped, so "t,10,-20"
            // parses like "t10,-20".
            if (!Character.isDigit(par.charAt(0)) && par.charAt(0) != '-' && par.charAt(0) != '.') {
               par = par.substring(1).trim();  // truncate non-numeric beginning
            }
            pars[opsCount]    = xInputArgs.parseNvariables(par);
            // With an undefined dim, "t10,-20r30" gives dim 2 from the translation's two values.
            if (undefDim) dim = (pars[opsCount].length > dim ? pars[opsCount].length : dim);
            opsCount++;
         }
      }

      // at least 2D; at most 3D
      if (dim < 2) dim = 2;
      // Clamped to 2 or 3, matching the only transform constructors, which build 3x3 and 4x4
      // matrices.
      if (dim > 3) dim = 3;

      // loop pars and make all the same size
      for (int i=0; i<pars.length; i++) {
         // Each list is resized to dim: missing values become 0 from the new array and extras are
         // cut, so in 3D "t10" becomes (10, 0, 0).
         double[] p = new double[dim];
         int m = dim < pars[i].length ? dim : pars[i].length;
         System.arraycopy(pars[i], 0, p, 0, m);
         pars[i] = p;
      }

      // Verbose mode echoes each parsed step with its resized values before any matrix is built.
      if (verbose) {  // print all actions
         if (opsCount > 0) System.out.println();
         for (int i = 0; i < opsCount; i++) {
            switch (ops[i]) {
            case 'p': System.out.print("center:     "); break;
            case 'r': System.out.print("rotate:    "); break;
            case 's': System.out.print("scale:     "); break;
            case 't': System.out.print("translate: "); break;
            }
            for (int k = 0; k < pars[i].length; k++) {
               System.out.print("  " + pars[i][k]);
            }
            System.out.println();
         }
         if (opsCount > 0) System.out.println();
      }

      // process all operations in the order they where given or (reversed) if
      // inverse output is needed
      int dir = matOpsInverse ? -1 : +1;  // operation forward or inverse
      // Starts from the identity; each step's matrix is multiplied on the right, so when the
      // result is applied to column vectors the step appended last acts first.
      xMatrixB m = new xMatrixB(dim + 1, dim + 1, 1.); // identity matrix

      for (int i = 0; i < opsCount; i++) {
         // In inverse mode the steps run from last to first and r, s and t are built with dir -1.
         int ind = !matOpsInverse ? i : opsCount - 1 - i;
         switch (ops[ind]) {
         // A 'p' step appends a plain translation by the new center minus the current one, with
         // dir +1 in both modes, then records the new center.
         case 'p': // center
            double[] par = pars[ind];
            if (dim == 2) m = m.mul(new xMatrixB(1., 1., 0.,
               par[0] - currentCenter[0], par[1] - currentCenter[1], +1));
            else m = m.mul(
               new xMatrixB(1., 1., 1., 0., 0., 0.,
                  par[0] - currentCenter[0], par[1] - currentCenter[1],
                  par[2] - currentCenter[2], +1));
            // save current
            for (int j = 0; j < par.length; j++) currentCenter[j] = par[j];
            break;
         // Angles are given in degrees and converted to radians; in 3D they are the rotations
         // about x, y and z.
         case 'r': // rotation
            par = pars[ind];
            if (dim == 2) m = m.mul(new xMatrixB(
               1., 1., par[0] * Math.PI / 180., 0., 0., dir));
            else          m = m.mul(new xMatrixB(
               1., 1., 1., par[0] * Math.PI / 180., par[1] * Math.PI / 180., par[2] * Math.PI / 180.,
               0., 0., 0., dir));
            break;
         // The constructors receive the reciprocal of each factor, so with dir +1 "s2,4" puts 0.5
         // and 0.25 on the diagonal, while with dir -1 the constructor inverts them back to 2 and
         // 4.
         case 's': // scaling
            par = pars[ind];
            if (dim == 2) m = m.mul(new xMatrixB(1. / par[0], 1. / par[1], 0.,
               0., 0., dir));
            else          m = m.mul(new xMatrixB(1. / par[0], 1. / par[1], 1. / par[2], 0.,
               0., 0., 0., 0., 0., dir));
            break;
         // Translation only; the rotation and scale arguments are neutral.
         case 't': // translation
            par = pars[ind];
            if (dim == 2) m = m.mul(new xMatrixB(1., 1., 0.,
               par[0], par[1], dir));
            else          m = m.mul(new xMatrixB(1., 1., 1., 0., 0., 0., par[0], par[1], par[2], dir));
            break;
         }
      }

      // transformation (to correct center for next transformation)
      if (matOpsCenter != null) {
         // transform to new center
         if (dim == 2) m = m.mul(new xMatrixB(1., 1., 0.,
            matOpsCenter[0] - currentCenter[0], matOpsCenter[1] - currentCenter[1], +1));
         else          m = m.mul(new xMatrixB(1., 1., 1., 0., 0., 0.,
            matOpsCenter[0] - currentCenter[0], matOpsCenter[1] - currentCenter[1],
            matOpsCenter[2] - currentCenter[2], +1));
      } else { // no centre point
         // transform back to (0, 0, 0)
         if (dim == 2) m = m.mul(new xMatrixB(1., 1., 0.,
            - currentCenter[0], - currentCenter[1], +1));
         else          m = m.mul(new xMatrixB(1., 1., 1., 0., 0., 0.,
            -currentCenter[0], -currentCenter[1], -currentCenter[2], +1));
      }

      // By this return a closing translation has been appended, by matOpsCenter minus the last
      // center or, with no center given, by minus the last center; "p1,2r90" without a center
      // yields T(1,2)·R(90°)·T(-1,-2), a rotation about (1, 2).
      return m;
   }

} // xMatrixB
