// Stand-in for the JDK's old com.sun.image.codec.jpeg API (gone since Java 7): the quality
// that mivivik.qa.util.ScreenCapture sets for JPEGImageEncoder.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam
{
	float quality = 0.75f;

	/**
	 * Ignores forceBaseline, which the JDK class used to force baseline quantization tables.
	 */
	public void setQuality(float quality, boolean forceBaseline)
	{
		this.quality = quality;
	}
}
