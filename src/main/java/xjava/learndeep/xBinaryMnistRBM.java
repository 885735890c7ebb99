/*
 * Trains a restricted Boltzmann machine on binarised MNIST digits in an endless loop and draws its
 * progress on an AWT canvas inside a Swing frame. initialize must run first to create the dataset
 * reader, the RBM with one visible unit per pixel, and the trainer. start then calls update
 * repeatedly; each call trains on a batch, samples forNum reconstructions of one test digit into
 * outputs and requests a repaint. paint runs on the event thread, shares outputs with update under
 * a lock, and writes the drawn window to numbered image files when dispFilnam is set.
 */
package xjava.learndeep;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

import xjava.file.xImageVolIO;

/**
 *
 * <a name="xBinaryMnistRBM"></a>
 * <p>Example for a restricted Boltzmann machine learning character drawings from
 * the M-NIST database.
 *
 *
 */
public class xBinaryMnistRBM extends Canvas {
   public boolean doLog = true;
   public boolean doDisp = true;
   public double testSetPart = 0.3;
   public int anzTrain = 100;
   public float binThres = 30f;
   public int border = 1;
   public int hidNum = 100;
   /**
    * Number of samples drawn from the RBM iterator for one test digit; it is also the number of
    * tiles drawn to the right of that digit.
    */
   public int forNum = 10;
   public String dispFilnam = null;
   /**
    * Files are written only on paint calls where count is a multiple of this value, and only while
    * dispFilnam is set.
    */
   public int writeInc = 1;

   private xMnistDatasetReader reader;

   /**
    * Number of finished update calls, advanced by start; it sets the log interval, the write
    * interval and the file number.
    */
   private int count = 0;
   private File labels = null; 
   private File images = null; 
   private xSimpleRBM rbm;
   private xMnistItem trainItem = null;
   /**
    * Filled by update and read by paint on different threads, so both access it only inside
    * synchronized(outputs).
    */
   private List<int[]> outputs = new ArrayList<int[]>();
   private xSimpleRBMTrainer trainer;
   private JFrame frame = null; 
   private int[] dispPixels = null;

//<<<<<<<<<<<<<<<<<<<<<<<<<<< xBinaryMnistRBM >>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor.
 * 
 * @param labels   Labels from M-NIST database.
 * @param images   Images from M-NIST database.
 */
   public xBinaryMnistRBM(File labels, File images) {
      this.labels = labels;
      this.images = images;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>> xBinaryMnistRBM <<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<< initialize >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Init the reader, the RBM and the trainer.
 */
   public void initialize() {
      reader = new xMnistDatasetReader(labels, images, testSetPart,
                                      anzTrain, doLog);
      rbm = new xSimpleRBM(reader.cols*reader.rows, hidNum, false);
      trainer = new xSimpleRBMTrainer(0.2f, 0.001f, 0.2f, 0.1f);
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> initialize <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< update >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Method for updating.
 * @param numTrain   Number of training items per update.
 */
   public void update(int numTrain) {
      List trainItems = new ArrayList();
      for (int it = 0; it < numTrain ; it++) {
         trainItem = reader.getTrainingItem();
         float[] raw = new float[trainItem.data.length];
         for (int ic = 0; ic < trainItem.data.length; ic++) {
            raw[ic] = (float)trainItem.data[ic];
         }
         trainItems.add(xUtilities.convertToBinary(raw, binThres));
      }
      double err = trainer.learn(rbm, trainItems, false);
      // count is checked before start increments it, so the log appears on the first update and on
      // every hundredth one after it.
      if ((count%100 == 0) && (doLog)) {
         System.out.println("error = " + err + ", energy = " + rbm.freeEnergy());
      }
      trainItem = reader.getTestItem();
      float[] raw = new float[trainItem.data.length];
      for (int ic = 0; ic < trainItem.data.length; ic++) {
         raw[ic] = (float)trainItem.data[ic];
      }

      // The iterator is seeded with the binarised test digit; each next() yields one further
      // visible sample, which is scaled with 255 and rounded to ints.
      Iterator<xRBMtuple> it = rbm.iterator(xUtilities.convertToBinary(raw, binThres));
      synchronized(outputs) {
         outputs.clear();
         for (int i = 0; i < forNum; i++) {
            xRBMtuple tuple = it.next();
            int[] out = new int[tuple.visible.length];
            float[] target = xUtilities.fromBinary(tuple.visible, 255f);
            for (int ic = 0; ic < target.length; ic++) {
               out[ic] = Math.round(target[ic]);
            }
            outputs.add(out);
         }
      }
      // Without a frame nothing is repainted, and since files are written in paint, no images are
      // written either.
      if (frame != null) repaint();
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> update <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Method for running in endless loop.
 * 
 * @param numTrain   Number of training items per update.
 */
   public void start(int numTrain) {
      if (doDisp) {
         frame = new JFrame("MNIST Draw");
         frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         setSize(1024, 1024);
         frame.add(this);
         frame.pack();
         frame.setLocationRelativeTo(null);
         frame.setVisible(true);
      }
      // Runs until the process ends, for example through the frame's EXIT_ON_CLOSE; an interrupted
      // pause is ignored and training continues.
      while (true) {
         update(numTrain);
         ++count;
// wait 2 s after writing an image
         try {
            // The pause uses the same condition as a write in paint.
            if ((dispFilnam != null) &&
                (writeInc > 0) && (count%writeInc == 0))
                Thread.sleep(2000L);
         } catch (InterruptedException ex) {
         }
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> start <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< paint >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Draws the test item, the generated outputs and the weights of the hidden
 * nodes; optionally writes the drawing to an image file.
 */
   @Override
   public void paint(Graphics g) {
      boolean doWrite = ((dispFilnam != null) &&
                         (writeInc > 0) && (count%writeInc == 0));
      if (doWrite) dispPixels = new int[frame.getWidth() * frame.getHeight()];
      double scale = 3;
      int drawSize = (int)Math.round(scale*reader.cols); 
      int drawSizeY = (int)Math.round(scale*reader.rows); 
      int x = border;
      int y = border;
      // Hidden-unit tiles are arranged in a square grid: hidNum 100 gives 10 tiles per row.
      int featurePerRow = (int) Math.ceil(Math.sqrt(hidNum));
      // With 28x28 digits drawSize is 84. With forNum 10 and hidNum 100 the content is 11 tiles of
      // 85 pixels wide (936 plus insets), and 10 feature rows plus the digit row high.
      frame.setSize(border + frame.getInsets().left+frame.getInsets().right + (forNum+1) * (drawSize + border),
                    border + frame.getInsets().top +frame.getInsets().bottom+ (((hidNum + featurePerRow - 1)/featurePerRow)+1) * (drawSizeY + border));
      BufferedImage img = new BufferedImage(reader.cols, reader.rows, BufferedImage.TYPE_INT_RGB);
      // Before the first update there is no digit, so the frame is resized but nothing is drawn.
      if (trainItem == null) return;
      // The raw values become packed RGB ints, so a grey level from 0 to 255 shows in the blue
      // channel.
      img.getRaster().setDataElements(0, 0, reader.cols, reader.rows, trainItem.data);
      BufferedImage scaledImg = resizeIma(img, drawSize);
      if (doWrite) {
         // getRGB copies the tile into dispPixels at offset x + y*width, with the frame width as
         // scan size, so the tile lands at the same spot as on screen.
         scaledImg.getRGB(0,0,drawSize,drawSizeY, dispPixels, x + y*frame.getWidth(), frame.getWidth());
      }
      g.drawImage(scaledImg, x, y, null);

      synchronized(outputs) {
         for (int[] out : outputs) {
            x += border + drawSize;
            img = new BufferedImage(reader.cols, reader.rows, BufferedImage.TYPE_INT_RGB);
            img.getRaster().setDataElements(0, 0, reader.cols, reader.rows, out);
            scaledImg = resizeIma(img, drawSize);
            if (doWrite) {
               scaledImg.getRGB(0,0,drawSize,drawSizeY, dispPixels, x + y*frame.getWidth(), frame.getWidth());
            }
            g.drawImage(scaledImg, x, y, null);
         }
         
         x = border + drawSize;
         for (int i = 0; i < rbm.weights.length; i++) {
            // The first feature already starts a new row, so the features begin one row below the
            // digit and one tile to the right.
            if (i % featurePerRow == 0) {
               x = 2*border + drawSize;
               y += border + drawSizeY;
            }
            int[] outi = new int[reader.cols*reader.rows];
            for (int pc = 0; pc < outi.length; pc++) {
               // Positive weights go to the green channel and negative ones to red, each as
               // abs(w)*255 rounded; for example, w = 0.5 gives 128<<8, a mid green.
               outi[pc] = (rbm.weights[i][pc] > 0) ? (Math.round(rbm.weights[i][pc]*255)<<8) : (Math.round(Math.abs(rbm.weights[i][pc])*255)<<16);
            }
            img = new BufferedImage(reader.cols, reader.rows, BufferedImage.TYPE_INT_RGB);
            img.getRaster().setDataElements(0, 0, reader.cols, reader.rows, outi);
            scaledImg = resizeIma(img, drawSize);
            if (doWrite) {
               scaledImg.getRGB(0,0,drawSize,drawSizeY, dispPixels, x + y*frame.getWidth(), frame.getWidth());
            }
            g.drawImage(scaledImg, x, y, null); 
            x += border + drawSize;                           
         }
         if (doWrite) {
            // The counter is spliced in before the extension: dispFilnam out/rbm.png at count 7
            // gives out/rbm0007.png.
            xImageVolIO.writeRgbIma(
            dispFilnam.substring(0, dispFilnam.lastIndexOf('.')) + 
            String.format("%04d", count) + 
            dispFilnam.substring(dispFilnam.lastIndexOf('.')), dispPixels, 
            frame.getWidth(), frame.getHeight());   
         }               
      }
   
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> paint <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<< resizeIma >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Resize the image.
 * @param originalImage   Original image.
 * @param targetWidth     Target width for resized image.
 */
   public BufferedImage resizeIma(BufferedImage originalImage, int targetWidth) {
      // The result is always square, targetWidth on each side, whatever the aspect ratio of the
      // source.
      BufferedImage resizedImage = new BufferedImage(targetWidth, targetWidth, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = resizedImage.createGraphics();
      try {
         g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
         g.clearRect(0, 0, targetWidth, targetWidth);
         g.drawImage(originalImage, 0, 0, targetWidth, targetWidth, null);
      } finally {
         // Disposing in finally releases the Graphics2D even if drawing throws.
         g.dispose();
      }
      return resizedImage;
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>> resizeIma <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
