/*
 * Accepts a file when the last part of its path, lowercased, ends in .tif or .tiff.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter for TIFF images (.tif, .tiff).
 */
public class xListImageFilter implements FileFilter {
   public boolean accept(File file) {
      String filnam = file.getAbsolutePath().replace('\\', '/');
      // Only the text after the last '/' is compared, lowercased, so "A/B/IMG.TIF" becomes
      // "img.tif" and passes.
      filnam = filnam.substring(filnam.lastIndexOf('/') + 1).toLowerCase();
      return filnam.endsWith(".tif") || filnam.endsWith(".tiff");
   }
}
