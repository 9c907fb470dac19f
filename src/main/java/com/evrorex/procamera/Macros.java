/*
 * Static helpers for a camera pipeline. They convert NV21-style YUV frames, with a full-size luma
 * plane followed by an interleaved chroma plane, into packed ARGB or grayscale ints, downscale and
 * gamma-correct them, and build per-channel histograms. Sensor code uses the same class to smooth
 * readings and to map rotation angles to Exif orientation codes. A further helper prefixes Exif
 * user comments with a character-code marker.
 */
package com.evrorex.procamera;

import android.media.ExifInterface;
import android.util.Log;

import java.util.Arrays;

public class Macros {
	
	private static final String TAG = "Macros";
	/**
	 * Degrees-to-radians factor (π/180); dividing radians by it yields degrees.
	 */
	public static double DEG2RAD = 0.01745329252;
	/**
	 * Equals 9.80665 squared, the square of standard gravity in m/s².
	 */
	public static double gravitySquared = 96.1703842225;
	/**
	 * Smoothing weight for lowPass: each call moves the output 25% of the way toward the new
	 * sample.
	 */
	static final float ALPHA = 0.25f;
	
	/**
	 * Keeps every second luma sample of every second row, then every second chroma pair of every
	 * second chroma row. For a 4x4 frame this gives 4 luma bytes plus one 2-byte chroma pair, 6
	 * bytes in total.
	 */
	public static byte[] halveYUV420(byte[] data, int imageWidth, int imageHeight) {
		int j=0;
    	int imageSize = imageWidth*imageHeight;
    	byte[] yuv = new byte[imageWidth/2*imageHeight/2*3/2];
    	// halve luma
    	for(int i=0;i<imageHeight;i+=2){
    		for(int k=0;k<imageWidth;k+=2){
    			yuv[j++] = data[i*imageWidth+k];
    		}
    	}
    	// halve U and V color components
    	for(int i=0; i<(imageHeight/2); i+=2) {
    		for (int k=0; k<imageWidth; k+=4){
    			yuv[j++] = data[(i*imageWidth)+k+imageSize];
    			yuv[j++] = data[(i*imageWidth)+k+imageSize+1];
    		}
    	}
    	return yuv;
	}

	
	/**
	 * Copies only the luma plane into ints, turning signed Java bytes into 0..255, so that
	 * calculateIntensityHistogramLuma can index a 256-bin histogram with the values.
	 */
	public static void decodeYUV420SPLuma(int[] luma, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < frameSize; j++, yp++) {
			luma[yp] = yuv420sp[yp];
			if(luma[yp] < 0) luma[yp] += 256; 
		}
	}
	
	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
		Log.e(TAG, "decodeYUV420SP size: "+width+"x"+height);
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			// One chroma row serves two image rows, so the chroma row is j/2, and each V,U pair is
			// read only on even columns and shared with the next pixel.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = yuv420sp[yp];
				if(y < 0)y += 256; 

				if ((i & 1) == 0) {
					v = (yuv420sp[uvp++]);
					// This shifts the signed chroma byte so that it is roughly centred on zero
					// before the colour math.
					if(v < 0) { v += 127; } else { v -= 128; }
					u = (yuv420sp[uvp++]);
					if(u < 0){ u += 127; } else { u -= 128; }
				}
				
				// y1192 approximates 1.164*y with shifts: y + y/8 + y/32 + y/128. For y=255 that
				// is 255+31+7+1 = 294, which clamp later limits to 255.
				final int y1192 = y + (y >> 3) + (y >> 5) + (y >> 7);
				int r = y1192 + (v << 1) + (v >> 6);
				int g = y1192 - u + (u >> 3) + (u >> 4) - (v >> 1) + (v >> 3);
				int b = y1192 + u + (u >> 1) + (u >> 4) + (u >> 5);
				r = clamp(r,0,255);
				g = clamp(g,0,255);
				b = clamp(b,0,255);
					
				rgb[yp] = 0xff000000 | (r << 16) | (g << 8) | b; 
			}
		}
	}
	
	/**
	 * Quarter-resolution variant of decodeYUV420SP. It computes one colour per 2x2 block from the
	 * block's top-left luma and its V,U pair, then copies that colour to the other three pixels.
	 */
	public static void decodeYUV420SP_Fast(int[] rgb, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j+=2) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = yuv420sp[yp];
				if(y<0)y+=256; 

				
				v = yuv420sp[uvp++]; if(v < 0)v+=127; else v-=128;
				u = yuv420sp[uvp++]; if(u < 0)u+=127; else u-=128;
				
				final int y1192 = y + (y >> 3) + (y >> 5) + (y >> 7);
				int r = y1192 + (v << 1) + (v >> 6);
				int g = y1192 - u + (u >> 3) + (u >> 4) - (v >> 1) + (v >> 3);
				int b = y1192 + u + (u >> 1) + (u >> 4) + (u >> 5);
				r = clamp(r,0,255);
				g = clamp(g,0,255);
				b = clamp(b,0,255);
					
				rgb[yp]= 0xff000000 | (r << 16) | (g << 8) | b;
				
				rgb[yp + (width+1)] = rgb[yp];
	            rgb[yp + width] = rgb[yp];
	            rgb[yp + 1] = rgb[yp];
	            // Steps past the second column of the block; the loop's own increment then reaches
	            // the next block.
	            i++; yp++;
			}
			// Jumps over the second row of the block, which the copies above already filled, so
			// each outer pass covers two rows.
			yp += width;
		}
	}
	
	public static void convertYUV420_NV21toRGB8888(int[] rgb, byte [] data, int width, int height) {
	    final int size = width * height;
	    int   y1, y2, y3, y4, u, v;
	    int i, j, k ;
	    k = 0 ;

	    // Walks the frame in 2x2 blocks, reading the two luma samples of this row and the two
	    // directly below. All four share one chroma pair read at size+k (used as U) and size+k+1
	    // (used as V).
	    for (i = 0; i < size; i += 2) {
	        y1 = data[i]   & 0xff;
	        y2 = data[i+1] & 0xff;
	        y3 = data[width + i]   & 0xff;
	        y4 = data[width + i+1] & 0xff;  // pixels of the next line

	        u = data[size + k] & 0xff;
	        v = data[size + k + 1] & 0xff;
	        u = u - 128;
	        v = v - 128;

	        rgb[i  ] = convertYUVtoRGB(y1, u, v);
	        rgb[i+1] = convertYUVtoRGB(y2, u, v);
	        rgb[width+i  ] = convertYUVtoRGB(y3, u, v);
	        rgb[width+i+1] = convertYUVtoRGB(y4, u, v);
	        // skip an entire line
	        if (i  != 0 && (i+2)%width == 0) i+=width;
	        k += 2 ;
	    }
	}

	/**
	 * Converts with floating-point full-range coefficients and clamps to 0..255. Blue goes into
	 * bits 16-23 and red into the low byte, the reverse of the order used by decodeYUV420SP.
	 */
	private static int convertYUVtoRGB(int y, int u, int v) {
	    int r, g, b;

	    r = y + (int)(1.402f*v);
	    g = y - (int)(0.344f*u +0.714f*v);
	    b = y + (int)(1.772f*u);
	    r = r>255? 255 : r<0 ? 0 : r;
	    g = g>255? 255 : g<0 ? 0 : g;
	    b = b>255? 255 : b<0 ? 0 : b;
	    return 0xff000000 | (b<<16) | (g<<8) | r;
	}
	
	/**
	 * Turns each luma byte into an opaque gray pixel by repeating it in all three colour channels.
	 */
	public static void applyGrayScale(int[] pixels, byte[] data, int width, int height) {
		final int size = width * height;
        int p;

        for (int i = 0; i < size; i++) 
        {
            p = data[i] & 0xFF;
            pixels[i] = 0xff000000 | p<<16 | p<<8 | p;
        }
	}
	
	/**
	 * Returns a new array rather than changing rgb, with alpha forced to 0xff. Each channel is
	 * looked up in a table built for exponent 1/gamma: with gamma 2.0, a value of 64 maps to
	 * 255*sqrt(64/255) ≈ 127.
	 */
	public static int[] gammaCorrection(int[] rgb, int width, int height, double gamma) {
		final int frameSize = width * height;
		int red, green, blue;

		double gamma_new = 1.0 / gamma;
		int[] gamma_LUT = gamma_LUT(gamma_new);
		int[] gamma_cor = new int[frameSize];
		int i;

		for(i = 0; i < frameSize; i++) {
			red = (rgb[i] >> 16) & (0xFF);
			green = (rgb[i] >> 8) & (0xFF);
			blue = (rgb[i]) & (0xFF);
			red = gamma_LUT[red];
			green = gamma_LUT[green];
			blue = gamma_LUT[blue];
			gamma_cor[i] = 0xff000000 + (red << 16) + (green << 8) + blue;
			}
		return gamma_cor;	
	}
	
	private static int[] gamma_LUT(double gamma_new) {
		int[] gamma_LUT = new int[256];
		int i;
		for (i = 0; i < gamma_LUT.length; i++) {
			 gamma_LUT[i] = (int) (255.0 * (Math.pow(i / 255.0, gamma_new)));
		 }
		return gamma_LUT;	
	}
	
	/**
	 * The histogram is cleared first. It needs at least 256 bins, since the luma values produced
	 * by decodeYUV420SPLuma run from 0 to 255.
	 */
	public static void calculateIntensityHistogramLuma(int[] luma, int[] histogram, int width, int height) {
		final  int frameSize = width * height;

		intFill(histogram, 0);
		
		for (int pix = 0; pix < frameSize; pix ++) {
		    histogram[luma[pix]]++;
		}
	}
	
	public static void calculateIntensityHistogramRGB(int[] rgb, int[] histogramRED, int[] histogramGRN, int[] histogramBLU, int width, int height) {
		final  int frameSize = width * height;
		int pixVal;
		
		intFill(histogramRED, 0);
		intFill(histogramGRN, 0);
		intFill(histogramBLU, 0);
		
		// Samples only every third pixel, so the counts sum to about a third of the frame.
		for (int pix = 0; pix < frameSize; pix +=3) {
		    pixVal = (rgb[pix] >> 16) & 0xFF;
		    histogramRED[pixVal]++;
		    pixVal = (rgb[pix] >> 8) & 0xFF;
		    histogramGRN[pixVal]++;
		    pixVal = (rgb[pix]) & 0xFF;
		    histogramBLU[pixVal]++;
		}
		
	}
	
	/**
	 * The running maximum starts at 0, so an empty or all-negative array returns 0.
	 */
	public static byte max(byte[] array){
		byte max_val = 0;
		
		for(int bin=0; bin<array.length; bin++){
			if(array[bin] > max_val){
				max_val = array[bin];
			}
		}
		
		return max_val;
	}
	
	public static int max(int[] array){
		int max_val = 0;
		
		for(int bin=0; bin<array.length; bin++){
			if(array[bin] > max_val){
				max_val = array[bin];
			}
		}
		
		return max_val;
	}
	
	/**
	 * Ignores the first and last bins, so for a histogram the counts at the extremes (for example
	 * clipped black and white) do not set the peak.
	 */
	public static int maxH(int[] array){
		int max_val = 0;
		
		for(int bin=1; bin<(array.length-1); bin++){
			if(array[bin] > max_val){
				max_val = array[bin];
			}
		}
		
		return max_val;
	}
	
	public static int max(final int a, final int b, final int c) {
		return Math.max(Math.max(a, b), c);
	}
	
	public static int min(final int a, final int b, final int c) {
		return Math.min(Math.min(a, b), c);
	}
	
	public static int clamp(final int v,final int c_min, final int c_max) {
		return Math.max(c_min, Math.min(v, c_max));
	}
	
	/**
	 * When output is null, the raw input is returned and becomes the starting state of the filter.
	 * Otherwise each element is updated in place: from 0 with a sample of 9.81, one step gives
	 * 2.4525.
	 */
	static public float[] lowPass( float[] input, float[] output ) {
		if ( output != null ) {
			for ( int i=0; i<input.length; i++ ) {
				output[i] = output[i] + ALPHA * (input[i] - output[i]);
			}
			return output;
		}
		return input;
	}
	
	/**
	 * Maps the UI rotation angle to an Exif code. 90 gives ROTATE_270, and both -90 and 270 give
	 * ROTATE_90; any angle not listed falls back to NORMAL.
	 */
	public static int EXIForientation (int angle) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		if (angle == 0)  {orientation = ExifInterface.ORIENTATION_NORMAL;}
		if (angle == 90) {orientation = ExifInterface.ORIENTATION_ROTATE_270;}
		if (angle == 180){orientation = ExifInterface.ORIENTATION_ROTATE_180;}
		if (angle == -90 || angle == 270) {orientation = ExifInterface.ORIENTATION_ROTATE_90;}
		return orientation;
	}
	
	/**
	 * Fills by doubling: after the first element is set, the filled prefix is copied forward while
	 * its length doubles. For length 5 the copies are 1, 2, then 1 element.
	 */
	public static void byteFill(byte[] array, byte value) {
	    int len = array.length;

	    if (len > 0)
	        array[0] = value;

	    for (int i = 1; i < len; i += i) {
	        System.arraycopy( array, 0, array, i,
	                          ((len - i) < i) ? (len - i) : i);
	    }
	}
	
	public static void intFill(int[] array, int value) {
	    int len = array.length;

	    if (len > 0)
	        array[0] = value;

	    for (int i = 1; i < len; i += i) {
	        System.arraycopy( array, 0, array, i,
	                          ((len - i) < i) ? (len - i) : i);
	    }
	}
	
	/**
	 * Encodes to UTF-8 and decodes again with the platform default charset.
	 */
	public static String stringToUTF8(String str) throws Exception {
		byte[] buff = str.getBytes("UTF-8");
	    return new String(buff);
	}
	
	/**
	 * Characters outside ASCII are replaced by the charset's replacement byte during encoding.
	 */
	public static String stringToASCII(String str) throws Exception {
		byte[] buff = str.getBytes("US-ASCII");
	    return new String(buff);
	}
	
	public static String stringToUserComment(String str) throws Exception {
		byte[] buff = str.getBytes("US-ASCII");
		// The first eight bytes of the comment declare its encoding; the ASCII text follows
		// straight after them.
		byte[] asciiMarker = {(byte)'A', (byte)'S', (byte)'C', (byte)'I',
				              (byte)'I', (byte)' ', (byte)' ', (byte)' '};
	    // Exif UserComment starts with an 8-byte character code marker
	    byte[] bytesComment = new byte[asciiMarker.length + buff.length];
	    Arrays.fill(bytesComment, (byte) 0);
	    System.arraycopy(asciiMarker, 0, bytesComment, 0, asciiMarker.length);
	    System.arraycopy(buff, 0, bytesComment, asciiMarker.length, buff.length);
		return new String(bytesComment,"UTF-8"); 
	}
	
}
