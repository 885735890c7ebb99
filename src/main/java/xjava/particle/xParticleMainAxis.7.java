package xjava.particle;
import xjava.matrix.xMatrix;
import xjava.matrix.xVector;
import xjava.printf.xFormat;
import xjava.printf.xParam;

public class xParticleMainAxis {

	// this method prints a data structure to standard output
	public static void printParticleMainAxis3D(Object data[], String order, String form, int spacing) {
	
		/*
			Each particle is an Object[] with these fields, in this order:
			voxels (Integer), volume (Double), value (Integer), centre of gravity (double[]),
			inertia matrix (double[][]), inertia moments (double[]), main axis system (double[][]),
			ellipsoid (double[]), diameter (Double), roundness (Double), clip (Integer),
			surface (Double), radius (Double)
		*/
		
		// order of particle attributes
		order=allowed(order, "npactrmevdsbfu");
				
		// determination of text column width
		int maxPx=0;
		double maxVol=0.0;
		int maxVal=0;
		double maxCog=0.0;
		double maxInM=0.0;
		double maxMi=0.0;
		double maxEl=0.0;
		double maxDia=0.0;
		double maxRo=0.0;
		double maxSu=0.0;
		double maxEq=0.0;
		
		
		for (int p=0; p < data.length; p++) {
			Object part[]=(Object [])data[p];
			int pos=0;
			
			int part_voxelcount=((Integer) part[pos++]).intValue(); 
			maxPx=part_voxelcount>maxPx?part_voxelcount:maxPx;
			
			double part_volume=((Double) part[pos++]).doubleValue();         
			maxVol=part_volume>maxVol?part_volume:maxVol;
			
			int part_value=((Integer) part[pos++]).intValue();               
			maxVal=Math.abs(part_value)>maxVal?Math.abs(part_value):maxVal;
			
			double part_cog[]=(double[]) part[pos++];                        
			for (int i=0; i<part_cog.length; i++)
				maxCog=part_cog[i]>maxCog?part_cog[i]:maxCog;
			
			double part_inM[][]=(double[][]) part[pos++];                    
			for (int i=0; i<part_inM.length; i++)
	            for (int j=0; j<part_inM[i].length; j++)
	            	maxInM=Math.abs(part_inM[i][j])>maxInM?Math.abs(part_inM[i][j]):maxInM;
			
			double part_infl[]=(double[]) part[pos++];                       
			// Loops to the length of the centre of gravity rather than this array, so both arrays
			// must hold at least as many entries as the centre of gravity (three in 3D).
			for (int i=0; i<part_cog.length; i++)
				maxMi=part_infl[i]>maxMi?part_infl[i]:maxMi;
			
			double part_ma[][]=(double[][]) part[pos++];                     
			
			double part_aell_rawell[]=(double[]) part[pos++];                
			// Also bounded by the centre-of-gravity length, so the ellipsoid array needs at least
			// that many entries.
			for (int i=0; i<part_cog.length; i++)
				maxEl=part_aell_rawell[i]>maxEl?part_aell_rawell[i]:maxEl;
			
			double part_raell=((Double) part[pos++]).doubleValue();          
			maxDia=part_raell>maxDia?part_raell:maxDia;
			
			double part_roundn=((Double) part[pos++]).doubleValue();         
			maxRo=part_roundn>maxRo?part_roundn:maxRo;
			
			int part_clip=((Integer) part[pos++]).intValue();                
			
			double part_surface=((Double) part[pos++]).doubleValue();        
			maxSu=part_surface>maxSu?part_surface:maxSu;
			
			double part_raequi=((Double) part[pos++]).doubleValue();         
			maxEq=part_raequi>maxEq?part_raequi:maxEq;
			
		}
		// Digits needed for the largest index: ceil(log10(n)), e.g. 250 particles give 3. With no
		// particles the log is negative infinity, which casts to a very negative int, so the floor
		// of 3 below is what keeps the width usable.
		int maxnumberwidth=(int)(Math.ceil(Math.log((double)data.length)/Math.log((double)10)));
		maxnumberwidth=maxnumberwidth>3?maxnumberwidth:3;
		
		// When no voxel count exceeds zero, log(0) is negative infinity and the cast yields a very
		// negative number; the minimum of 6 then applies, matching the length of "Voxels".
		int maxvoxwidth=(int)(Math.ceil(Math.log((double)maxPx)/Math.log((double)10)));			
		maxvoxwidth=maxvoxwidth>6?maxvoxwidth:6;

		// Integer digits plus 8 to hold the point and the six decimals of "%.6f", e.g. a maximum
		// volume of 1234.5 gives 4+8=12.
		int maxvolwidth=(int)(Math.ceil(Math.log(maxVol)/Math.log((double)10)))+8;
		maxvolwidth=maxvolwidth>6?maxvolwidth:6;

		// One extra column for the minus sign, since the maximum is taken over absolute values.
		int maxvalwidth=(int)(Math.ceil(Math.log((double)maxVal)/Math.log((double)10)))+1;
		maxvalwidth=maxvalwidth>5?maxvalwidth:5;
		
		// Adds room for the sign, the point and four decimals of "%.4f". Negative coordinates do
		// not raise the maximum, so the width follows the largest positive coordinate only.
		int maxCogwidth=(int)(Math.ceil(Math.log(maxCog)/Math.log((double)10)))+6;
		maxCogwidth=maxCogwidth>6?maxCogwidth:6;
		
		// Inertia entries are compared by absolute value, so the extra columns cover a minus sign,
		// the point and the two decimals of "%.2f".
		int maxInMwidth=(int)(Math.ceil(Math.log(maxInM)/Math.log((double)10)))+5;
		maxInMwidth=maxInMwidth>6?maxInMwidth:6;
		
		int maxMiwidth=(int)(Math.ceil(Math.log(maxMi)/Math.log((double)10)))+4;
		maxMiwidth=maxMiwidth>5?maxMiwidth:5;
		
		// Main axis entries are printed with eight decimals ("%.8f"), so a fixed 12 columns is
		// enough for a sign, one integer digit, the point and eight digits.
		int maxMAwidth=12;
		
		// When form is neither "ell" nor "cub" no minimum is applied, and with a zero maximum this
		// width stays very negative.
		int maxElwidth=(int)(Math.ceil(Math.log(maxEl)/Math.log((double)10)))+6;
		if (form.equals("ell"))
			maxElwidth=maxElwidth>6?maxElwidth:6;
	    else if (form.equals("cub"))	
			maxElwidth=maxElwidth>4?maxElwidth:4;
		
		// Diameter, roundness, surface and radius all print eight decimals, so these widths add 10
		// columns to the digit count.
		int maxDiawidth=(int)(Math.ceil(Math.log(maxDia)/Math.log((double)10)))+10;
		maxDiawidth=maxDiawidth>8?maxDiawidth:8;
		
		int maxROwidth=(int)(Math.ceil(Math.log(maxRo)/Math.log((double)10)))+10;
		maxROwidth=maxROwidth>9?maxROwidth:9;
		
		int maxClwidth=4;
		
		int maxSuwidth=(int)(Math.ceil(Math.log(maxSu)/Math.log((double)10)))+10;
		maxSuwidth=maxSuwidth>7?maxSuwidth:7;
		
		int maxEqwidth=(int)(Math.ceil(Math.log(maxEq)/Math.log((double)10)))+10;
		maxEqwidth=maxEqwidth>6?maxEqwidth:6;
		
		// headline
		if (spacing>0) {
			// The headline and the underline are printed only for the tabular layouts (spacing 1
			// or 2); the labelled layout with spacing 0 names each value inline instead.
			String headline=""; 
			
			for (int o=0; o<order.length(); o++) {
				// Two blanks separate columns, the same separator the data rows append after each
				// field.
				if (o>0) headline=headline+"  ";
				String label="";
				switch(order.charAt(o)) {
					case 'n' : {
								   // Right-aligns each label by cutting a left-padded string to
								   // the column width. The padding is 32 blanks, so a width above
								   // the padded length makes substring throw.
								   String padded=new String("                                No.");
								   label=padded.substring(padded.length()-maxnumberwidth);
							   }
					break;
					case 'p' : {
								   String padded=new String("                                Voxels");
								   label=padded.substring(padded.length()-maxvoxwidth);
							   }
					break;
					case 'a' : {
								   String padded=new String("                                Volume");
								   label=padded.substring(padded.length()-maxvolwidth);
							   }
					break;
					case 'v' : {
								   String padded=new String("                                Value");
								   label=padded.substring(padded.length()-maxvalwidth);
							   }
					break;
				    case 'c' : {
								   String padded=new String("                                Centre of gravity");
								   // Three values share this heading, so it spans three column
								   // widths; the blanks between the vector entries are not counted
								   // here.
								   label=padded.substring(padded.length()-3*maxCogwidth);
							   }
					break;
					case 't' : if (spacing==2) {
								   label=new String("Inertia matrix");
								   String names[]={"t00", "t10", "t20", "t01", "t11", "t21", "t02", "t12", "t22"};
								   int k=0;
								   // append column names as long as the title covers their columns
								   while (label.length()+4>(k+1)*maxInMwidth+2*(k/3))
									   label=label+xFormat.sprintf(" %s",new xParam().put(names[k++]));
								   // right-align the remaining column names
								   for (int j=k; j<names.length; j++) {
									   String padded=label+"                                ";
									   label=padded.substring(0,(j+1)*maxInMwidth+2*(j/3)-3)+names[j];
								   }
							   }
							   else if (spacing==1) {
								   String padded=new String("                                Inertia matrix");
								   label=padded.substring(padded.length()-3*maxInMwidth);
							   }
					break;
					case 'r' : if (spacing==2) {
								   label=new String("Inertia moments");
								   String names[]={"m0", "m1", "m2"};
								   int k=0;
								   // Unlike the matrix case, the three moments are printed as one
								   // vector without extra row gaps, so no k/3 term is needed.
								   while (label.length()+3>(k+1)*maxMiwidth)
									   label=label+xFormat.sprintf(" %s",new xParam().put(names[k++]));
								   for (int j=k; j<names.length; j++) {
									   String padded=label+"                                ";
									   label=padded.substring(0,(j+1)*maxMiwidth-2)+names[j];
								   }
							   }
							   else if (spacing==1) {
								   String padded=new String("                                Inertia moments");
								   label=padded.substring(padded.length()-3*maxMiwidth);
							   }
	                break;
					case 'm' : if (spacing==2) {
								   label=new String("Main axis system");
								   String names[]={"t00", "t10", "t20", "t01", "t11", "t21", "t02", "t12", "t22"};
								   int k=0;
								   // Uses the same layout rule as the inertia matrix, but with the
								   // fixed main axis width of 12.
								   while (label.length()+4>(k+1)*maxMAwidth+2*(k/3))
									   label=label+xFormat.sprintf(" %s",new xParam().put(names[k++]));
								   for (int j=k; j<names.length; j++) {
									   String padded=label+"                                ";
									   label=padded.substring(0,(j+1)*maxMAwidth+2*(j/3)-3)+names[j];
								   }
							   }
							   else if (spacing==1) {
								   String padded=new String("                                Main axis system");
								   label=padded.substring(padded.length()-3*maxMAwidth);
							   }
					break;
					case 'e' : if (spacing==2) {
								   // If form is neither "ell" nor "cub" the label stays empty and
								   // the loop below appends all three names.
								   if (form.equals("ell")) label=new String("Ellipsoid");
								   else if (form.equals("cub")) label=new String("Cube");
								   String names[]={"a", "b", "c"};
								   int k=0;
								   while (label.length()+2>=(k+1)*maxElwidth)
									   label=label+xFormat.sprintf(" %s",new xParam().put(names[k++]));
								   for (int j=k; j<names.length; j++) {
									   String padded=label+"                                ";
									   label=padded.substring(0,(j+1)*maxElwidth-1)+names[j];
								   }
							   }
							   else if (spacing==1) {
								   if (form.equals("ell")) label=new String("                                Ellipsoid a, b, c");
								   else if (form.equals("cub")) label=new String("                                Cube a, b, c");
								   // For any form other than "ell" or "cub" the label is empty
								   // here, so substring throws when the width is positive.
								   label=label.substring(label.length()-3*maxElwidth);
							   }
					break;
					case 'd' : {
								   String padded=new String("                                Diameter");
								   label=padded.substring(padded.length()-maxDiawidth);
							   }
					break;
					case 's' : {
								   String padded=new String("                                Roundness");
								   label=padded.substring(padded.length()-maxROwidth);
							   }
					break;
					case 'b' : {
								   String padded=new String("                                Clip");
								   label=padded.substring(padded.length()-maxClwidth);
							   }
					break;
					case 'f' : {
								   String padded=new String("                                Surface");
								   label=padded.substring(padded.length()-maxSuwidth);
							   }
					break;
					case 'u' : {
								   String padded=new String("                                Radius");
								   label=padded.substring(padded.length()-maxEqwidth);
							   }
					break;
				}
				headline=headline+label;
			}
			System.out.println(trimEnd(headline));
			String underline="";
			// The underline matches the untrimmed headline length and is then trimmed itself, so
			// it never runs past the last dashed column.
			for (int cc=0; cc<headline.length(); cc++)
				underline=underline+"-";
			System.out.println(trimEnd(underline));
		}
		
		// data
		for (int p=0; p<data.length; p++) {

			// get object for data item p
			Object part[]=(Object [])data[p];
						
			// extract fields
			int pos=0;
			int part_voxelcount=((Integer) part[pos++]).intValue();       
			double part_volume=((Double) part[pos++]).doubleValue();      
			int part_value=((Integer) part[pos++]).intValue();            
			double part_cog[]=(double[]) part[pos++];                     
			double part_inM[][]=(double[][]) part[pos++];                 
			double part_infl[]=(double[]) part[pos++];                    
			double part_ma[][]=(double[][]) part[pos++];                  
			double part_aell_rawell[]=(double[]) part[pos++];             
			double part_raell=((Double) part[pos++]).doubleValue();       
			double part_roundn=((Double) part[pos++]).doubleValue();      
			int part_clip=((Integer) part[pos++]).intValue();             
			double part_surface=((Double) part[pos++]).doubleValue();     
			double part_raequi=((Double) part[pos++]).doubleValue();      
			
			String lineA=""; String lineB=""; String lineC="";
			
			// detailed output
			if (spacing==2) {
				
				for (int i=0; i<order.length(); i++) {
					String auta="";
					switch(order.charAt(i)) {
						// Each field ends with two blanks, so every column adds its width plus two
						// to the row.
						case 'n' : auta=xFormat.sprintf("%"+maxnumberwidth+"d  ",new xParam().put(p));
						break;
						case 'p' : auta=xFormat.sprintf("%"+maxvoxwidth+"d  ",new xParam().put(part_voxelcount));
						break;
						case 'a' : auta=xFormat.sprintf("%"+maxvolwidth+".6f  ",new xParam().put(part_volume));
						break;											
						case 'v' : auta=xFormat.sprintf("%"+maxvalwidth+"d  ",new xParam().put(part_value));
						break;											
						case 'c' : auta=new xVector(part_cog).toString("%"+maxCogwidth+".4f")+"  ";
						break;											
						case 't' : auta=new xMatrix(part_inM).getrow(0).toString("%"+maxInMwidth+".2f")+"  "
						               +new xMatrix(part_inM).getrow(1).toString("%"+maxInMwidth+".2f")+"  "
						               +new xMatrix(part_inM).getrow(2).toString("%"+maxInMwidth+".2f")+"  ";
						break;											
						case 'r' : auta=new xVector(part_infl).toString("%"+maxMiwidth+".2f")+"  ";
						break;											
						case 'm' : auta=new xMatrix(part_ma).getrow(0).toString("%"+maxMAwidth+".8f")+"  "
						               +new xMatrix(part_ma).getrow(1).toString("%"+maxMAwidth+".8f")+"  "
						               +new xMatrix(part_ma).getrow(2).toString("%"+maxMAwidth+".8f")+"  ";
						break;											
						// Both forms print the same numbers; only the label in the headline and in
						// the labelled layout differs.
						case 'e' : if (form.equals("ell"))       auta=new xVector(part_aell_rawell).toString("%"+maxElwidth+".4f")+"  ";
						           else if (form.equals("cub"))  auta=new xVector(part_aell_rawell).toString("%"+maxElwidth+".4f")+"  ";
						break;											
						case 'd' : auta=xFormat.sprintf("%"+maxDiawidth+".8f  ",new xParam().put(part_raell));	
						break;											
						case 's' : auta=xFormat.sprintf("%"+maxROwidth+".8f  ",new xParam().put(part_roundn));	
						break;											
						case 'b' : auta=xFormat.sprintf("%"+maxClwidth+"d  ",new xParam().put(part_clip));
						break;											
						case 'f' : auta=xFormat.sprintf("%"+maxSuwidth+".8f  ",new xParam().put(part_surface));
						break;											
						case 'u' : auta=xFormat.sprintf("%"+maxEqwidth+".8f  ",new xParam().put(part_raequi));
						break;
					}
					lineA=lineA+auta;
				}
				System.out.println(trimEnd(lineA));
	
			}
			// compact output
			else if (spacing==1) {
				
				for (int i=0; i<order.length(); i++) {
					String auta=""; String auta2=""; String auta3="";
					switch(order.charAt(i)) {
						case 'n' : auta=xFormat.sprintf("%"+maxnumberwidth+"d  ",new xParam().put(p));
						break;
						case 'p' : auta=xFormat.sprintf("%"+maxvoxwidth+"d  ",new xParam().put(part_voxelcount));
						break;
						case 'a' : auta=xFormat.sprintf("%"+maxvolwidth+".6f  ",new xParam().put(part_volume));
						break;											
						case 'v' : auta=xFormat.sprintf("%"+maxvalwidth+"d  ",new xParam().put(part_value));
						break;											
						case 'c' : auta=new xVector(part_cog).toString("%"+maxCogwidth+".4f")+"  ";
						break;											
						case 't' : auta=new xMatrix(part_inM).getrow(0).toString("%"+maxInMwidth+".2f")+"  ";
						           auta2=new xMatrix(part_inM).getrow(1).toString("%"+maxInMwidth+".2f")+"  ";
						           auta3=new xMatrix(part_inM).getrow(2).toString("%"+maxInMwidth+".2f")+"  ";
						break;											
						case 'r' : auta=new xVector(part_infl).toString("%"+maxMiwidth+".2f")+"  ";
						break;											
						case 'm' : auta=new xMatrix(part_ma).getrow(0).toString("%"+maxMAwidth+".8f")+"  ";
						           auta2=new xMatrix(part_ma).getrow(1).toString("%"+maxMAwidth+".8f")+"  ";
                                   auta3=new xMatrix(part_ma).getrow(2).toString("%"+maxMAwidth+".8f")+"  ";
						break;											
						case 'e' : if (form.equals("ell"))       auta=new xVector(part_aell_rawell).toString("%"+maxElwidth+".4f")+"  ";
						           else if (form.equals("cub"))  auta=new xVector(part_aell_rawell).toString("%"+maxElwidth+".4f")+"  ";
						break;											
						case 'd' : auta=xFormat.sprintf("%"+maxDiawidth+".8f  ",new xParam().put(part_raell));	
						break;											
						case 's' : auta=xFormat.sprintf("%"+maxROwidth+".8f  ",new xParam().put(part_roundn));	
						break;											
						case 'b' : auta=xFormat.sprintf("%"+maxClwidth+"d  ",new xParam().put(part_clip));
						break;											
						case 'f' : auta=xFormat.sprintf("%"+maxSuwidth+".8f  ",new xParam().put(part_surface));
						break;											
						case 'u' : auta=xFormat.sprintf("%"+maxEqwidth+".8f  ",new xParam().put(part_raequi));
						break;
					}
					// t and m fill the second and third line themselves, all others are padded with blanks
					if (order.charAt(i)!='t' && order.charAt(i)!='m') {
						// Pads lines B and C by the exact width of the line A text, so later
						// matrix rows line up under their first row.
						for (int s=0; s<auta.length(); s++) auta2=auta2+" ";
						for (int s=0; s<auta.length(); s++) auta3=auta3+" ";
					}
					lineA=lineA+auta;
					lineB=lineB+auta2;
					lineC=lineC+auta3;
				}
				System.out.println(trimEnd(lineA));
				// The extra lines are printed only when some field ('t' or 'm') actually put
				// values on them.
				if (lineB.trim().length()>0) System.out.println(trimEnd(lineB));
				if (lineC.trim().length()>0) System.out.println(trimEnd(lineC));
			}	
			// normal output
			else if (spacing==0) {
				
				for (int i=0; i<order.length(); i++) {
					String auta=""; String auta2=""; String auta3="";
					switch(order.charAt(i)) {
						// Each field ends in ",  " (three characters), which is cut off once after
						// the loop.
						case 'n' : auta=xFormat.sprintf("No. %"+maxnumberwidth+"d,  ",new xParam().put(p));
						break;
						case 'p' : auta=xFormat.sprintf("Voxels %"+maxvoxwidth+"d,  ",new xParam().put(part_voxelcount));
						break;
						case 'a' : auta=xFormat.sprintf("Volume %"+maxvolwidth+".6f,  ",new xParam().put(part_volume));
						break;											
						case 'v' : auta=xFormat.sprintf("Value %"+maxvalwidth+"d,  ",new xParam().put(part_value));
						break;											
						case 'c' : auta="Centre of gravity"+new xVector(part_cog).toString("%"+maxCogwidth+".4f")+",  ";
						break;											
						case 't' : auta="Inertia matrix"+new xMatrix(part_inM).getrow(0).toString("%"+maxInMwidth+".2f")+",  ";
		                           // The 14 blanks match the length of "Inertia matrix", so rows 1
		                           // and 2 line up under row 0. Three blanks stand in for ",  " to
		                           // keep the same width.
		                           auta2="              "+new xMatrix(part_inM).getrow(1).toString("%"+maxInMwidth+".2f")+"   ";
		                           auta3="              "+new xMatrix(part_inM).getrow(2).toString("%"+maxInMwidth+".2f")+"   ";
						break;											
						case 'r' : auta="Inertia moments"+new xVector(part_infl).toString("%"+maxMiwidth+".2f")+",  ";
						break;											
						case 'm' : auta="Main axis system"+new xMatrix(part_ma).getrow(0).toString("%"+maxMAwidth+".8f")+",  ";
		                           // 16 blanks match the length of "Main axis system".
		                           auta2="                "+new xMatrix(part_ma).getrow(1).toString("%"+maxMAwidth+".8f")+"   ";	
		                           auta3="                "+new xMatrix(part_ma).getrow(2).toString("%"+maxMAwidth+".8f")+"   ";	
						break;											
						case 'e' : if (form.equals("ell"))       auta="Ellipsoid"+new xVector(part_aell_rawell).toString("%"+maxElwidth+".4f")+",  ";
						           else if (form.equals("cub"))  auta="Cube"+new xVector(part_aell_rawell).toString("%"+maxElwidth+".4f")+",  ";
						break;											
						case 'd' : auta=xFormat.sprintf("Diameter %"+maxDiawidth+".8f,  ",new xParam().put(part_raell));	
						break;											
						case 's' : auta=xFormat.sprintf("Roundness %"+maxROwidth+".8f,  ",new xParam().put(part_roundn));	
						break;											
						case 'b' : auta=xFormat.sprintf("Clip %"+maxClwidth+"d,  ",new xParam().put(part_clip));
						break;											
						case 'f' : auta=xFormat.sprintf("Surface %"+maxSuwidth+".8f,  ",new xParam().put(part_surface));
						break;											
						case 'u' : auta=xFormat.sprintf("Radius %"+maxEqwidth+".8f,  ",new xParam().put(part_raequi));
						break;
					}
					// t and m fill the second and third line themselves, all others are padded with blanks
					if (order.charAt(i)!='t' && order.charAt(i)!='m') {
						for (int s=0; s<auta.length(); s++) auta2=auta2+" ";
						for (int s=0; s<auta.length(); s++) auta3=auta3+" ";
					}
					lineA=lineA+auta;
					lineB=lineB+auta2;
					lineC=lineC+auta3;
				}	
				
				// drop the trailing separator
				lineA=lineA.substring(0,lineA.length()-3);
				if (lineB.length()>3)
					lineB=lineB.substring(0,lineB.length()-3);
				if (lineC.length()>3)
					lineC=lineC.substring(0,lineC.length()-3);
				System.out.println(trimEnd(lineA));
				if (lineB.trim().length()>0) System.out.println(trimEnd(lineB));
				if (lineC.trim().length()>0) System.out.println(trimEnd(lineC));
				
			}
		}
	}
}
