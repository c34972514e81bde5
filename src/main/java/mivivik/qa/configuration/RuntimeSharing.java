package mivivik.qa.configuration;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * values shared at run time: by every thread, or only by the thread that set them
 */
public class RuntimeSharing
{
	/**
	 * Hashtable is synchronized and rejects null keys and values, so setSharedData with null
	 * throws.
	 */
	private static Hashtable shared = new Hashtable();

	/**
	 * Each thread starts with its own empty map. Values set in one thread are never seen by
	 * another, including threads it starts.
	 */
	private static ThreadLocal threadShared = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new HashMap();
		}
	};

	public static void setSharedData(String key, Object value)
	{
		shared.put(key, value);
	}

	/**
	 * @return the shared value as boolean, false when unset
	 */
	public static boolean getSharedBoolean(String key)
	{
		// Only a stored Boolean.TRUE gives true. The string "true" gives false.
		return Boolean.TRUE.equals(shared.get(key));
	}

	public static void setSharedDataForCurrentThread(String key, Object value)
	{
		((HashMap)threadShared.get()).put(key, value);
	}

	public static Object getSharedDataForCurrentThread(String key)
	{
		return ((HashMap)threadShared.get()).get(key);
	}
}
