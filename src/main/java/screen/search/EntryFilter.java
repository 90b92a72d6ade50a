/*
 * Keeps a per-entry match flag for a Model and an ascending list of the matching entry indices,
 * rebuilt each time filter runs with at least one non-blank value. Each entry is tested column by
 * column against the filter values, and the first column that fails stops testing that entry. Cell
 * text comes from the caller's text table while a search is in progress, or otherwise from the
 * entry's DataStore under the column's flag name. When every value is blank, reset marks every
 * entry as matched again.
 */
package screen.search;

import app.layout.Model;

import app.menu.model.DataStore;

import app.menu.model.PreparedSynevelWithFlags;

import app.util.StringUtil;

public class EntryFilter
{
	private final Model source;
	/**
	 * Sized once from the entry count at construction, and index i belongs to entry i, so the
	 * model must not report more entries later or filter and reset go past the array.
	 */
	private final boolean[] matches;
	private final boolean enabled;
	private final boolean caseSensitive;
	private final int columnCount;

	private boolean filtered;
	/**
	 * After filter this is the caller's own filterValues array, not a copy; after reset it is a
	 * fresh array of columnCount null slots.
	 */
	private String[] names;
	private int matchCount;
	/**
	 * Always exactly matchCount long and in ascending entry order.
	 */
	private int[] matchIndices;

	public EntryFilter(Model model)
	{
		source = model;
		matches = new boolean[model.getEntryCount()];
		enabled = true;
		caseSensitive = false;
		columnCount = model.getColumnCount();
		names = new String[columnCount];
		reset();
	}


	/**
	 * An empty array gives false, so filter treats it like all-blank input and resets.
	 */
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
	 * A blank filter accepts any non-null text. Other text is trimmed, lowercased because
	 * caseSensitive is false, and matched as a substring: filter " Ab " against "CABle" becomes
	 * "ab" in "cable", which is true.
	 */
	private boolean matchesCell(String filterVal, int cellType, String text)
	{
		boolean r = false;
		if(text != null)
		{
			if(StringUtil.isBlank(filterVal))
			{
				r = true;
			}
			else
			{
				switch(cellType)
				{
					// checkbox cell
					case 11:
					{
						// Cell text equal to "X" counts as checked; a checkbox filter value other
						// than these three codes leaves r false.
						if(filterVal.equals("CODE_CHKBOX_NOFILTER"))
						{
							r = true;
						}
						else if(filterVal.equals("CODE_CHKBOX_UNSELECTED"))
						{
							r = !StringUtil.equalsNullSafe("X", text);
						}
						else if(filterVal.equals("X"))
						{
							r = StringUtil.equalsNullSafe("X", text);
						}
						break;
					}
					default:
					{
						filterVal = filterVal.trim();
						if(!caseSensitive)
						{
							filterVal = filterVal.toLowerCase();
							text = text.toLowerCase();
						}
						if((text.indexOf(filterVal) == -1))
						{
							r = false;
						}
						else
						{
							r = true;
						}
						break;
					}
				}

			}
		}
		else
		{
			// Reached only for null cell text, so the blank-filter shortcut above does not apply
			// here.
			r = StringUtil.equalsNullSafe(filterVal, text);
		}
		return r;
	}

	public int getMatchCount()
	{
		return matchCount;
	}

	public String[] getNames()
	{
		return names;
	}

	public int[] getMatchIndices()
	{
		return matchIndices;
	}

	/**
	 * textTableInUse is indexed [entry][column] and must cover every entry and filterValues.length
	 * columns when isSearchInProgress is true. The enabled flag is always true, because the
	 * constructor sets it.
	 */
	public void filter(String[] filterValues, String[][] textTableInUse, boolean isSearchInProgress)
	{
		if(enabled)
		{
			if(hasAnyNonBlank(filterValues))
			{
				filtered = true;
				names = filterValues;
				int entryCount = source.getEntryCount();
				for(int i = 0; i < entryCount; i++)
				{
					matches[i] = true;
					DataStore store = source.getIcon(i);
					for(int mi = 0; mi < filterValues.length; mi++)
					{
						PreparedSynevelWithFlags mv = source.getRenderer(mi);
						String cellValue = isSearchInProgress ? textTableInUse[i][mi] : store.getString(mv.getFlags().getName());
						matches[i] = matches[i] && matchesCell(filterValues[mi], mv.getFlags().getType(), cellValue);
						if(!matches[i])
						{
							break;
						}
					}
				}

				// Counting first lets matchIndices be allocated at its exact size: for matches
				// {true, false, true}, the count is 2 and the indices are {0, 2}.
				matchCount = 0;
				for(int i = 0; i < matches.length; i++)
				{
					if(matches[i])
					{
						matchCount++;
					}
				}

				matchIndices = new int[matchCount];
				int filledCount = 0;
				for(int i = 0; i < matches.length; i++)
				{
					if(matches[i])
					{
						matchIndices[filledCount++] = i;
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
	 * Marks all entries as matching with indices 0 to n-1; matchCount comes from the model but the
	 * loops use matches.length, so the two must agree.
	 */
	public void reset()
	{
		filtered = false;
		names = new String[columnCount];
		matchCount = source.getEntryCount();

		for(int i = 0; i < matches.length; i++)
		{
			matches[i] = true;
		}

		matchIndices = new int[matchCount];
		for(int i = 0; i < matches.length; i++)
		{
			matchIndices[i] = i;
		}
	}
}
