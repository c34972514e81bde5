package mivivik.qa;

import java.io.File;

/**
 * records the display named by DISPLAY into &lt;folder&gt;/&lt;name&gt;.mov until this process is ended
 * usage: java mivivik.qa.Recording &lt;folder&gt; &lt;name&gt;
 */
public class Recording
{
	public static void main(String args[]) throws Exception
	{
		String movFile = args[0] + File.separator + args[1] + ".mov";
		// This grabs DISPLAY at 10 frames a second with the binary at VideoConverter.FFMPEG. -y
		// overwrites an existing .mov file.
		final Process ffmpeg = new ProcessBuilder(VideoConverter.FFMPEG, "-y", "-loglevel", "error", "-f", "x11grab", "-framerate", "10",
				"-i", System.getenv("DISPLAY"), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", movFile).redirectErrorStream(true).start();
		// ffmpeg's output is drained on its own thread so that a full pipe cannot stall it.
		new Thread(new OutputReader(ffmpeg.getInputStream())).start();
		// Process.destroy ends this process: let ffmpeg finish the file so that it plays
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				try
				{
					ffmpeg.destroy();
					ffmpeg.waitFor();
				}
				catch (Exception ex)
				{
				}
			}
		});
		// This blocks until ffmpeg ends, which happens when the shutdown hook destroys it.
		ffmpeg.waitFor();
	}
}
