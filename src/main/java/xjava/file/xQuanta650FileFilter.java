/*
 * Accepts files whose last path segment ends in .tif or .jpg in any letter case, after backslashes
 * are turned into slashes.
 */
package xjava.file;

import java.io.File;
import java.io.FileFilter;

/**
 *
 * Filter for .tif and .jpg files from Quanta 650.
 *
 *
 */
class xQuanta650FileFilter implements FileFilter {
   public boolean accept(File file) {
      String filnam = file.getAbsolutePath();
      filnam = filnam.replace('\\', '/');
      filnam = filnam.substring(filnam.lastIndexOf('/') + 1);
      return (filnam.toLowerCase().endsWith(".tif") ||
              filnam.toLowerCase().endsWith(".jpg"));
   }
}
