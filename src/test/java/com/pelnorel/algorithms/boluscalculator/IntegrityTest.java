/*
 * Checks performIntegrityTest against the built native library and against a folder without it,
 * then runs ValuesTest over the bundled regression cases. Each test points the Robolectric
 * application's nativeLibraryDir at the folder to check, and the expected messages name libBCC1.so
 * inside that folder.
 */
package com.pelnorel.algorithms.boluscalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.pelnorel.algorithms.boluscalculator.exceptions.SelfTestException;
import com.quanoto.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {

	private static final File NATIVE_DIR = new File("target/native").getAbsoluteFile();

	/** Android sets nativeLibraryDir for an installed app; under Robolectric the caller does. */
	private static Application app(File nativeLibraryDir) {
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir.toString();
		return app;
	}

	@Test
	public void integrityTestReportsTheStandInsCrcMismatch() throws Exception {
		File lib = new File(NATIVE_DIR, "libBCC1.so");
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(lib.toPath()));

		SelfTestException e = assertThrows(SelfTestException.class, () -> new BolusCalculator().performIntegrityTest(app(NATIVE_DIR)));
		// The message gives the file's actual CRC-32 and the known value it was compared with; for
		// this library file they differ, so the check throws.
		assertEquals(String.format("JNI library: %s crc mismatch: %d vs 1276326739 (knownCrc32Dec)", lib, crc.getValue()), e.getMessage());
	}

	@Test
	public void integrityTestReportsAMissingLibrary() throws Exception {
		File empty = Files.createTempDirectory("no-libs").toFile();

		SelfTestException e = assertThrows(SelfTestException.class, () -> new BolusCalculator().performIntegrityTest(app(empty)));
		// A missing file gives a fixed message naming the path, with a trailing space.
		assertEquals("Can not compute crc of JNI library: " + new File(empty, "libBCC1.so") + " ", e.getMessage());
	}

	@Test
	public void valuesTestPassesOverTheShippedCases() throws Exception {
		ValuesTest test = new ValuesTest(R.raw.calc_regression_tests);
		// ValuesTest reads its cases from a raw resource, so it needs the application context
		// before execute.
		test.setContext(app(NATIVE_DIR));
		test.execute(new BolusCalculator());
	}
}
