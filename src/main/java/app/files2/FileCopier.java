/*
 * Copies a file or a whole folder tree, encrypting or decrypting single files along the way.
 * Folders are walked recursively and target folders are created as needed. For each file, the name
 * decides the action: an encryptable extension with encryption on gets a ".enc" copy, an ".enc"
 * name is decrypted with the suffix removed, and anything else is copied unchanged.
 */
package app.files2;

import android.content.Context;

import java.io.File;

import app.storage2.FileCrypto;
import app.storage2.FileUtils;

public class FileCopier {

    /**
     * Extensions that may be encrypted; they are matched case-insensitively.
     */
    private static final String[] encryptableExtensions = new String[] {
        "pdf",
        "zip"
    };

    public static void copyFiles(Context ctx, File src, File dest, boolean encrypt) throws Exception {
        if (src == null) {
            throw new Exception("Source folder not set");
        }
        if (dest == null) {
            throw new Exception("Target folder not set");
        }

        if (src.isDirectory()) {
            // directory
            if (!dest.exists() && !dest.mkdirs()) {
                throw new Exception("Could not create folder " + dest);
            }
            // Recurses with the same child name on both sides, so the source tree layout is
            // repeated under dest.
            for (String f : src.list()) {
                copyFiles(ctx, new File(src, f), new File(dest, f), encrypt);
            }
        } else {
            // normal file
            File destParent = dest.getParentFile();
            if (destParent != null && !destParent.exists() && !destParent.mkdirs()) {
                throw new Exception("Could not create directory " + destParent);
            }
            if (src.exists()) {
                // Files named "I.dat" are skipped and never reach dest.
                if (!src.getName().equals("I.dat")) {
                    // Example: "a.pdf" with encrypt true becomes "a.pdf.enc". "a.pdf.enc" has the
                    // extension "enc", so it falls to the next branch and becomes "a.pdf", even
                    // when encrypt is true.
                    if (hasEncryptableExtension(src) && encrypt) {
                        FileCrypto.encryptFile(ctx, src, new File(dest.getAbsolutePath() + ".enc"), true);
                    } else if (isEncryptedFile(src)) {
                        // The regex is anchored with "$", so only a trailing ".enc" is removed.
                        FileCrypto.decryptFile(ctx, src, new File(dest.getAbsolutePath().replaceAll("\\.enc$", "")), true);
                    } else {
                        FileUtils.copyFile(src, dest);
                    }
                }
            }
        }
    }

    /**
     * Writes the decrypted content next to src, under the same path without its trailing ".enc".
     */
    public static File decryptToPlainFile(Context ctx, File src, boolean createIf) throws Exception {
        File decryptedFile = new File(src.getAbsolutePath().replaceAll("\\.enc$", ""));
        FileCrypto.decryptFile(ctx, src, decryptedFile, createIf);
        return decryptedFile;
    }

    public static boolean isEncryptedFile(File src) throws Exception {
        return src.getName().endsWith(".enc");
    }

    public static boolean hasEncryptableExtension(File file) throws Exception {
        String name = file.getName();
        if (name.startsWith("$")) {
            // files prefixed with $ are never encrypted
            return false;
        }
        // lastIndexOf gives -1 when there is no dot, so the whole name is compared; a file named
        // just "pdf" therefore matches.
        String extension = name.substring(name.lastIndexOf('.') + 1);

        for (int i = 0; i < encryptableExtensions.length; i++) {
            if (extension.equalsIgnoreCase(encryptableExtensions[i])) {
                return true;
            }
        }
        return false;
    }

}
