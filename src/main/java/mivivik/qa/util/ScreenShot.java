/*
 * Command-line entry point that sets the image directory from the first argument and saves a
 * screenshot named by the second.
 */
package mivivik.qa.util;

import java.io.File;

public class ScreenShot {
	public static void main(String args[]) {
		String home_dir = args[0];
		String fn = args[1];
		try {
			ScreenCapture.setImgDir(home_dir + File.separator);
			ScreenCapture.printScreen(fn);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
