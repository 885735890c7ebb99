package xjava.particle;
import xjava.matrix.xMatrix;
import xjava.matrix.xVector;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/** Analysis of geometrical properties of two-dimensional objects<br>
 *  based on second order moments.
*/

public class xParticleMainAxis
{

    /** Prints the results of the main axis analysis of two-dimensional particles.<br>
     *  Each record holds: pixels (Integer), area (Double), value (Integer),
     *  centre of gravity (double[]), inertia matrix (double[][]), inertia moments (double[]),
     *  main axis system (double[][]), ellipse or rectangle measures (double[]),
     *  diameter (Double), roundness (Double), clip (Integer), surface (Double) and radius (Double).<br>
     *  <fields> selects the columns out of "npactrmevdsbfu", <shape> is "ell" or "cub".<br>
     *  <mode> above 0 prints a header; 2 prints one line per record, 1 prints the second
     *  matrix rows on an extra line, 0 prints labelled values.
    */
    public static void printParticleMainAxis2D(Object[] records, String fields, String shape, int mode)
    {
        // Unknown letters in fields are dropped here, so the switches below only see the column
        // codes of "npactrmevdsbfu", in the order the caller gave them.
        String selected = allowed(fields, "npactrmevdsbfu");
        int maxPixels = 0;
        double maxArea = 0.0;
        int maxValue = 0;
        double maxCentre = 0.0;
        double maxInertia = 0.0;
        double maxMoment = 0.0;
        double maxEllipse = 0.0;
        double maxDiameter = 0.0;
        double maxRoundness = 0.0;
        double maxSurface = 0.0;
        double maxRadius = 0.0;
        //
        // Largest values of all records determine the column widths
        //
        for (int r = 0; r < records.length; r++)
        {
            Object[] record = (Object[]) records[r];
            int index = 0;
            int pixels = (Integer) record[index++];
            maxPixels = pixels > maxPixels ? pixels : maxPixels;
            double area = (Double) record[index++];
            maxArea = area > maxArea ? area : maxArea;
            int value = (Integer) record[index++];
            maxValue = Math.abs(value) > maxValue ? Math.abs(value) : maxValue;
            double[] centre = (double[]) record[index++];
            for (int k = 0; k < centre.length; k++)
            {
                maxCentre = centre[k] > maxCentre ? centre[k] : maxCentre;
            }
            double[][] inertia = (double[][]) record[index++];
            for (int k = 0; k < inertia.length; k++)
            {
                for (int j = 0; j < inertia[k].length; j++)
                {
                    maxInertia = Math.abs(inertia[k][j]) > maxInertia ? Math.abs(inertia[k][j]) : maxInertia;
                }
            }
            double[] moments = (double[]) record[index++];
            for (int k = 0; k < moments.length; k++)
            {
                maxMoment = moments[k] > maxMoment ? moments[k] : maxMoment;
            }
            double[][] axes = (double[][]) record[index++];
            double[] ellipse = (double[]) record[index++];
            for (int k = 0; k < ellipse.length; k++)
            {
                maxEllipse = ellipse[k] > maxEllipse ? ellipse[k] : maxEllipse;
            }
            double diameter = (Double) record[index++];
            maxDiameter = diameter > maxDiameter ? diameter : maxDiameter;
            double roundness = (Double) record[index++];
            maxRoundness = roundness > maxRoundness ? roundness : maxRoundness;
            // clip has a fixed width
            ((Integer) record[index++]).intValue();
            double surface = (Double) record[index++];
            maxSurface = surface > maxSurface ? surface : maxSurface;
            double radius = (Double) record[index++];
            maxRadius = radius > maxRadius ? radius : maxRadius;
        }
        // Widths come from the decimal digit count of the largest value, ceil(log10(max)), plus
        // room for point, decimals and sign. For 250 records, log10 is about 2.4, ceil gives 3,
        // and the minimum of 3 keeps it at 3.
        int numberWidth = (int) Math.ceil(Math.log(records.length) / Math.log(10.0));
        numberWidth = numberWidth > 3 ? numberWidth : 3;
        // A maximum of 0 gives log of zero, minus infinity, which the int cast turns into a large
        // negative number. The minimum on the next line then sets the width. The same holds for
        // every log-based width below.
        int pixelsWidth = (int) Math.ceil(Math.log(maxPixels) / Math.log(10.0));
        pixelsWidth = pixelsWidth > 6 ? pixelsWidth : 6;
        // Six decimals, the point and one spare position are added to the integer digits. For a
        // largest area of 1234.5, log10 is about 3.09, ceil gives 4, and 4 + 8 = 12.
        int areaWidth = (int) Math.ceil(Math.log(maxArea) / Math.log(10.0)) + 8;
        areaWidth = areaWidth > 4 ? areaWidth : 4;
        // Value is compared by absolute size, so the extra position leaves room for a minus sign.
        // For a largest value of 37, the width is 2 + 1 = 3, raised to the minimum of 5.
        int valueWidth = (int) Math.ceil(Math.log(maxValue) / Math.log(10.0)) + 1;
        valueWidth = valueWidth > 5 ? valueWidth : 5;
        // Four decimals, the point and a sign add 6. The width applies to each of the two
        // components, so the header title spans 2 * centreWidth.
        int centreWidth = (int) Math.ceil(Math.log(maxCentre) / Math.log(10.0)) + 6;
        centreWidth = centreWidth > 9 ? centreWidth : 9;
        // Inertia entries are compared by absolute size because off-diagonal terms can be
        // negative. Two decimals, the point and a sign add 5.
        int inertiaWidth = (int) Math.ceil(Math.log(maxInertia) / Math.log(10.0)) + 5;
        inertiaWidth = inertiaWidth > 8 ? inertiaWidth : 8;
        int momentWidth = (int) Math.ceil(Math.log(maxMoment) / Math.log(10.0)) + 4;
        momentWidth = momentWidth > 8 ? momentWidth : 8;
        // Axis entries are printed with 8 decimals, and the width is fixed at 12 instead of being
        // measured.
        int axisWidth = 12;
        // The minimum width depends on shape. For any shape other than "ell" or "cub", the
        // measured width is used unclamped.
        int ellipseWidth = (int) Math.ceil(Math.log(maxEllipse) / Math.log(10.0)) + 6;
        if (shape.equals("ell"))
        {
            ellipseWidth = ellipseWidth > 6 ? ellipseWidth : 6;
        }
        else if (shape.equals("cub"))
        {
            ellipseWidth = ellipseWidth > 7 ? ellipseWidth : 7;
        }
        int diameterWidth = (int) Math.ceil(Math.log(maxDiameter) / Math.log(10.0)) + 10;
        diameterWidth = diameterWidth > 8 ? diameterWidth : 8;
        int roundnessWidth = (int) Math.ceil(Math.log(maxRoundness) / Math.log(10.0)) + 10;
        roundnessWidth = roundnessWidth > 9 ? roundnessWidth : 9;
        int clipWidth = 4;
        int surfaceWidth = (int) Math.ceil(Math.log(maxSurface) / Math.log(10.0)) + 10;
        surfaceWidth = surfaceWidth > 7 ? surfaceWidth : 7;
        int radiusWidth = (int) Math.ceil(Math.log(maxRadius) / Math.log(10.0)) + 10;
        radiusWidth = radiusWidth > 6 ? radiusWidth : 6;
        // Labels are right-aligned by prefixing these 32 blanks and keeping the last width
        // characters. A width above the label length plus 32 would make substring throw.
        String blanks = "                                ";
        //
        // Header
        //
        if (mode > 0)
        {
            String header = "";
            for (int k = 0; k < selected.length(); k++)
            {
                if (k > 0)
                {
                    header = header + "  ";
                }
                String title = "";
                switch (selected.charAt(k))
                {
                case 'a':
                    {
                        String label = blanks + "Area";
                        title = label.substring(label.length() - areaWidth);
                        break;
                    }
                case 'b':
                    {
                        String label = blanks + "Clip";
                        title = label.substring(label.length() - clipWidth);
                        break;
                    }
                case 'c':
                    {
                        String label = blanks + "Centre of gravity";
                        // Two-component columns span twice the single width. The two-space
                        // separator between components is not counted.
                        title = label.substring(label.length() - 2 * centreWidth);
                        break;
                    }
                case 'd':
                    {
                        String label = blanks + "Diameter";
                        title = label.substring(label.length() - diameterWidth);
                        break;
                    }
                case 'e':
                    if (mode == 2)
                    {
                        if (shape.equals("ell"))
                        {
                            title = "Ellipse";
                        }
                        else if (shape.equals("cub"))
                        {
                            title = "Rectangle";
                        }
                        String[] names = {"a", "b"};
                        int used = 0;
                        // component names that don't fit under the title are appended to it
                        while (title.length() + 2 > (used + 1) * ellipseWidth)
                        {
                            title = title + xFormat.sprintf(" %s", new xParam().put(names[used++]));
                        }
                        // The remaining names are placed by padding the title and cutting it one
                        // character short of the sub-column edge. The one-character name then ends
                        // exactly on that edge.
                        for (int j = used; j < names.length; j++)
                        {
                            String padded = title + blanks;
                            title = padded.substring(0, (j + 1) * ellipseWidth - 1) + names[j];
                        }
                        break;
                    }
                    // Mode 1 uses the same label, right-aligned over both components. Mode 0
                    // leaves the title empty, though no header is printed in mode 0 anyway.
                    if (mode == 1)
                    {
                        if (shape.equals("ell"))
                        {
                            title = blanks + "Ellipse a, b, c";
                        }
                        else if (shape.equals("cub"))
                        {
                            title = blanks + "Rectangle a, b, c";
                        }
                        title = title.substring(title.length() - 2 * ellipseWidth);
                    }
                    break;
                case 'f':
                    {
                        String label = blanks + "Surface";
                        title = label.substring(label.length() - surfaceWidth);
                        break;
                    }
                case 'm':
                    if (mode == 2)
                    {
                        title = "Main axis system";
                        String[] names = {"m00", "m10", "m01", "m11"};
                        int used = 0;
                        // The two matrix rows are printed one after the other, with two spaces
                        // between them. The 2 * (used / 2) term adds those two spaces for names in
                        // the second row. Example with axisWidth 12: "Main axis system" is 16
                        // long, and 16 + 4 > 12 appends " m00", giving 20. Then 24 > 24 is false,
                        // so the loop stops.
                        while (title.length() + 4 > (used + 1) * axisWidth + 2 * (used / 2))
                        {
                            title = title + xFormat.sprintf(" %s", new xParam().put(names[used++]));
                        }
                        for (int j = used; j < names.length; j++)
                        {
                            String padded = title + blanks;
                            // Continuing the example, the cut points are 21, 35 and 47. Each
                            // three-letter name then ends at 24, 38 and 50, the right edges of
                            // m10, m01 and m11 including the row gap.
                            title = padded.substring(0, (j + 1) * axisWidth + 2 * (j / 2) - 3) + names[j];
                        }
                        break;
                    }
                    if (mode == 1)
                    {
                        String label = blanks + "Main axis system";
                        title = label.substring(label.length() - 2 * axisWidth);
                    }
                    break;
                case 'n':
                    {
                        String label = blanks + "No.";
                        title = label.substring(label.length() - numberWidth);
                        break;
                    }
                case 'p':
                    {
                        String label = blanks + "Pixels";
                        title = label.substring(label.length() - pixelsWidth);
                        break;
                    }
                case 'r':
                    {
                        String label = blanks + "Inertia moments";
                        title = label.substring(label.length() - 2 * momentWidth);
                        break;
                    }
                case 's':
                    {
                        String label = blanks + "Roundness";
                        title = label.substring(label.length() - roundnessWidth);
                        break;
                    }
                case 't':
                    if (mode == 2)
                    {
                        title = "Inertia matrix";
                        String[] names = {"t00", "t10", "t01", "t11"};
                        int used = 0;
                        // This uses the same placement as the main axis title, with inertiaWidth
                        // as the sub-column width.
                        while (title.length() + 4 > (used + 1) * inertiaWidth + 2 * (used / 2))
                        {
                            title = title + xFormat.sprintf(" %s", new xParam().put(names[used++]));
                        }
                        for (int j = used; j < names.length; j++)
                        {
                            String padded = title + blanks;
                            title = padded.substring(0, (j + 1) * inertiaWidth + 2 * (j / 2) - 3) + names[j];
                        }
                        break;
                    }
                    if (mode == 1)
                    {
                        String label = blanks + "Inertia matrix";
                        title = label.substring(label.length() - 2 * inertiaWidth);
                    }
                    break;
                case 'u':
                    {
                        String label = blanks + "Radius";
                        title = label.substring(label.length() - radiusWidth);
                        break;
                    }
                case 'v':
                    {
                        String label = blanks + "Value";
                        title = label.substring(label.length() - valueWidth);
                        break;
                    }
                default:
                    break;
                }
                header = header + title;
            }
            // The header and every data line are right-trimmed, so trailing padding never reaches
            // the output.
            System.out.println(trimEnd(header));
            String line = "";
            // The rule is as long as the untrimmed header, so it can run past the trimmed title
            // text.
            for (int k = 0; k < header.length(); k++)
            {
                line = line + "-";
            }
            System.out.println(trimEnd(line));
        }
        //
        // Records
        //
        for (int number = 0; number < records.length; number++)
        {
            // The fields are read in the same fixed order as in the width pass. A record with a
            // different order or type fails here with a ClassCastException.
            Object[] record = (Object[]) records[number];
            int index = 0;
            int pixels = (Integer) record[index++];
            double area = (Double) record[index++];
            int value = (Integer) record[index++];
            double[] centre = (double[]) record[index++];
            double[][] inertia = (double[][]) record[index++];
            double[] moments = (double[]) record[index++];
            double[][] axes = (double[][]) record[index++];
            double[] ellipse = (double[]) record[index++];
            double diameter = (Double) record[index++];
            double roundness = (Double) record[index++];
            int clip = (Integer) record[index++];
            double surface = (Double) record[index++];
            double radius = (Double) record[index++];
            String line = "";
            String line2 = "";
            // Mode 2 prints every selected column on one line, with both matrix rows side by side.
            if (mode == 2)
            {
                for (int k = 0; k < selected.length(); k++)
                {
                    String item = "";
                    switch (selected.charAt(k))
                    {
                    case 'a':
                        item = xFormat.sprintf("%" + areaWidth + ".6f  ", new xParam().put(area));
                        break;
                    case 'b':
                        item = xFormat.sprintf("%" + clipWidth + "d  ", new xParam().put(clip));
                        break;
                    case 'c':
                        item = new xVector(centre).toString("%" + centreWidth + ".4f") + "  ";
                        break;
                    case 'd':
                        item = xFormat.sprintf("%" + diameterWidth + ".8f  ", new xParam().put(diameter));
                        break;
                    case 'e':
                        // Ellipse and rectangle measures print identically. Any other shape leaves
                        // the column empty, which shifts the following columns left.
                        if (shape.equals("ell"))
                        {
                            item = new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + "  ";
                            break;
                        }
                        if (shape.equals("cub"))
                        {
                            item = new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + "  ";
                        }
                        break;
                    case 'f':
                        item = xFormat.sprintf("%" + surfaceWidth + ".8f  ", new xParam().put(surface));
                        break;
                    case 'm':
                        item = new xMatrix(axes).getrow(0).toString("%" + axisWidth + ".8f") + "  "
                                + new xMatrix(axes).getrow(1).toString("%" + axisWidth + ".8f") + "  ";
                        break;
                    case 'n':
                        // Records are numbered from 0, in array order.
                        item = xFormat.sprintf("%" + numberWidth + "d  ", new xParam().put(number));
                        break;
                    case 'p':
                        item = xFormat.sprintf("%" + pixelsWidth + "d  ", new xParam().put(pixels));
                        break;
                    case 'r':
                        item = new xVector(moments).toString("%" + momentWidth + ".2f") + "  ";
                        break;
                    case 's':
                        item = xFormat.sprintf("%" + roundnessWidth + ".8f  ", new xParam().put(roundness));
                        break;
                    case 't':
                        item = new xMatrix(inertia).getrow(0).toString("%" + inertiaWidth + ".2f") + "  "
                                + new xMatrix(inertia).getrow(1).toString("%" + inertiaWidth + ".2f") + "  ";
                        break;
                    case 'u':
                        item = xFormat.sprintf("%" + radiusWidth + ".8f  ", new xParam().put(radius));
                        break;
                    case 'v':
                        item = xFormat.sprintf("%" + valueWidth + "d  ", new xParam().put(value));
                        break;
                    default:
                        break;
                    }
                    line = line + item;
                }
                System.out.println(trimEnd(line));
            }
            else if (mode == 1)
            {
                for (int k = 0; k < selected.length(); k++)
                {
                    String item = "";
                    String item2 = "";
                    switch (selected.charAt(k))
                    {
                    case 'a':
                        item = xFormat.sprintf("%" + areaWidth + ".6f  ", new xParam().put(area));
                        break;
                    case 'b':
                        item = xFormat.sprintf("%" + clipWidth + "d  ", new xParam().put(clip));
                        break;
                    case 'c':
                        item = new xVector(centre).toString("%" + centreWidth + ".4f") + "  ";
                        break;
                    case 'd':
                        item = xFormat.sprintf("%" + diameterWidth + ".8f  ", new xParam().put(diameter));
                        break;
                    case 'e':
                        if (shape.equals("ell"))
                        {
                            item = new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + "  ";
                            break;
                        }
                        if (shape.equals("cub"))
                        {
                            item = new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + "  ";
                        }
                        break;
                    case 'f':
                        item = xFormat.sprintf("%" + surfaceWidth + ".8f  ", new xParam().put(surface));
                        break;
                    case 'm':
                        item = new xMatrix(axes).getrow(0).toString("%" + axisWidth + ".8f") + "  ";
                        item2 = new xMatrix(axes).getrow(1).toString("%" + axisWidth + ".8f") + "  ";
                        break;
                    case 'n':
                        item = xFormat.sprintf("%" + numberWidth + "d  ", new xParam().put(number));
                        break;
                    case 'p':
                        item = xFormat.sprintf("%" + pixelsWidth + "d  ", new xParam().put(pixels));
                        break;
                    case 'r':
                        item = new xVector(moments).toString("%" + momentWidth + ".2f") + "  ";
                        break;
                    case 's':
                        item = xFormat.sprintf("%" + roundnessWidth + ".8f  ", new xParam().put(roundness));
                        break;
                    case 't':
                        item = new xMatrix(inertia).getrow(0).toString("%" + inertiaWidth + ".2f") + "  ";
                        item2 = new xMatrix(inertia).getrow(1).toString("%" + inertiaWidth + ".2f") + "  ";
                        break;
                    case 'u':
                        item = xFormat.sprintf("%" + radiusWidth + ".8f  ", new xParam().put(radius));
                        break;
                    case 'v':
                        item = xFormat.sprintf("%" + valueWidth + "d  ", new xParam().put(value));
                        break;
                    default:
                        break;
                    }
                    // only matrices use the second line, the other columns leave it blank
                    if (selected.charAt(k) != 't' && selected.charAt(k) != 'm')
                    {
                        for (int j = 0; j < item.length(); j++)
                        {
                            item2 = item2 + " ";
                        }
                    }
                    line = line + item;
                    line2 = line2 + item2;
                }
                System.out.println(trimEnd(line));
                // The extra line is only printed if some matrix column was selected.
                if (line2.trim().length() > 0)
                {
                    System.out.println(trimEnd(line2));
                }
            }
            else if (mode == 0)
            {
                for (int k = 0; k < selected.length(); k++)
                {
                    String item = "";
                    String item2 = "";
                    switch (selected.charAt(k))
                    {
                    case 'a':
                        item = xFormat.sprintf("Area %" + areaWidth + ".6f,  ", new xParam().put(area));
                        break;
                    case 'b':
                        item = xFormat.sprintf("Clip %" + clipWidth + "d,  ", new xParam().put(clip));
                        break;
                    case 'c':
                        item = "Centre of gravity" + new xVector(centre).toString("%" + centreWidth + ".4f") + ",  ";
                        break;
                    case 'd':
                        item = xFormat.sprintf("Diameter %" + diameterWidth + ".8f,  ", new xParam().put(diameter));
                        break;
                    case 'e':
                        if (shape.equals("ell"))
                        {
                            item = "Ellipse" + new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + ",  ";
                            break;
                        }
                        if (shape.equals("cub"))
                        {
                            item = "Rectangle" + new xVector(ellipse).toString("%" + ellipseWidth + ".4f") + ",  ";
                        }
                        break;
                    case 'f':
                        item = xFormat.sprintf("Surface %" + surfaceWidth + ".8f,  ", new xParam().put(surface));
                        break;
                    case 'm':
                        item = "Main axis system" + new xMatrix(axes).getrow(0).toString("%" + axisWidth + ".8f") + ",  ";
                        // The blank prefix matches the length of "Main axis system", so the second
                        // row sits under the first. The trailing three blanks stand in for the ",
                        // " separator.
                        item2 = "                " + new xMatrix(axes).getrow(1).toString("%" + axisWidth + ".8f") + "   ";
                        break;
                    case 'n':
                        item = xFormat.sprintf("No. %" + numberWidth + "d,  ", new xParam().put(number));
                        break;
                    case 'p':
                        item = xFormat.sprintf("Pixels %" + pixelsWidth + "d,  ", new xParam().put(pixels));
                        break;
                    case 'r':
                        item = "Inertia moments" + new xVector(moments).toString("%" + momentWidth + ".2f") + ",  ";
                        break;
                    case 's':
                        item = xFormat.sprintf("Roundness %" + roundnessWidth + ".8f,  ", new xParam().put(roundness));
                        break;
                    case 't':
                        item = "Inertia matrix" + new xMatrix(inertia).getrow(0).toString("%" + inertiaWidth + ".2f") + ",  ";
                        // The 14 blanks match the length of "Inertia matrix".
                        item2 = "              " + new xMatrix(inertia).getrow(1).toString("%" + inertiaWidth + ".2f") + "   ";
                        break;
                    case 'u':
                        item = xFormat.sprintf("Radius %" + radiusWidth + ".8f,  ", new xParam().put(radius));
                        break;
                    case 'v':
                        item = xFormat.sprintf("Value %" + valueWidth + "d,  ", new xParam().put(value));
                        break;
                    default:
                        break;
                    }
                    if (selected.charAt(k) != 't' && selected.charAt(k) != 'm')
                    {
                        for (int j = 0; j < item.length(); j++)
                        {
                            item2 = item2 + " ";
                        }
                    }
                    line = line + item;
                    line2 = line2 + item2;
                }
                // drop the trailing separator
                String text = line.substring(0, line.length() - 3);
                // The second line is only shortened when it holds at least one item. With no
                // selected columns it stays empty.
                if (line2.length() > 3)
                {
                    line2 = line2.substring(0, line2.length() - 3);
                }
                System.out.println(trimEnd(text));
                if (line2.trim().length() > 0)
                {
                    System.out.println(trimEnd(line2));
                }
            }
        }
    }

}
