package xjava.particle;
import java.util.Arrays;
import xjava.file.xProps;
import xjava.matrix.xMatrix;
import xjava.matrix.xVector;
import xjava.morph.xnLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;

//-----------------------------------------------------------------------
//=======================================================================
/**
 * Static methods for getting the main axis system of particles.
 */
//=======================================================================
public class xParticleMainAxis {

//-----------------------------------------------------------------------
//=======================================================================
  /**
   * Gets main axis system of particles in 3D binary image and prints the
   * selected columns to standard out.
   *
   *@see xParticleMainAxis.eigen(int[],double[],int[],double,String)
   *
   *@param bmat      3D binary image.
   *@param mxyz      dimensions (nx, ny, nz), default 0.
   *@param dxyz      pixel sizes (dx, dy, dz), default 1.
   *@param columns   column names, restricted to "npactrmev":
   *                 n .. number, p .. voxels, a .. volume, c .. centre of gravity,
   *                 t .. inertia matrix, r .. inertia moments, m .. main axis system,
   *                 e .. size of bounding object, v .. value.
   *@param labelopt  use labelling algorithm (26 neighbours), otherwise the
   *                 objects are taken from the mask of the foreground value.
   *@param foreval   foreground value of binary image.
   *@param tol       tolerance for inertia moment comparison.
   *@param bounding  bounding object: "ell" .. ellipsoid, "cub" .. cube.
   *@param filter    int[4], filter parameters, used if filter.length >= 4:
   *                     filter[0] = threshold for number of voxels,
   *                     filter[1] = threshold for smallest bounding size,
   *                     filter[2] = threshold for largest bounding size,
   *                     filter[3] = threshold for largest/smallest size ratio.
   *@param propsOut  If propsOut[0] != null, particle data are read from
   *                 propsOut[0] (particle data are not calculated).
   *                 Otherwise, if propsOut.length>0, a new xProps is stored
   *                 in propsOut[0] and the calculated data are written to it.
   *                 Null means compute only.
   *@param minDigits minimum number of digits for particle numbers.
   *@param output    0, 1, 2 ... labelled, short table, long table output to
   *                 standard out; other values print nothing.
   *
   *@return   particle main axis data for each particle passing the filter:
   *          [0] .. centre of gravity cgrav,
   *          [1] .. inertia matrix inmat,
   *          [2] .. inertia moments inmom,
   *          [3] .. main axis system maxis,
   *          [4] .. size (a, b, c) of the ellipsoid or cube,
   *          [5] .. voxel buffer of the particle.
   */
  public static Object[] printParticleMainAxis3D(int[] bmat, int[] mxyz, double[] dxyz,
                                                 String columns, boolean labelopt, int foreval,
                                                 double tol, String bounding, int[] filter,
                                                 xProps[] propsOut, int minDigits, int output) {
    try {

      //--- check arguments ---
      int nx = 0, ny = 0, nz = 0;
      if (mxyz != null) { nx = mxyz[0]; ny = mxyz[1]; nz = mxyz[2]; }
      double dx = 1., dy = 1., dz = 1.;
      if (dxyz != null) { dx = dxyz[0]; dy = dxyz[1]; dz = dxyz[2]; }

      //--- read particle data from properties or label the image ---
      boolean flag = false;
      xProps props = null;
      int nlabel;
      int[][] labelBuf = null;
      // A non-null propsOut[0] switches to read mode: dimensions, pixel sizes, label count and
      // bounding type are taken from the properties and override mxyz, dxyz and bounding, and bmat
      // is not read. labelBuf keeps nlabel null rows, so the returned voxel buffer entries are
      // null.
      if (propsOut != null && propsOut.length > 0 && propsOut[0] != null) {
        props = propsOut[0]; flag = true;
        int ndim = props.getIntProp("ndim");
        // A wrong dimension only prints a message; reading continues with the stored "mxyz" and
        // "dxyz".
        if (ndim != 3) System.out.println("******** error xParticleMainAxis: " +
                                          ndim + " D instead of 3D properties!");
        int[] xyz = props.getIntArr1Prop("mxyz");
        nx = xyz[0]; ny = xyz[1]; nz = xyz[2]; 
        double[] dxyz1 = props.getDouArr1Prop("dxyz");
        dx = dxyz1[0]; dy = dxyz1[1]; dz = dxyz1[2];
        nlabel = props.getIntProp("nlbl");
        // Rows stay null in read mode; only the row count is used.
        labelBuf = new int[nlabel][];
        bounding = props.getStrProp("otyp");
      } else {
        // With labelling, touching foreground voxels are split into objects using 26-neighbour
        // connectivity; otherwise all voxels equal to foreval form one object.
        if (labelopt) labelBuf = xnLabeln.labelnBuf(nx, ny, nz, bmat, foreval, 26, false);
        else          labelBuf = xnLabeln.mask2buf(bmat, new int[] {foreval});
        nlabel = labelBuf.length;
      }
      // Write mode: a new xProps is created only when a slot is given and nothing was read from
      // it, so read data are never written back.
      if (propsOut != null && propsOut.length > 0 && props == null) {
        props = propsOut[0] = new xProps();
        props.setIntProp("ndim", 3);
        props.setIntProp("mxyz", new int[] {nx, ny, nz});
        props.setDouProp("dxyz", new double[] {dx, dy, dz});
        props.setIntProp("nlbl", nlabel);
        props.setStrProp("otyp", bounding);
      }

      //--- number of digits ---
      int digits = (int)Math.ceil(Math.log(nlabel-1)/Math.log(10.));
      if (minDigits > digits) digits = minDigits;

      //--- compute and print ---
      int jLabel, numberFligId = 0, nShow = 0;
      String rString;
      double[][] maxis;
      double[][] inmat;
      double[] cgrav, inmom, phi1;
      String key;
      Object[] particleData, returnData;
      Object[] returnFlig = new Object[nlabel];
      // Characters outside "npactrmev" are removed so the header and row switches below only see
      // known columns.
      columns = allowed(columns, "npactrmev");
      String s [];
      if (output == 2) {

        //--- print headers ---
        s = new String [] {"", "", ""};
        for (int i=0; i<columns.length(); i++) {
          if (i > 0) for (int j=0; j<3; j++) s[j] += "  ";
          switch (columns.charAt(i)) {
            case 'n': s[0] += " No.  "; break;
            case 'p': s[0] += "Voxels  "; break;
            case 'a': s[0] += "       Volume  "; break;
            case 'c': s[0] += "         Centre of gravity       "; break;
            case 't':
              s[0] += "    Inertia matrix t00  t10             t20               t01             t11             t21               t02             t12             t22     "; break;
            case 'r': s[0] += "              Inertia moments             "; break;
            case 'm':
              s[0] += "  Main axis system m00 m10   m20           m01         m11         m21           m02         m12         m22    "; break;
            case 'e': if (bounding.equals("ell")) s[0] += "            Ellipsoid a, b, c       ";
                      else if (bounding.equals("cub")) s[0] += "               Cube a, b, c         "; break;
            case 'v': s[0] += "   Value  "; break;
          }
        }
        System.out.println(trimEnd(s[0]));
        s[1] = "";
        // The dash rule is two characters shorter than the header, dropping the final column
        // separator.
        for (int i = 0; i < s[0].length()-2; i++) s[1] += "-";
        System.out.println(trimEnd(s[1]));
      } else if (output == 1){

        //--- print headers ---
        s = new String [] {"", "", ""};
        for (int i=0; i<columns.length(); i++) {
          if (i > 0) for (int j=0; j<3; j++) s[j] += "  ";
          switch (columns.charAt(i)) {
            case 'n': s[0] += " No.  "; break;
            case 'p': s[0] += "Voxels  "; break;
            case 'a': s[0] += "       Volume  "; break;
            case 'c': s[0] += "         Centre of gravity       "; break;
            case 't': s[0] += "                  Inertia matrix                "; break;
            case 'r': s[0] += "              Inertia moments             "; break;
            case 'm': s[0] += "           Main axis system         "; break;
            case 'e': if (bounding.equals("ell")) s[0] += "            Ellipsoid a, b, c       ";
                      else if (bounding.equals("cub")) s[0] += "               Cube a, b, c         "; break;
            case 'v': s[0] += "   Value  "; break;
          }
        }
        System.out.println(trimEnd(s[0]));
        s[1] = "";
        for (int i = 0; i < s[0].length()-2; i++) s[1] += "-";
        System.out.println(trimEnd(s[1]));
      }

      //--- loop over labelled objects ---
      for (int i = 0; i < nlabel; i++) {
        int nvox, value;
        double volume;
        jLabel = -1; phi1 = null;
        // Particle numbers are zero-padded to the same width so property keys like "007vox" line
        // up with those written earlier.
        rString = xFormat.sprintf("%0"+digits+"d", new xParam().put(numberFligId++));
        //--- read from properties ---
        if (flag) {
          // skip particle numbers missing in the properties
          while (jLabel < 0 && numberFligId < Integer.MAX_VALUE) {
            try {
              key = rString+"vox"; jLabel = props.getIntProp(key);
            } catch (IllegalArgumentException e) {
              // Only reached after the counter has run out of int range, i.e. fewer stored
              // particles than "nlbl" claims.
              if (numberFligId == Integer.MAX_VALUE)
              System.out.println("******** error xParticleMainAxis: less than"+
                                 nlabel+" labels found!");
              rString = xFormat.sprintf("%0"+digits+"d", new xParam().put(numberFligId++));
            }
          }
          key = rString+"vox"; nvox = props.getIntProp(key);
          key = rString+"vol"; volume = props.getDouProp(key);
          key = rString+"val"; value = props.getIntProp(key);
          key = rString+"cgrav"; cgrav = props.getDouArr1Prop(key);
          key = rString+"inmat"; inmat = props.getDouArr2Prop(key);
          key = rString+"inmom"; inmom = props.getDouArr1Prop(key);
          key = rString+"maxis"; maxis = props.getDouArr2Prop(key);
          if (bounding.equals("ell")) {
            key = rString+"ellsz"; phi1 = props.getDouArr1Prop(key);
          } else if (bounding.equals("cub")) {
            key = rString+"cubsz"; phi1 = props.getDouArr1Prop(key);
          }
          particleData = new Object[] { cgrav, inmat, inmom, maxis, phi1 };
        //--- compute ---
        } else {
          // Volume is voxel count times the voxel volume dx*dy*dz; the value is taken from the
          // first voxel of the object, which assumes one value per object.
          nvox = labelBuf[i].length;
          volume = dx*dy*dz*labelBuf[i].length;
          // Requires each labelled object to hold at least one voxel.
          value = bmat[labelBuf[i][0]];
          particleData = eigen(new int[] { nx, ny, nz },
                               new double[] { dx, dy, dz },
                               labelBuf[i], tol, bounding);
          int iElem = 0;
          cgrav = (double[]) particleData[iElem++];
          inmat = (double[][]) particleData[iElem++];
          inmom = (double[]) particleData[iElem++];
          maxis = (double[][]) particleData[iElem++];
          phi1 = (double[]) particleData[iElem++];
          if (props != null) {
            props.setIntProp(key = rString+"vox", nvox);
            props.setDouProp(key = rString+"vol", volume);
            props.setIntProp(key = rString+"val", value);
            props.setDouProp(key = rString+"cgrav", cgrav);
            props.setDouProp(key = rString+"inmat", inmat);
            props.setDouProp(key = rString+"inmom", inmom);
            props.setDouProp(key = rString+"maxis", maxis);
            if (bounding.equals("ell")) {
              props.setDouProp(key = rString+"ellsz", phi1);
            } else if (bounding.equals("cub")) {
              props.setDouProp(key = rString+"cubsz", phi1);
            }
          }
        }

        //--- sort in descending order ---
        double[] inmomSorted = (double[])phi1.clone();
        Arrays.sort(inmomSorted);
        for (int jElem = 0; jElem < inmomSorted.length/2; jElem++) {
          double temp = inmomSorted[inmomSorted.length-1 - jElem];
          inmomSorted[inmomSorted.length-1 - jElem] = inmomSorted[jElem];
          inmomSorted[jElem] = temp;
        }

        //--- particle data and objects ---
        returnData = new Object[particleData.length+1];
        for (int jElem = 0; jElem < particleData.length; jElem++)
          returnData[jElem] = particleData[jElem];
        // The voxel buffer becomes the last element, after the data eigen returns.
        if (labelBuf != null) returnData[particleData.length] = labelBuf[i];

        //--- filter => show ---
        boolean show = true;
        if (filter != null && filter.length >= 4) {
          // All four thresholds are strict: voxel count, smallest size, largest size and
          // largest/smallest ratio must each exceed the filter value. The ratio divides by the
          // smallest size, which is zero for a flat particle, giving infinity or NaN.
          show = (nvox > filter[0] &&
                  inmomSorted[2] > filter[1] &&
                  inmomSorted[0] > filter[2] &&
                  inmomSorted[0]/inmomSorted[2] > filter[3]);
        }

        //--- show and save ---
        if (show) {
          // Shown particles are packed to the front and renumbered from 0, so the printed "No." is
          // the position among shown particles, not the stored particle number.
          returnFlig[nShow++] = returnData;

          //--- print to standard output ---
          s = new String [] {"", "", ""};
          String s0, s1, s2;
          if (output == 2) {
            for (int jElem = 0; jElem < columns.length(); jElem++) {
              s0 = "";
              switch (columns.charAt(jElem)) {
                case 'n': s0 = xFormat.sprintf("%4d  ", new xParam().put(nShow-1)); break;
                case 'p': s0 = xFormat.sprintf("%8d  ", new xParam().put(nvox)); break;
                case 'a': s0 = xFormat.sprintf("%15.6f  ", new xParam().put(volume)); break;
                case 'c': s0 = (new xVector(cgrav)).toString("%11.4f")+"  "; break;
                case 't':
                  s0 = (new xMatrix(inmat)).getrow(0).toString("%16.2f")+"  "+
                       (new xMatrix(inmat)).getrow(1).toString("%16.2f")+"  "+
                       (new xMatrix(inmat)).getrow(2).toString("%16.2f")+"  "; break;
                case 'r': 
                  s0 = (new xVector(inmom)).toString("%14.2f")+"  "; break;
                case 'm': 
                  s0 = (new xMatrix(maxis)).getrow(0).toString("%12.8f")+"  "+
                       (new xMatrix(maxis)).getrow(1).toString("%12.8f")+"  "+
                       (new xMatrix(maxis)).getrow(2).toString("%12.8f")+"  "; break;
                case 'e':
                  if (bounding.equals("ell"))
                    s0 = (new xVector(phi1)).toString("%12.4f")+"  ";
                  else if (bounding.equals("cub"))
                    s0 = (new xVector(phi1)).toString("%12.4f")+"  ";
                  break;
                case 'v': s0 = xFormat.sprintf("%10d  ", new xParam().put(value)); break;
              }
              s[0] += s0;
            }
            System.out.println(trimEnd(s[0]));
          } else if (output == 1) {
            for (int jElem = 0; jElem < columns.length(); jElem++) {
              s0 = ""; s1 = ""; s2 = "";
              switch (columns.charAt(jElem)) {
                case 'n': s0 = xFormat.sprintf("%4d  ", new xParam().put(nShow-1)); break;
                case 'p': s0 = xFormat.sprintf("%8d  ", new xParam().put(nvox)); break;
                case 'a': s0 = xFormat.sprintf("%15.6f  ", new xParam().put(volume)); break;
                case 'c': s0 = (new xVector(cgrav)).toString("%11.4f")+"  "; break;
                case 't':
                  s0 = (new xMatrix(inmat)).getrow(0).toString("%16.2f")+"  ";
                  s1 = (new xMatrix(inmat)).getrow(1).toString("%16.2f")+"  ";
                  s2 = (new xMatrix(inmat)).getrow(2).toString("%16.2f")+"  "; break;
                case 'r':
                  s0 = (new xVector(inmom)).toString("%14.2f")+"  "; break;
                case 'm': 
                  s0 = (new xMatrix(maxis)).getrow(0).toString("%12.8f")+"  ";
                  s1 = (new xMatrix(maxis)).getrow(1).toString("%12.8f")+"  ";
                  s2 = (new xMatrix(maxis)).getrow(2).toString("%12.8f")+"  "; break;
                case 'e':
                  if (bounding.equals("ell"))
                    s0 = (new xVector(phi1)).toString("%12.4f")+"  ";
                  else if (bounding.equals("cub"))
                    s0 = (new xVector(phi1)).toString("%12.4f")+"  ";
                  break;
                case 'v': s0 = xFormat.sprintf("%10d  ", new xParam().put(value)); break;
              }
              // Single-line columns are padded with blanks on rows 2 and 3 so later multi-line
              // columns stay aligned under row 1.
              if (columns.charAt(jElem) != 't' && columns.charAt(jElem) != 'm') {
                for (int k=0; k<s0.length(); k++) s1 += " ";
                for (int k=0; k<s0.length(); k++) s2 += " ";
              }
              s[0] += s0; s[1] += s1; s[2] += s2;
            }
            System.out.println(trimEnd(s[0]));
            if (s[1].trim().length() > 0) System.out.println(trimEnd(s[1]));
            if (s[2].trim().length() > 0) System.out.println(trimEnd(s[2]));
          } else if (output == 0){
            for (int jElem = 0; jElem < columns.length(); jElem++) {
              s0 = ""; s1 = ""; s2 = "";
              switch (columns.charAt(jElem)) {
                case 'n': s0 = "No. "+xFormat.sprintf("%4d,  ", new xParam().put(nShow-1)); break;
                case 'p': s0 = "Voxels "+xFormat.sprintf("%8d,  ", new xParam().put(nvox)); break;
                case 'a': s0 = "Volume "+xFormat.sprintf("%15.6f,  ", new xParam().put(volume)); break;
                case 'c': s0 = "Centre of gravity"+(new xVector(cgrav)).toString("%11.4f")+",  "; break;
                case 't':
                  s0 = "Inertia matrix"+(new xMatrix(inmat)).getrow(0).toString("%16.2f")+",  ";
                  s1 = "              "+(new xMatrix(inmat)).getrow(1).toString("%16.2f")+"   ";
                  s2 = "              "+(new xMatrix(inmat)).getrow(2).toString("%16.2f")+"   "; break;
                case 'r': 
                  s0 = "Inertia moments"+(new xVector(inmom)).toString("%14.2f")+",  "; break;
                case 'm': 
                  s0 = "Main axis system"+(new xMatrix(maxis)).getrow(0).toString("%12.8f")+",  ";
                  s1 = "                "+(new xMatrix(maxis)).getrow(1).toString("%12.8f")+"   ";
                  s2 = "                "+(new xMatrix(maxis)).getrow(2).toString("%12.8f")+"   "; break;
                case 'e':
                  if (bounding.equals("ell"))
                    s0 = "Ellipsoid"+(new xVector(phi1)).toString("%12.4f")+",  ";
                  else if (bounding.equals("cub"))
                    s0 = "Cube"+(new xVector(phi1)).toString("%12.4f")+",  ";
                  break;
                case 'v': s0 = "Value "+xFormat.sprintf("%10d,  ", new xParam().put(value)); break;
              }
              if (columns.charAt(jElem) != 't' && columns.charAt(jElem) != 'm') {
                for (int k=0; k<s0.length(); k++) s1 += " ";
                for (int k=0; k<s0.length(); k++) s2 += " ";
              }
              s[0] += s0;
              s[1] += s1;
              s[2] += s2;
            }
            // remove trailing separator
            s[0] = s[0].substring(0, s[0].length()-3);
            if (s[1].length() > 3) s[1] = s[1].substring(0, s[1].length()-3);
            if (s[2].length() > 3) s[2] = s[2].substring(0, s[2].length()-3);
            System.out.println(trimEnd(s[0]));
            if (s[1].trim().length() > 0) System.out.println(trimEnd(s[1]));
            if (s[2].trim().length() > 0) System.out.println(trimEnd(s[2]));
          }
        }
      }

      // shorten return vector
      Object[] returnFlig1 = new Object[nShow];
      System.arraycopy(returnFlig, 0, returnFlig1, 0, nShow);

      return returnFlig1;
    } catch (Throwable undeclared$) {
      // Checked exceptions are rethrown unchanged without being declared.
      throw rethrow$(undeclared$);
    }
  }
}
