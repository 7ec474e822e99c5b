/*
 * Computes the CRC32 of a native library file in the app's native library directory and compares
 * its decimal form with an expected string. A missing context or library name throws
 * NullPointerException, while an unreadable file or a mismatch throws SelfTestException.
 */
package com.pelnorel.algorithms.boluscalculator;

import android.content.pm.ApplicationInfo;

import com.pelnorel.algorithms.boluscalculator.exceptions.SelfTestException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

class ChecksumTest extends SelfTest {
    private final String libName;
    private final String knownCrc32Dec;

    public ChecksumTest(String libName, String knownCrc32Dec) {
        this.libName = libName;
        this.knownCrc32Dec = knownCrc32Dec;
    }

    @Override
    void execute(BolusCalculator bolusCalculator) throws SelfTestException {
        // The context comes from setContext, which SelfTester calls before execute.
        if (getContext() == null) {
            throw new NullPointerException("Context of test not set!");
        }

        if (libName == null) {
            throw new NullPointerException("JNI library name not set!");
        }

        ApplicationInfo applicationInfo = getContext().getApplicationInfo();
        String libPath = new File(applicationInfo.nativeLibraryDir, libName).toString();
        String crcValue = getCRCValue(libPath);

        // A null value means the file could not be read, and that counts as a failure rather than
        // a skip.
        if (crcValue != null) {
            // CRC32 gives a long from 0 to 2^32-1, so the expected value must be that unsigned
            // number written in decimal.
            if (!crcValue.equalsIgnoreCase(knownCrc32Dec)) {
                throw new SelfTestException(String.format("JNI library: %s crc mismatch: %s vs %s (knownCrc32Dec)", libPath, crcValue, knownCrc32Dec));
            }
        } else {
            throw new SelfTestException(String.format("Can not compute crc of JNI library: %s ", libPath));
        }
    }

    private String getCRCValue(String filename) {
        String rvalue;

        InputStream input = null;
        try {
            final byte[] buffer = new byte[4096];
            final Checksum crc = new CRC32();
            input = new FileInputStream(filename);
            final BufferedInputStream bis = new BufferedInputStream(input);

            final CheckedInputStream cis = new CheckedInputStream(bis, crc);
            // reading the whole file updates the checksum
            while (cis.read(buffer, 0, buffer.length) != -1) {
            }
            cis.close();

            rvalue = String.valueOf(crc.getValue());
        } catch (final Exception e) {
            // Any failure, including a missing file, yields null, and the finally block still runs
            // before the return.
            return null;
        } finally {
            // Closing cis also closes the streams beneath it; this block still closes input when
            // an exception skips that close, and closing a FileInputStream twice does nothing.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return rvalue;
    }
}
