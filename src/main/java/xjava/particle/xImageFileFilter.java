package xjava.particle;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter for images ImageJ opens (.tif, .tiff, .png, .jpg, .jpeg, .gif, .bmp).
 */
class xImageFileFilter implements FileFilter {
   public boolean accept(File file) {
      // Backslashes become slashes so the name is cut after the last separator on either platform.
      // Lower case lets ".TIF" match.
      String filnam = file.getAbsolutePath().replace('\\', '/');
      filnam = filnam.substring(filnam.lastIndexOf('/') + 1).toLowerCase();
      return filnam.endsWith(".tif") || filnam.endsWith(".tiff") || filnam.endsWith(".png") ||
             filnam.endsWith(".jpg") || filnam.endsWith(".jpeg") || filnam.endsWith(".gif") ||
             filnam.endsWith(".bmp");
   }
}
