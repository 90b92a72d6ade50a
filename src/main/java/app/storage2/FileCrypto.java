/*
 * Encrypts or decrypts whole files with the Conceal library, streaming from one file to another
 * and optionally deleting the source afterwards. Both public methods first call initCipher, which
 * creates the cipher and the entity once and keeps them in static fields shared by all later
 * calls. Decryption needs the same entity that was used to encrypt, and that entity includes the
 * device serial.
 */
package app.storage2;

import android.content.Context;
import android.os.Build;

import app.ui.helpers.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCrypto {

  private static byte[] buffer = new byte[4096];
  private static com.facebook.crypto.Crypto cipher;
  private static com.facebook.crypto.Entity key;

  public static void decryptFile(final Context context, final File inputFile, final File outputFile, final boolean deleteInputFile) throws Exception {

    initCipher(context);

    FileInputStream fileIn = null;
    InputStream in = null;
    OutputStream out = null;
    try {
      fileIn = new FileInputStream(inputFile);
      in = cipher.getCipherInputStream(fileIn, key);

      out = new BufferedOutputStream(new FileOutputStream(outputFile));
      byte[] buffer = new byte[8192];
      int len;
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
      // Closed before the optional delete, so the source is removed only once the plaintext has
      // been fully written; if anything throws, the input file is kept.
      out.close();

      if (deleteInputFile) {
        inputFile.delete();
      }
    } finally {
      IoUtils.closeQuietly(in);
      IoUtils.closeQuietly(out);
      IoUtils.closeQuietly(fileIn);
    }

  }

  public static void encryptFile(final Context context, final File inputFile, final File outputFile, final boolean deleteInputFile) throws Exception {

    initCipher(context);

    InputStream in = null;
    OutputStream out = null;
    BufferedOutputStream fileOut = null;

    try {
      fileOut = new BufferedOutputStream(new FileOutputStream(outputFile));
      out = cipher.getCipherOutputStream(fileOut, key);

      in = new FileInputStream(inputFile);
      byte[] buffer = new byte[8192];
      int len;
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
      // The cipher stream is closed first, so it writes its final bytes into fileOut before
      // fileOut itself is closed.
      out.close();
      fileOut.close();

      if (deleteInputFile) {
        inputFile.delete();
      }
    } finally {
      IoUtils.closeQuietly(in);
      IoUtils.closeQuietly(out);
      IoUtils.closeQuietly(fileOut);
    }

  }

  private static void initCipher(final Context context) throws Exception {
    if (cipher == null) {
      // The key chain keeps its key in the app's shared preferences, so clearing app data makes
      // files encrypted earlier unreadable.
      cipher = new com.facebook.crypto.Crypto(new com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain(context), new com.facebook.crypto.util.SystemNativeCryptoLibrary());
    }

    if (key == null) {
      // entity bound to the device serial
      key = new com.facebook.crypto.Entity("dulcet versus simony " + Build.SERIAL);
    }

    // Checked on every call, so a failed native library load raises an exception each time rather
    // than only once.
    if (!cipher.isAvailable()) {
      throw new Exception("Initialization of Conceal Crypto Lib failed.");
    }
  }

}
