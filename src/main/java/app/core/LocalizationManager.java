/*
 * Supplies the app's language-dependent texts, voice-command phrases and date formatting. The
 * constructor loads the language table from the class path and takes the device's language code.
 * It then loads the UI texts, the voice texts and a Locale for that language, and setPrefix
 * repeats those three steps for a new language. Text lookups read prefixed keys from properties
 * files and return the input itself when no entry exists. The date methods build JDK DateFormat
 * instances from a style byte, rewrite their pattern for the device's 12- or 24-hour setting and
 * format in UTC, except formatNumber, which uses the default time zone.
 */
package app.core;

import android.content.Context;

import accessibility.AccessibilityHelper;

import app.text2.TextCodec;
import app.ui.helpers.DateUtils2;
import app.util.DateFormatUtils;
import app.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public class LocalizationManager implements TextCodec, VoiceTextProvider
{
	private Context _context;
	private String _language;
	/**
	 * UI texts for the current language, keyed as text-<id>; when the language's own file cannot
	 * be read they hold the en-gb contents instead.
	 */
	private Properties _texts;
	/**
	 * Language table from lang/languages.txt; its keys become the aliases and its values are what
	 * normalize returns.
	 */
	private Properties _languages;
	private char _decSeparator;
	/**
	 * Sorted language keys returned by getAliases, limited to languages that also have voice
	 * commands whenever the voice language list is non-empty.
	 */
	private String[] _aliases;
	/**
	 * Voice phrases keyed as voicecommand-<id>; stays null unless isHmtDevice is true and the
	 * asset file has been opened at least once.
	 */
	private Properties _voiceCommandsTexts;
	private Locale _locale;

	/**
	 * loadLanguages runs first and throws IllegalStateException when the language table is
	 * missing, so no instance exists without it. Only the language code of the default locale is
	 * used, for example en rather than en-GB, so the first texts file tried is lang/en.texts.
	 */
	public LocalizationManager(Context context)
	{
		_context = context;
		_texts = new Properties();
		_languages = new Properties();
		loadLanguages();
		String locale = Locale.getDefault().getLanguage();
		_language = locale;
		loadTexts();
		loadVoiceTexts();
		setLocale(locale);
	}

	private void closeQuietly(InputStream inputStream)
	{
		if (inputStream != null)
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				// noop
			}
	}

	/**
	 * Resolves names under lang/ on the class path; a missing resource becomes
	 * FileNotFoundException so callers treat it like any other I/O failure.
	 */
	private InputStream openLanguageResource(String langResourceName) throws IOException
	{
		InputStream res = getClass().getClassLoader().getResourceAsStream("lang/" + langResourceName);

		if (res != null)
			return res;
		else
			throw new FileNotFoundException(langResourceName);
	}

	/**
	 * Reads the voice language list from the app assets; any failure, including a missing file,
	 * yields an empty Properties, which loadLanguages treats as no filter.
	 */
	private Properties loadVoiceLanguages()
	{
		InputStream inputStream = null;

		Properties properties = new Properties();
		try
		{
			inputStream = _context.getAssets().open("voicecommands/languages.txt");
			properties.load(inputStream);
		}
		catch (Exception e)
		{
			// ignored
		}
		finally
		{
			closeQuietly(inputStream);
		}
		return properties;
	}

	private void loadLanguages()
	{
		InputStream inputStream = null;

		try
		{
			inputStream = openLanguageResource("languages.txt");
			_languages.load(inputStream);
			Properties voicelanguages = loadVoiceLanguages();
			List<String> stringset = new ArrayList<>();
			// Example: keys de, en-gb, fr with voice languages en-gb and de give aliases [de,
			// en-gb]; with no voice languages all three are kept. Sorting gives a stable order,
			// since Properties key order is not defined.
			for (Object key : _languages.keySet())
			{
				if (voicelanguages.size() > 0)
				{
					if (voicelanguages.containsKey((String) key))
					{
						stringset.add((String) key);
					}
				}
				else
				{
					stringset.add((String) key);
				}
			}
			Collections.sort(stringset);
			_aliases = new String[stringset.size()];
			stringset.toArray(_aliases);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException("Client must have this resouce file!");
		}
		finally
		{
			closeQuietly(inputStream);
		}
	}

	private void loadTexts()
	{
		InputStream inputStream = null;

		// Cleared first so keys from a previously loaded language do not survive a language
		// switch.
		_texts.clear();
		try
		{
			inputStream = openLanguageResource(_language + ".texts");
			_texts.load(inputStream);
			// Returning here skips the fallback; the finally block still closes the stream.
			return;
		}
		catch (Exception e)
		{
			// fall back to the default language
		}
		finally
		{
			closeQuietly(inputStream);
		}
		// now load default
		try
		{
			// Fallback for a missing or unreadable language file; if this also fails, _texts stays
			// empty and strip returns every input unchanged.
			inputStream = openLanguageResource("en-gb.texts");
			_texts.load(inputStream);
		}
		catch (Exception e)
		{
			// ignored
		}
		finally
		{
			closeQuietly(inputStream);
		}
	}

	private void loadVoiceTexts()
	{
		// Off HMT devices nothing is loaded, so _voiceCommandsTexts stays null and getVoiceCommand
		// returns its argument.
		if (AccessibilityHelper.isHmtDevice() == false)
		{
			return;
		}

		if (_voiceCommandsTexts != null)
			_voiceCommandsTexts.clear();

		InputStream inputStream = null;

		try
		{
			inputStream = _context.getAssets().open("voicecommands/" + _language + ".texts");
			// The new Properties is created only after the asset opened, so a missing file leaves
			// the previous object cleared, or the field null on first load.
			_voiceCommandsTexts = new Properties();
			_voiceCommandsTexts.load(inputStream);
		}
		catch (Exception e)
		{
			// ignored
		}
		finally
		{
			closeQuietly(inputStream);
		}
	}

	private void setLocale(String language)
	{
		// A one-part tag such as de gives a language-only Locale, and a two-part tag such as en-gb
		// gives language and country; a null result or any other part count falls back to the
		// device default.
		String[] parts = StringUtil.splitString(language, "-");
		if (parts != null && (parts.length == 1 || parts.length == 2))
		{
			if (parts.length == 1)
			{
				_locale = new Locale(parts[0]);
			}
			else if (parts.length == 2)
			{
				_locale = new Locale(parts[0], parts[1]);
			}
		}
		else
		{
			_locale = Locale.getDefault();
		}

		// Cached decimal separator for the chosen locale, for example '.' for English and ',' for
		// German.
		_decSeparator = ((DecimalFormat) DecimalFormat.getInstance(_locale)).getDecimalFormatSymbols().getDecimalSeparator();
	}

	/**
	 * In 24-hour mode a pattern h:mm a becomes H:mm; in 12-hour mode HH:mm becomes hh:mm a.
	 * Formats that are not SimpleDateFormat are returned unchanged, and the rebuilt formatter uses
	 * the default locale rather than _locale.
	 */
	private DateFormat adjustTimeFormat(DateFormat dateFormat)
	{
		if (dateFormat instanceof SimpleDateFormat)
		{
			SimpleDateFormat sdf = (SimpleDateFormat) dateFormat;
			String format = sdf.toPattern();
			if (DateUtils2.is24Hour(_context))
			{
				format = format.replace("h", "H");
				// drop the AM/PM marker for 24-hour display
				format = format.replace(" a", "");
			}
			else
			{
				format = format.replace("H", "h");
				// remove an existing marker so it is not added twice
				format = format.replace("mm a", "mm");
				// The marker removal just above keeps this step from producing mm a a when the
				// pattern already ended in a marker.
				format = format.replace("mm", "mm a");
			}
			dateFormat = new SimpleDateFormat(format);
		}
		return dateFormat;
	}

	@Override
	public char getSeparator()
	{
		return _decSeparator;
	}

	@Override
	public String normalize(String input)
	{
		// Maps a language alias through languages.txt; unknown aliases pass through unchanged.
		final String property = _languages.getProperty(input);
		if ( property == null ) 
		{
			return input;
		}
		else
		{
			return property;
		}
	}

	@Override
	public String formatNumber(long number, byte dateType) throws Exception
	{
		// Treats number as epoch milliseconds and uses the same style for date and time, in the
		// device's time zone; dateType 2, for example, gives LONG for both.
		DateFormat date = DateFormat.getDateTimeInstance(toDateStyle(dateType), toDateStyle(dateType));
		date = adjustTimeFormat(date);
		date.setTimeZone(TimeZone.getDefault());
		return date.format(new Date(number));
	}

	@Override
	public String getVoiceCommand(String template)
	{
		String old = template;
		if (_voiceCommandsTexts != null)
		{
			// For template ok this reads voicecommand-ok and falls back to ok itself when that key
			// is absent.
			String value = _voiceCommandsTexts.getProperty("voicecommand-" + template);

			if (value == null)
			{
				value = old;
			}

			template = value;
		}

		return template;
	}

	@Override
	public String parse(String template) throws Exception
	{
		// The parsed time is re-formatted in the SHORT time style in UTC.
		Date date = DateFormatUtils.parseTime(template, true);
		DateFormat date2 = DateFormat.getTimeInstance(DateFormat.SHORT);
		date2 = adjustTimeFormat(date2);
		date2.setTimeZone(TimeZone.getTimeZone("UTC"));
		return date2.format(date);
	}

	@Override
	public String getLocale()
	{
		return _locale.toString();
	}

	@Override
	public String[] getAliases()
	{
		if (_languages == null)
		{
			loadLanguages();
		}
		return _aliases;
	}

	@Override
	public String getName()
	{
		return _language;
	}

	@Override
	public String pad(String input, byte dateType) throws Exception
	{
		// The date part takes its style from dateType while the time part is always SHORT; output
		// is in UTC.
		Date date = DateFormatUtils.parseDateTime(input, true);
		DateFormat date2 = DateFormat.getDateTimeInstance(toDateStyle(dateType), DateFormat.SHORT);
		date2 = adjustTimeFormat(date2);
		date2.setTimeZone(TimeZone.getTimeZone("UTC"));
		return date2.format(date);
	}

	@Override
	public void setPrefix(String prefix) throws Exception
	{
		// _language must be set before the reloads, since each one reads it to build its file
		// name.
		_language = prefix;
		loadTexts();
		loadVoiceTexts();
		setLocale(_language);
	}

	@Override
	public String strip(String input)
	{
		// Untranslated ids come back as given, so a missing key shows the id itself.
		final String property = _texts.getProperty("text-" + input);
		if ( property == null )
		{
			return input;
		}
		return property;
	}

	@Override
	public String mask(String input, byte dateType) throws Exception
	{
		Date date = DateFormatUtils.parseDate(input, true);
		// Date-only output in the dateType style, in UTC.
		DateFormat date2 = DateFormat.getDateInstance(toDateStyle(dateType));
		date2 = adjustTimeFormat(date2);
		date2.setTimeZone(TimeZone.getTimeZone("UTC"));
		return date2.format(date);
	}


	/**
	 * 1 maps to MEDIUM and 2 to LONG; any other value, including 0 and negatives, maps to SHORT.
	 */
	private int toDateStyle(byte dateType)
	{
		switch (dateType)
		{
			case 1:
				return DateFormat.MEDIUM;
			case 2:
				return DateFormat.LONG;
			default:
				return DateFormat.SHORT;
		}
	}
	
}
