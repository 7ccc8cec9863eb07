/*
 * Computes a file's MD5 by streaming it through a MessageDigest in 8192-byte chunks, closing the
 * stream even on a read error, then turns the 16-byte digest into hex.
 */
package mcyu;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MCYUMD5 {
  
  /**
   * The MD5 of the file's bytes as 32 lowercase hex digits. Throws when the file can't be read.
   */
  public static String getMD5Checksum(File file) throws Exception {
    MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
    InputStream in = new FileInputStream(file);
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        md5.update(buffer, 0, read);
      }
    } finally {
      in.close();
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : md5.digest()) {
      // %02x prints a negative byte as its unsigned value and pads to two digits, so -1 becomes ff
      // and 5 becomes 05, which keeps the result at 32 characters.
      hex.append(String.format("%02x", b)); //$NON-NLS-1$
    }
    return hex.toString();
  }
  
}
