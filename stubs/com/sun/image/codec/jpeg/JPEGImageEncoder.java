// Stand-in for the JDK's old com.sun.image.codec.jpeg API (gone since Java 7): encodes
// through javax.imageio's JPEG writer at the quality set in JPEGEncodeParam.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder
{
	private OutputStream out;

	JPEGImageEncoder(OutputStream out)
	{
		this.out = out;
	}

	public void encode(BufferedImage bi, JPEGEncodeParam param) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam wp = writer.getDefaultWriteParam();
		wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		wp.setCompressionQuality(param.quality);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(bi, null, null), wp);
		ios.close();
		writer.dispose();
	}
}
