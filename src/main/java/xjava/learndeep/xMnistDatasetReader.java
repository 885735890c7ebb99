package xjava.learndeep;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 *
 * <a name="xMnistDatasetReader"></a>
 * <p>Reads characters and labels from the idx files of the M-NIST database
 * (gzip compressed or plain) and splits them into a training and a test set.
 *
 *
 */
public class xMnistDatasetReader {
   public int rows;
   public int cols;
   /**
    * Training and test set.
    */
   List<xMnistItem> trainItems = new ArrayList<xMnistItem>();
   List<xMnistItem> testItems = new ArrayList<xMnistItem>();
   private Random rand = new Random();

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<< xMnistDatasetReader >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Constructor; reads both files.
 *
 * @param labels        Labels file (idx1).
 * @param images        Images file (idx3).
 * @param testSetPart   Part of the characters moved to the test set.
 * @param anzTrain      Characters are read until each digit has at least this number
 *                      (or up to the end of the files).
 * @param doLog         Print what has been read?
 */
   public xMnistDatasetReader(File labels, File images, double testSetPart,
                              int anzTrain, boolean doLog) {
      List<xMnistItem> items = new ArrayList<xMnistItem>();
      try (DataInputStream lab = open(labels); DataInputStream ima = open(images)) {
         // These are IDX magic numbers: 0x08 marks unsigned byte data, and the low byte gives the
         // number of dimensions (1 for labels, 3 for images).
         if (lab.readInt() != 0x801) {
            throw new IllegalArgumentException("invalid MNIST labels file: " + labels);
         }
         int num = lab.readInt();
         if (ima.readInt() != 0x803) {
            throw new IllegalArgumentException("invalid MNIST images file: " + images);
         }
         // Only as many characters as both files hold are read.
         num = Math.min(num, ima.readInt());
         rows = ima.readInt();
         cols = ima.readInt();
         byte[] buf = new byte[rows*cols];
         int[] anz = new int[10];
         int full = 0;
         // Read in file order until every digit has anzTrain characters.
         for (int n = 0; (n < num) && (full < 10); n++) {
            // Labels and images are read in step, so the n-th label belongs to the n-th image.
            int label = lab.readUnsignedByte();
            ima.readFully(buf);
            int[] data = new int[buf.length];
            for (int i = 0; i < buf.length; i++) {
               // Java bytes are signed, so the mask gives 0..255. For example, byte -1 becomes
               // 255.
               data[i] = buf[i] & 0xff;
            }
            items.add(new xMnistItem(data, label));
            // The test is == rather than >=, so each digit adds to full only once. If anzTrain <=
            // 0, the test never matches and the whole file is read.
            if (++anz[label] == anzTrain) full++;
         }
      } catch (IOException ex) {
         throw new RuntimeException("can not read MNIST files " + labels + ", " + images + ": " + ex, ex);
      }
      // The items are shuffled before the split, so the test set is not simply the first
      // characters of the file.
      Collections.shuffle(items, rand);
      // For example, 0.1 of 1000 characters gives 100 test characters.
      int anzTest = (int)Math.round(testSetPart*items.size());
      // Both sets get at least one character.
      if (items.size() > 1) anzTest = Math.max(1, Math.min(items.size()-1, anzTest));
      testItems.addAll(items.subList(0, anzTest));
      trainItems.addAll(items.subList(anzTest, items.size()));
      if (doLog) {
         System.out.println("MNIST: " + items.size() + " characters of " + cols + "x" + rows +
                            " read, " + trainItems.size() + " for training, " +
                            testItems.size() + " for testing");
      }
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>> xMnistDatasetReader <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< open >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * Opens a file, unpacking it when it starts with the gzip magic bytes.
 */
   private static DataInputStream open(File file) throws IOException {
      InputStream in = new BufferedInputStream(new FileInputStream(file));
      // The two peeked bytes are reset, so the gzip stream or the idx reader sees the file from
      // its first byte.
      in.mark(2);
      // GZIP_MAGIC is the two header bytes read little-endian. The left read() runs first, so it
      // supplies the low byte.
      int magic = in.read() | (in.read() << 8);
      in.reset();
      if (magic == GZIPInputStream.GZIP_MAGIC) in = new GZIPInputStream(in);
      return new DataInputStream(in);
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> open <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< getTrainingItem >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * A training character, picked at random.
 */
   public xMnistItem getTrainingItem() {
      // If the set is empty, nextInt(0) throws an IllegalArgumentException.
      return trainItems.get(rand.nextInt(trainItems.size()));
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> getTrainingItem <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< getTestItem >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
/**
 * A test character, picked at random.
 */
   public xMnistItem getTestItem() {
      return testItems.get(rand.nextInt(testItems.size()));
   }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> getTestItem <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
