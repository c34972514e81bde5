package mivivik.qa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * the framework's own log and small helpers
 */
public class Util
{
	/**
	 * write a line to the framework log, with the time in front
	 * @param msg message to write
	 */
	public static void writeLog(String msg)
	{
		String time = getCurrentTime();
		// valueOf turns null into the text "null". Every line of one message gets the same time.
		for (String line : String.valueOf(msg).split("\n"))
			System.out.println(time + " - " + line);
	}

	/**
	 * write an exception with its backtrace to the framework log
	 * @param ex exception to write
	 */
	public static void writeLog(Throwable ex)
	{
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		writeLog(sw.toString());
	}

	/**
	 * current time as text
	 */
	public static String getCurrentTime()
	{
		return getCurrentTime(new Date().getTime());
	}

	/**
	 * a time as text
	 * @param time time in millisec
	 */
	public static String getCurrentTime(long time)
	{
		// A new SimpleDateFormat is made per call because instances are not thread-safe, and log
		// calls come from many threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	/**
	 * copy a folder with all it holds
	 * @param from source file or folder
	 * @param to destination
	 * @throws Exception if error occurs
	 */
	public static void copyFiles(String from, String to) throws Exception
	{
		File src = new File(from);
		File dest = new File(to);
		if (src.isDirectory())
		{
			// mkdirs also creates missing parents of to.
			dest.mkdirs();
			String[] names = src.list();
			for (String n : names)
				copyFiles(from + File.separator + n, to + File.separator + n);
		}
		else
		{
			// An existing file at to is overwritten. A single file is copied to the path to, not
			// into it.
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
