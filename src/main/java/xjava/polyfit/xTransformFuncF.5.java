package xjava.polyfit;

import java.awt.Color;
import java.io.PrintStream;
import xjava.math.xMath;

/**
 * Resampling and polar/Cartesian transform helpers that map image or
 * vector data onto new grids.
 */
public class xTransformFuncF {
 /** output print stream */
  public static PrintStream ps = System.out;

  /**
   * resamples an image given as int values
   * @param  w  original image width in pixels
   * @param  h  original image height in pixels
   * @param  x  original image values
   * @param  neu_w new image width in pixels
   * @param  neu_h new image height in pixels
   * @param  df interpolation object
   * @return    image values after interpolation
   */
  public static int[] resample(int w, int h, int[] x,
      int neu_w, int neu_h, xPolyfit2Df df) {
    float[] ddata = new float[w*h];
    // Pixel values are copied to float so the float resampler can be shared. The copy covers the
    // first w*h entries of x.
    for(int i=0; i<w*h; i++) ddata[i] = x[i];
    float[] dneu = resample(w, h, ddata, neu_w, neu_h, df);
    int[] neu = new int[neu_w*neu_h];
    // Rounding only, with no clamping, so interpolation overshoot is passed through into the int
    // values.
    for(int i=0; i<neu_w*neu_h; i++) neu[i] = Math.round(dneu[i]);
    return neu;
  }

  /**
   * resamples a color image
   * @param  w  original image width in pixels
   * @param  h  original image height in pixels
   * @param  x  original image values
   * @param  neu_w new image width in pixels
   * @param  neu_h new image height in pixels
   * @param  df interpolation object
   * @return    image values after interpolation
   */
  public static int[] resampleRGB(int w, int h, int[] x,
      int neu_w, int neu_h, xPolyfit2Df df) {
    float[][] ddata = new float[3][w*h];
    for(int i=0; i<w*h; i++) {
      ddata[0][i] = new Color(x[i]).getRed();
      ddata[1][i] = new Color(x[i]).getGreen();
      ddata[2][i] = new Color(x[i]).getBlue();
    }
    for(int i=0; i<3; i++) {
      ddata[i] = resample(w, h, ddata[i], neu_w, neu_h, df);
    }
    int[] neu = new int[neu_w*neu_h];
    for(int i=0; i<neu_w*neu_h; i++) {
      int ir = Math.round(ddata[0][i]);
      int ig = Math.round(ddata[1][i]);
      int ib = Math.round(ddata[2][i]);
      // Interpolation can overshoot the 0..255 range near sharp edges. Color(int,int,int) throws
      // IllegalArgumentException outside that range, so each channel is clamped first.
      ir = ir > 0 ? ir : 0; ir = ir < 255 ? ir : 255;
      ig = ig > 0 ? ig : 0; ig = ig < 255 ? ig : 255;
      ib = ib > 0 ? ib : 0; ib = ib < 255 ? ib : 255;
      neu[i] = new Color(ir,ig,ib).getRGB();
    }
    return neu;
  }

  /**
   * resamples a one-dimensional function
   * @param  yalt  original values
   * @param  n1    new dimension
   * @param  df    interpolation object
   * @return       values after interpolation
   */
  public static float[] resample(float[] yalt, int n1, xPolyfit1Df df) {
    if(yalt == null)
      throw new IllegalArgumentException("data is null");
    if(yalt.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");

    int d1=yalt.length;
    float[] ylnew = new float[n1];
    for(int i=0; i<n1; i++) 
      ylnew[i] = df.funcVal(yalt,(double)i*d1/(double)n1);

     return ylnew;
  }

  /**
   * resamples a black and white image
   * @param  w   original image width in pixels
   * @param  h   original image height in pixels
   * @param  z   original image values
   * @param  n1  new image width in pixels
   * @param  n2  new image height in pixels
   * @param  df  interpolation object
   * @return     image after resampling
   */
  public static float[] resample(int w, int h, float[] z,
      int n1, int n2, xPolyfit2Df df) {
    if(z == null)
      throw new IllegalArgumentException("data is null");
    if(z.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");

    float[] znew = new float[n1*n2];
    for(int i1=0; i1<n2; i1++) {
      // Rows are the outer loop, and the output is row-major with index i0+i1*n1. Positions run
      // from 0 up to, but not including, w and h.
      double d2 = i1*(double)h/(double)n2;
      for(int i0=0; i0<n1; i0++) {
        double d1 = i0*(double)w/(double)n1;
        znew[i0+i1*n1] = df.funcVal(z,w,d1,d2);
      }
    }

    return znew;
  }


  /**
   * resamples an image using xPolyfit2Df object
   * @param  w     original image width in pixels
   * @param  h     original image height in pixels
   * @param  z     original image data
   * @param  n1    new image width in pixels
   * @param  n2    new image height in pixels
   * @param  df    interpolation object
   * @return       neu new image values 
   */
  public static Object resample(int w, int h, Object z, 
      int n1, int n2, xPolyfit2Df df) {
    // The return type follows the input: int[] input gives an int[] result, while float[] and
    // double[] input give a float[] result. double data is narrowed to float first.
    if(z instanceof int[]) return resample(w,h,(int[])z,n1,n2,df);
    else if(z instanceof float[]) return resample(w,h,(float[])z,n1,n2,df);
    else if(z instanceof double[]) {
      float[] fz = new float[((double[])z).length];
      for(int i=0; i<((double[])z).length; i++) fz[i] = (float)((double[])z)[i];
      return resample(w,h,fz,n1,n2,df);
      }
    else 
      throw new IllegalArgumentException("invalid data type "+z.getClass()+" for \"rotate\"");
  }

  /**
   * resamples a three dimensional function
   * @param  d1  old first dimension
   * @param  d2  old second dimension
   * @param  d3  old third dimension
   * @param  z   original values
   * @param  n1  new first dimension
   * @param  n2  new second dimension
   * @param  n3  new third dimension
   * @param  df  interpolation object
   * @return     new values
   */
  public static float[] resample(int d1, int d2, int d3, float[] z,
      int n1, int n2, int n3, xPolyfit3Df df) {
    if(z == null)
      throw new IllegalArgumentException("data is null");
    if(z.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");

    float[] znew = new float[n1*n2*n3];
    for(int i3=0; i3<n3; i3++) {
      double d3b = i3*(double)d3/(double)n3;
      for(int i2=0; i2<n2; i2++) {
        double d2b = i2*(double)d2/(double)n2;
        for(int i1=0; i1<n1; i1++) {
          double d1b = i1*(double)d1/(double)n1;
  	  // The output is laid out with the first dimension fastest: i1+i2*n1+i3*n1*n2. The source
  	  // layout is given to funcVal through d1 and d2 only.
  	  znew[i1+i2*n1+i3*n1*n2] = df.funcVal(z,d1,d2,d1b,d2b,d3b);
        }
      }
    }

    return znew;
  }

  /**
   * resamples a three dimensional function
   * @param  d1  old first dimension
   * @param  d2  old second dimension
   * @param  d3  old third dimension
   * @param  z   original values
   * @param  n1  new first dimension
   * @param  n2  new second dimension
   * @param  n3  new third dimension
   * @param  df  interpolation object
   * @param  prout print progress for each slice of the third dimension
   * @return     new values
   */
  public static float[] resample(int d1, int d2, int d3, float[] z,
      int n1, int n2, int n3, xPolyfit3Df df, boolean prout) {
    if(z == null)
      throw new IllegalArgumentException("data is null");
    if(z.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 1");

    float[] znew = new float[n1*n2*n3];
    for(int i3=0; i3<n3; i3++) {
      // One progress line per slice of the third dimension, written to ps, which can be redirected
      // through the public static field.
      if(prout) ps.println("z: "+i3+" of "+n3);
      double d3b = i3*(double)d3/(double)n3;
      for(int i2=0; i2<n2; i2++) {
        double d2b = i2*(double)d2/(double)n2;
        for(int i1=0; i1<n1; i1++) {
          double d1b = i1*(double)d1/(double)n1;
  	  znew[i1+i2*n1+i3*n1*n2] = df.funcVal(z,d1,d2,d1b,d2b,d3b);
        }
      }
    }

    return znew;
  }

  /**
   * interpolates a one-dimensional function at new positions
   * @param  yalt  original values
   * @param  xneu  new positions
   * @param  fill  fill value for positions outside the original data (may be null)
   * @param  df    interpolation object
   * @return       values at the new positions
   */
  public static float[] interpolate(float[] yalt, double[] xneu, float[] fill,
      xPolyfit1Df df) {
    if(yalt == null)
      throw new IllegalArgumentException("yalt is null");
    if(xneu == null)
      throw new IllegalArgumentException("xneu is null");
    if(yalt.length < 2)
      throw new IllegalArgumentException("input vector dimension must be greater than 2");

    float[] ynew = new float[xneu.length];
    if(fill != null && fill.length > 0) {
      for(int i=0; i<xneu.length; i++) {
        // positions outside the original data get the fill value
        if(0 <= Math.round(xneu[i]) && Math.round(xneu[i]) < yalt.length)
          ynew[i] = df.funcVal(yalt,xneu[i]);
        else ynew[i] = fill[0];
      }
    }
    else {
      // With no fill value, every position, including out-of-range ones, goes to funcVal.
      for(int i=0; i<xneu.length; i++) ynew[i] = df.funcVal(yalt,xneu[i]);
    }

    return ynew;
  }

  ////////////////////////////////////////////////////////////////////////////
  // convert cartesian -> polar
  ////////////////////////////////////////////////////////////////////////////

  /**
   * maps an image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values (int[], float[] or double[])
   * @param  ofill fill value of the same type, or null
   * @return      neu new image values
   */
  public static Object cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, Object olt, Object ofill, 
      xPolyfit2Df df) {
    // The fill value must have the same array type as the data or be null. Any other combination
    // falls through to the exception.
    if(olt instanceof int[] && (ofill == null || ofill instanceof int[]))
      return cart2pol(w,h,on1,on2,ox,oy,(int[])olt,(int[])ofill,df);
    else if(olt instanceof float[] && (ofill == null || ofill instanceof float[]))
      return cart2pol(w,h,on1,on2,ox,oy,(float[])olt,(float[])ofill,df);
    else if(olt instanceof double[] && (ofill == null || ofill instanceof double[])) {
      // double data and double fill are narrowed to float and handled by the float version, so the
      // result is float[].
      float[] folt = new float[((double[])olt).length];
      for(int i=0; i<((double[])olt).length; i++) folt[i] = (float)((double[])olt)[i];
      float[] ffill = null;
      if(ofill != null) {
        ffill = new float[((double[])ofill).length];
        for(int i=0; i<((double[])ofill).length; i++) ffill[i] = (float)((double[])ofill)[i];
      }
      return cart2pol(w,h,on1,on2,ox,oy,folt,ffill,df);
      }
    else 
      throw new IllegalArgumentException("invalid data type "+olt.getClass()+" for \"cart2pol\"");
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value; if null the mean of the border pixels is used
   * @return      neu new image values
   */
  public static float[] cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, float[] ofill, 
      xPolyfit2Df df) {
    // fill value
    if(ofill == null) {
      ofill = new float[1];
      ofill[0] = 0.f;
      for(int i=0; i<w; i++) ofill[0] = ofill[0]+olt[i];
      for(int i=0; i<w; i++) ofill[0] = ofill[0]+olt[i+(h-1)*w];
      for(int i=0; i<h; i++) ofill[0] = ofill[0]+olt[i*w];
      for(int i=0; i<h; i++) ofill[0] = ofill[0]+olt[w-1+i*w];
      // Mean over 2w+2h border samples. The four corners are each added twice, once from a row and
      // once from a column. For example, w=h=2 adds 8 values, all of them corners.
      ofill[0] = ofill[0]/(2*w+2*h);
    }

    // transform
    if(ofill != null && ofill.length > 0)
      return cart2pol(w,h,on1,on2,ox,oy,olt,ofill[0],df);
    return cart2pol(w,h,on1,on2,ox,oy,olt,df);
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value for positions outside the original image
   * @return      neu new image values
   */
  public static float[] cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, float ofill, 
      xPolyfit2Df df) {
    // radius
    double rc = Math.sqrt(Math.pow(Math.max(ox,w-ox),2.)+Math.pow(Math.max(oy,h-oy),2.));

    // main loop
    float[] neu = new float[on1*on2]; // return value
    for(int i2=0; i2<on2; i2++) {
      for(int i1=0; i1<on1; i1++) {
        // position in cartesian coordinates
        double[] op = xMath.pol2Cart((i1+0.5)*rc/on1,i2*2*Math.PI/on2);

        // get interpolated value(s)
        double ox2 = op[0]+ox-0.5;
        // The -0.5 moves from pixel-edge coordinates (the centre of pixel 0 is at 0.5) to index
        // coordinates, where the value of pixel k sits at k.
        double oy2 = op[1]+oy-0.5;
        // Only positions inside the [0,w) x [0,h) grid reach funcVal; everything else takes ofill.
        // The result is row-major, with radius varying fastest: index i1+i2*on1.
        if(0<=ox2 && ox2<w && 0<=oy2 && oy2<h)
          neu[i1+i2*on1] = df.funcVal(olt,w,ox2,oy2);
        else neu[i1+i2*on1] = ofill;
      }
    }

    return neu;
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @return      neu new image values
   */
  public static float[] cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, 
      xPolyfit2Df df) {
    // radius
    double rc = Math.sqrt(Math.pow(Math.max(ox,w-ox),2.)+Math.pow(Math.max(oy,h-oy),2.));

    // main loop
    float[] neu = new float[on1*on2]; // return value
    for(int i2=0; i2<on2; i2++) {
      for(int i1=0; i1<on1; i1++) {
        // position in cartesian coordinates
        double[] op = xMath.pol2Cart((i1+0.5)*rc/on1,i2*2*Math.PI/on2);

        // get interpolated value(s)
        double ox2 = op[0]+ox-0.5;
        double oy2 = op[1]+oy-0.5;
        // No bounds test here, so positions outside the image go straight to funcVal. Whatever it
        // returns there ends up in the output.
        neu[i1+i2*on1] = df.funcVal(olt,w,ox2,oy2);
      }
    }

    return neu;
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value for positions outside the original image
   * @return      neu new image values
   */
  public static float[] cart2pol2(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, float ofill, 
      xPolyfit2Df df) {
    // radius
    double rc = 2*Math.sqrt(Math.pow(Math.max(ox,w-ox),2.)+Math.pow(Math.max(oy,h-oy),2.));

    // main loop
    float[] neu = new float[on1*on2]; // return value
    for(int i2=0; i2<on2; i2++) {
      for(int i1=0; i1<on1; i1++) {
        // position in cartesian coordinates
        double[] op = xMath.pol2Cart((i1-on1/2+0.5)*rc/on1,i2*Math.PI/on2);

        // get interpolated value(s)
        double ox2 = op[0]+ox-0.5;
        double oy2 = op[1]+oy-0.5;
        // Same bounds rule as in cart2pol: out-of-grid positions get ofill.
        if(0<=ox2 && ox2<w && 0<=oy2 && oy2<h)
          neu[i1+i2*on1] = df.funcVal(olt,w,ox2,oy2);
        else neu[i1+i2*on1] = ofill;
      }
    }

    return neu;
  }

  /**
   * maps a circle image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @return      neu new image values
   */
  public static float[] cart2pol2(int w, int h, int on1, int on2, 
      double ox, double oy, float[] olt, 
      xPolyfit2Df df) {
    // radius
    double rc = 2*Math.sqrt(Math.pow(Math.max(ox,w-ox),2.)+Math.pow(Math.max(oy,h-oy),2.));

    // main loop
    float[] neu = new float[on1*on2]; // return value
    for(int i2=0; i2<on2; i2++) {
      for(int i1=0; i1<on1; i1++) {
        // position in cartesian coordinates
        double[] op = xMath.pol2Cart((i1-on1/2+0.5)*rc/on1,i2*Math.PI/on2);

        // get interpolated value(s)
        double ox2 = op[0]+ox-0.5;
        double oy2 = op[1]+oy-0.5;
        neu[i1+i2*on1] = df.funcVal(olt,w,ox2,oy2);
      }
    }

    return neu;
  }

  /**
   * maps an image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value
   * @return      neu new image values
   */
  public static int[] cart2pol(int w, int h, int on1, int on2, 
      double ox, double oy, int[] olt, int[] ofill,
      xPolyfit2Df df) {
    float[] dneu = new float[w*h];
    for(int i=0; i<w*h; i++) dneu[i] = olt[i];
    // With no fill value, the fill is the mean of the border pixels, with corners counted twice,
    // as in the float version.
    if(ofill == null) {
      // fill value: mean of the border pixels
      float[] fill = new float[1];
      fill[0] = 0.f;
      for(int i=0; i<w; i++) fill[0] = fill[0]+dneu[i];
      for(int i=0; i<w; i++) fill[0] = fill[0]+dneu[i+(h-1)*w];
      for(int i=0; i<h; i++) fill[0] = fill[0]+dneu[i*w];
      for(int i=0; i<h; i++) fill[0] = fill[0]+dneu[w-1+i*w];
      fill[0] = fill[0]/(2*w+2*h);
      dneu = cart2pol(w,h,on1,on2,ox,oy,dneu,fill,df);
    }
    else dneu = cart2pol(w,h,on1,on2,ox,oy,dneu,new float[] {ofill[0]},df);

    int[] neu = new int[on1*on2];
    // Results are rounded to int but not clamped.
    for(int i=0; i<on1*on2; i++) neu[i] = Math.round(dneu[i]);
    return neu;
  }

  /**
   * maps a color image (originally in cartesian coordinates)
   * into a polar coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image dimension r
   * @param  on2  new image dimension phi
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill color
   * @return      neu new image values
   */
  public static int[] cart2polRGB(int w, int h, int on1, int on2, 
      double ox, double oy, int[] olt, int[] ofill,
      xPolyfit2Df df) {
    int i, ir, ig, ib;
    float[][] dneu = new float[3][w*h];
    for(int i0=0; i0<w*h; i0++) {
      dneu[0][i0] = new Color(olt[i0]).getRed();
      dneu[1][i0] = new Color(olt[i0]).getGreen();
      dneu[2][i0] = new Color(olt[i0]).getBlue();
    }
    int rtmp=0, gtmp=0, btmp=0;
    if(ofill == null) {
      for(i=0; i<w; i++) rtmp = rtmp+new Color(olt[i]).getRed()
                                   +new Color(olt[i+(h-1)*w]).getRed();
      for(i=0; i<w; i++) gtmp = gtmp+new Color(olt[i]).getGreen()
                                   +new Color(olt[i+(h-1)*w]).getGreen();
      for(i=0; i<w; i++) btmp = btmp+new Color(olt[i]).getBlue()
                                   +new Color(olt[i+(h-1)*w]).getBlue();
      for(i=0; i<h; i++) rtmp = rtmp+new Color(olt[i*w]).getRed()
                                   +new Color(olt[w-1+i*w]).getRed();
      for(i=0; i<h; i++) gtmp = gtmp+new Color(olt[i*w]).getGreen()
                                   +new Color(olt[w-1+i*w]).getGreen();
      for(i=0; i<h; i++) btmp = btmp+new Color(olt[i*w]).getBlue()
                                   +new Color(olt[w-1+i*w]).getBlue();
      // The channel sums are ints, so they are divided by a double before rounding to keep the
      // fraction. This also assumes the sums stay within int range for the border length.
      rtmp = (int) Math.round(rtmp/(2.*(w+h)));
      gtmp = (int) Math.round(gtmp/(2.*(w+h)));
      btmp = (int) Math.round(btmp/(2.*(w+h)));
    }
    float[] fill = null;
    for(i=0; i<3; i++) {
      // Each channel goes through the float cart2pol with a one-element fill array, so the
      // per-channel mean or colour component is always used and the border is never recomputed.
      if(ofill == null) {
        // fill value
        if(i == 0) fill = new float[] {rtmp};
        else if(i == 1) fill = new float[] {gtmp};
        else if(i == 2) fill = new float[] {btmp};
        dneu[i] = cart2pol(w,h,on1,on2,ox,oy,dneu[i],fill,df);
      }
      else {
        // A given fill colour is split into its channels so that each channel is transformed with
        // its own fill value. Only ofill[0] is used.
        if(i == 0) fill = new float[] {new Color(ofill[0]).getRed()};
        else if(i == 1) fill = new float[] {new Color(ofill[0]).getGreen()};
        else if(i == 2) fill = new float[] {new Color(ofill[0]).getBlue()};
        dneu[i] = cart2pol(w,h,on1,on2,ox,oy,dneu[i],fill,df);
      }
    }

    int[] neu = new int[on1*on2];
    for(i=0; i<on1*on2; i++) {
      ir = Math.round(dneu[0][i]);
      ig = Math.round(dneu[1][i]);
      ib = Math.round(dneu[2][i]);
      // Same clamp as in resampleRGB, needed before the Color constructor.
      ir = ir>0 ? ir : 0; ir = ir<255 ? ir : 255;
      ig = ig>0 ? ig : 0; ig = ig<255 ? ig : 255;
      ib = ib>0 ? ib : 0; ib = ib<255 ? ib : 255;
      neu[i] = new Color(ir,ig,ib).getRGB();
    }
    return neu;
  }


  ////////////////////////////////////////////////////////////////////////////
  // convert polar -> cartesian
  ////////////////////////////////////////////////////////////////////////////

  /**
   * maps an image in polar coordinates back
   * into a cartesian coordinate system
   * @param  w    original image width in pixels
   * @param  h    original image height in pixels
   * @param  on1  new image width in pixels
   * @param  on2  new image height in pixels
   * @param  ox   center of image (x coordinate)
   * @param  oy   center of image (y coordinate)
   * @param  olt  original image values
   * @param  ofill fill value; if null the mean of the last column is used
   * @return      neu new image values
   */
  public static int[] pol2cart(int w, int h, int on1, int on2, 
      double ox, double oy, int[] olt, 
      int[] ofill, xPolyfit2Df df) {
    float[] dneu = new float[w*h];
    for(int i=0; i<w*h; i++) dneu[i] = olt[i];
    if(ofill == null) {
      float[] fill = new float[1];
      fill[0] = 0.f;
      for(int i=0; i<h; i++) 
	fill[0] = fill[0]+(float)olt[w-1+i*w];
      // With no fill value, the fill is the mean of the last column. In the polar layout that
      // column is the largest radius.
      fill[0] = fill[0]/(1.f*h);
      // The actual mapping is done by the float pol2cart. The int result is then rounded, without
      // clamping.
      dneu = pol2cart(w,h,on1,on2,ox,oy,dneu,fill,df);
    }
    else dneu = pol2cart(w,h,on1,on2,ox,oy,dneu,new float[] {ofill[0]},df);

    int[] neu = new int[on1*on2];
    for(int i=0; i<on1*on2; i++) neu[i] = Math.round(dneu[i]);
    return neu;
  }

}
