/*
 * Checks Macros' static helpers directly, without the activity. It covers NV21 preview frames
 * decoded to luma, ARGB and ABGR arrays, halved frames and gamma. It also covers histograms that
 * are cleared and counted, maxima and clamps, the quarter-step low-pass filter, EXIF orientation
 * of an angle, array fills and the EXIF user-comment marker. Each input is built by hand so the
 * expected values can be traced from its bytes.
 */
package com.evrorex.procamera;

import static org.junit.Assert.*;

import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Macros: frame conversions, histograms, smoothing, fills and the EXIF comment. */
@RunWith(RobolectricTestRunner.class)
public class MacrosTest {
	static final int DARK = 0xFF222421, LIGHT = 0xFFDCDEDB;  // luma 0x20 and 0xC0, grey chroma

	@Test
	public void framesDecodeToLumaAndRgb() {
		int[] luma = new int[4];
		// The four luma bytes come back as ints from 0 to 255, so 128 and 255 stay positive rather
		// than reading as -128 and -1.
		Macros.decodeYUV420SPLuma(luma, new byte[] {0, 127, (byte) 128, (byte) 255, 0, 0}, 2, 2);
		assertArrayEquals(new int[] {0, 127, 128, 255}, luma);

		// 2x2 blocks: each one takes its top-left pixel's colour, down to the last rows
		byte[] frame = ProCameraTest.frame(4, 4);
		// A 4x4 frame holds bytes 0-7 dark (rows 0 and 1), 8-15 light (rows 2 and 3) and 16-23
		// grey chroma. Lighting only pixel 1 shows which decoder reads every pixel and which
		// samples blocks.
		frame[1] = (byte) 0xC0;
		int[] fast = new int[16];
		Macros.decodeYUV420SP_Fast(fast, frame, 4, 4);
		// Pixels 1 and 5 (row 1, column 1) share the top-left block, whose corner pixel 0 is dark.
		// Pixel 15 lies in the block cornered by pixel 10, which is light.
		assertEquals(DARK, fast[1]);
		assertEquals(DARK, fast[5]);
		assertEquals(LIGHT, fast[15]);

		int[] full = new int[16];
		Macros.decodeYUV420SP(full, frame, 4, 4);
		// The full decoder reads each pixel on its own, so the lightened pixel 1 comes out light
		// here.
		assertEquals(DARK, full[0]);
		assertEquals(LIGHT, full[1]);
		assertEquals(LIGHT, full[15]);

		// u then v, and the colour packed as ABGR: y 32, v +100 gives red 172, green 0, blue 32
		int[] abgr = new int[8];
		byte[] coloured = {32, 32, 32, 32, 32, 32, 32, 32, (byte) 128, (byte) 228, (byte) 128, (byte) 128};
		Macros.convertYUV420_NV21toRGB8888(abgr, coloured, 4, 2);
		// Pixel 5 is row 1, column 1, whose chroma pair is bytes 8 and 9 (128, 228). Packed as
		// ABGR, 0xFF2000AC reads alpha 255, blue 0x20, green 0 and red 0xAC (172). Pixel 7 uses
		// the neutral pair at bytes 10 and 11 and stays grey 0x20.
		assertEquals(0xFF2000AC, abgr[5]);
		assertEquals(0xFF202020, abgr[7]);

		int[] grey = new int[1];
		Macros.applyGrayScale(grey, new byte[] {(byte) 0xC0}, 1, 1);
		// The single luma value is copied into red, green and blue with full alpha.
		assertEquals(0xFFC0C0C0, grey[0]);
	}

	@Test
	public void halvingKeepsEveryOtherSample() {
		byte[] frame = new byte[24];
		for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
		// Halving a 4x4 frame keeps luma at columns 0 and 2 of rows 0 and 2 (bytes 0, 2, 8, 10)
		// and the first chroma pair (16, 17). That gives 2x2x3/2 = 6 bytes.
		assertArrayEquals(new byte[] {0, 2, 8, 10, 16, 17}, Macros.halveYUV420(frame, 4, 4));
	}

	@Test
	public void gammaCorrectionKeepsTheEnds() {
		int[] out = Macros.gammaCorrection(new int[] {0xFF808080, 0xFF000000, 0xFFFFFFFF}, 3, 1, 2.2);
		// Mid-grey 128 becomes 186 (0xBA), matching 255*(128/255)^(1/2.2), while black and white
		// map to themselves.
		assertArrayEquals(new int[] {0xFFBABABA, 0xFF000000, 0xFFFFFFFF}, out);
	}

	@Test
	public void histogramsAreClearedAndCounted() {
		int[] histogram = new int[256];
		// The bins are pre-filled with 9, so the sum checked below only comes to 4 if the
		// histogram is cleared before counting.
		Macros.intFill(histogram, 9);
		Macros.calculateIntensityHistogramLuma(new int[] {0, 5, 5, 255}, histogram, 2, 2);
		assertEquals(2, histogram[5]);
		assertEquals(1, histogram[0]);
		// Once cleared and counted, the largest bin is 2 (value 5) and each end bin holds one:
		// 2+1+1 = 4.
		assertEquals(4, Macros.max(histogram) + histogram[0] + histogram[255]);

		int[] red = new int[256], green = new int[256], blue = new int[256];
		int[] rgb = {0xFF010203, 0xFF090909, 0xFF090909, 0xFF010203, 0xFF090909, 0xFF090909};
		// Of the six pixels only indices 0 and 3 are counted. Both are 0xFF010203, giving red 1,
		// green 2 and blue 3 two hits each, while the 0x09 pixels between them leave red[9] at 0.
		Macros.calculateIntensityHistogramRGB(rgb, red, green, blue, 3, 2);  // every third pixel
		assertEquals(2, red[1]);
		assertEquals(2, green[2]);
		assertEquals(2, blue[3]);
		assertEquals(0, red[9]);
	}

	@Test
	public void maximaAndClamps() {
		assertEquals(7, Macros.max(new byte[] {-5, 3, 7}));
		// With only negative bytes the result is 0.
		assertEquals(0, Macros.max(new byte[] {-5, -3}));
		// The first and last bins are left out, so only 3 and 7 compete.
		assertEquals(7, Macros.maxH(new int[] {100, 3, 7, 100}));  // the end bins don't count
		assertEquals(9, Macros.max(2, 9, 4));
		assertEquals(2, Macros.min(2, 9, 4));
		assertEquals(255, Macros.clamp(300, 0, 255));
		assertEquals(0, Macros.clamp(-3, 0, 255));
	}

	@Test
	public void lowPassMovesAQuarterOfTheWay() {
		float[] output = {0, 4};
		// Each output value moves a quarter of the way toward its input: 0 + (8-0)/4 = 2, while 4
		// stays 4. The output array itself is returned.
		assertSame(output, Macros.lowPass(new float[] {8, 4}, output));
		assertArrayEquals(new float[] {2, 4}, output, 0);
		float[] input = {8};
		// A null output makes the input array itself the result.
		assertSame(input, Macros.lowPass(input, null));
	}

	@Test
	public void exifOrientationOfTheAngle() {
		assertEquals(ExifInterface.ORIENTATION_NORMAL, Macros.EXIForientation(0));
		// A 90 degree angle maps to the 270 tag and 270 to the 90 tag, and -90 counts as 270. An
		// angle off the quarter turns, such as 45, falls back to normal.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_270, Macros.EXIForientation(90));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_180, Macros.EXIForientation(180));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, Macros.EXIForientation(270));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, Macros.EXIForientation(-90));
		assertEquals(ExifInterface.ORIENTATION_NORMAL, Macros.EXIForientation(45));
	}

	@Test
	public void fillsReachEveryEntry() {
		byte[] bytes = new byte[10];
		Macros.byteFill(bytes, (byte) 7);
		assertArrayEquals(new byte[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, bytes);
		int[] ints = new int[5];
		Macros.intFill(ints, -1);
		assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, ints);
		// An empty array must not throw.
		Macros.intFill(new int[0], 1);
	}

	@Test
	public void userCommentStartsWithTheAsciiMarker() throws Exception {
		// The text is prefixed with an eight-character marker, ASCII followed by three spaces.
		assertEquals("ASCII   Location.Accuracy: 5.0m",
				Macros.stringToUserComment("Location.Accuracy: 5.0m"));
	}
}
