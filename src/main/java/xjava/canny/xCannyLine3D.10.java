package xjava.canny;

/**Implementation of the canny edge detection
*/
public class xCannyLine3D {

    /** theta angle for each of the 13 neighbourhood directions */
    private static final float[] ANGLES_0={
        0f, (float)(Math.PI/2), 0f, (float)(Math.PI/4.0),
        0f, (float)(Math.PI/2), (float)(0.75*Math.PI),
        0f, (float)(Math.PI/2), (float)(Math.PI/4.0),
        (float)(Math.PI/4.0), (float)(0.75*Math.PI),
        (float)(0.75*Math.PI)
    };

    /** phi angle for each of the 13 neighbourhood directions */
    private static final float[] ANGLES_1={
        0f, 0f, (float)(Math.PI/2), 0f,
        (float)(Math.PI/4.0), (float)(Math.PI/4.0), 0f,
        (float)(-Math.PI/4.0), (float)(-Math.PI/4.0),
        (float)(Math.PI/4.0), (float)(-Math.PI/4.0),
        (float)(Math.PI/4.0), (float)(-Math.PI/4.0)
    };

    /**
     * Non maxima suppression for 3d images by image sheets, 32 bit floating point variant
     *
     * @param in float[] array with the input image
     * @param out float[] array with the output image
     * @param vector float[][] array of two images with angle orientations (theta and phi), is filled
     * only if not null
     * @param t int[] array with the three dimensions of the 3d input image, the first one varying fastest.
     * @param pixelSize float[] array with three elements with the pixel size or resolution of
     * the input image along each dimension.
     */
    public static void canny3DSheetAbsNMS(final float[] in, final float[] out, final float[][] vector, final int[] t,final float[] pixelSize) {
        // Squared pixel sizes per axis, e.g. a size of 0.5 gives 0.25 and a weight of 1/0.25 = 4
        // for that axis.
        final float[] pr2={pixelSize[0]*pixelSize[0],pixelSize[1]*pixelSize[1],pixelSize[2]*pixelSize[2]};
        float dxdx;
        float dydy;
        float dzdz;
        float dxdxPydyPzdz;
        float dxdxPzdz;
        float dydyPzdz;
        float dxdxPydyPzdzParNeigh;
        dxdx=1.0f/pr2[0];
        dydy=1.0f/pr2[1];
        dzdz=1.0f/pr2[2];
        dxdxPydyPzdz=1.0f/pr2[0]+pr2[1];
        dxdxPzdz=1.0f/pr2[0]+pr2[2];
        dydyPzdz=1.0f/pr2[1]+pr2[2];
        dxdxPydyPzdzParNeigh=1.0f/pr2[0]+pr2[1]+pr2[2];
        // Kernel order must match the 13 direction indices used by dir, ANGLES_0 and ANGLES_1:
        // three axes first, then six planar diagonals, then four space diagonals.
        final float[] kernel={dxdx,dydy,dzdz,dxdxPydyPzdz,dxdxPydyPzdz,dxdxPzdz,dxdxPzdz,dydyPzdz,dydyPzdz,dxdxPydyPzdzParNeigh,dxdxPydyPzdzParNeigh,dxdxPydyPzdzParNeigh,dxdxPydyPzdzParNeigh};
        // Only val[0] is used; it holds the running maximum response over the directions.
        final float[] val = new float[13];
        // in, out and each vector plane must hold at least nl*ns*ne elements, with t giving the
        // sizes along l, s and e.
        final int nl=t[0], ns=t[1], ne=t[2], pa=nl*ns;
        int index;
        float intensity;
        float dz,dy,dx;
        float dzPdy,dzMdy;
        float dzPdx,dzMdx;
        float dyPdx,dyMdx;
        float dzPdyPdx,dzPdyMdx,dzMdyPdx,dzMdyMdx;
        float dddPdd,dddMdd;
        int dir;

        // Every voxel is visited once and out is written for every voxel, so no prior clearing of
        // out is needed.
        for (int l=0;l<nl;l++)
        for (int s=0;s<ns;s++)
        for (int e=0;e<ne;e++) {
            // The first dimension varies fastest, e.g. nl=10, ns=20 gives pa=200, and l=3, s=2,
            // e=1 maps to 3+20+200=223.
            index=l+s*nl+e*pa;
            // compute the second derivatives along the 13 directions and keep the strongest
            intensity=2.0f*in[index];
            // Direction 0 is the default, so a voxel with no usable neighbours in any direction
            // ends with val[0]=0 and dir=0.
            dir=0;
            // Each direction needs one neighbour on both sides; on a border face the response is 0
            // instead of reading outside the volume.
            dz=(l>0&&l<nl-1)?Math.abs((in[index-1]+in[index+1]-intensity)*kernel[0]):0;
            val[0]=dz;
            dy=(s>0&&s<ns-1)?Math.abs((in[index-nl]+in[index+nl]-intensity)*kernel[1]):0;
            // The comparison is strict, so on equal responses the lower-numbered direction wins.
            if (dy>val[0]) {
                val[0]=dy;
                dir=1;
            }
            dx=(e>0&&e<ne-1)?Math.abs((in[index-pa]+in[index+pa]-intensity)*kernel[2]):0;
            if (dx>val[0]){
                val[0]=dx;
                dir=2;
            }
            // Diagonal offsets combine the axis strides, e.g. -1-nl steps back one voxel along
            // both l and s.
            dzPdy=(l>0&&l<nl-1&&s>0&&s<ns-1)?Math.abs((in[index-1-nl]+in[index+1+nl]-intensity)*kernel[3]):0;
            if (dzPdy>val[0]) {
                val[0]=dzPdy;
                dir=3;
            }
            dzMdy=(l>0&&l<nl-1&&s>0&&s<ns-1)?Math.abs((in[index-1+nl]+in[index+1-nl]-intensity)*kernel[4]):0;
            if (dzMdy>val[0]) {
                val[0]=dzMdy;
                dir=4;
            }
            dzPdx=(l>0&&l<nl-1&&e>0&&e<ne-1)?Math.abs((in[index-1-pa]+in[index+1+pa]-intensity)*kernel[5]):0;
            if (dzPdx>val[0]) {
                val[0]=dzPdx;
                dir=5;
            }
            dzMdx=(l>0&&l<nl-1&&e>0&&e<ne-1)?Math.abs((in[index-1+pa]+in[index+1-pa]-intensity)*kernel[6]):0;
            if (dzMdx>val[0]) {
                val[0]=dzMdx;
                dir=6;
            }
            dyPdx=(s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-nl-pa]+in[index+nl+pa]-intensity)*kernel[7]):0;
            if (dyPdx>val[0]) {
                val[0]=dyPdx;
                dir=7;
            }
            dyMdx=(s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-nl+pa]+in[index+nl-pa]-intensity)*kernel[8]):0;
            if (dyMdx>val[0]) {
                val[0]=dyMdx;
                dir=8;
            }
            // Space diagonals need the voxel to be inside on all three axes.
            dzPdyPdx=(l>0&&l<nl-1&&s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-1-nl-pa]+in[index+1+nl+pa]-intensity)*kernel[9]):0;
            if (dzPdyPdx>val[0]) {
                val[0]=dzPdyPdx;
                dir=9;
            }
            dzPdyMdx=(l>0&&l<nl-1&&s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-1-nl+pa]+in[index+1+nl-pa]-intensity)*kernel[10]):0;
            if (dzPdyMdx>val[0]) {
                val[0]=dzPdyMdx;
                dir=10;
            }
            dzMdyPdx=(l>0&&l<nl-1&&s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-1+nl-pa]+in[index+1-nl+pa]-intensity)*kernel[11]):0;
            if (dzMdyPdx>val[0]) {
                val[0]=dzMdyPdx;
                dir=11;
            }
            dzMdyMdx=(l>0&&l<nl-1&&s>0&&s<ns-1&&e>0&&e<ne-1)?Math.abs((in[index-1+nl+pa]+in[index+1-nl-pa]-intensity)*kernel[12]):0;
            if (dzMdyMdx>val[0]){
                val[0]=dzMdyMdx;
                dir=12;
            }
            // second derivatives at both neighbours along the strongest direction
            dddPdd=0;
            dddMdd=0;
            // The neighbour responses need two voxels of margin along the chosen direction; closer
            // to the border both stay 0, so the voxel keeps its own response.
            switch (dir) {
                case 0:
                    if (l>1&&l<nl-2) {
                        // Response at the neighbour one step forward, using the centre and the
                        // voxel two steps ahead.
                        dddPdd=Math.abs((in[index+2]+in[index]-2.0f*in[index+1])*kernel[0]);
                        // Response at the neighbour one step back, using the centre and the voxel
                        // two steps behind.
                        dddMdd=Math.abs((in[index-2]+in[index]-2.0f*in[index-1])*kernel[0]);
                    }
                    break;
                case 1:
                    if (s>1&&s<ns-2) {
                        dddPdd=Math.abs((in[index+nl*2]+in[index]-2.0f*in[index+nl])*kernel[1]);
                        dddMdd=Math.abs((in[index-nl*2]+in[index]-2.0f*in[index-nl])*kernel[1]);
                    }
                    break;
                case 2:
                    if (e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2*pa]+in[index]-2.0f*in[index+pa])*kernel[2]);
                        dddMdd=Math.abs((in[index-2*pa]+in[index]-2.0f*in[index-pa])*kernel[2]);
                    }
                    break;
                case 3:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2) {
                        dddPdd=Math.abs((in[index+2+2*nl]+in[index]-2.0f*in[index+1+nl])*kernel[3]);
                        dddMdd=Math.abs((in[index-2-2*nl]+in[index]-2.0f*in[index-1-nl])*kernel[3]);
                    }
                    break;
                case 4:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2) {
                        dddPdd=Math.abs((in[index+2-2*nl]+in[index]-2.0f*in[index+1-nl])*kernel[4]);
                        dddMdd=Math.abs((in[index-2+2*nl]+in[index]-2.0f*in[index-1+nl])*kernel[4]);
                    }
                    break;
                case 5:
                    if (l>1&&l<nl-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2+2*pa]+in[index]-2.0f*in[index+1+pa])*kernel[5]);
                        dddMdd=Math.abs((in[index-2-2*pa]+in[index]-2.0f*in[index-1-pa])*kernel[5]);
                    }
                    break;
                case 6:
                    if (l>1&&l<nl-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2-2*pa]+in[index]-2.0f*in[index+1-pa])*kernel[5]);
                        dddMdd=Math.abs((in[index-2+2*pa]+in[index]-2.0f*in[index-1+pa])*kernel[5]);
                    }
                    break;
                case 7:
                    if (s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2*nl+2*pa]+in[index]-2.0f*in[index+nl+pa])*kernel[7]);
                        dddMdd=Math.abs((in[index-2*nl-2*pa]+in[index]-2.0f*in[index-nl-pa])*kernel[7]);
                    }
                    break;
                case 8:
                    if (s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2*nl-2*pa]+in[index]-2.0f*in[index+nl-pa])*kernel[8]);
                        dddMdd=Math.abs((in[index-2*nl+2*pa]+in[index]-2.0f*in[index-nl+pa])*kernel[8]);
                    }
                    break;
                case 9:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2+2*nl+2*pa]+in[index]-2.0f*in[index+1+nl+pa])*kernel[9]);
                        dddMdd=Math.abs((in[index-2-2*nl-2*pa]+in[index]-2.0f*in[index-1-nl-pa])*kernel[9]);
                    }
                    break;
                case 10:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2+2*nl-2*pa]+in[index]-2.0f*in[index+1+nl-pa])*kernel[10]);
                        dddMdd=Math.abs((in[index-2-2*nl+2*pa]+in[index]-2.0f*in[index-1-nl+pa])*kernel[10]);
                    }
                    break;
                case 11:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2-2*nl+2*pa]+in[index]-2.0f*in[index+1-nl+pa])*kernel[11]);
                        dddMdd=Math.abs((in[index-2+2*nl-2*pa]+in[index]-2.0f*in[index-1+nl-pa])*kernel[11]);
                    }
                    break;
                case 12:
                    if (l>1&&l<nl-2&&s>1&&s<ns-2&&e>1&&e<ne-2) {
                        dddPdd=Math.abs((in[index+2-2*nl-2*pa]+in[index]-2.0f*in[index+1-nl-pa])*kernel[12]);
                        dddMdd=Math.abs((in[index-2+2*nl+2*pa]+in[index]-2.0f*in[index-1+nl+pa])*kernel[12]);
                    }
                    break;
                }
                // non maxima suppression
                if (val[0]<dddMdd||val[0]<dddPdd)
                    out[index]=0;
                else
                    out[index]=val[0];
                // compute the theta and phi angles
                if (vector!=null) {
                    // dzMdyMdx is an absolute value and thus never negative, so theta gets PI
                    // added only when that response is exactly 0.
                    if (dzMdyMdx>0)
                        vector[0][index]=ANGLES_0[dir];
                    else
                        vector[0][index]=(float)Math.PI+ANGLES_0[dir];
                    // Phi is taken directly from the chosen direction with no shift.
                    vector[1][index]=ANGLES_1[dir];
                }
            }
    }

    /**
     * Non maxima suppression for 3d images by image sheets, 64 bit floating point variant
     *
     * @param in double[] array with the input image
     * @param out double[] array with the output image
     * @param t int[] array with the three dimensions of the 3d input image, the first one varying fastest.
     * @param pixelSize double[] array with three elements with the pixel size or resolution of
     * the input image along each dimension.
     */
    public static void canny3DSheetAbsNMS(final double[] in, final double[] out, final int[] t, final double[] pixelSize) {
        // The null cast selects the overload that takes a two-dimensional angle array, so no angle
        // output is produced here.
        canny3DSheetAbsNMS(in,out,(double[][])null,t,pixelSize);
    }

}
