// Stand-in for the JDK's old com.sun.image.codec.jpeg API (gone since Java 7): only what
// mivivik.qa.util.ScreenCapture calls; the encoding is handed to javax.imageio's JPEG writer.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public class JPEGCodec
{
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
	{
		return new JPEGImageEncoder(out);
	}

	/**
	 * This stub ignores bi, unlike the JDK's version, which derived parameters from it.
	 */
	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi)
	{
		return new JPEGEncodeParam();
	}
}
