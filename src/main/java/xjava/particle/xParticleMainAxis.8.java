package xjava.particle;
import xjava.file.xProps;
import xjava.matrix.xEigenvalues;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
  * Class xParticleMainAxis provides methods to analyze the structure of particles seen as objects having a physical dimension.<BR>
  * It is the table of mechanic properties of the particle objects. It is based on the identification of the main inertia axes of the particles.
  * <UL>
  * <LI> eigen(...) gives eigenvalues and eigenvectors of the inertia matrix and the object sizes in the inertia frame.</LI>
  * <LI> rwParticleMainAxis2D(objects,props,minLbl) reads or writes 2D particle main axes optional properties and returns particles table (array of particles of array of each property), or props array.</LI>
  * <LI> rwParticleMainAxis3D(objects,props,minLbl) reads or writes 3D particle main axes optional properties and returns particles table (array of particles of array of each property), or props array.</LI>
  * </UL>
 */
public class xParticleMainAxis
{
/**
 * Reads and writes 2D particle main axes from and to xProps.
 * @param objects    Object[] particles table to write (used when props is null)
 * @param props      xProps 2D particles xProps to read (or null to write)
 * @param minLbl     minimum number of digits of the particle labels
 * @return           Object[] {properties, particles} when reading, or {xProps} when writing.
 */
public static Object[] rwParticleMainAxis2D(Object[] objects,xProps props,int minLbl)
{
    if (props == null && objects == null) return null;
    Object[] properties = null;
    Object[] oParticles = null;
    xProps props2 = null;
    int nbrLbl = -1;
    int index  = 0;
    String objectType;
    if (props != null){
        properties = new Object[5];
        index = 0;
        // A mismatched ndim is only reported; reading continues with the 2D keys "mxy" and "dxy".
        int ndim = new Integer(props.getIntProp("ndim")).intValue();
        if (ndim != 2)System.out.println("******** error xParticleMainAxis: "+ndim+" D instead of 2D properties!");
        properties[index++] = (int[])props.getIntArr1Prop("mxy");
        properties[index++] = (double[])props.getDouArr1Prop("dxy");
        nbrLbl = props.getIntProp("nlbl");
        properties[index++] = new Integer(nbrLbl);
        objectType = props.getStrProp("otyp");
        properties[index++] = objectType;
        oParticles = new Object[nbrLbl];
    }
    else {
        // objects[0] is the header array. Slot 0 is skipped (index starts at 1), so the write side
        // expects {?, mxy, dxy, nlbl, otyp}, while the read side fills {mxy, dxy, nlbl, otyp,
        // null}; the layouts are offset by one.
        properties = (Object[])objects[0];
        props2 = new xProps ();
        props2.setIntProp ("ndim",2);
        index = 1;
        props2.setIntProp ("mxy",(int[])properties[index++]);
        props2.setDouProp ("dxy",(double[])properties[index++]);
        nbrLbl = ((Integer)properties[index++]).intValue();
        props2.setIntProp ("nlbl",nbrLbl);
        objectType = ((String)properties[index++]);
        props2.setStrProp ("otyp",objectType);
    }
    // Label width is the digit count of the largest label, nbrLbl-1; for example, nbrLbl=150 gives
    // ceil(log10(149))=3, so labels run "000" to "149". Math.ceil of an exact power gives one
    // digit too few (nbrLbl=101 gives log10(100)=2), and nbrLbl=1 gives log(0), which is negative
    // infinity and casts to Integer.MIN_VALUE, so minLbl is what keeps the width usable.
    int nbLeadDigit = (int)Math.ceil(Math.log(nbrLbl-1)/Math.log(10.));
    // minLbl only widens the label, so the format must match the width used when the labels were
    // written, or no key is found.
    if (minLbl > nbLeadDigit) nbLeadDigit = minLbl;
    int idx = 0;
    String label;
    for (int i=0; i<nbrLbl;i++)
    {
        int nbrPix = -1;
        index = 0;
        label = xFormat.sprintf("%0"+nbLeadDigit+"d",new xParam().put(idx++));
        Object[] properties2 = (Object[])null;
        if (props != null)
        {
            // skip missing labels until the next existing one
            while (nbrPix < 0 && idx < Integer.MAX_VALUE){
                try {
                    nbrPix = props.getIntProp(label+"pix");
                }
                catch (IllegalArgumentException e){
                    // This message only fires if idx has already reached Integer.MAX_VALUE inside
                    // the catch. The while test then ends the loop with nbrPix still -1.
                    if (idx == Integer.MAX_VALUE) System.out.println("******** error xParticleMainAxis: less than"+nbrLbl+" labels found!");
                    label = xFormat.sprintf("%0"+nbLeadDigit+"d",new xParam().put(idx++));
                }
            }
            // Thirteen slots are allocated. When otyp is neither "ell" nor "cub", slot 8 is
            // skipped, everything after it shifts down one, and the last slot stays null.
            properties2 = new Object[13];
            index = 0;
            properties2[index++] = new Integer(nbrPix);// 1 pixel number
            properties2[index++] = new Double(props.getDouProp(label+"are"));// 2 area
            properties2[index++] = new Integer(props.getIntProp(label+"val"));// 3 particle label
            properties2[index++] = (double[])props.getDouArr1Prop(label+"cgrav");// 4 gravity center coordinates
            properties2[index++] = (double[][])props.getDouArr2Prop(label+"inmat");// 5 inertia matrix
            properties2[index++] = (double[])props.getDouArr1Prop(label+"inmom");// 6 inertia moments
            properties2[index++] = (double[][])props.getDouArr2Prop(label+"maxis");// 7 abscissa and ordinate of main inertia axis
            if      (objectType.equals("ell")) properties2[index++] = (double[])props.getDouArr1Prop(label+"ellsz");// 8 ellipsoid axis length
            else if (objectType.equals("cub")) properties2[index++] = (double[])props.getDouArr1Prop(label+"cubsz");// 8 cuboid axis length
            properties2[index++] = new Double(props.getDouProp(label+"diam"));// 9 equivalent diameter
            properties2[index++] = new Double(props.getDouProp(label+"round"));// 10 roundness
            properties2[index++] = new Integer(props.getIntProp(label+"clip"));// 11 clipping flag
            properties2[index++] = new Double(props.getDouProp(label+"surf"));// 12 surface
            properties2[index++] = new Double(props.getDouProp(label+"rad"));// 13 radius
            oParticles[i] = (Object[])properties2;
        }
        else { // write properties
            // The write order must match the read order, slot by slot, because index walks
            // properties2 positionally. Slot 8 is consumed only for "ell" or "cub", exactly as the
            // reader fills it.
            properties2 = (Object[])(((Object[])objects[1])[i]);
            props2.setIntProp (label+"pix",((Integer)              properties2[index++]).intValue());                 // 1 pixel number
            props2.setDouProp (label+"are",((Double)               properties2[index++]).doubleValue());              // 2 area
            props2.setIntProp (label+"val",((Integer)              properties2[index++]).intValue());                 // 3 particle label
            props2.setDouProp (label+"cgrav",(double[])            properties2[index++]);                             // 4 gravity center coordinates
            props2.setDouProp (label+"inmat",(double[][])          properties2[index++]);                             // 5 inertia matrix
            props2.setDouProp (label+"inmom",(double[])            properties2[index++]);                             // 6 inertia moments
            props2.setDouProp (label+"maxis",(double[][])          properties2[index++]);                             // 7 abscissa and ordinate of main inertia axis
            if      (objectType.equals("ell")) props2.setDouProp (label+"ellsz",        (double[])properties2[index++]); // 8 ellipsoid axis length
            else if (objectType.equals("cub")) props2.setDouProp (label+"cubsz",        (double[])properties2[index++]); // 8 cuboid axis length
            props2.setDouProp (label+"diam",((Double)              properties2[index++]).doubleValue());              // 9 equivalent diameter
            props2.setDouProp (label+"round",((Double)             properties2[index++]).doubleValue());              // 10 roundness
            props2.setIntProp (label+"clip",((Integer)             properties2[index++]).intValue());                 // 11 clipping flag
            props2.setDouProp (label+"surf",((Double)              properties2[index++]).doubleValue());              // 12 surface
            props2.setDouProp (label+"rad",((Double)               properties2[index++]).doubleValue());              // 13 radius
        }
    }
    // Reading returns {header, particles}, and writing returns a one-element array holding the new
    // xProps.
    if (props != null) return new Object[] {properties,oParticles};
    return new Object[] {props2};
}
/**
 * Reads and writes 3D particle main axes from and to xProps.
 * @param objects    Object[] particles table to write (used when props is null)
 * @param props      xProps 3D particles xProps to read (or null to write)
 * @param minLbl     minimum number of digits of the particle labels
 * @return           Object[] {properties, particles} when reading, or {xProps} when writing.
 */
public static Object[] rwParticleMainAxis3D(Object[] objects,xProps props,int minLbl)
{
    if (props == null && objects == null) return null;
    Object[] properties = null;
    Object[] oParticles = null;
    xProps props2 = null;
    int nbrLbl = -1;
    int index  = 0;
    String objectType;
    if (props != null){
        properties = new Object[5];
        index = 0;
        // A mismatched ndim is only reported; reading continues with the 3D keys "mxyz" and
        // "dxyz".
        int ndim = new Integer(props.getIntProp("ndim")).intValue();
        if (ndim != 3)System.out.println("******** error xParticleMainAxis: "+ndim+" D instead of 3D properties!");
        properties[index++] = (int[])props.getIntArr1Prop("mxyz");
        properties[index++] = (double[])props.getDouArr1Prop("dxyz");
        nbrLbl = props.getIntProp("nlbl");
        properties[index++] = new Integer(nbrLbl);
        objectType = props.getStrProp("otyp");
        properties[index++] = objectType;
        oParticles = new Object[nbrLbl];
    }
    else {
        // Header slot 0 is skipped here too; slots 1 to 4 must be {mxyz, dxyz, Integer nlbl,
        // String otyp}.
        properties = (Object[])objects[0];
        props2 = new xProps ();
        props2.setIntProp ("ndim",3);
        index = 1;
        props2.setIntProp ("mxyz",(int[])properties[index++]);
        props2.setDouProp ("dxyz",(double[])properties[index++]);
        nbrLbl = ((Integer)properties[index++]).intValue();
        props2.setIntProp ("nlbl",nbrLbl);
        objectType = ((String)properties[index++]);
        props2.setStrProp ("otyp",objectType);
    }
    // Same width rule as in the 2D reader: for example, nbrLbl=1000 gives ceil(log10(999))=3, so
    // labels "000" to "999".
    int nbLeadDigit = (int)Math.ceil(Math.log((double)(nbrLbl-1))/Math.log(10));
    if (minLbl > nbLeadDigit) nbLeadDigit = minLbl;
    int idx = 0;
    String label;
    for (int i=0; i<nbrLbl;i++)
    {
        int nbrVox = -1;
        index = 0;
        label = xFormat.sprintf("%0"+nbLeadDigit+"d",new xParam().put(idx++));
        Object[] properties2 = (Object[])null;
        if (props != null)
        {
            // skip missing labels until the next existing one
            while (nbrVox < 0 && idx < Integer.MAX_VALUE){
                try {
                    nbrVox = props.getIntProp(label+"vox");
                }
                catch (IllegalArgumentException e){
                    if (idx == Integer.MAX_VALUE) System.out.println("******** error xParticleMainAxis: less than"+nbrLbl+" labels found!");
                    label = xFormat.sprintf("%0"+nbLeadDigit+"d",new xParam().put(idx++));
                }
            }
            // Same layout as the 2D table: 13 slots, and slot 8 is present only for "ell" or "cub"
            // objects.
            properties2 = new Object[13];
            index = 0;
            properties2[index++] = new Integer(nbrVox);// 1 voxel number
            properties2[index++] = new Double(props.getDouProp(label+"vol"));// 2 volume
            properties2[index++] = new Integer(props.getIntProp(label+"val"));// 3 particle label
            properties2[index++] = (double[])props.getDouArr1Prop(label+"cgrav");// 4 gravity center coordinates
            properties2[index++] = (double[][])props.getDouArr2Prop(label+"inmat");// 5 inertia matrix
            properties2[index++] = (double[])props.getDouArr1Prop(label+"inmom");// 6 inertia moments
            properties2[index++] = (double[][])props.getDouArr2Prop(label+"maxis");// 7 coordinates of main inertia axes
            if      (objectType.equals("ell")) properties2[index++] = (double[])props.getDouArr1Prop(label+"ellsz");// 8 ellipsoid axis length
            else if (objectType.equals("cub")) properties2[index++] = (double[])props.getDouArr1Prop(label+"cubsz");// 8 cuboid axis length
            properties2[index++] = new Double(props.getDouProp(label+"diam"));// 9 equivalent diameter
            properties2[index++] = new Double(props.getDouProp(label+"round"));// 10 roundness
            properties2[index++] = new Integer(props.getIntProp(label+"clip"));// 11 clipping flag
            properties2[index++] = new Double(props.getDouProp(label+"surf"));// 12 surface
            properties2[index++] = new Double(props.getDouProp(label+"rad"));// 13 radius
            oParticles[i] = (Object[])properties2;
        }
        else { // write properties
            // objects[1] must hold at least nbrLbl particle arrays. Labels are written densely
            // from 0, so a table read from gappy labels is renumbered on write.
            properties2 = (Object[])(((Object[])objects[1])[i]);
            props2.setIntProp (label+"vox",  ((Integer)  properties2[index++]).intValue());                 // 1 voxel number
            props2.setDouProp (label+"vol",  ((Double)   properties2[index++]).doubleValue());              // 2 volume
            props2.setIntProp (label+"val",  ((Integer)  properties2[index++]).intValue());                 // 3 particle label
            props2.setDouProp (label+"cgrav",(double[])  properties2[index++]);                             // 4 gravity center coordinates
            props2.setDouProp (label+"inmat",(double[][])properties2[index++]);                             // 5 inertia matrix
            props2.setDouProp (label+"inmom",(double[])  properties2[index++]);                             // 6 inertia moments
            props2.setDouProp (label+"maxis",(double[][])properties2[index++]);                             // 7 coordinates of main inertia axes
            if      (objectType.equals("ell")) props2.setDouProp (label+"ellsz",(double[])properties2[index++]); // 8 ellipsoid axis length
            else if (objectType.equals("cub")) props2.setDouProp (label+"cubsz",(double[])properties2[index++]); // 8 cuboid axis length
            props2.setDouProp (label+"diam", ((Double) properties2[index++]).doubleValue());              // 9 equivalent diameter
            props2.setDouProp (label+"round",((Double) properties2[index++]).doubleValue());              // 10 roundness
            props2.setIntProp (label+"clip", ((Integer)properties2[index++]).intValue());                 // 11 clipping flag
            props2.setDouProp (label+"surf", ((Double) properties2[index++]).doubleValue());              // 12 surface
            props2.setDouProp (label+"rad",  ((Double) properties2[index++]).doubleValue());              // 13 radius
        }
    }
    if (props != null) return new Object[] {properties,oParticles};
    return new Object[] {props2};
}
/**
 * Strips trailing spaces only. The string must hold at least one non-space character: an empty or
 * all-space string ends in charAt(-1) and throws StringIndexOutOfBoundsException.
 */
public static String trimEnd(String str)
{
    while (str.charAt(str.length()-1) == ' ') str = str.substring(0,(str.length()-1));
    return str;
}
/**
 * Find the position and lengths of particles main axis in the inertia ellipsoid frame.
 * @param  array      image array
 * @param  cgpos      gravity center coordinates
 * @param  image_axis_dimensions image axis dimensions
 * @param  val        particle label
 * @param  objectType particle object ellipsoid ("ell") or cuboid ("cub")
 * @return Object[]   {inertiaTensor first result, inertia matrix, eigenvalues, eigenvectors, object sizes}
 */
public static Object[] eigen(int[] array,double[] cgpos,int[] image_axis_dimensions,double val,String objectType)
{
    Object[] objs = xParticleMainAxis.inertiaTensor(array,cgpos,image_axis_dimensions,val);
    double[] etiquettes = (double[])objs[0];
    double[][] xiximat = (xiximat = (double[][])objs[1]);
    xEigenvalues xe    = new xEigenvalues(xiximat);
    double[]     e     = xe.getRealEigenvalues();
    double[][]   aiges = xe.getV();
    // Object size in the inertia frame
    double[] sz = null;
    // The number of eigenvalues decides 2D versus 3D, so the inertia matrix size from
    // inertiaTensor drives the branch, not the image dimensions.
    if (e.length == 2){ // 2D images
        sz    = new double[2];
        double et1 = e[0];
        double et2 = e[1];
        if      (objectType.equals("ell")){
            // The ellipse semi-axes are recovered from the two principal moments; each axis uses
            // the other axis's moment to the 3/8 power. For example, et1=et2=m gives a semi-axis
            // of sqrt(2)*m^(1/4)/pi^(1/4), which is a circle.
            sz[0] = Math.sqrt(2.0)*Math.pow(et2,3./8.)/(Math.pow(et1,1./8.)*Math.pow(Math.PI,1./4.));
            sz[1] = Math.sqrt(2.0)*Math.pow(et1,3./8.)/(Math.pow(et2,1./8.)*Math.pow(Math.PI,1./4.));
            // The formulas give semi-axes, and doubling them makes them full lengths comparable
            // with the cuboid sides.
            sz[0] *= 2.;// to get diam
            sz[1] *= 2.;
        }
        else if (objectType.equals("cub")){
            // The cuboid formulas already give full side lengths, so they are not doubled.
            sz[0] = Math.sqrt(2.0)*Math.pow(3.0,1./4.)*Math.pow(et2,3./8.)/(Math.pow(et1,1./8.));
            sz[1] = Math.sqrt(2.0)*Math.pow(3.0,1./4.)*Math.pow(et1,3./8.)/(Math.pow(et2,1./8.));
        }
        else System.out.println("error xParticleMainAxis: wrong object type '"+objectType+"'!");
    }
    else { // 3D images
        sz    = new double[3];
        double et1 = e[0];
        double et2 = e[1];
        double et3 = e[2];
        if      (objectType.equals("ell")){
            // Each ellipsoid semi-axis depends on all three moments. The sums such as et2+et3-et1
            // must be positive, and the 1/10 root must see a positive base, otherwise Math.pow
            // returns NaN.
            sz[0] = (Math.pow(15.0,1./5.)*Math.pow((et2+et3-et1),(2./5.))/(Math.pow(2.0,(3./5.))*Math.pow((-(et2-et3)*(et2-et3)+(et1*et1)),(1./10.))*Math.pow(Math.PI,(1./5.))));
            sz[1] = (Math.pow(15.0,1./5.)*Math.pow((et3+et1-et2),(2./5.))/(Math.pow(2.0,(3./5.))*Math.pow((-(et3-et1)*(et3-et1)+(et2*et2)),(1./10.))*Math.pow(Math.PI,(1./5.))));
            sz[2] = (Math.pow(15.0,1./5.)*Math.pow((et1+et2-et3),(2./5.))/(Math.pow(2.0,(3./5.))*Math.pow((-(et1-et2)*(et1-et2)+(et3*et3)),(1./10.))*Math.pow(Math.PI,(1./5.))));
            sz[0] *= 2.;// to get diam
            sz[1] *= 2.;
            sz[2] *= 2.;
        }
        else if (objectType.equals("cub")){
            // Cuboid sides come out as full lengths. The base inside the 1/10 root is positive
            // only when (et2-et3)^2 < et1^2, otherwise the result is NaN.
            sz[0] = (Math.pow(6.0,1./5.)*Math.pow((-Math.pow((et2+et3-et1),4.)/((et2-et3)*(et2-et3)-(et1*et1))),(1./10.)));
            sz[1] = (Math.pow(6.0,1./5.)*Math.pow((-Math.pow((et3+et1-et2),4.)/((et3-et1)*(et3-et1)-(et2*et2))),(1./10.)));
            sz[2] = (Math.pow(6.0,1./5.)*Math.pow((-Math.pow((et1+et2-et3),4.)/((et1-et2)*(et1-et2)-(et3*et3))),(1./10.)));
        }
    }
    // Returns {first inertiaTensor result, inertia matrix, eigenvalues, eigenvector matrix V,
    // sizes}, with sizes in eigenvalue order.
    return new Object[] {etiquettes,xiximat,e,aiges,sz};
}
}
