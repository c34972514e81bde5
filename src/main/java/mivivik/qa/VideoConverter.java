package mivivik.qa;

/**
 * converts a QuickTime recording to MP4 with Debian's ffmpeg
 */
public class VideoConverter
{
	/**
	 * Recording uses this fixed path too.
	 */
	static final String FFMPEG = "/usr/bin/ffmpeg";

	private String movFile;
	private String mp4File;

	public VideoConverter(String movFile, String mp4File)
	{
		this.movFile = movFile;
		this.mp4File = mp4File;
	}

	/**
	 * convert, returns when the MP4 file is written
	 * @throws Exception if ffmpeg fails
	 */
	public void encode() throws Exception
	{
		// -c copy only rewraps the streams into MP4 without re-encoding. -y overwrites mp4File.
		Process p = new ProcessBuilder(FFMPEG, "-y", "-loglevel", "error", "-i", movFile, "-c", "copy", mp4File).redirectErrorStream(true).start();
		// The output is drained so that ffmpeg cannot stall on a full pipe.
		new Thread(new OutputReader(p.getInputStream())).start();
		if (p.waitFor() != 0)
			throw new Exception("ffmpeg could not convert " + movFile);
	}
}
