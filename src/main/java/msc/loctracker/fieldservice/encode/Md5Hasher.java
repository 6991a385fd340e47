/*
 * Streams a file through MD5 in 8 KB chunks and returns the digest as 32 lowercase hex digits. It
 * returns null, after logging, when the algorithm lookup, the file open or a read fails.
 */
package msc.loctracker.fieldservice.encode;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    public static String computeMd5(File file) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5Utils", "Exception while getting digest", e);
            return null;
        }

        InputStream is;

        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("MD5Utils", "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];

        int read;

        try {
            while ((read = is.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, read);
            }

            byte[] md5sum = messageDigest.digest();

            // Signum 1 keeps the number positive. toString(16) drops leading zeros, which the %32s
            // padding restores: a digest starting 0x0a yields 31 digits and gains one leading '0'.
            BigInteger bigInt = new BigInteger(1, md5sum);

            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');

            return output;
        } catch (IOException e) {
            Log.e("MD5Utils", "Unable to process file for MD5", e);
            return null;
        } finally {
            // Closes the stream on both success and read failure; close errors are only logged.
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MD5Utils", "Exception on closing MD5 input stream", e);
            }
        }
    }
}
