package mivivik.qa.util;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ScreenCapture {
	/**
	 * Captures the whole primary screen as reported by the default toolkit.
	 */
	public static void printScreen(String fileName) {
		Rectangle size = new Rectangle(Toolkit.getDefaultToolkit()
				.getScreenSize());

		printScreen(fileName, size);
	}
	
	/**
	 * Logs and returns without a file when headless or when the Robot cannot be created.
	 */
	public static void printScreen(String fileName, Rectangle screenSize) {
		if (!GraphicsEnvironment.isHeadless()) {
			Robot robot = null;
			try {
				robot = new Robot();
				// The pause runs before every capture; an interrupt is only printed and the
				// capture still goes ahead.
				Thread.sleep(1500L);
			} catch (AWTException e) {
				System.err.println("Warning: cannot take screen shot due to AWT Robot initialization problems!");
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BufferedImage snapshot = robot.createScreenCapture(screenSize);
			saveImageAsJPEG(fileName, snapshot);
		} else {
			System.err.println("Warning: cannot take screen shot in headless mode!");
		}
	}
	
	/**
	 * Set directory for storing screen shot images. 
	 * <br><br>
	 * Defaults to empty if never set before and the images will be saved under execution path.
	 * Directory will be created in case it does not exist.<br> 
	 * Slashes in <pre>dirName</pre> will be replaced with "/" instead of "\\".
	 * @param dirName Directory for storing screen shot images.
	 */
	public static void setImgDir(String dirName) {
		if (dirName != null) {
			File dir = new File(dirName);
			if (dir.isFile()) {
				System.err.println("Can't set image directory to " + dirName + " because it already exists as a file!");
				return;
			}
			// mkdirs failures are not checked, so the directory may still be missing when images
			// are saved.
			if (!dir.exists()) dir.mkdirs();
			if (dirName.length() > 0) {
				// Normalised so fImgDir + fileName forms a path, e.g. "out\\shots" becomes
				// "out/shots/".
				String tempDirName = dirName.replace('\\', '/');
				fImgDir = tempDirName.endsWith("/") ? tempDirName : tempDirName + "/";
			} else {
				fImgDir = dirName;
			}
		}
	}
	
	/**
	 * return currently set image directory.<br>
	 * @return currently set image directory
	 */
	public String getImgDir() {
		return fImgDir;
	}
	
	private static void saveImageAsJPEG(String fileName, BufferedImage bi) {
		if ( fileName != null && fileName.length() > 0) {
			String checkedFileName = null;
			// The extension check ignores case, so "A.JPG" is kept as is and "a.png" becomes
			// "a.png.jpg".
			if (fileName.toLowerCase().endsWith(".jpg")) 
				checkedFileName = fileName;
			else 
				checkedFileName = fileName + ".jpg";
			try {
				String fullPathFileName = fImgDir + checkedFileName;
				// Encoding into memory first means a failed encode never opens or truncates the
				// target file.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
				JPEGEncodeParam encParam = JPEGCodec.getDefaultJPEGEncodeParam(bi);
				// Highest quality with baseline tables forced.
				encParam.setQuality(1.0f, true);
				encoder.encode(bi, encParam);
				try (BufferedOutputStream imageFile = new BufferedOutputStream (
					new FileOutputStream(fullPathFileName))) {
					out.writeTo(imageFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Can't save image because file name is empty or NULL!");
		}
		
	}
	
	private static String fImgDir = "";
}
