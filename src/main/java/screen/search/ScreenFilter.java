/*
 * Filters the entries of a QuizData screen the way a table filter does, but tests each cell
 * against both a label text and an alternate text. The match rule (contains, starts with, ends
 * with, equals) is read once from the screen at construction. When the quiz asks for it, the keys
 * of matching entries are collected in allKeys. getActiveKeys returns filteredKeys in mode 1 and
 * allKeys otherwise. filteredKeys is a shallow copy of allKeys taken once, after the constructor's
 * reset, so later filter and reset calls change only allKeys. If the selected row fails the
 * filter, it gets special handling.
 */
package screen.search;

import app.quiz.model.QuizData;

import app.state.ScreenBase;

import app.util.StringUtil;

import model.PositionException;

import java.util.Hashtable;

public class ScreenFilter
{
	/**
	 * The filter value that selects checked checkbox cells; matchesCell compares against this
	 * field, while the cell label itself is compared with the literal "X".
	 */
	public static String wildcardKey = "X";

	private final QuizData quiz;
	private final boolean[] matches;
	private final boolean enabled;
	private final boolean caseSensitive;
	private final byte mode;
	private final byte textCondition;
	/**
	 * Used as a set: every key is stored as its own value.
	 */
	private final Hashtable allKeys;

	private final boolean registerKeys;

	private final Hashtable filteredKeys;

	private boolean filtered;
	private String[] names;
	private int matchCount;
	private int[] matchIndices;

	public ScreenFilter(QuizData quizData)
	{
		quiz = quizData;
		matches = new boolean[quizData.getEntryCount()];

		enabled = quizData.isEnabled();
		// The quiz object must also be a ScreenBase, or this cast throws ClassCastException.
		ScreenBase screen = (ScreenBase)quizData;
		caseSensitive = false;
		mode = screen.getMode();
		textCondition = screen.getTextCondition();

		names = new String[quizData.getColumnCount()];
		allKeys = new Hashtable();

		registerKeys = quiz.shouldRegisterKeys();

		// reset must run before the clone below so that filteredKeys starts out holding the key of
		// every entry.
		reset();

		//start with filtered keys the same as all keys
		filteredKeys = (Hashtable) allKeys.clone();


	}

	/**
	 * Null keys are skipped and duplicate keys are stored only once.
	 */
	private void registerKey(int i)
	{
		String key = quiz.getKeyAt(i);

		if(key != null)
		{
			if(!allKeys.containsKey(key))
			{
				allKeys.put(key, key);
			}
		}
	}

	private boolean hasAnyNonBlank(String[] filterValues)
	{
		boolean r = false;
		for(int i = 0; i < filterValues.length; i++)
		{
			if(!StringUtil.isBlank(filterValues[i]))
			{
				r = true;
				break;
			}
		}
		return r;
	}

	/**
	 * Unlike EntryFilter, a blank filter matches even when both texts are null. Only the label is
	 * looked at for checkbox cells. In the default case, null texts become "" and a match on
	 * either text is enough: with condition 2, filter "ab" and label "Cab" gives
	 * "cab".endsWith("ab"), which is true. A condition value outside -1 to 3 throws.
	 */
	private boolean matchesCell(String filterVal, int screenCellType, String valueTextLabel, String valueTextAlt)
	{
		boolean r = false;

		String match = filterVal;

		if(StringUtil.isBlank(match))
		{
			r = true;
		}
		else if(valueTextLabel == null && valueTextAlt == null)
		{
			r = StringUtil.equalsNullSafe(match, valueTextLabel) || StringUtil.equalsNullSafe(match, valueTextAlt);
		}
		else
		{
			switch(screenCellType)
			{
				// checkbox cell
				case 11:
				{
					if(match.equals("CODE_CHKBOX_NOFILTER"))
					{
						r = true;
					}
					else if(match.equals("CODE_CHKBOX_UNSELECTED"))
					{
						r = !StringUtil.equalsNullSafe("X", valueTextLabel);
					}
					else if(match.equals(ScreenFilter.wildcardKey))
					{
						r = StringUtil.equalsNullSafe("X", valueTextLabel);
					}
					break;
				}
				default:
				{
					match = match.trim();
					String labelText = valueTextLabel == null ? "" : valueTextLabel;
					String altText = valueTextAlt == null ? "" : valueTextAlt;
					if(!caseSensitive)
					{
						match = match.toLowerCase();
						labelText = labelText.toLowerCase();
						altText = altText.toLowerCase();
					}
					byte conditionType = textCondition;
					if(conditionType == 0 || conditionType == -1)
					{
						r = labelText.indexOf(match) != -1 || altText.indexOf(match) != -1;
					}
					else if(conditionType == 1)
					{
						r = labelText.startsWith(match) || altText.startsWith(match);
					}
					else if(conditionType == 2)
					{
						r = labelText.endsWith(match) || altText.endsWith(match);
					}
					else if(conditionType == 3)
					{
						r = StringUtil.equalsNullSafe(labelText, match) || StringUtil.equalsNullSafe(altText, match);
					}
					else
					{
						throw new RuntimeException("Synevel Screen Search Helper: unknown or invalid text condition type: " + textCondition);
					}
					break;
				}
			}
		}
		return r;
	}

	public int getMatchCount()
	{
		return matchCount;
	}

	/**
	 * Counts distinct active keys, which can differ from getMatchCount.
	 */
	public int getFilteredCount()
	{
		Hashtable active = getActiveKeys();
		return active.size();
	}

	public String[] getNames()
	{
		return names;
	}

	public int[] getMatchIndices()
	{
		return matchIndices;
	}

	public Hashtable getActiveKeys()
	{
		return (mode == 1) ? filteredKeys : allKeys;
	}

	public boolean isMatch(int entryNumber)
	{
		return matches[entryNumber];
	}

	public void filter(String[] filterValues, String[][] textTableLabels,
		String[][] textTableAlts, boolean isSearchInProgress)
	{
		if(enabled)
		{
			if(hasAnyNonBlank(filterValues))
			{
				filtered = true;
				// Cleared here so that only the keys of entries that match are registered below.
				allKeys.clear();

				names = filterValues;
				int entryCount = quiz.getEntryCount();
				for(int i = 0; i < entryCount; i++)
				{
					matches[i] = true;

					for(int mi = 0; mi < filterValues.length; mi++)
					{
						try
						{
							// A PositionException from either lookup skips that column, so the
							// entry stays matched as far as that column is concerned.
							String labelText = isSearchInProgress ? textTableLabels[i][mi] : quiz.getValue(i, mi);
							String altText = isSearchInProgress ? textTableAlts[i][mi] : quiz.getAltValue(i, mi);
							matches[i] = matches[i] && matchesCell(filterValues[mi], quiz.getColumnType(mi), labelText, altText);
							if(!matches[i])
							{
								break;
							}

						}
						catch(PositionException ex)
						{
							// cell is skipped
						}
					}
					// the selected row either stays visible or is handed back to the screen
					int selected = quiz.getSelectedRow();
					// getSelectedRow is read again for each entry. A selected row that fails stays
					// matched only if it is selectable and fallback is allowed; otherwise
					// selectRow is called with that same row.
					if(selected == i && !matches[i])
					{
						if(quiz.isRowSelectable(i) && quiz.allowsSelectionFallback())
						{
							matches[i] = true;
						}
						else
						{
							quiz.selectRow(quiz.getSelectedRow());
						}
					}
				}

				matchCount = 0;
				for(int i = 0; i < matches.length; i++)
				{
					if(matches[i])
					{
						matchCount++;
					}
				}

				// Keys are registered in ascending entry order, and only for matching entries.
				matchIndices = new int[matchCount];
				int filledCount = 0;
				for(int i = 0; i < matches.length; i++)
				{
					if(matches[i])
					{
						matchIndices[filledCount++] = i;
						if(registerKeys)
						{
							registerKey(i);
						}
					}
				}
			}
			else
			{
				reset();
			}
		}
	}

	/**
	 * Refills allKeys with the key of every entry; filteredKeys is left as it is.
	 */
	public void reset()
	{
		filtered = false;
		allKeys.clear();

		names = new String[quiz.getColumnCount()];
		matchCount = quiz.getEntryCount();

		for(int i = 0; i < matches.length; i++)
		{
			matches[i] = true;
		}

		matchIndices = new int[matchCount];
		for(int i = 0; i < matches.length; i++)
		{
			matchIndices[i] = i;
			if(registerKeys)
			{
				registerKey(i);
			}
		}
	}
}
