package xjava.wavelets;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xjava.array.xArr2D;

/**
* Separable 2D discrete wavelet transform with zero padding ("zpd"): each
* row, then each column, is convolved in full with the analysis filter and
* every second sample (the odd ones) is kept, so a band has
* floor((n+L-1)/2) samples per axis for n samples and filter length L.  The
* inverse upsamples, convolves with the synthesis filters and keeps the
* central part; decomposition followed by reconstruction gives the input back.
*
* <p>A decomposition is an <code>xArr2D[levels][4]</code>, level 0 the finest,
* each level {A, H, V, D}: approximation (low-pass in x and y), H (low-pass
* in x, high-pass in y), V (high-pass in x, low-pass in y) and D (high-pass in
* both).  sidwt2 reads A of the coarsest level only.
*
* <p>Wavelet names (lower case): <code>haar</code>; <code>dbN</code>
* Daubechies with N vanishing moments (2N taps); <code>symN</code> symlets;
* <code>dauL</code>, <code>dsymL</code> the same named by their length L = 2N;
* <code>coifN</code> coiflets of order N = 1..5 (6N taps), and
* <code>coif6 ... coif30</code> the same named by length; <code>dmey</code>;
* <code>biorNr.Nd</code>; <code>biohaar2</code>, <code>biohaar4</code>;
* <code>ucla1 ... ucla4</code>; <code>lazy</code>; <code>fbi</code>;
* <code>modbicoif</code>.  All filters but the coiflets (a table) are computed:
* <ul>
* <li>Daubechies and symlets by spectral factorisation of the max-flat
*   half-band polynomial P = cos^2N(w/2) Q_N(sin^2(w/2)), Q_N(y) = sum_k
*   C(N-1+k,k) y^k, with the roots in high precision; dbN takes the zeros
*   inside the unit circle (minimum phase), symN the choice whose phase is
*   closest to linear (least squares over 0..pi).
* <li>biorNr.Nd: Cohen-Daubechies-Feauveau spline pairs: synthesis low-pass
*   ((1+z)/2)^Nr, analysis low-pass ((1+z)/2)^Nd Q_l, l = (Nr+Nd)/2.
* <li>biohaarN: the 2/6 (N = 2) and 2/10 (N = 4) pairs, Haar analysis low-pass
*   with the synthesis low-pass of bior1.3 resp. bior1.5 (roles swapped).
* <li>ucla1..4: the symmetric 9/7, 13/11, 6/10 and 5/3 pairs (analysis/
*   synthesis lengths) of the UCLA filter evaluation, which split the factors
*   of P_4, P_6, P_4 and P_2 between analysis and synthesis; fbi is the 9/7
*   pair of the fingerprint standard (= ucla1).
* <li>modbicoif: the 13/7 pair of a 4-point interpolating prediction and a
*   4-point update (biorthogonal coiflet type).
* <li>lazy: the polyphase split (even samples, odd samples).
* <li>dmey: 62 taps of the Meyer scaling filter (nu(x) = x^4 (35 - 84x +
*   70x^2 - 20x^3)) as analysis low-pass and its exact dual as synthesis,
*   so that it reconstructs exactly.
* </ul>
* An unknown name throws an IllegalArgumentException.
*/
public
class xWavelets2D
{
   public static PrintStream ps = System.out;  // stream for textual output (none is written at present)

   private static final MathContext MC = new MathContext(60);
   private static final double SQ2 = Math.sqrt(2);

   // coiflets of order 1..5: 6N taps, 2N vanishing moments of the wavelet and 2N-1 of the
   // scaling function (about tap 2N); synthesis low-pass.  Solved (Gauss-Newton, polished in
   // 60 digits) from orthonormality, sum sqrt 2 and these moments, taking the solution most
   // concentrated about tap 2N (coif1 = sqrt2/32 (1-s, 5+s, 14+2s, 14-2s, 1-s, -3+s), s = sqrt 7)
   private static final double[][] COIF = {
      {-0.07273261951252645, 0.33789766245748176, 0.8525720202116004, 0.3848648468648577,
       -0.07273261951252645, -0.015655728135791993},
      {0.01638733646320364, -0.04146493678687178, -0.0673725547237256, 0.38611006682276283,
       0.8127236354494135, 0.41700518442323903, -0.07648859907828076, -0.059434418646431085,
       0.02368017194684777, 0.005611434819368834, -0.001823208870911032, -0.000720549445520347},
      {-0.0037935128643808015, 0.0077825964256727454, 0.023452696142077165, -0.06577191128146936,
       -0.06112339000297254, 0.4051769024091182, 0.7937772226260872, 0.42848347637737,
       -0.07179982161915484, -0.08230192710629981, 0.03455502757329773, 0.015880544863669452,
       -0.009007976136730624, -0.002574517688136797, 0.0011175187708306303, 0.0004662169598204029,
       -7.0983302506379e-05, -3.4599773197272774e-05},
      {0.000892313902537003, -0.0016294924252267858, -0.00734616793626805, 0.016068947131575025,
       0.026682304669604834, -0.08126671024919373, -0.05607731960356926, 0.41530842700068227,
       0.7822389344242826, 0.43438603311435653, -0.06662747236681715, -0.09622042453595264,
       0.03933442260558915, 0.025082253337949608, -0.015211728187697211, -0.0056582838001308835,
       0.003751434697146086, 0.0012665610789256603, -0.0005890202246332164, -0.0002599743371222568,
       6.233885431278718e-05, 3.1229861599195265e-05, -3.2596479400307506e-06, -1.7849909144933466e-06},
      {-0.000212081862067494, 0.0003585777411617577, 0.0021782943778456947, -0.004159312627578639,
       -0.010131584846900275, 0.023408322118927783, 0.028169744270532353, -0.09192158806008609,
       -0.05204667025355476, 0.42157126673075435, 0.7742936228603274, 0.4379823066591633,
       -0.06203775157498195, -0.10556315130733723, 0.041287530472117834, 0.03267479946705735,
       -0.019758391600965465, -0.009159507338676163, 0.006761520220620417, 0.0024315754425382886,
       -0.0016616273039298788, -0.0006375589261258812, 0.00030185794166824473, 0.00014035632812373243,
       -4.12198619242655e-05, -2.1270221672515614e-05, 3.7007277113394796e-06, 2.0612203985788783e-06,
       -1.6237995172048335e-07, -9.604010112767892e-08}
   };

   private double[] lod, hid, lor, hir;    // analysis and synthesis low- and high-pass, one even length
   private int numDec = 0;
   private xArr2D[][] decoms;

   /**
    * @param  name  wavelet name (see above)
    */
   public xWavelets2D(String name)
   {
      // Group 2 is the number and group 4 the one digit after a dot: "bior3.5" gives f "bior", n
      // 3, n2 5. "bior3.11" does not match and throws.
      Matcher m = Pattern.compile("([a-z]+)(\\d*)(\\.(\\d))?").matcher(name);
      if (!m.matches()) throw new IllegalArgumentException("Unknown wavelet " + name);
      String f = m.group(1);
      // No digits give n 0, which the tests below use to accept names such as "haar" and "dmey".
      int n = (m.group(2).length() > 0) ? Integer.parseInt(m.group(2)) : 0;
      int n2 = (m.group(4) != null) ? Integer.parseInt(m.group(4)) : 0;
      double[] h = null;            // orthogonal: synthesis low-pass
      double[][] ab = null;         // biorthogonal: {analysis, synthesis} low-pass
      if (f.equals("haar") && n == 0) h = daub(1, false);
      else if (f.equals("db") && n > 0) h = daub(n, false);
      else if (f.equals("dau") && n > 0 && n % 2 == 0) h = daub(n/2, false);
      else if (f.equals("sym") && n > 0) h = daub(n, true);
      else if (f.equals("dsym") && n > 0 && n % 2 == 0) h = daub(n/2, true);
      else if (f.equals("coif") && n > 0 && ((n <= 5) || ((n % 6 == 0) && (n <= 30)))) h = COIF[((n % 6 == 0) ? n/6 : n) - 1];
      else if (f.equals("dmey") && n == 0) ab = meyer();
      else if (f.equals("bior") && n > 0 && n2 > 0 && (n + n2) % 2 == 0) ab = split((n + n2)/2, n2, -1);
      else if (f.equals("biohaar") && (n == 2 || n == 4)) {
         // biohaar2 is split(2, 3): analysis ((1+z)/2)^3 Q_2, synthesis (1+z)/2, the bior1.3 pair.
         // biohaar4 gives the bior1.5 pair.
         ab = split(n/2 + 1, n + 1, -1);
         ab = new double[][]{ab[1], ab[0]};
      }
      else if (f.equals("ucla") && n >= 1 && n <= 4) ab = new double[][][]{
            split(4, 4, 2), split(6, 6, 5), split(4, 3, 1), split(2, 2, -1)}[n - 1];
      else if (f.equals("fbi") && n == 0) ab = split(4, 4, 2);
      else if (f.equals("lazy") && n == 0) ab = new double[][]{{1}, {1}};
      else if (f.equals("modbicoif") && n == 0) ab = new double[][]{
            {-1, 0, 18, -16, -63, 144, 348, 144, -63, -16, 18, 0, -1}, {-1, 0, 9, 16, 9, 0, -1}};
      else throw new IllegalArgumentException("Unknown wavelet " + name);
      // An orthogonal bank analyses with the time-reversed synthesis low-pass.
      if (h != null) {
         double[] r = new double[h.length];
         for (int i=0; i<h.length; i++) r[i] = h[h.length - 1 - i];
         ab = new double[][]{r, h};
      }
      // bank fixes length, alignment and scale, so only the shape of ab matters and integer taps
      // are fine.
      bank(ab[0], ab[1]);
   }

   /**
    * @param  mode  extension mode, only "zpd" (zero padding)
    */
   public void setWavMethod(String mode)
   {
      // Zero padding is the only extension that down and up implement, so any other mode throws
      // and nothing is stored.
      if (!mode.equals("zpd")) throw new IllegalArgumentException("Unknown extension mode " + mode);
   }

   /**
    * @param  n  number of levels that sidwt2 reconstructs
    */
   public void setNumDec(int n)
   {
      // sidwt2 reads A from level n-1, so n must lie between 1 and the number of levels held.
      numDec = n;
   }

   /**
    * Decomposition of an image; the bands are kept (getWavDecoms).
    * @param  img     image
    * @param  levels  number of levels
    */
   public void sdwt2(xArr2D img, int levels)
   {
      // Level k+1 decomposes A of level k, and rows (along x) are filtered before columns. levels
      // 0 leaves no bands.
      decoms = new xArr2D[levels][];
      xArr2D a = img;
      for (int k=0; k<levels; k++) {
         xArr2D lo = down(a, lod, true), hi = down(a, hid, true);
         decoms[k] = new xArr2D[]{down(lo, lod, false), down(lo, hid, false), down(hi, lod, false), down(hi, hid, false)};
         a = decoms[k][0];
      }
      numDec = levels;
   }

   /**
    * @return  the bands, [level][{A, H, V, D}], level 0 the finest
    */
   public xArr2D[][] getWavDecoms()
   {
      // This is the array itself, so changing it changes what sidwt2 reconstructs.
      return decoms;
   }

   /**
    * @param  d  bands as getWavDecoms gives them (A needed at the coarsest level only)
    */
   public void setWavDecoms(xArr2D[][] d)
   {
      decoms = d;
   }

   /**
    * Reconstruction of numDec levels of the bands.  Each level is cut to the size of
    * the detail bands of the next finer level; the finest gives 2n-L+2 samples per axis.
    * @return  image
    */
   public xArr2D sidwt2()
   {
      int L = lor.length;
      // Only the coarsest A is read; finer A are rebuilt.
      xArr2D a = decoms[numDec - 1][0];
      for (int k=numDec-1; k>=0; k--) {
         xArr2D[] d = decoms[k];
         // Using the sizes of the next finer detail bands keeps every step size-exact. At the
         // finest level, n 5 and L 4 give 8: the size of an 8-sample input, or one more than a
         // 7-sample input.
         int tx = (k > 0) ? decoms[k - 1][1].mx : 2*d[1].mx - L + 2;
         int ty = (k > 0) ? decoms[k - 1][1].my : 2*d[1].my - L + 2;
         // Columns are synthesised first, then rows, the reverse of sdwt2. add sums into its first
         // argument.
         xArr2D lo = add(up(a, lor, ty, false), up(d[1], hir, ty, false));
         xArr2D hi = add(up(d[2], lor, ty, false), up(d[3], hir, ty, false));
         a = add(up(lo, lor, tx, true), up(hi, hir, tx, true));
      }
      return a;
   }

   /**
    * Crops the bands to the part that belongs to a w x h image, ceil(w/2^(k+1)) x
    * ceil(h/2^(k+1)) at level k, dropping the filter overhang on both sides.
    * @param  w, h  image size
    * @param  d     bands, replaced by the cropped ones
    */
   public static void keepRelevant(int w, int h, xArr2D[][] d)
   {
      for (int k=0; k<d.length; k++) {
         // Halving rounds up at each level: 9 gives 5, then 3.
         w = (w + 1)/2;
         h = (h + 1)/2;
         for (int b=0; b<d[k].length; b++) {
            xArr2D s = d[k][b];
            double[] c = new double[w*h];
            // The crop is centred: for image size 8 and L 8 the band has 7 samples and w is 4, so
            // the crop starts at 1. A band must be at least w x h.
            int ox = (s.mx - w)/2, oy = (s.my - h)/2;
            for (int y=0; y<h; y++) System.arraycopy(s.dat, ox + (oy + y)*s.mx, c, y*w, w);
            d[k][b] = new xArr2D(w, h, c);
         }
      }
   }

   /**
    * Presentation image of cropped bands (keepRelevant): the coarsest approximation at
    * the top left, the details of level k right of (H), below (V) and right below (D) the
    * coarser ones, each band clipped to its place.  The approximation is scaled from its
    * range to 0..maxA, the details by magnitude from 0 to their maximum to 0..maxD.
    * @param  w, h      image size
    * @param  d         cropped bands
    * @param  maxA      maximum value of the approximation
    * @param  maxD      maximum value of the details
    * @param  sqrt      square root of the scaled values (perceptive improvement)
    * @param  dashSize  length of the dashes of the lines between the bands (0: none)
    * @param  invert    inverted view (maximum - value)
    * @return w x h image, row-major
    */
   public static double[] waveImage(int w, int h, xArr2D[][] d, double maxA, double maxD,
                                    boolean sqrt, int dashSize, boolean invert)
   {
      double[] img = new double[w*h];
      // px, py bound the part still to fill; each level shrinks it to the top-left rx x ry cell.
      int px = w, py = h;
      for (int k=0; k<d.length; k++) {
         int rx = d[k][1].mx, ry = d[k][1].my;
         // V and D are assumed to have the size of H; place clips each band to its rectangle.
         place(img, w, d[k][1], rx, 0, px - rx, ry, maxD, false, sqrt, invert);
         place(img, w, d[k][2], 0, ry, rx, py - ry, maxD, false, sqrt, invert);
         place(img, w, d[k][3], rx, ry, px - rx, py - ry, maxD, false, sqrt, invert);
         // Only the coarsest A is drawn, into the top-left cell, after its details.
         if (k == d.length - 1) place(img, w, d[k][0], 0, 0, rx, ry, maxA, true, sqrt, invert);
         if (dashSize > 0) {
            double v = invert ? 0 : Math.max(maxA, maxD);
            // Dashes and gaps are both dashSize long. The rx < px and ry < py tests keep the lines
            // inside the part.
            for (int y=0; y<py; y++) if ((y/dashSize) % 2 == 0 && rx < px) img[rx + y*w] = v;
            for (int x=0; x<px; x++) if ((x/dashSize) % 2 == 0 && ry < py) img[x + ry*w] = v;
         }
         px = rx;
         py = ry;
      }
      return img;
   }

   /**
    * Reconstructible image of bands and its inverse.  Given the bands of sdwt2, it
    * returns {{image}}: level by level from the coarsest, the coarser part (at the
    * coarsest level A) at the top left, H right of it, V below and D right below, each
    * band at the top left of its cell, the rest 0, with one-pixel lines of value border
    * across the whole part between them.  Given {{image}}, it finds these lines and
    * returns the bands ([level][{A, H, V, D}], A at the coarsest level only), or null if
    * there are no such lines.
    * @param  d         bands, or {{image}}
    * @param  border    value of the delimiting lines
    * @param  sqrtNorm  each coefficient c stored as sign(c) sqrt(|c|) (and back)
    * @param  b         not evaluated
    * @return {{image}}, or the bands, or null
    */
   public static xArr2D[][] waveImage(xArr2D[][] d, double border, boolean sqrtNorm, boolean b)
   {
      // A single 1 x 1 array is read as an image to split; anything else is taken as bands.
      if (d.length == 1 && d[0].length == 1) return bands(d[0][0], border, sqrtNorm);
      int K = d.length;
      xArr2D img = new xArr2D(d[K-1][0].mx, d[K-1][0].my, new double[d[K-1][0].dat.length]);
      copy(d[K-1][0], img, 0, 0, sqrtNorm);
      for (int k=K-1; k>=0; k--) {
         int cw = img.mx, ch = img.my, n = d[k][1].mx, m = d[k][1].my;
         // The part built so far, one border line, then the detail band: A and H of 5 x 5 give 11
         // x 11, and details of 9 x 9 then give 21 x 21.
         xArr2D o = new xArr2D(cw + 1 + n, ch + 1 + m, new double[(cw + 1 + n)*(ch + 1 + m)]);
         // This part is already transformed, so it is copied as it is.
         copy(img, o, 0, 0, false);
         copy(d[k][1], o, cw + 1, 0, sqrtNorm);
         copy(d[k][2], o, 0, ch + 1, sqrtNorm);
         copy(d[k][3], o, cw + 1, ch + 1, sqrtNorm);
         for (int y=0; y<o.my; y++) o.dat[cw + y*o.mx] = border;
         for (int x=0; x<o.mx; x++) o.dat[x + ch*o.mx] = border;
         img = o;
      }
      return new xArr2D[][]{{img}};
   }

   // bands of a reconstructible image: at each level the leftmost column (topmost row) of
   // border values right of (below) the middle; the coarsest level has equal halves
   private static xArr2D[][] bands(xArr2D img, double border, boolean sqrtNorm)
   {
      ArrayList<xArr2D[]> lev = new ArrayList<xArr2D[]>();
      int w = img.mx, h = img.my;
      while (true) {
         int c = -1, r = -1;
         // This takes the first all-border column at or right of the middle. Stopping before w-1
         // leaves at least one column for the bands.
         for (int x=w/2; x<w-1 && c<0; x++) {
            c = x;
            for (int y=0; y<h; y++) if (img.dat[x + y*img.mx] != border) { c = -1; break; }
         }
         for (int y=h/2; y<h-1 && r<0; y++) {
            r = y;
            for (int x=0; x<w; x++) if (img.dat[x + y*img.mx] != border) { r = -1; break; }
         }
         if (c < 0 || r < 0) return null;
         // At the coarsest level A and H have equal widths, so c == n marks it: w 11 gives c 5 and
         // n 5.
         int n = w - 1 - c, m = h - 1 - r;
         boolean last = (c == n);
         // Both axes must agree on which level is the coarsest.
         if (last != (r == m)) return null;
         // Levels are found outermost first, so index 0 is the finest, as in sdwt2. V and D take
         // the size of H, and A is null except at the coarsest level.
         lev.add(new xArr2D[]{last ? cut(img, 0, 0, n, m, sqrtNorm) : null, cut(img, c + 1, 0, n, m, sqrtNorm),
                              cut(img, 0, r + 1, n, m, sqrtNorm), cut(img, c + 1, r + 1, n, m, sqrtNorm)});
         if (last) return lev.toArray(new xArr2D[0][]);
         w = c;
         h = r;
      }
   }

   private static xArr2D cut(xArr2D img, int x0, int y0, int n, int m, boolean sqrtNorm)
   {
      double[] c = new double[n*m];
      for (int y=0; y<m; y++) for (int x=0; x<n; x++) {
         double v = img.dat[x0 + x + (y0 + y)*img.mx];
         // v*|v| undoes the sign(c) sqrt(|c|) stored by copy.
         c[x + y*n] = sqrtNorm ? v*Math.abs(v) : v;
      }
      return new xArr2D(n, m, c);
   }

   private static void copy(xArr2D s, xArr2D t, int x0, int y0, boolean sqrtNorm)
   {
      for (int y=0; y<s.my; y++) for (int x=0; x<s.mx; x++) {
         double v = s.dat[x + y*s.mx];
         t.dat[x0 + x + (y0 + y)*t.mx] = sqrtNorm ? Math.signum(v)*Math.sqrt(Math.abs(v)) : v;
      }
   }

   // scaled band into the rectangle x0, y0, w x h of img (row length iw)
   private static void place(double[] img, int iw, xArr2D s, int x0, int y0, int w, int h,
                             double max, boolean approx, boolean sqrt, boolean invert)
   {
      // Details are ranked by magnitude from 0 upward; A is ranked from its own minimum to its
      // maximum.
      double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
      for (double v : s.dat) {
         if (!approx) v = Math.abs(v);
         lo = Math.min(lo, v);
         hi = Math.max(hi, v);
      }
      if (!approx) lo = 0;
      // A constant or empty band gets scale 0 and maps to 0, or to max when inverted.
      double sc = (hi > lo) ? 1/(hi - lo) : 0;
      for (int y=0; y<Math.min(h, s.my); y++) for (int x=0; x<Math.min(w, s.mx); x++) {
         double v = s.dat[x + y*s.mx];
         v = ((approx ? v : Math.abs(v)) - lo)*sc;
         // The square root is taken after scaling to 0..1, so the value stays in 0..1.
         if (sqrt) v = Math.sqrt(v);
         img[x0 + x + (y0 + y)*iw] = invert ? max*(1 - v) : max*v;
      }
   }

   // analysis along x or y: odd samples of the full convolution with f
   private static xArr2D down(xArr2D a, double[] f, boolean alongX)
   {
      // The full convolution has n+L-1 samples and the odd ones are kept: n 8 and L 4 give k 5
      // (indices 1, 3, 5, 7, 9).
      int L = f.length, n = alongX ? a.mx : a.my, k = (n + L - 1)/2;
      xArr2D r = alongX ? new xArr2D(k, a.my, new double[k*a.my]) : new xArr2D(a.mx, k, new double[a.mx*k]);
      // sa and sr step along the filtered axis, oa and or between lines, so one loop serves both x
      // and y.
      int m = alongX ? a.my : a.mx, sa = alongX ? 1 : a.mx, oa = alongX ? a.mx : 1, sr = alongX ? 1 : r.mx, or = alongX ? r.mx : 1;
      for (int o=0; o<m; o++) for (int j=0; j<k; j++) {
         double s = 0;
         // The limits keep i inside the input and 2j+1-i inside the filter; samples outside count
         // as 0.
         for (int i=Math.max(0, 2*j + 2 - L); i<=Math.min(n - 1, 2*j + 1); i++) s += a.dat[o*oa + i*sa]*f[2*j + 1 - i];
         r.dat[o*or + j*sr] = s;
      }
      return r;
   }

   // synthesis along x or y: samples L-2 .. L-3+t of the upsampled a convolved with g
   private static xArr2D up(xArr2D a, double[] g, int t, boolean alongX)
   {
      int L = g.length, n = alongX ? a.mx : a.my;
      xArr2D r = alongX ? new xArr2D(t, a.my, new double[t*a.my]) : new xArr2D(a.mx, t, new double[a.mx*t]);
      int m = alongX ? a.my : a.mx, sa = alongX ? 1 : a.mx, oa = alongX ? a.mx : 1, sr = alongX ? 1 : r.mx, or = alongX ? r.mx : 1;
      for (int o=0; o<m; o++) for (int j=0; j<t; j++) {
         double s = 0;
         // The upsampled input holds a[i] at position 2i, and output j is convolution index j+L-2.
         // i from j/2 keeps the g index at most L-1.
         for (int i=j/2; i<=Math.min(n - 1, (j + L - 2)/2); i++) s += a.dat[o*oa + i*sa]*g[j + L - 2 - 2*i];
         r.dat[o*or + j*sr] = s;
      }
      return r;
   }

   /**
    * This adds b into a in place and returns a; both must have the same size.
    */
   private static xArr2D add(xArr2D a, xArr2D b)
   {
      for (int i=0; i<a.dat.length; i++) a.dat[i] += b.dat[i];
      return a;
   }

   // filter bank from an analysis and a synthesis low-pass whose product is half-band about
   // their centres: both put into one even length L so that the product is centred at L-1
   // (odd lengths: synthesis centred at L/2-1, analysis at L/2), scaled to equal sums with
   // product 1 at L-1; high-pass filters by modulation
   private void bank(double[] a, double[] s)
   {
      int L = Math.max(a.length, s.length);
      // An odd maximum length is raised to the next even one.
      if (L % 2 == 1) L++;
      lod = new double[L];
      lor = new double[L];
      // For a 9/7 pair in L 10, the analysis is centred at 5 and the synthesis at 4, so their
      // product is centred at 9 = L-1.
      int oa = (a.length % 2 == 0) ? (L - a.length)/2 : L/2 - (a.length - 1)/2;
      int os = (s.length % 2 == 0) ? (L - s.length)/2 : L/2 - 1 - (s.length - 1)/2;
      System.arraycopy(a, 0, lod, oa, a.length);
      System.arraycopy(s, 0, lor, os, s.length);
      double sa = 0, ss = 0, pc = 0;
      for (int i=0; i<L; i++) {
         sa += lod[i];
         ss += lor[i];
         pc += lod[i]*lor[L - 1 - i];
      }
      // This solves al sa = be ss and al be pc = 1. For Haar, sa = ss = sqrt 2 and pc = 1 give al
      // = be = 1.
      double al = Math.sqrt(ss/(sa*pc)), be = 1/(al*pc);
      hid = new double[L];
      hir = new double[L];
      for (int i=0; i<L; i++) {
         lod[i] *= al;
         lor[i] *= be;
      }
      for (int i=0; i<L; i++) {
         // Haar gives hid (-0.7071, 0.7071) and hir (0.7071, -0.7071).
         hid[i] = (i % 2 == 0) ? -lor[i] : lor[i];
         hir[i] = (i % 2 == 0) ? lod[i] : -lod[i];
      }
   }

   // CDF-type pair of P_l: analysis ((1+z)/2)^na and the root groups of Q_l set in mask,
   // synthesis ((1+z)/2)^(2l-na) and the others (mask -1: all of Q_l to the analysis)
   private static double[][] split(int l, int na, int mask)
   {
      double[][] r = new double[2][];
      double[][] q = {{1}, {1}};
      if (mask < 0) {
         q[0] = new double[l];
         // The coefficients are C(l-1+k, k): Q_2 = 1 + 2y, Q_3 = 1 + 3y + 6y^2.
         for (int k=0; k<l; k++) q[0][k] = binom(l - 1 + k, k).doubleValue();
      } else {
         BigDecimal[][] g = halfbandRoots(l);
         for (int i=0; i<g.length; i++) {
            double re = g[i][0].doubleValue(), im = g[i][1].doubleValue();
            // The factors in y are monic, so the product lacks Q_l's leading coefficient; bank
            // restores the scale.
            double[] p = (im == 0) ? new double[]{-re, 1} : new double[]{re*re + im*im, -2*re, 1};
            int t = ((mask >> i) & 1) == 1 ? 0 : 1;
            q[t] = conv(q[t], p);
         }
      }
      for (int t=0; t<2; t++) {
         // sum_k q_k y^k with y = (2 - z - 1/z)/4
         double[] s = {q[t][q[t].length - 1]};
         for (int k=q[t].length-2; k>=0; k--) {
            s = conv(s, new double[]{-0.25, 0.5, -0.25});
            s[s.length/2] += q[t][k];
         }
         int nb = (t == 0) ? na : 2*l - na;
         // For bior1.3 the analysis grows from 3 to 6 taps and the synthesis becomes (0.5, 0.5).
         for (int i=0; i<nb; i++) s = conv(s, new double[]{0.5, 0.5});
         r[t] = s;
      }
      return r;
   }

   private static double[] conv(double[] a, double[] b)
   {
      double[] c = new double[a.length + b.length - 1];
      for (int i=0; i<a.length; i++) for (int j=0; j<b.length; j++) c[i + j] += a[i]*b[j];
      return c;
   }

   private static BigInteger binom(int n, int k)
   {
      BigInteger r = BigInteger.ONE;
      // After step i, r = C(n-k+i, i), an integer, so multiplying before dividing keeps every
      // division exact.
      for (int i=1; i<=k; i++) r = r.multiply(BigInteger.valueOf(n - k + i)).divide(BigInteger.valueOf(i));
      return r;
   }

   // orthogonal low-pass of N vanishing moments (2N taps, sum sqrt 2): Daubechies (zeros
   // inside the unit circle) or symlet (least-asymmetric choice of zeros)
   private static double[] daub(int N, boolean sym)
   {
      // N 1 gives no groups (Q_1 = 1), leaving only (1+z): Haar.
      BigDecimal[][] y = halfbandRoots(N);
      int ng = y.length;
      // zero z of each root group inside the unit circle: z + 1/z = 2 - 4y
      BigDecimal[][] z = new BigDecimal[ng][];
      for (int i=0; i<ng; i++) {
         BigDecimal[] b = {BigDecimal.valueOf(2).subtract(y[i][0].multiply(BigDecimal.valueOf(4))), y[i][1].multiply(BigDecimal.valueOf(-4))};
         double br = b[0].doubleValue(), bi = b[1].doubleValue();
         // z = b/2 - sqrt(b^2/4 - 1)
         double dr = br*br/4 - bi*bi/4 - 1, di = br*bi/2, mod = Math.hypot(dr, di);
         // This is the principal square root of dr + i di.
         double sr = Math.sqrt((mod + dr)/2), si = Math.copySign(Math.sqrt((mod - dr)/2), di);
         double zr = br/2 - sr, zi = bi/2 - si;
         // The two zeros multiply to 1, so when one lies outside the unit circle the other lies
         // inside.
         if (zr*zr + zi*zi > 1) {
            zr = br/2 + sr;
            zi = bi/2 + si;
         }
         BigDecimal[] c = {new BigDecimal(zr), new BigDecimal(zi)};
         // The double start has about 16 digits, and Newton roughly doubles them per step, so 6
         // steps reach the 60 digits of MC.
         for (int it=0; it<6; it++) {    // Newton on z^2 - b z + 1
            BigDecimal[] fz = add(sub(mul(c, c), mul(b, c)), new BigDecimal[]{BigDecimal.ONE, BigDecimal.ZERO});
            c = sub(c, div(fz, sub(add(c, c), b)));
         }
         // Q_N has positive coefficients, so a real root y is negative, b exceeds 2 and both zeros
         // are real.
         if (y[i][1].signum() == 0) c[1] = BigDecimal.ZERO;
         z[i] = c;
      }
      boolean[] out = new boolean[ng];
      if (sym && ng > 1) {
         // phases of the factors (e^iw - zero) on a grid, minus their fit by a + b w
         int G = 64;
         double[][] d = new double[ng][G];
         double[] v = new double[G];
         for (int i=0; i<ng; i++) {
            double zr = z[i][0].doubleValue(), zi = z[i][1].doubleValue(), q = zr*zr + zi*zi;
            // A real group has zeros z and 1/z; a complex one also has their conjugates.
            double[][] roots = (zi == 0) ? new double[][]{{zr, 0}, {zr/q, 0}} :
               new double[][]{{zr, zi}, {zr, -zi}, {zr/q, zi/q}, {zr/q, -zi/q}};
            int half = roots.length/2;     // first half inside, second half outside
            for (int j=0; j<roots.length; j++) {
               double prev = 0;
               for (int k=0; k<G; k++) {
                  double w = Math.PI*(k + 0.5)/G;
                  double a = Math.atan2(Math.sin(w) - roots[j][1], Math.cos(w) - roots[j][0]);
                  // Unwrapping adds the multiple of 2 pi that brings a within pi of the previous
                  // sample.
                  if (k > 0) a += 2*Math.PI*Math.rint((prev - a)/(2*Math.PI));
                  prev = a;
                  if (j < half) {
                     // v holds the phase of the all-inside (Daubechies) choice, and d[i] the
                     // change when group i moves outside.
                     v[k] += a;
                     d[i][k] -= a;
                  } else d[i][k] += a;
               }
            }
         }
         // Detrending is linear, so the residual of any choice is the detrended v plus the
         // detrended d of the flipped groups.
         detrend(v);
         for (int i=0; i<ng; i++) detrend(d[i]);
         // Gray code over the choices of groups 1.., group 0 inside
         double best = dot(v, v);
         boolean[] cur = new boolean[ng];
         for (int s=1; s<(1 << (ng - 1)); s++) {
            // Each step flips one group at a cost of G operations. Group 0 stays inside because
            // flipping every group mirrors the filter, which negates the residual and keeps its
            // norm.
            int i = Integer.numberOfTrailingZeros(s) + 1;
            cur[i] = !cur[i];
            for (int k=0; k<G; k++) v[k] += cur[i] ? d[i][k] : -d[i][k];
            double e = dot(v, v);
            // A new choice must win by a relative 1e-12, so near-ties keep the earlier one, the
            // all-inside choice first.
            if (e < best*(1 - 1e-12)) {
               best = e;
               out = cur.clone();
            }
         }
      }
      // (1+z)^N times the chosen factors (z - zero), in high precision
      BigDecimal[][] p = {{BigDecimal.ONE, BigDecimal.ZERO}};
      // pmul with c = -1 multiplies by (z + 1).
      for (int i=0; i<N; i++) p = pmul(p, new BigDecimal[]{BigDecimal.ONE.negate(), BigDecimal.ZERO});
      for (int i=0; i<ng; i++) {
         BigDecimal[] c = out[i] ? div(new BigDecimal[]{BigDecimal.ONE, BigDecimal.ZERO}, z[i]) : z[i];
         p = pmul(p, c);
         // Each complex zero also brings its conjugate, so the coefficients stay real.
         if (c[1].signum() != 0) p = pmul(p, new BigDecimal[]{c[0], c[1].negate()});
      }
      double[] h = new double[p.length];
      double sum = 0;
      // Reversing puts the highest power first; scaling to sum sqrt 2 turns N 1 into (0.7071,
      // 0.7071).
      for (int i=0; i<p.length; i++) sum += h[p.length - 1 - i] = p[i][0].doubleValue();
      for (int i=0; i<h.length; i++) h[i] *= SQ2/sum;
      return h;
   }

   private static void detrend(double[] v)
   {
      int G = v.length;
      double sw = 0, sv = 0, sww = 0, swv = 0;
      for (int k=0; k<G; k++) {
         sw += k;
         sv += v[k];
         sww += (double)k*k;
         swv += k*v[k];
      }
      // This is the least-squares line a + b k over the grid index k.
      double b = (G*swv - sw*sv)/(G*sww - sw*sw), a = (sv - b*sw)/G;
      for (int k=0; k<G; k++) v[k] -= a + b*k;
   }

   private static double dot(double[] a, double[] b)
   {
      double s = 0;
      for (int i=0; i<a.length; i++) s += a[i]*b[i];
      return s;
   }

   // p(z) (z - c), coefficients from z^0
   private static BigDecimal[][] pmul(BigDecimal[][] p, BigDecimal[] c)
   {
      BigDecimal[][] r = new BigDecimal[p.length + 1][];
      r[p.length] = p[p.length - 1];
      r[0] = mul(new BigDecimal[]{c[0].negate(), c[1].negate()}, p[0]);
      for (int i=1; i<p.length; i++) r[i] = sub(p[i - 1], mul(c, p[i]));
      return r;
   }

   // roots of Q_l(y) = sum_{k<l} C(l-1+k,k) y^k in 60 digits, one per real root and one
   // (imaginary part > 0) per complex pair: real ones first, then by modulus
   private static BigDecimal[][] halfbandRoots(int l)
   {
      int n = l - 1;
      // C(2n, n) is the leading coefficient of Q_l; dividing by it makes the polynomial monic. l 1
      // gives n 0 and no roots.
      BigDecimal lead = new BigDecimal(binom(2*n, n));
      BigDecimal[] a = new BigDecimal[n];         // monic
      double[] ad = new double[n];
      for (int k=0; k<n; k++) {
         a[k] = new BigDecimal(binom(n + k, k)).divide(lead, MC);
         ad[k] = a[k].doubleValue();
      }
      // Durand-Kerner in double
      double[] re = new double[n], im = new double[n];
      for (int i=0; i<n; i++) {
         // The start points lie on radius 0.5, turned by 0.4 so that none is real and none has a
         // conjugate among them.
         re[i] = 0.5*Math.cos(2*Math.PI*i/n + 0.4);
         im[i] = 0.5*Math.sin(2*Math.PI*i/n + 0.4);
      }
      for (int it=0; it<1000; it++) {
         double dmax = 0;
         for (int i=0; i<n; i++) {
            // pr = 1 is the implicit leading coefficient.
            double pr = 1, pi = 0;          // Horner
            for (int k=n-1; k>=0; k--) {
               double t = pr*re[i] - pi*im[i] + ad[k];
               pi = pr*im[i] + pi*re[i];
               pr = t;
            }
            double qr = 1, qi = 0;
            for (int j=0; j<n; j++) if (j != i) {
               double dr = re[i] - re[j], di = im[i] - im[j], t = qr*dr - qi*di;
               qi = qr*di + qi*dr;
               qr = t;
            }
            double q = qr*qr + qi*qi, cr = (pr*qr + pi*qi)/q, ci = (pi*qr - pr*qi)/q;
            re[i] -= cr;
            im[i] -= ci;
            dmax = Math.max(dmax, Math.hypot(cr, ci));
         }
         if (dmax < 1e-14) break;
      }
      // Weierstrass steps in high precision
      BigDecimal[][] r = new BigDecimal[n][];
      for (int i=0; i<n; i++) r[i] = new BigDecimal[]{new BigDecimal(re[i]), new BigDecimal(im[i])};
      // The threshold is far below the 60 digits, leaving room for rounding; an imaginary part
      // under it counts as real.
      BigDecimal eps = new BigDecimal("1e-45");
      for (int it=0; it<40; it++) {
         BigDecimal dmax = BigDecimal.ZERO;
         for (int i=0; i<n; i++) {
            BigDecimal[] p = {BigDecimal.ONE, BigDecimal.ZERO};
            for (int k=n-1; k>=0; k--) p = add(mul(p, r[i]), new BigDecimal[]{a[k], BigDecimal.ZERO});
            BigDecimal[] q = {BigDecimal.ONE, BigDecimal.ZERO};
            for (int j=0; j<n; j++) if (j != i) q = mul(q, sub(r[i], r[j]));
            BigDecimal[] c = div(p, q);
            r[i] = sub(r[i], c);
            dmax = dmax.max(c[0].abs()).max(c[1].abs());
         }
         if (dmax.compareTo(eps) < 0) break;
      }
      ArrayList<BigDecimal[]> g = new ArrayList<BigDecimal[]>();
      for (int i=0; i<n; i++) {
         if (r[i][1].abs().compareTo(eps) < 0) g.add(new BigDecimal[]{r[i][0], BigDecimal.ZERO});
         else if (r[i][1].signum() > 0) g.add(r[i]);
      }
      BigDecimal[][] s = g.toArray(new BigDecimal[0][]);
      // Real roots come first, then by modulus; split's mask bits follow this order.
      Arrays.sort(s, (u, v) -> (u[1].signum() != v[1].signum()) ? u[1].signum() - v[1].signum() :
                               Double.compare(Math.hypot(u[0].doubleValue(), u[1].doubleValue()), Math.hypot(v[0].doubleValue(), v[1].doubleValue())));
      return s;
   }

   /**
    * Complex numbers are {re, im}, with every operation rounded to MC.
    */
   private static BigDecimal[] add(BigDecimal[] a, BigDecimal[] b)
   {
      return new BigDecimal[]{a[0].add(b[0], MC), a[1].add(b[1], MC)};
   }

   private static BigDecimal[] sub(BigDecimal[] a, BigDecimal[] b)
   {
      return new BigDecimal[]{a[0].subtract(b[0], MC), a[1].subtract(b[1], MC)};
   }

   private static BigDecimal[] mul(BigDecimal[] a, BigDecimal[] b)
   {
      return new BigDecimal[]{a[0].multiply(b[0], MC).subtract(a[1].multiply(b[1], MC), MC),
                              a[0].multiply(b[1], MC).add(a[1].multiply(b[0], MC), MC)};
   }

   private static BigDecimal[] div(BigDecimal[] a, BigDecimal[] b)
   {
      BigDecimal q = b[0].multiply(b[0], MC).add(b[1].multiply(b[1], MC), MC);
      return new BigDecimal[]{a[0].multiply(b[0], MC).add(a[1].multiply(b[1], MC), MC).divide(q, MC),
                              a[1].multiply(b[0], MC).subtract(a[0].multiply(b[1], MC), MC).divide(q, MC)};
   }

   // {analysis, synthesis}: 62 taps of the Meyer scaling filter and its dual of the same
   // length (symmetric, product half-band)
   private static double[][] meyer()
   {
      // Simpson's rule needs M to be even.
      int L = 62, M = 6000;
      // c = 30.5 makes the taps symmetric about the middle.
      double c = (L - 1)/2.0;
      double[] h = new double[L];
      for (int i=0; i<L; i++) {
         double s = 0;
         for (int k=0; k<=M; k++) {             // Simpson over 0..pi
            double w = Math.PI*k/M, H = 1;
            // Here x runs from 0 at 2 pi/3 to 0.5 at pi, where H = cos(pi/4); H would reach 0 at 4
            // pi/3.
            if (w > 2*Math.PI/3) {
               double x = 3*w/(2*Math.PI) - 1;
               H = Math.cos(Math.PI/2*x*x*x*x*(35 - 84*x + 70*x*x - 20*x*x*x));
            }
            s += ((k == 0 || k == M) ? 1 : (k % 2 == 1) ? 4 : 2)*H*Math.cos(w*(i - c));
         }
         // pi/(3M) is a third of the Simpson step, so h[i] = (sqrt 2/pi) times the integral of
         // H(w) cos(w(i-c)) over 0..pi.
         h[i] = SQ2/Math.PI*s*Math.PI/(3*M);
      }
      // dual g = g reversed: sum_i h[L-1+2k-i] g[i] = (k == 0), k = 0..L/2-1
      int n = L/2;
      double[][] A = new double[n][n + 1];
      for (int k=0; k<n; k++) {
         for (int j=0; j<n; j++) {
            // i1 is the h index multiplying g[j], and i2 the one multiplying its mirror g[L-1-j];
            // indices of L or more count as 0.
            int i1 = L - 1 + 2*k - j, i2 = 2*k + j;
            A[k][j] = ((i1 < L) ? h[i1] : 0) + ((i2 < L) ? h[i2] : 0);
         }
         A[k][n] = (k == 0) ? 1 : 0;
      }
      for (int p=0; p<n; p++) {                 // Gauss-Jordan with partial pivoting
         int mx = p;
         for (int i=p+1; i<n; i++) if (Math.abs(A[i][p]) > Math.abs(A[mx][p])) mx = i;
         double[] t = A[p]; A[p] = A[mx]; A[mx] = t;
         for (int i=0; i<n; i++) if (i != p) {
            double f = A[i][p]/A[p][p];
            for (int j=p; j<=n; j++) A[i][j] -= f*A[p][j];
         }
      }
      double[] g = new double[L];
      // After full elimination the matrix is diagonal, so each unknown is its right side divided
      // by its pivot.
      for (int j=0; j<n; j++) g[j] = g[L - 1 - j] = A[j][n]/A[j][j];
      return new double[][]{h, g};
   }
}
