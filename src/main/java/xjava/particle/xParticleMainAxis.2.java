package xjava.particle;

import java.io.File;
import java.util.Date;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xProps;
import xjava.matrix.xMatrix;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xStatistics;

public class xParticleMainAxis {

  public static void calculate(String imgDir,
                               String outRelDir,
                               String outRelPrefix,
                               String propFileName,
                               String outPropDir,
                               String annotateProp, // comment for output properties
                               String propSuffixName,
                               int option,
                               boolean is3D,
                               int fillPixelValue, // -1: choose by number of bands
                               double[] spacing,
                               double minDistPix,
                               String varPrefix,
                               String varEnding,
                               String runName,
                               String programName,
                               boolean useThreshold,
                               int[] threshold,
                               int randomCount, // > 0: plot randomly distributed directions instead
                               boolean showImg, // show input and output images
                               boolean usePlotMode,
                               String plotName,
                               int[] plotSize,
                               int plotMode,
                               int lastOption,
                               double[] extraParams,
                               int[] extraIntParams,
                               boolean verbose,
                               boolean newRelease) {
    if (verbose) {
      if (newRelease) {
        System.out.println("run NEW release");
      } else {
        System.out.println("run OLD release");
      }
    }
    double dx = spacing[0];
    double dy = spacing[1];
    double dz = -1.0;
    if (spacing.length > 2) {
      dz = spacing[2];
    }
    Object[] particles = null;
    if (!is3D) {
      if (verbose) {
        System.out.println("list image files");
      }
      int fileCount = -1;
      String[] imageFiles = null;
      if (imgDir != null) {
        imageFiles = xList.listFiles(imgDir, new xImageFileFilter());
        fileCount = imageFiles.length;
      }
      String[] propFiles = null;
      if (propFileName != null) {
        propFiles = xList.listFiles(propFileName, new xTextFileFilter(propSuffixName));
        if (fileCount < 0) {
          fileCount = propFiles.length;
        }
      }
      if (verbose) {
        System.out.println("loop for all image names");
      }
      for (int fileIndex = 0; fileIndex < fileCount; fileIndex++) {
        xProps[] props = null;
        String propFile = null;
        if (propFiles != null) {
          // If there are fewer property files than images, the last property file is reused for
          // all remaining images.
          propFile = propFiles[fileIndex < propFiles.length ? fileIndex : propFiles.length - 1];
        }
        if (propFile != null && new File(propFile).exists() && new File(propFile).isFile()) {
          props = new xProps[]{new xProps(propFile)};
        }
        String outPropFile = null;
        // propSuffixName is changed on the first pass, and every later file sees the empty string.
        if (propSuffixName == null) {
          propSuffixName = "";
        }
        // Output properties are written only if no input properties were found and the output
        // folder exists; otherwise outPropDir is set to null for good, so no later image writes
        // properties either.
        if (props == null && outPropDir != null && new File(outPropDir).exists() && new File(outPropDir).isDirectory()) {
          // output properties file name derived from the image name without folder and extension
          String baseName = null;
          if (imageFiles != null && imageFiles.length > fileIndex && imageFiles[fileIndex] != null) {
            baseName = imageFiles[fileIndex].replace('\\', '/');
            // The extension is cut only when the dot is not the first character; a path with a dot
            // in a folder name but none in the file name loses part of the path here.
            if (baseName.indexOf(".") > 0) {
              baseName = baseName.substring(0, baseName.lastIndexOf("."));
            }
            if (baseName.indexOf("/") > 0) {
              baseName = baseName.substring(baseName.lastIndexOf("/") + 1);
            }
          }
          // Without an image name the output file is numbered by index when there are several
          // files, so outputs do not overwrite each other.
          if (baseName == null) {
            if (fileCount > 1) {
              outPropFile = outPropDir + propSuffixName + fileIndex + ".txt";
            } else {
              outPropFile = outPropDir + propSuffixName + ".txt";
            }
          } else {
            outPropFile = outPropDir + propSuffixName + "_" + baseName + ".txt";
          }
          // An empty slot is handed to the calculation, which is expected to fill props[0] before
          // it is written below.
          props = new xProps[1];
        } else {
          outPropDir = null;
        }
        String imageFile = null;
        if (imageFiles != null) {
          imageFile = imageFiles[fileIndex].replace('\\', '/');
        }
        int mx = 0;
        int my = 0;
        int numBits = 0;
        int numBands = 0;
        int[] pixels = null;
        if (imgDir != null) {
          int[][] image = xImageVolIO.readIma(imageFile);
          pixels = image[0];
          mx = image[1][0];
          my = image[1][1];
          numBits = image[2][0];
          numBands = image[2][1];
          // A negative spacing means unknown; pixel units 1.0 are used for image input. With
          // property input the spacing in the file replaces the argument.
          if (dx < 0.0) {
            dx = 1.0;
          }
          if (dy < 0.0) {
            dy = 1.0;
          }
        } else if (props != null && props.length > 0 && props[0] != null) {
          xProps prop = props[0];
          int ndim = prop.getIntProp("ndim");
          // A wrong dimension is only reported; processing continues with the values that were
          // read.
          if (ndim != 2) {
            System.out.println("******** error xParticleMainAxis: " + ndim + " D instead of 2D properties!");
          }
          int[] mxy = prop.getIntArr1Prop("mxy");
          mx = mxy[0];
          my = mxy[1];
          double[] dxy = prop.getDouArr1Prop("dxy");
          dx = dxy[0];
          dy = dxy[1];
        }
        int[] dims = {mx, my};
        if (verbose && imageFile != null) {
          System.out.println("File: " + imageFile);
          System.out.println("numBits: " + numBits + ", numBands: " + numBands);
        }
        if (verbose) {
          System.out.println("mx: " + mx + ", my: " + my + ", dx: " + dx + ", dy: " + dy);
        }
        if (showImg && pixels != null) {
          if (numBands == 3) {
            xDisplay.DispRgbIma(mx, my, pixels, "original image " + imageFile, false);
          } else {
            xDisplay.DispIma(mx, my, pixels, "original image " + imageFile, false, 2);
          }
        }
        // -1 selects the fill value from the bands: opaque black ARGB for RGB images, 0 otherwise.
        // This is decided once, from the first file, and kept for the rest.
        if (fillPixelValue == -1) {
          if (numBands == 3) {
            fillPixelValue = -16777216; // opaque black
          } else {
            fillPixelValue = 0;
          }
        }
        if (!newRelease) {
          if (verbose) {
            System.out.println("calculate main axis of all particles");
          }
          particles = printParticleMainAxis2D(pixels, dims, new double[]{dx, dy}, runName, useThreshold, fillPixelValue,
              minDistPix, programName, threshold, props, option, lastOption);
        } else {
          particles = allParticleMainAxis2D(pixels, dims, new double[]{dx, dy}, runName, useThreshold, fillPixelValue,
              minDistPix, extraParams, extraIntParams, programName, threshold, props, option, lastOption, propFile,
              outPropFile, verbose);
        }
        if (outPropDir != null) {
          if (verbose) {
            System.out.println("write properties to " + outPropFile);
          }
          props[0].writePropFile(outPropFile, annotateProp);
        }
        int[] labels = null;
        // Whether labels are built at all is decided by the first particle only; particles must
        // not be empty here or this throws, and later particles are assumed to share the layout.
        if (((Object[]) particles[0])[5] != null) {
          if (verbose) {
            System.out.println("construct labeled image");
          }
          labels = new int[mx * my];
        }
        for (int p = 0; p < particles.length; p++) {
          Object[] particle = (Object[]) particles[p];
          int k = 0;
          // New-release entries start with an Integer, a Double and an Integer; they are read only
          // to advance k past them, and the casts fail fast if the layout changes.
          if (newRelease) {
            ((Integer) particle[k++]).intValue();
            ((Double) particle[k++]).doubleValue();
            ((Integer) particle[k++]).intValue();
          }
          double[] center = (double[]) particle[k++];
          double[][] matrix = (double[][]) particle[k++];
          double[] values = (double[]) particle[k++];
          double[][] axes = (double[][]) particle[k++];
          double[] lengths = (double[]) particle[k++];
          // New-release entries carry five further fields after the lengths, skipped here so that
          // k lands on the optional pixel index array.
          if (newRelease) {
            k += 5;
          }
          // The pixel index array is optional; older or shorter entries end after the lengths and
          // leave no labels.
          if (particle.length > k) {
            int[] pixelIndices = (int[]) particle[k++];
            if (pixelIndices != null) {
              for (int j = 0; j < pixelIndices.length; j++) {
                // Labels are p + 1 so that 0 stays background; a pixel claimed by two particles
                // keeps the later one.
                labels[pixelIndices[j]] = p + 1;
              }
            }
          }
        }
        if (labels != null) {
          if (verbose) {
            System.out.println("colorize 2D label image...");
          }
          // The label count is particles.length + 1 to include background label 0; seed 0L gives
          // the same colours on every run.
          labels = xRandomRGB.colorizeLabels(labels, particles.length + 1, 0L, verbose, 0.0, 0.0);
        }
        if (outRelDir != null && labels != null) {
          if (verbose) {
            System.out.println("write labeled 2D image...");
          }
          // Only the bare file name of the input is kept, so the labelled image lands in outRelDir
          // with the prefix in front.
          if (imageFile.indexOf('/') >= 0) {
            imageFile = imageFile.substring(imageFile.lastIndexOf('/') + 1);
          }
          String outFile = outRelDir + "/" + outRelPrefix + imageFile;
          if (!new File(outRelDir).isDirectory()) {
            new File(outRelDir).mkdir();
          }
          if (verbose) {
            System.out.println("write image to " + outFile);
          }
          xImageVolIO.writeRgbIma(outFile, labels, mx, my);
        }
        if (showImg && labels != null) {
          xDisplay.DispRgbIma(mx, my, labels, "new image", true);
        }
      }
    } else {
      xProps[] props = null;
      if (propFileName != null && new File(propFileName).exists()) {
        if (!new File(propFileName).isFile()) {
          if (new File(propFileName).isDirectory() && propSuffixName != null
              && new File(propFileName + propSuffixName + ".txt").exists()) {
            propFileName = propFileName + propSuffixName + ".txt";
          } else {
            System.out.println("******** error xParticleMainAxis: file " + propFileName + " or " + propFileName
                + propSuffixName + ".txt" + " does not exist as input properties file!");
            propFileName = null;
          }
        }
        if (propFileName != null) {
          props = new xProps[]{new xProps(propFileName)};
        }
      }
      if (props == null && outPropDir != null) {
        if (new File(outPropDir).exists() && new File(outPropDir).isDirectory() && propSuffixName != null) {
          // In 3D, outPropDir is turned into the full output file name when the folder and suffix
          // are given; otherwise the folder path itself is used as the file name.
          outPropDir = outPropDir + propSuffixName + ".txt";
        }
        props = new xProps[1];
      } else {
        outPropDir = null;
      }
      int mx = 0;
      int my = 0;
      int mz = 0;
      int numBits = 0;
      int numBands = 0;
      int[] voxels = null;
      if (imgDir != null) {
        if (verbose) {
          System.out.println("read volume " + imgDir);
        }
        Object[] volume = xImageVolIO.readVol(imgDir, 'i', false);
        mx = (Integer) volume[0];
        my = (Integer) volume[1];
        mz = (Integer) volume[2];
        voxels = (int[]) volume[3];
        if (dx < 0.0) {
          // Volumes with at least ten header entries carry their own spacing at 4 to 6 and bit
          // depth and band count at 10 and 11; shorter ones use unit spacing and keep bits and
          // bands at 7 and 8.
          if (volume.length >= 10) {
            dx = (Double) volume[4];
          } else {
            dx = 1.0;
          }
        }
        if (dy < 0.0) {
          if (volume.length >= 10) {
            dy = (Double) volume[5];
          } else {
            dy = 1.0;
          }
        }
        if (dz < 0.0) {
          if (volume.length >= 10) {
            dz = (Double) volume[6];
          } else {
            dz = 1.0;
          }
        }
        // These defaults are never read.
        int defaultNumBits = 8;
        int defaultNumBands = 1;
        if (volume.length >= 10) {
          numBits = (Integer) volume[10];
          numBands = (Integer) volume[11];
        } else {
          numBits = (Integer) volume[7];
          numBands = (Integer) volume[8];
        }
      } else if (props != null && props.length > 0 && props[0] != null) {
        xProps prop = props[0];
        int ndim = prop.getIntProp("ndim");
        if (ndim != 3) {
          System.out.println("******** error xParticleMainAxis: " + ndim + " D instead of 3D properties!");
        }
        int[] mxyz = prop.getIntArr1Prop("mxyz");
        mx = mxyz[0];
        my = mxyz[1];
        mz = mxyz[2];
        double[] dxyz = prop.getDouArr1Prop("dxyz");
        dx = dxyz[0];
        dy = dxyz[1];
        dz = dxyz[2];
      }
      int[] dims = {mx, my, mz};
      if (verbose && voxels != null) {
        System.out.println("Folder: " + imgDir);
        System.out.println("numBits: " + numBits + ", numBands: " + numBands);
      }
      if (verbose) {
        System.out.println("mx: " + mx + ", my: " + my + ", mz: " + mz + ", dx: " + dx + ", dy: " + dy + ", dz: " + dz);
      }
      if (showImg && voxels != null) {
        if (numBands == 3) {
          xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, voxels, "original volume", false);
        } else {
          xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, voxels, "original volume", false, 2);
        }
      }
      if (fillPixelValue == -1) {
        if (numBands == 3) {
          fillPixelValue = -16777216; // opaque black
        } else {
          fillPixelValue = 0;
        }
      }
      if (!newRelease) {
        if (verbose) {
          System.out.println("calculate main axis of all particles");
        }
        particles = printParticleMainAxis3D(voxels, dims, new double[]{dx, dy, dz}, runName, useThreshold,
            fillPixelValue, minDistPix, programName, threshold, props, option, lastOption);
      } else {
        particles = allParticleMainAxis3D(voxels, dims, new double[]{dx, dy, dz}, runName, useThreshold,
            fillPixelValue, minDistPix, extraParams, extraIntParams, programName, threshold, props, option, lastOption,
            propFileName, outPropDir, verbose);
      }
      if (outPropDir != null) {
        if (verbose) {
          System.out.println("write properties to " + outPropDir);
        }
        props[0].writePropFile(outPropDir, annotateProp);
      }
      int[] labels = null;
      // As in 2D, the first particle alone decides whether a label volume is built.
      if (((Object[]) particles[0])[5] != null) {
        if (verbose) {
          System.out.println("construct labeled volume");
        }
        labels = new int[mx * my * mz];
      }
      for (int p = 0; p < particles.length; p++) {
        Object[] particle = (Object[]) particles[p];
        int k = 0;
        if (newRelease) {
          ((Integer) particle[k++]).intValue();
          ((Double) particle[k++]).doubleValue();
          ((Integer) particle[k++]).intValue();
        }
        double[] center = (double[]) particle[k++];
        double[][] matrix = (double[][]) particle[k++];
        double[] values = (double[]) particle[k++];
        double[][] axes = (double[][]) particle[k++];
        double[] lengths = (double[]) particle[k++];
        if (newRelease) {
          k += 5;
        }
        if (particle.length > k) {
          int[] voxelIndices = (int[]) particle[k++];
          if (voxelIndices != null) {
            for (int j = 0; j < voxelIndices.length; j++) {
              labels[voxelIndices[j]] = p + 1;
            }
          }
        }
      }
      if (labels != null) {
        if (verbose) {
          System.out.println("colorize 3D label volume...");
        }
        labels = xRandomRGB.colorizeLabels(labels, particles.length + 1, 0L, verbose, 0.0, 0.0);
      }
      if (outRelDir != null && labels != null) {
        if (verbose) {
          System.out.println("write image volume to " + outRelDir);
        }
        if (!new File(outRelDir).isDirectory()) {
          new File(outRelDir).mkdir();
        }
        xImageVolIO.writeVolRGB(outRelDir, outRelPrefix, labels, new int[]{mx, my, mz}, null);
      }
      if (showImg && labels != null) {
        xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, labels, "new volume", true);
      }
    }
    // The direction statistics run only in verbose mode, so a plot is produced only then.
    if (verbose && particles != null) {
      // index of the main axes matrix within a particle entry
      int axesIndex = 3;
      if (newRelease) {
        axesIndex = 6;
      }
      // spherical angles phi, theta of the main axis and of its opposite direction
      double[][] angles = new double[2 * particles.length][2];
      for (int p = 0; p < particles.length; p++) {
        // Under the new release the entry holds three scalar fields first, so the axes matrix sits
        // at index 6 instead of 3; both readers must agree with the tuple layout produced by the
        // calculation methods.
        double[][] axes = (double[][]) ((Object[]) particles[p])[axesIndex];
        double[] direction = new double[3];
        // The loop runs over the rows of axes, so in 2D only direction[0] and direction[1] are
        // filled and direction[2] stays 0, giving theta = 0.
        for (int j = 0; j < axes.length; j++) {
          direction[j] = new xMatrix(axes).getrow(j).get(0);
        }
        double phi;
        // The branches rebuild atan2 by hand: quadrants II and III get +pi or -pi, and x == 0 maps
        // to +-pi/2 by the sign of y.
        if (direction[0] > 0.0) {
          phi = Math.atan(direction[1] / direction[0]);
        } else if (direction[0] == 0.0 && direction[1] >= 0.0) {
          phi = Math.PI / 2;
        } else if (direction[0] == 0.0 && direction[1] < 0.0) {
          phi = -Math.PI / 2;
        } else if (direction[1] >= 0.0) {
          phi = Math.atan(direction[1] / direction[0]) + Math.PI;
        } else {
          phi = Math.atan(direction[1] / direction[0]) - Math.PI;
        }
        // theta is the elevation, asin of the z component; this assumes the first axis column has
        // unit length, otherwise asin returns NaN for |z| > 1.
        double theta = Math.asin(direction[2]);
        // The main axis is undirected, so phi is folded into [-pi/2, pi/2] by flipping through pi;
        // for example phi = 2.5 becomes about -0.64.
        if (phi > Math.PI / 2) {
          phi -= Math.PI;
        } else if (phi < -Math.PI / 2) {
          phi += Math.PI;
        }
        angles[p][0] = phi;
        angles[p][1] = theta;
        // Each direction is stored twice, once negated, so the plotted point cloud is symmetric
        // about the origin and its mean is zero by construction.
        angles[particles.length + p][0] = -phi;
        angles[particles.length + p][1] = -theta;
      }
      if (randomCount > 0) {
        // replace the measured directions by random unit vectors
        angles = new double[2 * randomCount][2];
        // The seed is the current time, so random plots differ between runs and cannot be
        // reproduced.
        long time = new Date().getTime();
        Random random = new Random(time);
        for (int p = 0; p < randomCount; p++) {
          // Drawing from the cube [-1, 1]^3 and normalising does not give a uniform sphere
          // distribution: directions toward cube corners are more frequent. An all-zero draw would
          // divide by zero.
          double rx = 2.0 * random.nextDouble() - 1.0;
          double ry = 2.0 * random.nextDouble() - 1.0;
          double rz = 2.0 * random.nextDouble() - 1.0;
          double sqrt = Math.sqrt(rx * rx + ry * ry + rz * rz);
          double ux = rx / sqrt;
          double uy = ry / sqrt;
          double uz = rz / sqrt;
          double phi;
          if (ux > 0.0) {
            phi = Math.atan(uy / ux);
          } else if (ux == 0.0 && uy >= 0.0) {
            phi = Math.PI / 2;
          } else if (ux == 0.0 && uy < 0.0) {
            phi = -Math.PI / 2;
          } else if (uy >= 0.0) {
            phi = Math.atan(uy / ux) + Math.PI;
          } else {
            phi = Math.atan(uy / ux) - Math.PI;
          }
          double theta = Math.asin(uz);
          if (phi > Math.PI / 2) {
            phi -= Math.PI;
          } else if (phi < -Math.PI / 2) {
            phi += Math.PI;
          }
          angles[p][0] = phi;
          angles[p][1] = theta;
          angles[randomCount + p][0] = -phi;
          angles[randomCount + p][1] = -theta;
        }
      }
      // Both phi and theta are limited to [-pi/2, pi/2] on the plot, matching the folding above.
      double[][] limits = {{-Math.PI / 2, Math.PI / 2}, {-Math.PI / 2, Math.PI / 2}};
      double[][] weights = new double[angles.length][2];
      for (int p = 0; p < weights.length; p++) {
        weights[p][0] = 1.0;
        // Weighting by 1 / cos(theta) offsets the shrinking area of latitude bands toward the
        // poles; at theta = +-pi/2 the weight becomes infinite.
        weights[p][1] = 1.0 / Math.cos(angles[p][1]);
      }
      int mode = usePlotMode ? plotMode : 0;
      double[][] stats = xStatistics.plotPoints2D(angles, weights, limits, imgDir, plotName, plotSize[0], plotSize[1],
          mode);
      double meanX = stats[0][0];
      double meanY = stats[0][1];
      double sigmaX = stats[1][0];
      double sigmaY = stats[1][1];
      double sigmaXY = stats[1][2];
      double stat20 = stats[2][0];
      double stat21 = stats[2][1];
      double stat30 = stats[3][0];
      double stat31 = stats[3][1];
      double rr = stats[4][0];
      double ellipseA = stats[5][0];
      double ellipseB = stats[5][1];
      double ellipsePhi = stats[5][2];
      if (verbose) {
        System.out.println();
        System.out.println("angles of spherical coordinate system phi, theta:");
        System.out.println("meanx: " + meanX + ", meany: " + meanY);
        System.out.println("sigmax: " + sigmaX + ", sigmay: " + sigmaY + ", sigmaxy: " + sigmaXY);
        System.out.println("correlation coefficient rr: " + rr);
        System.out.println("ellipse aa: " + ellipseA + ", bb: " + ellipseB + ", phi: " + (180.0 * ellipsePhi / Math.PI));
      }
    }
    if (verbose && particles != null) {
      double[] meanCenter = new double[3];
      double[] meanLength = new double[3];
      double[] meanVector = new double[3];
      double[] meanScaledVector = new double[3];
      for (int p = 0; p < particles.length; p++) {
        int offset = 0;
        if (newRelease) {
          offset = 3;
        }
        // Center, axes and lengths are found at 0, 3 and 4, shifted by 3 for new-release entries.
        double[] center = (double[]) ((Object[]) particles[p])[offset];
        double[][] axes = (double[][]) ((Object[]) particles[p])[offset + 3];
        double[] lengths = (double[]) ((Object[]) particles[p])[offset + 4];
        for (int j = 0; j < center.length; j++) {
          meanCenter[j] += center[j];
        }
        for (int j = 0; j < lengths.length; j++) {
          meanLength[j] += lengths[j];
        }
        for (int j = 0; j < axes.length; j++) {
          meanVector[j] += new xMatrix(axes).getrow(j).get(0);
        }
        // Each component is scaled by the length of its own axis, not by the length of the main
        // axis alone.
        for (int j = 0; j < lengths.length; j++) {
          meanScaledVector[j] += lengths[j] * new xMatrix(axes).getrow(j).get(0);
        }
      }
      for (int j = 0; j < meanCenter.length; j++) {
        // Plain averages over all particles; empty particles divide by zero and give NaN.
        meanCenter[j] /= (double) particles.length;
      }
      for (int j = 0; j < meanLength.length; j++) {
        meanLength[j] /= (double) particles.length;
      }
      // Normalised to unit length; opposite axis signs can cancel, giving a zero norm and NaN
      // components.
      double norm = 0.0;
      for (int j = 0; j < meanVector.length; j++) {
        norm += meanVector[j] * meanVector[j];
      }
      for (int j = 0; j < meanVector.length; j++) {
        meanVector[j] /= Math.sqrt(norm);
      }
      double scaledNorm = 0.0;
      for (int j = 0; j < meanScaledVector.length; j++) {
        scaledNorm += meanScaledVector[j] * meanScaledVector[j];
      }
      for (int j = 0; j < meanScaledVector.length; j++) {
        meanScaledVector[j] /= Math.sqrt(scaledNorm);
      }
      System.out.println();
      System.out.println("mean values:");
      String centerLine = "mean centre of gravity:";
      for (int j = 0; j < meanCenter.length; j++) {
        centerLine = centerLine + xFormat.sprintf(" %11.4f", new xParam().put(meanCenter[j]));
      }
      System.out.println(centerLine);
      String lengthLine = "mean cuboid length:";
      for (int j = 0; j < meanLength.length; j++) {
        lengthLine = lengthLine + xFormat.sprintf(" %11.4f", new xParam().put(meanLength[j]));
      }
      System.out.println(lengthLine);
      String vectorLine = "mean unity vector:";
      for (int j = 0; j < meanVector.length; j++) {
        vectorLine = vectorLine + xFormat.sprintf(" %11.4f", new xParam().put(meanVector[j]));
      }
      System.out.println(vectorLine);
      String scaledLine = "mean scaled unity vector:";
      for (int j = 0; j < meanScaledVector.length; j++) {
        scaledLine = scaledLine + xFormat.sprintf(" %11.4f", new xParam().put(meanScaledVector[j]));
      }
      System.out.println(scaledLine);
    }
  }
}
