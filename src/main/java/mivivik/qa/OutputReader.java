package mivivik.qa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * reads an input stream line by line, collects the output and writes each line to the log
 */
public class OutputReader implements Runnable
{
	/**
	 * constructor
	 * @param in InputStream
	 */
	public OutputReader(InputStream in)
	{
		m_in = in;
	}
	
	/**
	 * get all output from inputstream
	 * @return output in String
	 */
	public String getOutput()
	{
		// Complete only after run has reached end of stream.
		return m_out.toString();
	}

	/**
	 * read the inputstream, output information to the log
	 */
	public void run()
	{
		try 
	    {
	    	// Uses the platform default charset. Runs until end of stream, so it ends when the
	    	// process closes its output.
	    	BufferedReader br = new BufferedReader(new InputStreamReader(m_in));
	        String line = null;
	        while ((line = br.readLine()) != null)
	        {
	            m_out.append(line + "\n");
	            Util.writeLog(line);
	        }
	   	}
	   	catch (Exception ex) 
	   	{
	   		Util.writeLog(ex);
	   	}
	}
	
	private InputStream   m_in  = null;
	private StringBuilder m_out = new StringBuilder(1000);
}
