package xjava.particle;

/**
 * Filter for the input images of xDiscPartLabeln (.tif, .tiff, .png, .jpg, .jpeg, .gif, .bmp).
 */
class xDiscPartLabeln_ImageFileFilter extends xImageFileFilter {
}
