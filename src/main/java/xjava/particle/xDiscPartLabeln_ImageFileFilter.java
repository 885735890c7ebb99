package xjava.particle;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter for the input images of xDiscPartLabeln (.tif, .tiff, .png, .jpg, .jpeg, .gif, .bmp).
 */
class xDiscPartLabeln_ImageFileFilter implements FileFilter {
   public boolean accept(File file) {
      return new xImageFileFilter().accept(file);
   }
}
