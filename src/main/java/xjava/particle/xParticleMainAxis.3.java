package xjava.particle;
import java.util.Arrays;
import xjava.file.xProps;
import xjava.matrix.xMatrix;
import xjava.matrix.xVector;
import xjava.morph.xnLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xParticleMainAxis
{
/*--------------------------------------------------------------------------------*/
/**
* Find and print the main axes of the particles of a 2D image.
* @param	opts	Options (string containing):
* @param 			"p"	number of pixels.
* @param 			"a"	area.
* @param 			"v"	value.
* @param 			"c"	centre of gravity.
* @param 			"t"	inertia matrix.
* @param 			"r"	inertia moments.
* @param 			"m"	main axis system.
* @param 			"e"	ellipse a,b or rectangle a,b.
* @param 			"n"	number of particle.
* @param	shape	"ell" or "cub".
* @param	cfg		Minimal pixels, minor size, major size and aspect ratio of accepted particles.
* @param	destprops	Properties to read from or to write to [0].
* @param	digs	Minimal number of digits for record keys.
* @param	verb	Verbosity (<ul>
* @param			<li>	0 - one labelled line per particle.
* @param			<li>	1 - two lines per particle with header.
* @param			<li>	2 - parameter tabulation.
* @param			</ul>
* @return			Measurement arrays of the accepted particles.
*/
public static Object[] printParticleMainAxis2D(int[] image, int[] size, double[] scale,
								String opts, boolean isprcs, int eig8co, double ratio, String shape, int[] cfg,
									xProps[] destprops, int digs, int verb)
{
try {
	int m1=0,m2=0; if (size!=null) {m1=size[0]; m2=size[1];}
	double d1=1,d2=1; if (scale!=null) {d1=scale[0]; d2=scale[1];}
	boolean isprop=false;
	xProps srcprops=null;
	int npar=-1;
	int[][] lab=null; 
	// A non-null destprops[0] is treated as a source: size, scale, particle count and shape are
	// read from it and override the size, scale and shape arguments, and the image is not
	// labelled.
	if (destprops!=null && destprops.length>0 && destprops[0]!=null) {
		srcprops=destprops[0]; isprop=true;
		int ndim=srcprops.getIntProp("ndim");
		if (ndim!=2)
			{System.out.println("******** error xParticleMainAxis: "+ndim+" D instead of 2D properties!");}
		int[] mxy =		   srcprops.getIntArr1Prop("mxy");   m1=mxy[0]; m2=mxy[1];
		double[] dxy =	   srcprops.getDouArr1Prop("dxy");   d1=dxy[0]; d2=dxy[1];
		npar= 			   srcprops.getIntProp("nlbl");
		shape=			   srcprops.getStrProp("otyp");
	} else {
		// With isprcs the image is labelled into connected particles; otherwise mask2buf is used
		// with eig8co passed as the value list.
		if (isprcs)	   lab=xnLabeln.labelnBuf(m1,m2,image,eig8co,8,false);
		else		   lab=xnLabeln.mask2buf(image,new int[]{eig8co});
		npar=lab.length;
	}
	
	// With an empty destprops[0] slot a new property set is created there and filled with this
	// run's results, so a later call can reread it.
	if (destprops!=null && destprops.length>0 && srcprops==null) {
		srcprops=destprops[0]=new xProps();
		srcprops.setIntProp("ndim",2);
		srcprops.setIntProp("mxy",new int[]{m1,m2});
		srcprops.setDouProp("dxy",new double[]{d1,d2});
		srcprops.setIntProp("nlbl",npar);
		srcprops.setStrProp("otyp",shape);
	}
	
	// Key width is the number of decimal digits of the highest particle index, e.g. npar=250 gives
	// ceil(log10(249))=3 and keys "000" to "249"; a caller value of digs widens but never narrows
	// it. For npar=1 or 2 this yields 0 or negative digits.
	int digs0=(int)Math.ceil(Math.log(npar-1)/Math.log(10));
	if (digs>digs0) digs0=digs;
	Object[] pmas=new Object[npar];
	int nreal=0;
	
	int ipar=0;
	// Only option letters from "npactrmev" are kept; columns appear in the order the letters are
	// given in opts.
	opts=allowed(opts,"npactrmev");
	String head="", dash="";
	if (verb==2) {
		for (int f=0;f<opts.length();f++)
			{if (f>0) {head+="  ";}
			String col="";
			switch (opts.charAt(f)) {
				case 'p': col="Pixels  "; break; case 'n': col=" No.  "; break;
				case 'a': col="         Area  "; break;
				case 'v': col="   Value  "; break;
				case 'c': col="   Centre of gravity  "; break;
			 	case 't': col="   Inertia matrix t00    t10              t10            t11  "; break;
			  	case 'r': col="       Inertia moments  "; break;
			 	case 'm': col="  Main axis system m00 m10       m01         m11  "; break;
			 	case 'e': if (shape.equals("ell")) {col="          Ellipse a, b  ";}
					else if (shape.equals("cub")) {col="        Rectangle a, b  ";} break;
				} 
			head+=col;
			}
		System.out.println(trimEnd(head));
		// The dash line is two shorter than the header, leaving out the trailing separator.
		for (int f=0;f<head.length()-2;f++) {dash+="-";}
		System.out.println(trimEnd(dash));
	} else if (verb==1) {
		for (int f=0;f<opts.length();f++)
			{if (f>0) {head+="  ";}
			String col="";
			switch (opts.charAt(f)) {
				case 'p': col="Pixels  "; break; case 'n': col=" No.  "; break;
				case 'a': col="         Area  "; break;
				case 'v': col="   Value  "; break;
				case 'c': col="   Centre of gravity  "; break;
			 	case 't': col="         Inertia matrix       "; break;
			  	case 'r': col="     Inertia moments    "; break;
			 	case 'm': col="    Main axis system    "; break;
			 	case 'e': if (shape.equals("ell")) {col="        Ellipse a, b    ";}
					else if (shape.equals("cub")) {col="       Rectangle a, b   ";} break;
				} 
			head+=col;
			}
		System.out.println(trimEnd(head));
		for (int f=0;f<head.length()-2;f++) {dash+="-";}
		System.out.println(trimEnd(dash));
	}
	for (int q,iloc=0;iloc<npar;iloc++) {q=-1; double are=-1; int val=-1;
		// ipar, not iloc, builds the key, because when reading properties missing keys are skipped
		// and ipar runs ahead of iloc.
		String logdig="%0"+digs0+"d";
		String lighid=xFormat.sprintf(logdig,new xParam().put(ipar++));
		double[] cgrav=null; double[][] inmat=null; double[] inmom=null; double[][] maxis=null; double[] sces=null;
		Object[] pma;
		if (isprop) {
			// skip record keys missing in the properties
			while (q<0 && ipar<Integer.MAX_VALUE) {
				try {q=srcprops.getIntProp(lighid+"pix");}
				catch (IllegalArgumentException ee) {
					if (ipar==Integer.MAX_VALUE)
						{System.out.println("******** error xParticleMainAxis: less than"+npar+" labels found!");}
					lighid=xFormat.sprintf(logdig,new xParam().put(ipar++));
				}
			}
			q=srcprops.getIntProp(lighid+"pix");
			are=srcprops.getDouProp(lighid+"are");
			val=srcprops.getIntProp(lighid+"val");
			cgrav=srcprops.getDouArr1Prop(lighid+"cgrav");
			inmat=srcprops.getDouArr2Prop(lighid+"inmat");
			inmom=srcprops.getDouArr1Prop(lighid+"inmom");
			maxis=srcprops.getDouArr2Prop(lighid+"maxis");
			if (shape.equals("ell")) {sces=srcprops.getDouArr1Prop(lighid+"ellsz");}
			else if (shape.equals("cub")) {sces=srcprops.getDouArr1Prop(lighid+"cubsz");}
			pma=new Object[]{cgrav, inmat, inmom, maxis, sces};
		} else {
			q=lab[iloc].length;
			// Area is pixel count times pixel area, e.g. 40 pixels at 0.5 by 0.5 gives 10.0.
			are=d1*d2*lab[iloc].length; 
			// The particle value is read from its first pixel.
			val=image[lab[iloc][0]];
			pma=eigen(new int[]{m1,m2},new double[]{d1,d2},lab[iloc],ratio,shape);
			int ipma=0;
			cgrav=(double[])pma[ipma++]; inmat=(double[][])pma[ipma++];
			inmom=(double[])pma[ipma++]; maxis=(double[][])pma[ipma++]; sces=(double[])pma[ipma++];
			if (srcprops!=null) {
				srcprops.setIntProp(lighid+"pix", q);
				srcprops.setDouProp(lighid+"are", are);
				srcprops.setIntProp(lighid+"val", val);
				srcprops.setDouProp(lighid+"cgrav", cgrav);
				srcprops.setDouProp(lighid+"inmat", inmat);
				srcprops.setDouProp(lighid+"inmom", inmom);
				srcprops.setDouProp(lighid+"maxis", maxis);
				if (shape.equals("ell")) {srcprops.setDouProp(lighid+"ellsz", sces);}
				else if (shape.equals("cub")) {srcprops.setDouProp(lighid+"cubsz", sces);}
			}
		}
		// sizes in descending order
		double[] sizes = (double[])sces.clone(); Arrays.sort(sizes);
		for (int f=0;f<sizes.length/2;f++)
			{double s=sizes[sizes.length-1-f]; sizes[sizes.length-1-f]=sizes[f]; sizes[f]=s;}
		Object[] pmaju=new Object[pma.length+1];
		System.arraycopy(pma,0,pmaju,0,pma.length);
		// The pixel list is appended as an extra last element only when the particles were
		// labelled here; from properties that slot stays null.
		if (lab!=null) pmaju[pma.length]=lab[iloc];

		// Without a cfg of at least four entries every particle is accepted.
		boolean doit=true;
		if (cfg!=null && cfg.length>=4)
			{doit= q>cfg[0] && sizes[1]>cfg[1] && sizes[0]>cfg[2] && sizes[0]/sizes[1]>cfg[3];}	// pixels, minor size, major size, aspect ratio
		if (doit) {
			// Only accepted particles are stored and numbered; "n" prints nreal-1, the index among
			// accepted particles, which can differ from the record key.
			pmas[nreal++]=pmaju;
			// print pma
			String formod1="", formod2="";
			if (verb==2) {
				for (int f=0;f<opts.length();f++) {
					String foj="";
					switch (opts.charAt(f)) {
					case 'p': foj=xFormat.sprintf("%8d  ",new xParam().put(q)); break; case 'n': foj=xFormat.sprintf("%4d  ",new xParam().put(nreal-1)); break; 
					case 'a': foj=xFormat.sprintf("%15.6f  ",new xParam().put(are)); break; case 'v': foj=xFormat.sprintf("%10d  ",new xParam().put(val)); break; 
					case 'c': foj=new xVector(cgrav).toString("%11.4f")+"  "; break; case 'r': foj=new xVector(inmom).toString("%12.2f")+"  "; break; 
					case 't': foj=new xMatrix(inmat).getrow(0).toString("%15.2f") +"  "+ new xMatrix(inmat).getrow(1).toString("%15.2f") +"  "; break; 
					case 'm': foj=new xMatrix(maxis).getrow(0).toString("%12.8f") +"  "+ new xMatrix(maxis).getrow(1).toString("%12.8f") +"  "; break; 
					case 'e': if (shape.equals("ell")) {foj=new xVector(sces).toString("%12.4f")+"  ";} 
								else if (shape.equals("cub")) {foj=new xVector(sces).toString("%12.4f")+"  ";} break;
					}
					formod1+=foj;
				}
				System.out.println(trimEnd(formod1));
			} else if (verb==1) {
				for (int f=0;f<opts.length();f++) {
					String foj0="",foj1="";
					switch (opts.charAt(f)) {
					case 'p': foj0=xFormat.sprintf("%8d  ",new xParam().put(q)); break; case 'n': foj0=xFormat.sprintf("%4d  ",new xParam().put(nreal-1)); break; 
					case 'a': foj0=xFormat.sprintf("%15.6f  ",new xParam().put(are)); break; case 'v': foj0=xFormat.sprintf("%10d  ",new xParam().put(val)); break; 
					case 'c': foj0=new xVector(cgrav).toString("%11.4f")+"  "; break; case 'r': foj0=new xVector(inmom).toString("%12.2f")+"  "; break; 
					case 't': foj0=new xMatrix(inmat).getrow(0).toString("%15.2f") +"  "; foj1=new xMatrix(inmat).getrow(1).toString("%15.2f") +"  "; break; 
					case 'm': foj0=new xMatrix(maxis).getrow(0).toString("%12.8f") +"  "; foj1=new xMatrix(maxis).getrow(1).toString("%12.8f") +"  "; break; 
					case 'e': if (shape.equals("ell")) {foj0=new xVector(sces).toString("%12.4f")+"  ";} 
								else if (shape.equals("cub")) {foj0=new xVector(sces).toString("%12.4f")+"  ";} break;
					}
					// Columns without a second row are padded with blanks of the same width so
					// that the second line stays aligned under the matrix rows.
					if (opts.charAt(f) != 't'  &&  opts.charAt(f) != 'm') {for (int g=0;g<foj0.length();g++) {foj1+=" ";}}
					formod1+=foj0;
					formod2+=foj1;
				}
				System.out.println(trimEnd(formod1));
				if (formod2.trim().length()>0) {System.out.println(trimEnd(formod2));}
			} else if (verb==0) {
				for (int f=0;f<opts.length();f++) {
					String foj0="",foj1="";
					switch (opts.charAt(f)) {
					case 'p': foj0=xFormat.sprintf("Pixels %8d,  ",new xParam().put(q)); break; case 'n': foj0=xFormat.sprintf("No. %4d,  ",new xParam().put(nreal-1)); break; 
					case 'a': foj0=xFormat.sprintf("Area %15.6f,  ",new xParam().put(are)); break; case 'v': foj0=xFormat.sprintf("Value %10d,  ",new xParam().put(val)); break; 
					case 'c': foj0="Centre of gravity"+new xVector(cgrav).toString("%11.4f")+",  "; break; case 'r': foj0="Inertia moments"+new xVector(inmom).toString("%12.2f")+",  "; break; 
					case 't': foj0="Inertia matrix"+new xMatrix(inmat).getrow(0).toString("%15.2f") +",  "; 
						foj1="              "+new xMatrix(inmat).getrow(1).toString("%15.2f") +"   "; break; 
					case 'm': foj0="Main axis system"+new xMatrix(maxis).getrow(0).toString("%12.8f") +",  "; 
						foj1="                "+new xMatrix(maxis).getrow(1).toString("%12.8f") +"   "; break; 
					case 'e': if (shape.equals("ell")) {foj0="Ellipse"+new xVector(sces).toString("%12.4f")+",  ";} 
								else if (shape.equals("cub")) {foj0="Rectangle"+new xVector(sces).toString("%12.4f")+",  ";} break;
					}
					if (opts.charAt(f) != 't'  &&  opts.charAt(f) != 'm') {for (int g=0;g<foj0.length();g++) {foj1+=" ";}}
					formod1+=foj0;
					formod2+=foj1;
				}
				// The final ",  " separator, three characters, is cut from each line.
				formod1=formod1.substring(0,formod1.length()-3);
				if (formod2.length()>3) {formod2=formod2.substring(0,formod2.length()-3);}
				System.out.println(trimEnd(formod1));
				if (formod2.trim().length()>0) {System.out.println(trimEnd(formod2));}
			}
		}
	}
	// The result is trimmed to the accepted particles; rejected ones leave no gaps.
	Object[] pmar=new Object[nreal];
	System.arraycopy(pmas,0,pmar,0,nreal);
	return pmar;
} catch (Throwable undeclared$) {
	throw rethrow$(undeclared$);
}
}
}
