package xjava.canny;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xnCannyLine3DTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void darkSheet() throws Exception {
      File in = xCannyLine3DTest.darkSheet(tmp);
      File out = new File(tmp.getRoot(), "out");
      xnCannyLine3D.main(new String[]{"-i", in.getPath(), "-o", out.getPath(), "-g", "0", "-n", "-a"});
      xCannyLine3DTest.checkSheet(out);
   }
}
