package xjava.utilities;

import java.awt.Color;
import java.util.Random;

/**
 * Random colours for label images.
 */
public class xRandomRGB
{
   /**
    * Colour labels; label 0 stays 0, the same label gets the same colour on every call.
    * @param l labels
    * @param diffuse spread of saturation and brightness below 1 (0: full colours)
    * @return packed RGB values 0xffRRGGBB
    */
   public static int[] colorizeLabels(int[] l, double diffuse) {
      // Seed 0 is fixed, so the same label always gets the same colour. For an empty array, max +
      // 1 is negative, and colorTable still makes one entry.
      return apply(l, colorTable(xMinMax.minmax(l)[1] + 1, 0L, diffuse, diffuse));
   }

   /**
    * Colour labels slice by slice with one common colour table.
    * @param l labels [slice][pixel]
    * @param diffuse spread of saturation and brightness below 1 (0: full colours)
    * @return packed RGB values 0xffRRGGBB
    */
   public static int[][] colorizeLabels(int[][] l, double diffuse) {
      int[] table = colorTable(xMinMax.minmax(l)[1] + 1, 0L, diffuse, diffuse);
      int[][] result = new int[l.length][];
      for (int z = 0; z < l.length; z++) result[z] = apply(l[z], table);
      return result;
   }

   /**
    * Colour labels.
    * @param l labels
    * @param nLabels number of labels (maximal label + 1)
    * @param seed random seed
    * @param verbose print the number of colours?
    * @param satSpread spread of the saturation below 1
    * @param briSpread spread of the brightness below 1
    * @return packed RGB values 0xffRRGGBB
    */
   public static int[] colorizeLabels(int[] l, int nLabels, long seed, boolean verbose, double satSpread, double briSpread) {
      int max = xMinMax.minmax(l)[1];
      // The table is enlarged to the largest label so that apply never indexes past its end.
      if (max + 1 > nLabels) nLabels = max + 1;
      if (verbose) System.out.println("colorize " + (nLabels - 1) + " labels");
      return apply(l, colorTable(nLabels, seed, satSpread, briSpread));
   }

   // one colour per label; hues follow the golden ratio, so neighbouring labels differ clearly
   private static int[] colorTable(int nLabels, long seed, double satSpread, double briSpread) {
      Random rnd = new Random(seed);
      // There is at least one entry. Entry 0 stays 0 for the background.
      int[] table = new int[Math.max(nLabels, 1)];
      // The first random draw sets the starting hue, so the seed shifts every hue.
      double hue = rnd.nextDouble();
      for (int i = 1; i < table.length; i++) {
         // Example: hue 0.9 becomes 0.518.
         hue = (hue + 0.618033988749895) % 1.;
         // nextDouble is in [0,1), so saturation lies in (1 - satSpread, 1]; brightness likewise.
         float sat = (float)(1. - satSpread * rnd.nextDouble());
         float bri = (float)(1. - briSpread * rnd.nextDouble());
         // Alpha is forced to 0xff.
         table[i] = 0xff000000 | Color.HSBtoRGB((float)hue, sat, bri);
      }
      return table;
   }

   private static int[] apply(int[] l, int[] table) {
      int[] result = new int[l.length];
      // Labels <= 0 give 0, i.e. transparent black.
      for (int i = 0; i < l.length; i++) result[i] = l[i] > 0 ? table[l[i]] : 0;
      return result;
   }
}
