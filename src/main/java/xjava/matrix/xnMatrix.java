package xjava.matrix;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;

/**
 * matrix operations.
 */
public
class xnMatrix
{
    public static final boolean DEBUG = false;

    protected static final double MAXERR = 1.0e-9;   /* minimal absolute pivot value */

    protected int nh = 0;
    protected int nv = 0;

    protected double matrix [] [] = null;

    /**
     * Convert translation, rotation and scaling to matrix operation.
     *
     * @param argv [in] arguments (see array 'args' below)
     */
    public static void
    main (String argv [])
    {
        String ops = null;
        double center [] = null;
        boolean inverse = false;
        boolean oneline = false;
        boolean verbose = false;

        // With no arguments, -u is passed in place of any option.
        if (argv.length == 0) argv = new String [] { "-u" };

        Object [] args = xArgs.getArgs (
            argv,
            "xjava.matrix.xnMatrix",
            "Convert translation, rotation and scaling to matrix operation.",
            new xArgs ()
                .put ("-x  <operations...>", 's',
"Operations: string containing translation ('t'), rotation ('r') "
+ "and / or scaling ('s') operations.  "
+ "The center point (for rotations and scaling) might be changed "
+ "at any time by "
+ "the option 'p'.  "
+ "Each operation is followed by its comma separated translation, "
+ "rotation or scaling values.  "
+ "Thus, an operation\n"
+ "\n\"t10,-20r30\"\n\n"
+ "defines a translation by (10, -20) followed by a rotation by 30 in"
+ " degrees"
+ " in 2D around the original center point.  Or\n"
+ "\n\"s0.5,0.8,1.5p0,0,0r-10,20,30t11-22,33\"\n\n"
+ "defines a scaling by (0.5, 0.8, 1.5) followed by a rotation by "
+ "(-10, 20, 30) in degrees around (0, 0, 0), followd by a translation "
+ "by (11, -22, 33) in 3D."
+ "  (Default: " + ops + ")")
                .put ("-z", 'd',
                      "Initial center point (if not (0, 0, 0))."
                      + "  (Default: '" + center + "')", 0)
                .put ("-b", 'b', "Inverse?  (Default: '" + inverse + "')")
                .put ("-l", 'b',
                      "Print matrix in one single line?  "
                      + "(Default: '" + oneline + "')")
                .put ("-v", 'b', "Verbose?  (Default: '" + verbose + "')")
            );

        int idx = 0;

        // The argument order is fixed by the order of the put calls above; idx walks the returned
        // array in that order.
        if (args [idx++] != null) ops = ((String) args [idx-1]).toLowerCase ();
        if (args [idx++] != null)
        {
            // Missing center coordinates stay 0, so a 2D center is enough for a 2D operations
            // string.
            double c [] = (double []) args [idx-1];
            center = new double [] { 0.0, 0.0, 0.0 };
            if (c.length > 0) center [0] = c [0];
            if (c.length > 1) center [1] = c [1];
            if (c.length > 2) center [2] = c [2];
        }
        // Flag options toggle their default instead of setting it to true.
        if (args [idx++] != null) inverse = !inverse;
        if (args [idx++] != null) oneline = !oneline;
        if (args [idx++] != null) verbose = !verbose;

        //
        // main program
        //

        xnMatrix result = xnMatrix.calcMatOp (ops, center, inverse, verbose);

        if (oneline)
        {
            String string = "";
            for (int rows = 0;
                 rows < result.nv;
                 rows++)
            {
                for (int cols = 0; cols  < result.nh; cols++)
                    string += xFormat.sprintf (
                        "%f ", new xParam ().put (result.matrix [rows] [cols])
                    );
                string = string.substring (0, string.length ());
            }

            // Removes the trailing space that the "%f " format adds after the last value.
            System.out.println (string.substring (0, string.length () - 1));
        }
        else
            System.out.println (result.toString ("%f "));
    }

    /**
     * Initialization function for void matrix.
     *
     * @param nh [in] horizontal dimension of matrix
     * @param nv [in] vertical dimension of matrix
     */
    public
    xnMatrix (
        int nh,
        int nv
    )
    {
        //
        // initialize matrix
        //

        if ((nh != 0) && (nv != 0))
        {
            this.nh = nh;
            this.nv = nv;

            // Stored row-major: matrix[v][h], so y comes first, as get and set show.
            this.matrix = new double [this.nv] [this.nh];
        }
        else // error: number of input samples is null => void matrix
            throw new IllegalArgumentException ("void matrix");
    }

    /**
     * Initialization function for unity matrix.
     *
     * @param nh [in] horizontal dimension of matrix
     * @param nv [in] vertical dimension of matrix
     * @param unity [in] value of the matrix main diagonal
     */
    public
    xnMatrix (
        int nh,
        int nv,
        double unity
    )
    {
        //
        // initialize matrix
        //

        if ((nh != 0) && (nv != 0))
        {
            this.nh = nh;
            this.nv = nv;

            this.matrix = new double [this.nv] [this.nh];

            // For a non-square matrix, only the leading min(nh, nv) diagonal entries are set.
            int n = nh < nv ? nh : nv;

            for (int i = 0; i < n; i++)
                this.matrix [i] [i] = unity;
        }
        else // error: number of input samples is null => void matrix
            throw new IllegalArgumentException ("void matrix");
    }

    /**
     * Initialization function.
     *
     * @param nh [in] horizontal dimension of matrix
     * @param nv [in] vertical dimension of matrix
     * @param array [in] one dimensional array of data
     */
    public
    xnMatrix (
        int nh,
        int nv,
        float array []
    )
    {
        //
        // fill matrix with array of data
        //

        this.setmatrix (nh, nv, array);
    }


    /**
     * Initialization function.
     *
     * @param nh [in] horizontal dimension of matrix
     * @param nv [in] vertical dimension of matrix
     * @param array [in] one dimensional array of data
     */
    public
    xnMatrix (
        int nh,
        int nv,
        double array []
    )
    {
        //
        // fill matrix with array of data
        //

        this.setmatrix (nh, nv, array);
    }

    /**
     * Initialization function.
     *
     * @param array [in] two dimensional array of data
     */
    public
    xnMatrix (
        float array [] []
    )
    {
        //
        // fill matrix with array of data
        //

        this.setmatrix (array);
    }


    /**
     * Initialization function.
     *
     * @param array [in] two dimensional array of data
     */
    public
    xnMatrix (
        double array [] []
    )
    {
        //
        // fill matrix with array of data
        //

        this.setmatrix (array);
    }


    /**
     * Initialization function.
     *
     * @param nh [in] horizontal dimension of matrix
     * @param nv [in] vertical dimension of matrix
     * @param array [in] two dimensional array of data
     */
    public
    xnMatrix (
        int nh,
        int nv,
        float array [] []
    )
    {
        //
        // fill matrix with array of data
        //

        this.setmatrix (nh, nv, array);
    }

    /**
     * Initialization function.
     *
     * @param nh [in] horizontal dimension of matrix
     * @param nv [in] vertical dimension of matrix
     * @param array [in] two dimensional array of data
     */
    public
    xnMatrix (
        int nh,
        int nv,
        double array [] []
    )
    {
        //
        // fill matrix with array of data
        //

        this.setmatrix (nh, nv, array);
    }

    /**
     * Initialization function.
     *
     * @param sx [in] scale factor in x direction
     * @param sy [in] scale factor in y direction
     * @param angle [in] rotation angle
     * @param tx [in] translation along x direction
     * @param ty [in] translation along y direction
     * @param operation [in] value of operation to execute:
     *                       (1: rotation, -1: reverse rotation,
     *                        otherwise identity)
     */
    public
    xnMatrix (
        double sx,
        double sy,
        double angle,
        double tx,
        double ty,
        int operation
    )
    {
        double mat [] [] = new double [3] [3];
        int i, j;

        //
        // initialize matrix
        //

        for (i = 0; i < 3; i++)
            for (j = 0; j < 3; j++)
                mat [i] [j] = 0.0;

        //
        // operation to execute is rotation & translation
        //

        if (operation == 1)
        {
            //
            // rotation & translation
            //

            tx = tx;
            ty = ty;
            double theta = angle;
            sx = sx;
            sy = sy;

            //
            // matrix operation:
            //
            //     / Sx * cos(theta)       -Sy * sin(theta)        tx \
            // M = | Sx * sin(theta)        Sy * cos(theta)        ty |
            //     \          0                     0                 1 /
            //

            mat [0] [0] = sx * Math.cos (theta);
            mat [0] [1] = sy * -Math.sin (theta);
            mat [0] [2] = tx;
            mat [1] [0] = sx * Math.sin (theta);
            mat [1] [1] = sy * Math.cos (theta);
            mat [1] [2] = ty;
            mat [2] [2] = 1.0;
        }

        //
        // operation to execute is reverse rotation & translation
        //

        else if (operation == -1)
        {
            //
            // reverse rotation & translation
            //

            tx = -tx;
            ty = -ty;
            double theta = -angle;
            // A zero scale makes these infinite.
            sx = 1.0 / sx;
            sy = 1.0 / sy;

            //
            // reverse matrix operation:
            //
            //     /  cos(theta) / Sx    sin(theta) / Sx        t*x \
            // M = | -sin(theta) / Sy    cos(theta) / Sy        t*y |
            //     \           0                  0                 1 /
            //
            // with
            //
            //     t*x = -(tx * M[0][0] + ty * M[0][1])
            //     t*y = -(tx * M[1][0] + ty * M[1][1])
            //

            mat [0] [0] = sx * Math.cos (theta);
            mat [0] [1] = -sx * Math.sin (theta);
            // The translation column is computed from the entries just set, so it must follow
            // them; with tx and ty already negated this is -R^-1 * t. Example with angle 0, sx =
            // sy = 1, t = (10, -20): the column becomes (-10, 20).
            mat [0] [2] = tx * mat [0] [0] + ty * mat [0] [1];
            mat [1] [0] = sy * Math.sin (theta);
            mat [1] [1] = sy * Math.cos (theta);
            mat [1] [2] = tx * mat [1] [0] + ty * mat [1] [1];
            mat [2] [2] = 1.0;
            // Only [2][2] = 1 remains in effect; the bottom row of the homogeneous matrix stays
            // (0, 0, 1).
            mat [2] [2] = tx * mat [2] [0] + ty * mat [2] [1];
            mat [2] [2] = 1.0;
        }

        //
        // otherwise identity
        //

        else
        {
            mat [0] [0] = 1.0;
            mat [1] [1] = 1.0;
            mat [2] [2] = 1.0;
        }

        this.setmatrix (mat);
    }


    /**
     * Initialization function.
     *
     * @param sx [in] scale factor in x direction
     * @param sy [in] scale factor in y direction
     * @param sz [in] scale factor in z direction
     * @param alpha [in] rotation angle around x axis
     * @param beta [in] rotation angle around y axis
     * @param gamma [in] rotation angle around z axis
     * @param tx [in] translation along x direction
     * @param ty [in] translation along y direction
     * @param tz [in] translation along z direction
     * @param operation [in] value of operation to execute:
     *                       (1: rotation, -1: reverse rotation,
     *                        otherwise identity)
     */
    public
    xnMatrix (
        double sx,
        double sy,
        double sz,
        double alpha,
        double beta,
        double gamma,
        double tx,
        double ty,
        double tz,
        int operation
    )
    {
        double mat [] [] = new double [4] [4];
        int i, j;

        //
        // initialize matrix
        //

        for (i = 0; i < 4; i++)
            for (j = 0; j < 4; j++)
                mat [i] [j] = 0.0;

        //
        // operation to execute is rotation & translation
        //

        if (operation == 1)
        {
            //
            // rotation & translation
            //

            tx = tx;
            ty = ty;
            tz = tz;
            double alphat = alpha;
            double betat = beta;
            double gammat = gamma;
            sx = sx;
            sy = sy;
            sz = sz;

            //
            // matrix operation:
            //
            //     / Sx * cos(gammat) * cos(betat)
            //     | Sx * sin(gammat) * cos(betat)
            // M = | -Sx * sin(betat)
            //     | 0
            //
            //         Sy * ( -sin(gammat) * cos(alphat)
            //                + cos(gammat) * sin(betat) * sin(alphat) )
            //         Sy * (  cos(gammat) * cos(alphat)
            //                + sin(gammat) * sin(betat) * sin(alphat) )
            //         Sy * cos(betat) * sin(alphat)
            //         0
            //
            //         Sz * (  sin(gammat) * sin(alphat)
            //                + cos(gammat) * sin(betat) * cos(alphat) )
            //         Sz * ( -cos(gammat) * sin(alphat)
            //                + sin(gammat) * sin(betat) * cos(alphat) )
            //         Sz * cos(betat) * cos(alphat)
            //         0
            //
            //         tx
            //         ty
            //         tz
            //         1 /
            //

            mat [0] [0] = sx * Math.cos (gammat) * Math.cos (betat);
            mat [0] [1] = sy * (-Math.sin (gammat) * Math.cos (alphat)
                                + Math.cos (gammat) * Math.sin (betat)
                                  * Math.sin (alphat));
            mat [0] [2] = sz * ( Math.sin (gammat) * Math.sin (alphat)
                                + Math.cos (gammat) * Math.sin (betat)
                                  * Math.cos (alphat));
            mat [0] [3] = tx;
            mat [1] [0] = sx * Math.sin (gammat) * Math.cos (betat);
            mat [1] [1] = sy * ( Math.cos (gammat) * Math.cos (alphat)
                                + Math.sin (gammat) * Math.sin (betat)
                                  * Math.sin (alphat));
            mat [1] [2] = sz * (-Math.cos (gammat) * Math.sin (alphat)
                                + Math.sin (gammat) * Math.sin (betat)
                                  * Math.cos (alphat));
            mat [1] [3] = ty;
            mat [2] [0] = -sx * Math.sin (betat);
            mat [2] [1] = sy * Math.cos (betat) * Math.sin (alphat);
            mat [2] [2] = sz * Math.cos (betat) * Math.cos (alphat);
            mat [2] [3] = tz;
            mat [3] [3] = 1.0;
        }

        //
        // operation to execute is reverse rotation & translation
        //

        else if (operation == -1)
        {
            //
            // reverse rotation & translation
            //

            tx = -tx;
            ty = -ty;
            tz = -tz;
            double alphat = -alpha;
            double betat = -beta;
            double gammat = -gamma;
            sx = 1.0 / sx;
            sy = 1.0 / sy;
            sz = 1.0 / sz;

            //
            // reverse matrix operation (rows 0 to 2, then last column):
            //
            //     /  (cos(betat) * cos(gammat)) / Sx
            //     | -(cos(betat) * sin(gammat)) / Sx
            // M = | (sin(betat)) / Sx
            //     | t*x
            //
            //         (cos(alphat) * sin(gammat)
            //             + sin(alphat) * sin(betat) * cos(gammat)) / Sy
            //         (cos(alphat) * cos(gammat)
            //             - sin(alphat) * sin(betat) * sin(gammat)) / Sy
            //         -(sin(alphat) * cos(betat)) / Sy
            //         t*y
            //
            //         (sin(alphat) * sin(gammat)
            //             - cos(alphat) * sin(betat) * cos(gammat)) / Sz
            //         (sin(alphat) * cos(gammat)
            //             + cos(alphat) * sin(betat) * sin(gammat)) / Sz
            //         (cos(alphat) * cos(betat)) / Sz
            //         t*z
            //
            //         t*x
            //         t*y
            //         t*z
            //         1 /
            //
            // with
            //
            //     t*x = -(tx * M[0][0] + ty * M[0][1] + tz * M[0][2])
            //     t*y = -(tx * M[1][0] + ty * M[1][1] + tz * M[1][2])
            //     t*z = -(tx * M[2][0] + ty * M[2][1] + tz * M[2][2])
            //

            mat [0] [0] = sx * Math.cos (betat) * Math.cos (gammat);
            mat [0] [1] = -sx * Math.cos (betat) * Math.sin (gammat);
            mat [0] [2] = sx * Math.sin (betat);
            // The translation entry of each row must be computed after the three rotation entries
            // of that row, because it reads them.
            mat [0] [3] = tx * mat [0] [0] + ty * mat [0] [1] + tz * mat [0] [2];
            mat [1] [0] = sy * ( Math.cos (alphat) * Math.sin (gammat)
                                + Math.sin (alphat) * Math.sin (betat)
                                  * Math.cos (gammat) );
            mat [1] [1] = sy * ( Math.cos (alphat) * Math.cos (gammat)
                                - Math.sin (alphat) * Math.sin (betat)
                                  * Math.sin (gammat) );
            mat [1] [2] = -sy * Math.sin (alphat) * Math.cos (betat);
            mat [1] [3] = tx * mat [1] [0] + ty * mat [1] [1] + tz * mat [1] [2];
            mat [2] [0] = sz * ( Math.sin (alphat) * Math.sin (gammat)
                                - Math.cos (alphat) * Math.sin (betat)
                                  * Math.cos (gammat) );
            mat [2] [1] = sz * ( Math.sin (alphat) * Math.cos (gammat)
                                + Math.cos (alphat) * Math.sin (betat)
                                  * Math.sin (gammat) );
            mat [2] [2] = sz * Math.cos (alphat) * Math.cos (betat);
            mat [2] [3] = tx * mat [2] [0] + ty * mat [2] [1] + tz * mat [2] [2];
            mat [3] [3] = 1.0;
        }

        //
        // otherwise identity
        //

        else
        {
            mat [0] [0] = 1.0;
            mat [1] [1] = 1.0;
            mat [2] [2] = 1.0;
            mat [3] [3] = 1.0;
        }

        this.setmatrix (mat);
    }

    /**
     * Get horizontal size (width) of matrix.
     *
     * @return horizontal size
     */
    public int
    getnh ()
    {
        return (this.nh);
    }

    /**
     * Get vertical size (height) of matrix.
     *
     * @return vertical size
     */
    public int
    getnv ()
    {
        return (this.nv);
    }

    /**
     * Get matrix value with input position.
     *
     * @param x [in] x position
     * @param y [in] y position
     *
     * @return value at position x, y
     */
    public double
    get (
        int x,
        int y
    )
    {
        // Index order is [y][x]: x selects a column in 0..nh-1 and y a row in 0..nv-1.
        return (this.matrix [y] [x]);
    }

    /**
     * Get whole matrix.
     *
     * @return matrix
     */
    public double [] []
    getmatrix ()
    {
        // Returns the internal array itself, so changes through it alter this matrix.
        return (this.matrix);
    }

    /**
     * Get one row of matrix.
     *
     * @param row [in] value of row to extract from matrix
     *
     * @return row of matrix
     */
    public xnVector
    getrow (
        int row
    )
    {
        // The row vector has length nh; the values are copied into row 0 of the vector.
        xnVector vector = new xnVector (this.nh);

        //
        // transpose row column in vector format
        //

        for (int i = 0; i < this.nh; i++)
            vector.matrix [0] [i] = this.matrix [row] [i];

        return (vector);
    }


    /**
     * Get one column of matrix.
     *
     * @param column [in] value of column to extract from matrix
     *
     * @return column of matrix
     */
    public xnVector
    getcol (
        int column
    )
    {
        xnVector vector = new xnVector (this.nv);

        //
        // transpose row column in vector format
        //

        for (int i = 0; i < this.nv; i++)
            vector.matrix [0] [i] = this.matrix [i] [column];

        return (vector);
    }

    /**
     * Set matrix value at input position.
     *
     * @param x [in] x position
     * @param y [in] y position
     * @param value [in] value to set at position x, y
     */
    public void
    set (
        int x,
        int y,
        double value
    )
    {
        this.matrix [y] [x] = value;
    }

    /**
     * Setting horizontal size of matrix.
     *
     * @param nh [in] horizontal size of matrix
     */
    public void
    setnh (
        int nh
    )
    {
        this.nh = nh;
    }

    /**
     * Setting vertical size of matrix.
     *
     * @param nv [in] vertical size of matrix
     */
    public void
    setnv (
        int nv
    )
    {
        this.nv = nv;
    }

    /**
     * Setting one dimension array of data values.
     * The array is mapped into the matrix by rows
     * (starting at top row with left side first).
     *
     * @param array [in] one dimension of data
     */
    public void
    setmatrix (
        double array []
    )
    {
        //
        // matrix sanity check
        //

        if ((array == null) || (array.length < this.nh * this.nv))
            throw new IllegalArgumentException ("void matrix");

        if (this.nh < array.length)
            this.nh = array.length;

        if (this.nv < 1)
            this.nv = 1;

        this.matrix = new double [this.nv] [this.nh];

        //
        // fill the matrix rows (eg pixels values)
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                if (j + i * this.nh < array.length)
                    this.matrix [i] [j] = array [(j + (i * this.nh))];
    }

    /**
     * Setting two dimensions array of data values.
     * The array is mapped into the matrix by rows
     * (starting at top row with left side first).
     *
     * @param array [in] two dimensions of data
     */
    public void
    setmatrix (
        float array [] []
    )
    {
        //
        // matrix sanity check
        //

        if ((array == null) || (array [0].length < this.nh)
            || (array.length < this.nv))
            throw new IllegalArgumentException ("void matrix");

        if (this.nh < array [0].length)
            this.nh = array [0].length;

        if (this.nv < array.length)
            this.nv = array.length;

        this.matrix = new double [this.nv] [this.nh];

        //
        // fill the matrix rows (eg pixels values)
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                if ((i < array.length) && (j < array [i].length))
                    this.matrix [i] [j]
                        = array [i] [j];
    }


    /**
     * Setting two dimensions array of data values.
     * The array is mapped into the matrix by rows
     * (starting at top row with left side first).
     *
     * @param array [in] two dimensions of data
     */
    public void
    setmatrix (
        double array [] []
    )
    {
        //
        // matrix sanity check
        //

        if ((array == null) || (array [0].length < this.nh)
            || (array.length < this.nv))
            throw new IllegalArgumentException ("void matrix");

        if (this.nh < array [0].length)
            this.nh = array [0].length;

        if (this.nv < array.length)
            this.nv = array.length;

        this.matrix = new double [this.nv] [this.nh];

        //
        // fill the matrix rows (eg pixels values)
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                if ((i < array.length) && (j < array [i].length))
                    this.matrix [i] [j]
                        = array [i] [j];
    }


    /**
     * Setting one dimension array of data values.
     * The array is mapped into the matrix by rows
     * (starting at top row with left side first).
     *
     * @param nh [in] number of horizontal samples
     * @param nv [in] number of vertical samples
     *
     * @param array [in] one dimension of data
     */
    public void
    setmatrix (
        int nh,
        int nv,
        float array []
    )
    {
        //
        // matrix sanity check
        //

        if ((nh == 0) || (nv == 0) ||
            (array == null) || (array.length == 0))
            throw new IllegalArgumentException ("void matrix");

        //
        // initialize matrix
        //

        this.nh = nh;
        this.nv = nv;

        this.matrix = new double [this.nv] [this.nh];

        //
        // fill the matrix rows (eg pixels values)
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                if (j + i * nh < array.length)
                    this.matrix [i] [j] = array [j + i * nh];
    }

    /**
     * Setting one dimension array of data values.
     * The array is mapped into the matrix by rows
     * (starting at top row with left side first).
     *
     * @param nh [in] number of horizontal samples
     * @param nv [in] number of vertical samples
     *
     * @param array [in] one dimension of data
     */
    public void
    setmatrix (
        int nh,
        int nv,
        double array []
    )
    {
        //
        // matrix sanity check
        //

        if ((nh == 0) || (nv == 0) ||
            (array == null) || (array.length == 0))
            throw new IllegalArgumentException ("void matrix");

        //
        // initialize matrix
        //

        this.nh = nh;
        this.nv = nv;

        this.matrix = new double [this.nv] [this.nh];

        //
        // fill the matrix rows (eg pixels values)
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                if (j + i * nh < array.length)
                    this.matrix [i] [j] = array [j + i * nh];
    }


    /**
     * Setting two dimensions array of data values.
     * The array is mapped into the matrix by rows
     * (starting at top row with left side first).
     *
     * @param nh [in] number of horizontal samples
     * @param nv [in] number of vertical samples
     *
     * @param array [in] two dimensions of data
     */
    public void
    setmatrix (
        int nh,
        int nv,
        float array [] []
    )
    {
        //
        // matrix sanity check
        //

        if ((array == null) ||
            (array.length == 0) || (array [0].length == 0))
            throw new IllegalArgumentException ("void matrix");

        //
        // initialize matrix
        //

        this.nh = nh;
        this.nv = nv;

        this.matrix = new double [this.nv] [this.nh];

        //
        // fill the matrix rows (eg pixels values)
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                if ((i < array.length) && (j < array [i].length))
                    this.matrix [i] [j]
                        = array [i] [j];
    }


    /**
     * Setting two dimensions array of data values.
     * The array is mapped into the matrix by rows
     * (starting at top row with left side first).
     *
     * @param nh [in] number of horizontal samples
     * @param nv [in] number of vertical samples
     *
     * @param array [in] two dimensions of data
     */
    public void
    setmatrix (
        int nh,
        int nv,
        double array [] []
    )
    {
        //
        // matrix sanity check
        //

        if ((array == null) ||
            (array.length == 0) || (array [0].length == 0))
            throw new IllegalArgumentException ("void matrix");

        //
        // initialize matrix
        //

        this.nh = nh;
        this.nv = nv;

        this.matrix = new double [this.nv] [this.nh];

        //
        // fill the matrix rows (eg pixels values)
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                if ((i < array.length) && (j < array [i].length))
                    this.matrix [i] [j]
                        = array [i] [j];
    }

    /**
     * Returns the matrix as a string.
     *
     * @return string
     */
    public String
    toString ()
    {
        String str = "";
        for (int i = 0; i < this.nv; i++)
        {
            for (int j = 0; j < this.nh; j++)
                str += this.matrix [i] [j] + ", ";
            // Removes the trailing ", " of each row; the final substring drops the last newline.
            str = str.substring (0, str.length () - 2) + "\n";
        }

        return (str.substring (0, str.length () - 1));
    }


    /**
     * Returns the matrix as a string.
     *
     * @param format [in] format of floating point values
     *
     * @return string
     */
    public String
    toString (
        String format
    )
    {
        String str = "";
        for (int i = 0; i < this.nv; i++)
        {
            for (int j = 0; j < this.nh; j++)
                str += xFormat.sprintf (
                    format, new xParam ().put (this.matrix [i] [j])
                );
            str = str + "\n";
        }

        return (str.substring (0, str.length () - 1));
    }

    /**
     * Returns the bigger of the two dimensions of the matrix.
     *
     * @return bigger dimension
     */
    public int
    bigLength ()
    {
        // Uses the real array lengths, not nh and nv.
        if (this.matrix [0].length > this.matrix.length)
            return (this.matrix [0].length);
        else
            return (this.matrix.length);
    }


    /**
     * Returns the smaller of the two dimensions of the matrix.
     *
     * @return smaller dimension
     */
    public int
    smallLength ()
    {
        if (this.matrix [0].length < this.matrix.length)
            return (this.matrix [0].length);
        else
            return (this.matrix.length);
    }

    /**
     * Returns a clone of this matrix.
     *
     * @return clone
     */
    public Object
    clone ()
    {
        // Goes through setmatrix(nh, nv, double[][]), which allocates a new array and copies the
        // values into it.
        return (new xnMatrix (this.nh, this.nv, this.matrix));
    }

    /**
     * Extract a part of the matrix delimited by
     * a start column, a start row, an end column
     * and an end row.
     *
     * @param startColumn [in] start column of subset to extract
     * @param endColumn [in] end column of subset to extract
     * @param startRow [in] start row of subset to extract
     * @param endRow [in] end row of subset to extract
     *
     * @return matrix subset
     */
    public xnMatrix
    subset (
        int startColumn,
        int endColumn,
        int startRow,
        int endRow
    )
    {
        int nh, nv;
        int i, j;
        double matrix [] [] = this.getmatrix ();

        //
        // build subset
        //

        nh = endColumn - startColumn + 1;
        nv = endRow - startRow + 1;

        // Bounds are inclusive at both ends. Example columns 1..3 gives nh = 3.
        double sub [] [] = new double [nv] [nh];

        //
        // extract subset
        //

        for (i = startRow; i <= endRow; i++)
            for (j = startColumn; j <= endColumn; j++)
                sub [i - startRow] [j - startColumn] = matrix [i] [j];

        //
        // return subset
        //

        return (new xnMatrix (nh, nv, sub));
    }

    /**
     * Extract a part of the x axis of the matrix
     * delimited by a start column and an end column
     * of all the rows of the matrix.
     *
     * @param startColumn [in] start column of subset to extract
     * @param endColumn [in] end column of subset to extract
     *
     * @return matrix subset
     */
    public xnMatrix
    subsetRow (
        int startColumn,
        int endColumn
    )
    {
        int nh, nv;
        int i, j;
        double matrix [] [] = this.getmatrix ();

        //
        // build subset
        //

        nh = endColumn - startColumn + 1;
        nv = this.nv;

        double sub [] [] = new double [nv] [nh];

        //
        // extract subset
        //

        for (i = 0; i < this.nv; i++)
            for (j = startColumn; j <= endColumn; j++)
                sub [i] [j - startColumn] = matrix [i] [j];

        //
        // return subset
        //

        return (new xnMatrix (nh, nv, sub));
    }


    /**
     * Extract a part of the y axis of the matrix
     * delimited by a start row and an end row
     * of all the columns of the matrix.
     *
     * @param startRow [in] start row of subset to extract
     * @param endRow [in] end row of subset to extract
     *
     * @return matrix subset
     */
    public xnMatrix
    subsetCol (
        int startRow,
        int endRow
    )
    {
        int nh, nv;
        int i, j;
        double matrix [] [] = this.getmatrix ();

        //
        // build subset
        //

        nh = this.nh;
        nv = endRow - startRow + 1;

        double sub [] [] = new double [nv] [nh];

        //
        // extract subset
        //

        for (i = startRow; i <= endRow; i++)
            for (j = 0; j < this.nh; j++)
                sub [i - startRow] [j] = matrix [i] [j];

        //
        // return subset
        //

        return (new xnMatrix (nh, nv, sub));
    }

    /**
     * Equality test of two matrices.
     *
     * @param op [in] second operand
     *
     * @return boolean (true: if equal; false: if not equal)
     */
    public boolean equals (
        xnMatrix op
    )
    {
        boolean b = true;

        /* pre-conditions */

        if ((this.nh != op.nh) || (this.nv != op.nv))
            return (false);

        /* compare matrices of this and op */
        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)

                /* are samples different ? */
                if (this.matrix [i] [j] != op.matrix [i] [j])
                    return (false);

        return (b);
    }


    /**
     * Negation of matrix.
     *
     * @return negated matrix
     */
    public xnMatrix
    neg ()
    {
        //
        // allocation and initialization of data
        //

        xnMatrix result = new xnMatrix (this.nh, this.nv);

        //
        // negation operation
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                result.matrix [i] [j] = -this.matrix [i] [j];

        return (result);
    }


    /**
     * Addition of matrices.
     *
     * @param matrices [in] matrix to add
     *
     * @return added matrices
     */
    public xnMatrix
    add (
        xnMatrix matrices
    )
    {
        //
        // matrix sanity check
        //

        if ((matrices == null)
            || (this.nh == 0) || (this.nv == 0)
            || (this.nh != matrices.nh) || (this.nv != matrices.nv))
            throw new IllegalArgumentException ("illegal matrix dimensions");

        //
        // allocation and initialization of data
        //

        xnMatrix result = (xnMatrix) this.clone ();

        //
        // addition operation
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                result.matrix [i] [j] += matrices.matrix [i] [j];

        return (result);
    }


    /**
     * Soustraction of matrices.
     *
     * @param matrices [in] matrix to substract
     *
     * @return substracted matrices
     */
    public xnMatrix
    sub (
        xnMatrix matrices
    )
    {
        //
        // matrix sanity check
        //

        if ((matrices == null)
            || (this.nh == 0) || (this.nv == 0)
            || (this.nh != matrices.nh) || (this.nv != matrices.nv))
            throw new IllegalArgumentException ("illegal matrix dimensions");

        //
        // allocation and initialization of data
        //

        xnMatrix result = (xnMatrix) this.clone ();

        //
        // soustraction operation
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                result.matrix [i] [j] -= matrices.matrix [i] [j];

        return (result);
    }


    /**
     * Element by element multiplication of matrix.
     * In addition to normal matrix elementwise multiplication:
     * If second operand is only a vector with either nh = 1 or nv = 1,
     * the vector is multiplied with each column or row of the matrix,
     * respectively.
     *
     * @param op [in] second operand
     *
     * @return result of operation
     */
    public xnMatrix
    emul (
        xnMatrix op
    )
    {
        //
        // matrix sanity check
        //

        if ((op == null)
            || (this.nh == 0) || (this.nv == 0)
            || !(((this.nh == op.nh) && (this.nv == op.nv))
                 || (op.nh == 1) || (op.nv == 1)) )
            throw new IllegalArgumentException ("illegal matrix dimensions");

        //
        // allocation and initialization of data
        //

        xnMatrix result = (xnMatrix) this.clone ();

        //
        // multiplication operation
        //

        if ((this.nh != op.nh || this.nv != op.nv) && op.nh == 1)
        {
            for (int i = 0; i < this.nv; i++)
                for (int j = 0; j < this.nh; j++)
                    result.matrix [i] [j] *= op.matrix [i] [0];
        }
        else if ((this.nh != op.nh || this.nv != op.nv) && op.nv == 1)
        {
            for (int i = 0; i < this.nv; i++)
                for (int j = 0; j < this.nh; j++)
                    result.matrix [i] [j] *= op.matrix [0] [j];
        }
        else
        {
            for (int i = 0; i < this.nv; i++)
                for (int j = 0; j < this.nh; j++)
                    result.matrix [i] [j] *= op.matrix [i] [j];
        }

        return (result);
    }


    /**
     * Element by element division of matrix.
     * In addition to normal matrix elementwise division:
     * If second operand is only a vector with either nh = 1 or nv = 1,
     * each column or row of the matrix is divided by the vector,
     * respectively.
     *
     * @param op [in] second operand
     *
     * @return result of operation
     */
    public xnMatrix
    ediv (
        xnMatrix op
    )
    {
        //
        // matrix sanity check
        //

        if ((op == null)
            || (this.nh == 0) || (this.nv == 0)
            || !(((this.nh == op.nh) && (this.nv == op.nv))
                 || (op.nh == 1) || (op.nv == 1)) )
            throw new IllegalArgumentException ("illegal matrix dimensions");

        //
        // allocation and initialization of data
        //

        xnMatrix result = (xnMatrix) this.clone ();

        //
        // division operation
        //

        if ((this.nh != op.nh || this.nv != op.nv) && op.nh == 1)
        {
            for (int i = 0; i < this.nv; i++)
                for (int j = 0; j < this.nh; j++)
                    result.matrix [i] [j] /= op.matrix [i] [0];
        }
        else if ((this.nh != op.nh || this.nv != op.nv) && op.nv == 1)
        {
            for (int i = 0; i < this.nv; i++)
                for (int j = 0; j < this.nh; j++)
                    result.matrix [i] [j] /= op.matrix [0] [j];
        }
        else
        {
            for (int i = 0; i < this.nv; i++)
                for (int j = 0; j < this.nh; j++)
                    result.matrix [i] [j] /= op.matrix [i] [j];
        }

        return (result);
    }

    /**
     * Multiplication of matrix with a real value.
     *
     * @param value [in] value to multiply matrix
     *
     * @return result of operation
     */
    public xnMatrix
    mul (
        double value
    )
    {
        //
        // allocation and initialization of data
        //

        xnMatrix result = new xnMatrix (this.nh, this.nv);

        //
        // multiplication operation
        //

        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                result.matrix [i] [j] = value * this.matrix [i] [j];

        return (result);
    }

    /**
     * Normalize matrix each row by the sum of the row values.
     *
     * @return result of operation
     */
    public xnMatrix
    normSumRow ()
    {
        //
        // allocation and initialization of data
        //

        xnMatrix result = new xnMatrix (this.nh, this.nv);

        //
        // normalization operation
        //

        for (int i = 0; i < this.nv; i++)
        {
            double norm = 0.0;
            for (int j = 0; j < this.nh; j++)
                norm += this.matrix [i] [j];

            // A row summing to zero gives infinite or NaN results; no check is made.
            for (int j = 0; j < this.nh; j++)
                result.matrix [i] [j] = this.matrix [i] [j]
                    / norm;
        }

        return (result);
    }

    /**
     * Normalize matrix each column by the sum of the column values.
     *
     * @return result of operation
     */
    public xnMatrix
    normSumCol ()
    {
        //
        // allocation and initialization of data
        //

        xnMatrix result = new xnMatrix (this.nh, this.nv);

        //
        // normalization operation
        //

        for (int j = 0; j < this.nh; j++)
        {
            double norm = 0.0;
            for (int i = 0; i < this.nv; i++)
                norm += this.matrix [i] [j];

            for (int i = 0; i < this.nv; i++)
                result.matrix [i] [j] = this.matrix [i] [j]
                    / norm;
        }

        return (result);
    }


    /**
     * Multiplication of matrix with vector.
     * The length of the vector must equal the horizontal size
     * of the matrix; the result has the vertical size of the matrix.
     *
     * @param array [in] 1 dimensional vector
     *
     * @return result of operation
     */
    public xnVector
    mul (
        xnVector array
    )
    {
        int mat_h = this.nh;
        int mat_v = this.nv;
        int vec_h = array.length ();

        //
        // matrix sanity check
        //

        if (mat_h != vec_h)
            throw new IllegalArgumentException ("illegal matrix dimensions");

        //
        // allocation and initialization of data
        //

        xnVector result = new xnVector (mat_v);

        //
        // multiplication operation
        //

        if (array.nv > 1)
        {
            for (int j = 0; j < mat_v; j++)
            {
                double sum = 0.0;
                for (int i = 0; i < vec_h; i++)
                    sum += this.matrix [j] [i] * array.matrix [i] [0];
                result.matrix [0] [j] = sum;
            }
        }
        else
        {
            for (int j = 0; j < mat_v; j++)
            {
                double sum = 0.0;
                for (int i = 0; i < vec_h; i++)
                    sum += this.matrix [j] [i] * array.matrix [0] [i];
                result.matrix [0] [j] = sum;
            }
        }

        return (result);
    }


    /**
     * Multiplication of matrices.
     * The dimension rules of the product should be:
     *
     *     ( mat1_h mat1_v ) * ( mat2_h mat2_v ) = ( mat2_h mat1_v )
     *
     * with mat1_h == mat2_v.
     *
     * @param matrices [in] matrix to multiply
     *
     * @return result of operation
     */
    public xnMatrix
    mul (
        xnMatrix matrices
    )
    {
        int mat1_h = this.nh;
        int mat1_v = this.nv;
        int mat2_h = matrices.nh;
        int mat2_v = matrices.nv;

        //
        // matrix sanity check
        //

        if (mat1_h != mat2_v)
            throw new IllegalArgumentException ("illegal matrix dimensions");

        //
        // allocation and initialization of data
        //

        xnMatrix result = new xnMatrix (mat2_h, mat1_v);

        //
        // multiplication operation
        //

        for (int j = 0; j < mat1_v; j++)
            for (int i = 0; i < mat2_h; i++)
            {
                double sum = 0.0;
                for (int h = 0; h < mat1_h; h++)
                    sum += this.matrix [j] [h] * matrices.matrix [h] [i];

                result.matrix [j] [i] = sum;
            }

        return (result);
    }

    /**
     * Transpose of matrix.
     *
     * @return transpose of this matrix
     */
    public xnMatrix
    trn ()
    {
        //
        // allocation and initialization of data
        //

        xnMatrix result = new xnMatrix (this.nv, this.nh);

        //
        // transpose matrix data
        //

        for (int j = 0; j < this.nv; j++)
            for (int i = 0; i < this.nh; i++)
                result.matrix [i] [j] = this.matrix [j] [i];

        return (result);
    }

    /**
     * Determinante of square matrix.
     *
     * @return determinant of this matrix (double)
     */
    public double
    det ()
    {
        //
        // pre-condition
        //

        if (this.nh != this.nv)
            throw new IllegalArgumentException ("illegal matrix dimensions ("
                                                +this.nh+", "+this.nv+")");

        double det = 0.0;
        int sign = 1;

        //
        // if it is a one by one matrix, simply return
        // the single value
        //

        if ((this.nh == 1) && (this.nv == 1))
            return this.get (0, 0);

        //
        // compute determinant by recursion
        //

        for (int row = 0; row < this.nv; row++)
        {
            // Laplace expansion along the first column: getSubmatrix drops column 0 and this row,
            // and get(0, row) reads the row's entry in column 0. The cost grows as n!, so this
            // suits only small matrices.
            xnMatrix submatrix = getSubmatrix (this, row);
            det += sign * this.get (0, row) * submatrix.det ();
            // Cofactor signs alternate +, -, +, ... down the expansion column.
            sign *= -1;
        }

        return det;
    }

    /*
     * Returns the given submatrix.
     */
    private static xnMatrix
    getSubmatrix (
        xnMatrix matrix,
        int row
    )
    {
        xnMatrix result;
        int nh = matrix.getnh ();
        int nv = matrix.getnv ();

        // Minor without column 0 and without the given row: rows above it are copied straight,
        // rows below are shifted up one.
        result = new xnMatrix (nh - 1, nv - 1);
        for (int y = 0; y < row; y++)
            for (int x = 0; x < nh - 1; x++)
                result.set (x, y, matrix.get (x + 1, y));

        // From the given row on, source row y + 1 is read, so that row is skipped.
        for (int y = row; y < nv - 1; y++)
            for (int x = 0; x < nh - 1; x++)
                result.set (x, y, matrix.get (x + 1, y + 1));

        return result;
    }

    /**
     * Inverse of square matrix.
     * Works in place on a copy of this matrix.
     *
     * @return inverse of this matrix
     */
    public xnMatrix
    inv ()
    {
        //
        // pre-condition
        //

        if (this.nh != this.nv)
            throw new IllegalArgumentException ("illegal matrix dimensions ("
                                                +this.nh+", "+this.nv+")");

        //
        // allocation and initialization of data
        //

        xnMatrix result = new xnMatrix (this.nh, this.nv);

        // Scratch values used only while the row and column permutations are undone.
        int residuali, residualk;
        double hold;

        // n equals nh here, since the square check above has already passed.
        int n = this.nh < this.nv ? this.nh : this.nv;

        // The elimination works in place, so the input is first copied into result and this matrix
        // is left unchanged.
        for (int i = 0; i < this.nv; i++)
            for (int j = 0; j < this.nh; j++)
                result.matrix [i] [j] = this.matrix [i] [j];

        // Zero means "column not yet used as pivot"; nonzero holds pivot row + 1.
        int index_one [] = new int [n];	// need to remember locations of ones
        int index_two [] = new int [n];

        for (int k = 0; k < n; k++)
        {
            // find a pivot column in row k

            int i = k;

            int j = 0;
            // A column qualifies as pivot only if it has not been used before (index_one[j] == 0)
            // and its entry in row k has magnitude of at least MAXERR; the first such column from
            // the left is taken, so no partial pivoting by magnitude is done.
            for (; (j < this.nh) &&
                   (  (index_one [j] != 0) ||
                    (Math.abs (result.matrix [i] [j]) < MAXERR ) ); j++ );

            // The scan runs to nh but the failure test compares against n; for a square matrix
            // these are equal, so running off the end of row k means no unused column holds an
            // entry of magnitude at least MAXERR, and the matrix is rejected as not invertible.
            if (j == n)
                throw new IllegalArgumentException ("matrix is not invertable");

            // Stored as k + 1 so that 0 can mean "column not yet used"; the later loop subtracts 1
            // to recover the pivot row of each column.
            index_one [j] = k + 1;
            // index_two maps pivot row k to its chosen column; both tables are needed to undo the
            // permutation once elimination is finished.
            index_two [k] = j;

            /* invert pivot element */

            result.matrix [i] [j] = 1.0 / result.matrix [i] [j];

            /* compute elements of each row */

            for (int q = 0; q < this.nh; q++)
                if (q != j)
                    result.matrix [i] [q] = -result.matrix [i] [q] * result.matrix [i] [j];

            // This update must run after the pivot row has been scaled and before the pivot column
            // is scaled, because it reads both the new row values and the old column values.
            for (int p = 0; p < this.nv; p++)
                for (int q = 0; q < this.nh; q++)
                    if (q != j && p != i )
                        result.matrix [p] [q] = result.matrix [p] [q] +
                            result.matrix [i] [q] * result.matrix [p] [j];

            /* compute elements of pivot else where*/

            for (int p = 0; p < this.nv; p++)
                if (p != i)
                    result.matrix [p] [j] = result.matrix [p] [j] * result.matrix [i] [j];
        }

        // interchange rows

        for (int k = 0; k < this.nh; k++)
            index_one [k]--;

        for (int k = 0; k < this.nv; k++)
        {
            // Rows are permuted back until index_one is the identity; the table entries are
            // swapped with the rows, so each swap settles position k for good.
            if (index_one [k] != k)
            {
                int j = k + 1;
                while (index_one [j] != k)
                    j++;

                // swap row k and row index_one [k]

                for (int i = 0; i < this.nh; i++)
                {
                    hold = result.matrix [k] [i];

                    result.matrix [k] [i] = result.matrix [index_one [k]] [i];

                    result.matrix [index_one [k]] [i] = hold;
                }

                residuali = index_one [k];

                index_one [k] = index_one [j];

                index_one [j] = residuali;
            }
        }

        // interchange columns

        for (int i = 0; i < this.nh; i++)
        {
            // Columns are restored in the same way with index_two, after the rows; the two
            // permutations together undo the choice of pivot positions.
            if (index_two [i] != i)
            {
                int j = i + 1;

                while (index_two [j] != i)
                    j++;

                /* swap column i and column index_two [i] */

                for (int k = 0; k < this.nv; k++)
                {
                    hold = result.matrix [k] [i];
                    result.matrix [k] [i] = result.matrix [k] [index_two [i]];
                    result.matrix [k] [index_two [i]] = hold;
                }

                residualk = index_two [i];

                index_two [i] = index_two [j];

                index_two [j] = residualk;
            }
        }

        return (result);
    }


    //-------------------------------------------------------------------
    // STATIC METHODS
    //-------------------------------------------------------------------

    /**
     * Calculate 2D or 3D matrix of calculation operations,
     * the dimension being derived from the operation values.
     *
     * @param string [in] calculation operations to execute
     *
     * @return calculated matrix
     */
    public static xnMatrix
    calcMatOp (
        String string,
        double center [],
        boolean reverse,
        boolean verbose
    )
    {
        return (xnMatrix.calcMatOp (string, -1, center, reverse, verbose));
    }


    /**
     * Calculate 2D or 3D matrix of calculation operations.
     *
     * @param string [in] calculation operations to execute
     *
     * @return calculated matrix
     */
    public static xnMatrix
    calcMatOp (
        String string,
        int dim,
        double center [],
        boolean reverse,
        boolean verbose
    )
    {
        if (verbose)
            System.out.println ("Operations string: \"" + string + "\"");

        /* count the operations */

        double pcenter [] = { 0.0, 0.0, 0.0 };
        char tstr = 't';
        char rstr = 'r';
        char sstr = 's';
        String str = "";

        for (int i = 0; i < string.length (); i++)
            if (string.charAt (i) == tstr
                || string.charAt (i) == rstr
                || string.charAt (i) == sstr
                || string.charAt (i) == 'p')
                str = str + string.charAt (i);

        /* fill matrix of operations and their values */

        int n = str.length () + (center != null ? 1 : 0);
        char ops [] = new char [n];
        double values [] [] = new double [n] [];

        int i, j;

        /* dim given ? */

        boolean notDimGiven = false;

        // A non-positive dim means "derive it": the longest value list of any operation decides,
        // and the result is then clamped to 2 or 3.
        if (dim <= 0)
        {
            notDimGiven = true;
            dim = 0;
        }

        /* add initial center point */

        j = 0;
        if (center != null)
        {
            // The caller's center array is stored directly; it is replaced by a new padded array
            // in the loop below, so the caller's array is not written to.
            values [j] = center;
            ops [j++] = 'p';
        }

        for (i = 0; i < string.length (); i++)
            if (string.charAt (i) == tstr
                || string.charAt (i) == rstr
                || string.charAt (i) == sstr
                || string.charAt (i) == 'p')
            {
                ops [j] = string.charAt (i);

                // The values of an operation are the characters up to the next operation letter; i
                // then skips past them so they are not scanned again.
                str = string.substring (i + 1);
                int k = 0;
                while (k < str.length ()
                       && str.charAt (k) != tstr
                       && str.charAt (k) != rstr
                       && str.charAt (k) != sstr
                       && str.charAt (k) != 'p')
                    k++;
                i += k;

                str = str.substring (0, k).trim ();
                // A leading character that is not a digit, '-' or '.' is dropped, which lets a
                // separator such as a comma follow the letter. An operation letter with no values
                // leaves str empty, and charAt(0) then throws.
                if (! Character.isDigit (str.charAt (0))
                    && str.charAt (0) != '-'
                    && str.charAt (0) != '.')
                    str = str.substring (1).trim ();
                values [j] = xInputArgs.parseNvariables (str);
                if (notDimGiven)
                    dim = values [j].length > dim ? values [j].length : dim;
                j++;
            }
        if (dim < 2)
            dim = 2;
        if (dim > 3)
            dim = 3;

        for (i = 0; i < n; i++)
        {
            // Every value list is padded with zeros or cut to exactly dim entries, so the matrix
            // builders below can index [0] to [dim-1] without bounds checks.
            double tmp [] = new double [dim];
            int k = dim < values [i].length ? dim : values [i].length;
            System.arraycopy (values [i], 0, tmp, 0, k);
            values [i] = tmp;
        }

        if (verbose)
        {
            if (n > 0)
                System.out.println ();
            for (i = 0; i < n; i++)
            {
                switch (ops [i])
                {
                    case 't':
                        System.out.print ("translate: ");
                        break;
                    case 'r':
                        System.out.print ("rotate:    ");
                        break;
                    case 's':
                        System.out.print ("scale:     ");
                        break;
                    case 'p':
                        System.out.print ("center:     ");
                        break;
                }
                for (int k = 0; k < values [i].length; k++)
                    System.out.print ("  " + values [i] [k]);
                System.out.println ();
            }
            if (n > 0)
                System.out.println ();
        }

        /*
         * TRANSFORMATION
         */

        /* matrice identity */

        int iRev = reverse ? -1 : 1;
        // The homogeneous identity is (dim+1)x(dim+1): 3x3 for 2D and 4x4 for 3D, so that
        // translation can be expressed as a product.
        xnMatrix trans = new xnMatrix (dim + 1, dim + 1, 1.0);

        /* first op is applied to org. then the other */

        for (i = 0; i < n; i++)
            switch (ops [reverse ? n - 1 - i : i])
            {
                case 't':

                    if (dim == 2)
                    {
                        /* translation */
                        trans =
                            trans.
                            mul (
                                new xnMatrix (
                                    1.0, 1.0,
                                    0.0,
                                    values [reverse ? n - 1 - i : i] [0],
                                    values [reverse ? n - 1 - i : i] [1],
                                    iRev)
                            );
                    }
                    else
                    {
                        /* translation */
                        trans =
                            trans.
                            mul (
                                new xnMatrix (
                                    1.0, 1.0, 1.0, 0.0, 0.0, 0.0,
                                    values [reverse ? n - 1 - i : i] [0],
                                    values [reverse ? n - 1 - i : i] [1],
                                    values [reverse ? n - 1 - i : i] [2],
                                    iRev)
                            );
                    }
                    break;

                case 'r':

                    if (dim == 2)
                    {
                        /* rotation */
                        trans =
                            trans.
                            mul (
                                new xnMatrix (
                                    1.0, 1.0,
                                    values [reverse ? n - 1 - i : i] [0]
                                    * Math.PI / 180.0,
                                    0.0, 0.0,
                                    iRev)
                            );
                    }
                    else
                    {
                        /* rotation */
                        trans =
                            trans.
                            mul (
                                new xnMatrix (
                                    1.0, 1.0, 1.0,
                                    values [reverse ? n - 1 - i : i] [0]
                                    * Math.PI / 180.0,
                                    values [reverse ? n - 1 - i : i] [1]
                                    * Math.PI / 180.0,
                                    values [reverse ? n - 1 - i : i] [2]
                                    * Math.PI / 180.0,
                                    0.0, 0.0, 0.0,
                                    iRev)
                            );
                    }
                    break;

                case 's':

                    if (dim == 2)
                    {
                        /* scale */
                        trans =
                            trans.
                            mul (
                                new xnMatrix (
                                    1.0 / values [reverse ? n - 1 - i : i] [0],
                                    1.0 / values [reverse ? n - 1 - i : i] [1],
                                    0.0, 0.0, 0.0,
                                    iRev)
                            );
                    }
                    else
                    {
                        /* scale */
                        trans =
                            trans.
                            mul (
                                new xnMatrix (
                                    1.0 / values [reverse ? n - 1 - i : i] [0],
                                    1.0 / values [reverse ? n - 1 - i : i] [1],
                                    1.0 / values [reverse ? n - 1 - i : i] [2],
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    iRev)
                            );
                    }
                    break;

                case 'p':

                    if (dim == 2)
                    {
                        /* set center */
                        trans =
                            trans.
                            mul (
                                new xnMatrix (1.0, 1.0,
                                              0.0,
                                              values [reverse ? n - 1 - i : i] [0]
                                              - pcenter [0],
                                              values [reverse ? n - 1 - i : i] [1]
                                              - pcenter [1],
                                              1)
                            );
                    }
                    else
                    {
                        /* set center */
                        trans =
                            trans.
                            mul (
                                new xnMatrix (1.0, 1.0, 1.0,
                                              0.0, 0.0, 0.0,
                                              values [reverse ? n - 1 - i : i] [0]
                                              - pcenter [0],
                                              values [reverse ? n - 1 - i : i] [1]
                                              - pcenter [1],
                                              values [reverse ? n - 1 - i : i] [2]
                                              - pcenter [2],
                                              1)
                            );
                    }
                    // pcenter holds the most recent center; the final step below measures its
                    // shift against it.
                    for (int k = 0; k < values [reverse ? n - 1 - i : i].length;
                         k++)
                        pcenter [k] = values [reverse ? n - 1 - i : i] [k];
                    break;
            }

        /* if a center point was given, move to this new center */

        if (center != null)
        {
            if (dim == 2)
            {
                trans =
                    trans.
                    mul (new xnMatrix (1.0, 1.0,
                                       0.0,
                                       center [0] - pcenter [0],
                                       center [1] - pcenter [1],
                                       1));
            }
            else
            {
                trans =
                    trans.
                    mul (new xnMatrix (1.0, 1.0, 1.0,
                                       0.0, 0.0, 0.0,
                                       center [0] - pcenter [0],
                                       center [1] - pcenter [1],
                                       center [2] - pcenter [2],
                                       1));
            }
        }
        else
        {
            if (dim == 2)
            {
                trans =
                    trans.
                    mul (new xnMatrix (1.0, 1.0,
                                       0.0, -pcenter [0], -pcenter [1],
                                       1));
            }
            else
            {
                trans =
                    trans.
                    mul (new xnMatrix (
                             1.0, 1.0, 1.0,
                             0.0, 0.0, 0.0,
                             -pcenter [0], -pcenter [1], -pcenter [2],
                             1));
            }
        }

        return (trans);
    }

}
