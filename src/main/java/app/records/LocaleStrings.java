/*
 * Reads a language index of name, code and resource-path triples, then loads one language's string
 * table. The language is chosen by id or, when the id is negative, by matching the device's
 * two-letter locale code. The instance initializer runs before the constructor body, so localeCode
 * is already set when the constructor uses it.
 */
package app.records;

import app.events.Reactor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocaleStrings
{
	private int currentIndex = -1;
	private String[] names;
	private String[] codes;
	private String[] resourcePaths;
	private String localeCode;
	private String[] strings;

	public String[] getNames()
	{
		return names;
	}

	/**
	 * Does nothing for an out-of-range index or for the language already loaded. Empty strings
	 * become null and '~' becomes a newline, so "Yes~No" gives two lines. strings and currentIndex
	 * change only after the whole table is read.
	 */
	public void loadLanguage(int index, Reactor callback) throws IOException
	{
		if ((currentIndex == index) || (index >= names.length) || (index < 0))
			return;
		String resourceName = resourcePaths[index];
		System.gc();
		InputStream is = getClass().getResourceAsStream(resourceName);
		DataInputStream ds = new DataInputStream(is);
		int strCount = ds.readUnsignedByte();
		String[] newStrings = new String[strCount];
		for (int i = 0; i < strCount; i++)
		{
			newStrings[i] = ds.readUTF();
			if (newStrings[i].length() == 0)
				newStrings[i] = null;
			else
				newStrings[i] = newStrings[i].replace('~', '\n');
			System.gc();
			if (callback != null)
				callback.react(1);
		}
		strings = newStrings;
		newStrings = null;
		ds.close();
		is = null;
		ds = null;
		System.gc();
		currentIndex = index;
	}

	public String[] getStrings()
	{
		return strings;
	}

	/**
	 * Only the argument is trimmed and lower-cased, so stored codes must already be lower case to
	 * match.
	 */
	public int findLanguage(String lang)
	{
		lang = lang.trim().toLowerCase();
		for (int i = 0; i < codes.length; i++)
			if (lang.equals(codes[i]))
				return i;
		return -1;
	}

	public LocaleStrings(String indexFile, int languageId, Reactor callback) throws IOException
	{
		System.gc();
		InputStream is = getClass().getResourceAsStream(indexFile);
		DataInputStream ds = new DataInputStream(is);
		int langCount = ds.readUnsignedByte();
		names = new String[langCount];
		codes = new String[langCount];
		resourcePaths = new String[langCount];
		for (int i = 0; i < langCount; i++)
		{
			names[i] = ds.readUTF();
			codes[i] = ds.readUTF();
			resourcePaths[i] = ds.readUTF();
			if (callback != null)
				callback.react(1);
			System.gc();
		}
		ds.close();
		ds = null;
		is = null;
		// Falls back to language 0 when the locale code is not listed.
		if (languageId < 0)
			languageId = findLanguage(localeCode);
		if (languageId >= 0)
			loadLanguage(languageId, callback);
		else
			loadLanguage(0, callback);
		System.gc();
	}
	{
		String name = System.getProperty("microedition.locale");
		name = name.trim().toLowerCase();
		// Keeps the first two characters, so "en-US" becomes "en".
		localeCode = name.substring(0, 2);
	}
}
