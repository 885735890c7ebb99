package xjava.polyfit;
import xjava.math.xMath;

public class xTransformFuncF {
    //####################################### CYL2CART #######################################

    public static float [] cyl2cart(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, xPolyfit2Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            // Copies slice z of src, which must hold at least od*sw*sh values.
            for(int n=0; n<sw*sh; n++){
                frame[n] = src[n+z*sw*sh];
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    // Radius is scaled so the farthest output corner (distance mr from (cx, cy))
                    // maps to column sw-0.5; the 0.5 shifts move between pixel centres and pixel
                    // edges.
                    double xx = (polar[0]/mr)*sw-0.5;
                    // Angle in [0, 2*PI) maps linearly onto rows 0..sh, so one full turn spans the
                    // whole input height.
                    double yy = ((sh/(2*Math.PI)))*(polar[1]);

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(frame, sw, xx, yy);
                }
            }
        }
        return temp2;
    }

    public static float [] cyl2cart(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float fill, xPolyfit2Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            for(int n=0; n<sw*sh; n++){
                frame[n] = src[n+z*sw*sh];
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    double xx = (polar[0]/mr)*sw-0.5;
                    double yy = ((sh/(2*Math.PI)))*(polar[1]);

                    // get spline value
                    if(0 <= xx && xx < sw && 0 <= yy && yy < sh){
                        temp2[x+y*ow+z*ow*oh] = PF.funcVal(frame, sw, xx, yy);
                    }
                    else{
                        temp2[x+y*ow+z*ow*oh] = fill;
                    }
                }
            }
        }
        return temp2;
    }

    public static float [] cyl2cart(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(ow*ow+oh*oh)/2;
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-ow/2.0+0.5, y-oh/2.0+0.5);
                    double xx = (polar[0]/mr)*sw-0.5;
                    double yy = ((sh/(2*Math.PI)))*(polar[1]);

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, xx, yy, z);
                }
            }
        }
        return temp2;
    }

    public static float [] cyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float[] fill, xPolyfit2Df PF, boolean flag1, boolean flag2){
        // if fill is null, set default constant (mean near edge)
        if(fill==null) {
            fill = new float[]{0};
            // Default fill is the mean of the last column (x = sw-1) across every row and slice,
            // so src is read here as sw wide, sh rows per slice and od slices; e.g. sh=4, od=2
            // averages 8 samples.
            for (int z = 0; z < sh; z++) {
                for (int x = 0; x < od; x++) {
                    fill[0] += src[sw-1 + z*sw + x*sw*sh];
                }
            }
            fill[0] /= (float) (sh*od);
        }

        // if fill has length
        if(fill!=null && fill.length>0) {
            return cyl2cart2(sw, sh, ow, oh, od, cx, cy, src, fill[0], PF, flag1, flag2);
        }
        else {
            return cyl2cart2(sw, sh, ow, oh, od, cx, cy, src, PF, flag1, flag2);
        }
    }


    public static float [] cyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float fill, xPolyfit2Df PF){
        return cyl2cart2(sw, sh, ow, oh, od, cx, cy, src, fill, PF, false, false);
    }

    public static float [] cyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, xPolyfit2Df PF, boolean flag1, boolean flag2){
        // set params for output 2D frames
        double mr = 2*Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];
        int [] tempC = new int[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            // This overload reads src with slices interleaved between rows: element (x, y) of
            // slice z is at x + z*sw + y*sw*od, not the x + y*sw + z*sw*sh layout used by
            // cyl2cart.
            for(int y=0; y<sh; y++){
                for(int x=0; x<sw; x++){
                    frame[x+y*sw] = src[x+z*sw + y*sw*od];
                }
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    // mr is twice the farthest corner distance, so the radius term spans at most
                    // sw/2 columns; added to sw/2 it keeps xx inside [sw/2-0.5, sw-0.5) before
                    // mirroring. E.g. sw=100, radius = mr/2 gives xx = 99.5.
                    double xx = (polar[0]/mr)*sw+sw/2-0.5;
                    //if to the right or left of the spline origin
                    if(polar[1]>Math.PI){
                        polar[1] -= Math.PI;
                        xx = sw-xx;
                    }

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(frame, sw, sh, xx, (sh/Math.PI)*(polar[1]), flag1, flag2);
                }
            }
        }

        return temp2;
    }

    public static float [] cyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float fill, xPolyfit2Df PF, boolean flag1, boolean flag2){
        // set params for output 2D frames
        double mr = 2*Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];
        int [] tempC = new int[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            for(int y=0; y<sh; y++){
                for(int x=0; x<sw; x++){
                    frame[x+y*sw] = src[x+z*sw + y*sw*od];
                }
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    double xx = (polar[0]/mr)*sw+sw/2-0.5;
                    //if to the right or left of the spline origin
                    if(polar[1]>Math.PI){
                        polar[1] -= Math.PI;
                        xx = sw-xx;
                    }
                    double yy = (sh/Math.PI)*(polar[1]);

                    // get spline value
                    if(0 <= xx && xx < sw && 0 <= yy && yy < sh) {
                        temp2[x + y * ow + z * ow * oh] = PF.funcVal(frame, sw, sh, xx, (sh / Math.PI) * (polar[1]), flag1, flag2);
                    }
                    else{
                        temp2[x+y*ow+z*ow*oh] = fill;
                    }
                }
            }
        }

        return temp2;
    }

    public static float [] xcart2cyl2(int sw, int sh, int od, int ow, int oh, double cx, double cy, float[] src, float fill, xPolyfit2Df PF){
        // set params for output 2D frames
        double mr = 2*Math.sqrt(Math.pow(Math.max(cx,sw-cx),2)+Math.pow(Math.max(cy,sh-cy),2));
        float[] temp2 = new float[ow*od*oh];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            for(int n=0; n<sw*sh; n++){
                frame[n] = src[n+z*sw*sh];
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.pol2Cart((x-ow/2+0.5)*mr/ow, (1.5*y*Math.PI)/oh);
                    double xx = polar[0]+cx-0.5;
                    double yy = polar[1]+cy-0.5;

                    // get spline value
                    if(0 <= xx && xx < sw && 0 <= yy && yy < sh){
                        // Output is stored with rows outermost and slices in between (x + z*ow +
                        // y*ow*od), the interleaved layout read by cyl2cart2.
                        temp2[x+z*ow + y*ow*od] = PF.funcVal(frame, sw, xx, yy);
                    }
                    else{
                        temp2[x+z*ow + y*ow*od] = fill;
                    }
                }
            }
        }
        return temp2;
    }

    public static float [] xcyl2cart2(int sw, int sh, int ow, int oh, int od, double cx, double cy, float[] src, float fill, xPolyfit2Df PF){
        // erase cut lines
        float [] newsrc = new float[src.length];
        for(int n=0;n<src.length; n++){
            newsrc[n] = src[n];
        }
        // Blends the first third of the angular rows with mirrored rows from the last third,
        // weight rising linearly from 0 to 1. E.g. sh=9: row 0 takes all of row 6 mirrored, row 2
        // is 2/3 its own value plus 1/3 of row 8. This hides the seam where the 1.5*PI range
        // overlaps.
        for(int z=0; z<sh/3; z++){
            for(int y=0; y<od; y++){
                for(int x=0; x<sw; x++){
                    newsrc[x + y*sw + z*sw*od] *= (float)z*3/sh;
                    newsrc[x + y*sw + z*sw*od] += (1-(float)z*3/sh)*src[sw-1-x + y*sw + Math.round(2*(float)sh/3+z)*sw*od];
                }
            }
        }

        src = newsrc;


        // set params for output 2D frames
        double mr = 2*Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2));
        float[] temp2 = new float[ow*oh*od];
        int [] tempC = new int[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){
            // set params for input 2D frame
            float[] frame = new float[sw*sh];
            for(int y=0; y<sh; y++){
                for(int x=0; x<sw; x++){
                    frame[x+y*sw] = src[x+z*sw + y*sw*od];
                }
            }

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] polar = xMath.cart2Pol(x-cx+0.5, y-cy+0.5);
                    double xx = (polar[0]/mr)*sw+sw/2-0.5;
                    //if to the right or left of the spline origin
                    if(polar[1]>Math.PI){
                        polar[1] -= Math.PI;
                        xx = sw-xx;
                    }
                    // Rows are divided by 1.5 to match the 1.5*PI angular span used by xcart2cyl2.
                    double yy = (sh/(Math.PI))*(polar[1])/1.5;

                    // get spline value
                    if(0 <= xx && xx < sw && 0 <= yy && yy < sh) {
                        temp2[x + y * ow + z * ow * oh] = PF.funcVal(frame, sw, xx, yy);
                    }
                    else{
                        temp2[x+y*ow+z*ow*oh] = fill;
                    }
                }
            }
        }

        return temp2;
    }




    //####################################### CART2SPHER #######################################

    public static float [] cart2spher(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, float[] fill, xPolyfit3Df PF){
        // if fill is null, set default constant (mean near edge)
        if(fill==null) {
            // top and bottom
            fill = new float[]{0};
            for (int x = 0; x < sw; x++) {
                for (int y = 0; y < sh; y++) {
                    // The default fill is the mean over all six faces of the volume. Edge and
                    // corner voxels lie on more than one face, so they are counted more than once,
                    // and the divisor counts face voxels the same way.
                    fill[0] += src[x + y * sw];
                }
            }
            for (int x = 0; x < sw; x++) {
                for (int y = 0; y < sh; y++) {
                    fill[0] += src[x + y * sw + (sd-1) * sw * sh];
                }
            }
            // front and back
            for (int x = 0; x < sw; x++) {
                for (int z = 0; z < sd; z++) {
                    fill[0] += src[x + z * sw * sh];
                }
            }
            for (int x = 0; x < sw; x++) {
                for (int z = 0; z < sd; z++) {
                    fill[0] += src[x + (sh-1) * sw + z * sw * sh];
                }
            }
            // left and right
            for (int y = 0; y < sh; y++) {
                for (int z = 0; z < sd; z++) {
                    fill[0] += src[y * sw + z * sw * sh];
                }
            }
            for (int y = 0; y < sh; y++) {
                for (int z = 0; z < sd; z++) {
                    fill[0] += src[sw - 1 + y * sw + z *  sw * sh];
                }
            }
            // E.g. sw=sh=sd=10 divides by 600, the total number of face samples added above.
            fill[0] /= (float) (2*sw*sh + 2*sw*sd + 2*sh*sd);
        }

        // if fill has length
        if(fill!=null && fill.length>0) {
            return cart2spher(sw, sh, sd, ow, oh, od, cx, cy, cz, src, fill[0], PF);
        }
        else {
            return cart2spher(sw, sh, sd, ow, oh, od, cx, cy, cz, src, PF);
        }
    }


    public static float [] cart2spher(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,sw-cx),2)+Math.pow(Math.max(cy,sh-cy),2)+Math.pow(Math.max(cz,sd-cz),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] sphere = xMath.spher2Cart((x+0.5)*mr/(ow),(y*2*Math.PI)/oh,(z*Math.PI)/od);
                    // The centre is added back and 0.5 is subtracted to turn a continuous position
                    // into a pixel-centre index.
                    double xx = sphere[0]+cx-0.5;
                    double yy = sphere[1]+cy-0.5;
                    double zz = sphere[2]+cz-0.5;

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, xx, yy, zz);
                }
            }
        }
        return temp2;
    }

    public static float [] cart2spher(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, float fill, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,sw-cx),2)+Math.pow(Math.max(cy,sh-cy),2)+Math.pow(Math.max(cz,sd-cz),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){

                // for each point in output 2D frame
                for(int y=0; y<oh; y++){
                    for(int x=0; x<ow; x++){
                        // convert output location to input 2D frame location
                        double[] sphere = xMath.spher2Cart((x+0.5)*mr/(ow),(y*2*Math.PI)/oh,(z*Math.PI)/od);
                        double xx = sphere[0]+cx-0.5;
                        double yy = sphere[1]+cy-0.5;
                        double zz = sphere[2]+cz-0.5;

                        // get spline value
                        if(0 <= xx && xx < sw && 0 <= yy && yy < sh && 0 <= zz && zz < sd){
                            temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, xx, yy, zz);
                        }
                        else{
                            temp2[x+y*ow+z*ow*oh] = fill;
                        }
                    }
                }
        }
        return temp2;
    }




    //####################################### SPHER2CART #######################################

    public static float [] spher2cart(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, float[] fill, xPolyfit3Df PF){
        // if fill is null, set default constant (mean near edge)
        if(fill==null) {
            fill = new float[]{0};
            for (int z = 0; z < sd; z++) {
                for (int y = 0; y < sh; y++) {
                    // Default fill is the mean of the outermost radius column (a = sw-1) over
                    // every angle pair, i.e. the sphere's outer shell.
                    fill[0] += src[sw-1 + y*sw + z*sw*sh];
                }
            }
            fill[0] /= (float) (sh*sd);
        }

        // if fill has length
        if(fill!=null && fill.length>0) {
            return spher2cart(sw, sh, sd, ow, oh, od, cx, cy, cz, src, fill[0], PF);
        }
        else {
            return spher2cart(sw, sh, sd, ow, oh, od, cx, cy, cz, src, PF);
        }
    }


    public static float [] spher2cart(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2)+Math.pow(Math.max(cz,od-cz),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] sphere = xMath.cart2Spher(x-cx+0.5,y-cy+0.5,z-cz+0.5);
                    double aa = (sphere[0]/mr)*sw-0.5;
                    // The first angle covers [0, 2*PI) over sh rows; the second covers [0, PI]
                    // over sd slices.
                    double bb = ((sh/(2*Math.PI)))*(sphere[1]);
                    double cc = ((sd/(Math.PI)))*(sphere[2]);

                    // get spline value
                    temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, aa, bb, cc);
                }
            }
        }
        return temp2;
    }


    public static float [] spher2cart(int sw, int sh, int sd, int ow, int oh, int od, double cx, double cy, double cz, float[] src, float fill, xPolyfit3Df PF){
        // set params for output 2D frames
        double mr = Math.sqrt(Math.pow(Math.max(cx,ow-cx),2)+Math.pow(Math.max(cy,oh-cy),2)+Math.pow(Math.max(cz,od-cz),2));
        float[] temp2 = new float[ow*oh*od];

        // for each output frame
        for(int z=0; z<od; z++){

            // for each point in output 2D frame
            for(int y=0; y<oh; y++){
                for(int x=0; x<ow; x++){
                    // convert output location to input 2D frame location
                    double[] sphere = xMath.cart2Spher(x-cx+0.5,y-cy+0.5,z-cz+0.5);
                    double aa = (sphere[0]/mr)*sw-0.5;
                    double bb = ((sh/(2*Math.PI)))*(sphere[1]);
                    double cc = ((sd/(Math.PI)))*(sphere[2]);

                    // get spline value
                    if(0 <= aa && aa < sw && 0 <= bb && bb < sh && 0 <= cc && cc < sd){
                        temp2[x+y*ow+z*ow*oh] = PF.funcVal(src, sw, sh, aa, bb, cc);
                    }
                    else{
                        temp2[x+y*ow+z*ow*oh] = fill;
                    }
                }
            }
        }
        return temp2;
    }



}
