/*
 * Decides which prepared answers stay visible for a search text and returns their indices as an
 * Integer array. The search text is trimmed, lowercased unless isMatchCase is set, and a null text
 * counts as blank. Each answer and alt text is run through charReplacerTable and trimmed before
 * matchesText compares it under the condition type. The alt text is compared only when the search
 * type includes alt text. A blank search shows every entry, spacer mode 3 carries each divider's
 * result on to the entries that follow it, and the other modes decide entry by entry, with special
 * rules for dividers, questions and entries that have a reply.
 */
package screen.search;

import app.form3.FormAttributes;

import app.reply.PreparedAnswer;

import app.search.SearchTypes;

import app.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

public class SearchHelper
{
	/**
	 * Scans only the run of entries right after startInd that share its codeA, and stops at the
	 * first different codeA: for codeA values {5,5,5,2} starting at index 0, only indices 1 and 2
	 * are tested. searchFieldText must already be trimmed and case-folded by the caller.
	 */
	private static boolean matchesInGroup(PreparedAnswer[] ps, int startInd, Hashtable charReplacerTable, String searchFieldText, boolean isMatchCase, byte conditionType, boolean searchAllvs)
	{
		boolean r = false;
		byte group = ps[startInd].getCodeA();
		for(int k = startInd + 1; k < ps.length; k++)
		{
			if(group == ps[k].getCodeA())
			{
				String answerText = StringUtil.replaceWithMap(charReplacerTable, ps[k].getAnswerText().trim());
				String altText = StringUtil.replaceWithMap(charReplacerTable, ps[k].getTextAlt().trim());
				if(!isMatchCase)
				{
					answerText = answerText.toLowerCase();
					altText = altText.toLowerCase();
				}
				boolean match = matchesText(searchFieldText, answerText, altText, conditionType, searchAllvs);
				if(match)
				{
					r = true;
					break;
				}
			}
			else if(group != ps[k].getCodeA())
			{
				break;
			}
		}
		return r;
	}


	/**
	 * Results are built in a Vector, and the contains checks keep any index from appearing twice.
	 */
	public static Integer[] search(PreparedAnswer[] ps, Hashtable charReplacerTable, String searchFieldText, boolean isMatchCase, byte conditionType, byte searchNshow, byte searchType)
	{
		boolean spacersShown;
		if(searchFieldText == null)
		{
			searchFieldText = "";
			spacersShown = true;
		}
		else
		{
			// Whitespace-only text also counts as blank and leads to the show-all branch.
			spacersShown = StringUtil.isBlank(searchFieldText);
		}

		boolean searchAllvs = SearchTypes.searchesAltText(searchType);

		// MIN_VALUE is the marker for no pending spacer yet.
		int spacerNumb = Integer.MIN_VALUE;
		Vector shownItems = new Vector();

		searchFieldText = searchFieldText.trim();
		if(!isMatchCase)
		{
			searchFieldText = searchFieldText.toLowerCase();
		}

		if(!spacersShown && searchNshow != 3)
		{
			int leng = ps.length;
			String answerText, altText;
			boolean addComponent = false;
			for(int i = 0; i < leng; i++)
			{
				answerText = StringUtil.replaceWithMap(charReplacerTable, ps[i].getAnswerText().trim());
				altText = StringUtil.replaceWithMap(charReplacerTable, ps[i].getTextAlt().trim());
				// Alt text is cut to 255 characters only in this branch.
				altText = FormAttributes.truncateText(altText, 255);
				if(!isMatchCase)
				{
					answerText = answerText.toLowerCase();
					altText = altText.toLowerCase();
				}
				byte pendingSpacer = ps[i].getExtFlags();

				addComponent = matchesText(searchFieldText, answerText, altText, conditionType, searchAllvs);
				// dividers and questions that are not required follow the spacer mode
				if(pendingSpacer == 9 || (pendingSpacer == 33 && !ps[i].isRequired()))
				{
					// This branch runs only when searchNshow is not 3, so the final check throws
					// for any value outside -1 to 2.
					if(searchNshow == -1)
					{
						addComponent = true;
					}
					else if(searchNshow == 0)
					{
						addComponent = false;
					}
					else if(searchNshow == 1)
					{
						addComponent = true;
					}
					else if(searchNshow == 2)
					{
						// blocking/hiding spacer pending.  it will show when next text matched is pending
						addComponent = false;
						// Only the latest spacer is remembered, and it is never cleared: with a
						// spacer at 3 and matches at 5 and 6, the results are 3, 5, 6, and the
						// contains check stops 3 from being added twice.
						spacerNumb = i;
					}
					else if(searchNshow != 3)
					{
						throw new RuntimeException("Synevel Screen Search Helper: unknown or invalid spacer mode: " + searchNshow);
					}
				}

				// a required question matches through the answers of its group
				if(pendingSpacer == 33 && ps[i].isRequired())
				{
					// Replaces any earlier decision for this entry entirely.
					addComponent = matchesInGroup(ps, i, charReplacerTable, searchFieldText, isMatchCase, conditionType, searchAllvs);
				}

				// entries with a reply stay visible for these search types
				if(!addComponent && ps[i].hasReply())
				{
					// Search types 2 and 14 keep every entry that has a reply, even when its text
					// does not match.
					if(searchType == 2 || searchType == 14)
					{
						addComponent = true;
					}
				}

				if(addComponent)
				{
					// if the spacer marks the beginning of a hidden section, add it to searchResults before the item.

					if(searchNshow == 2)
					{
						if(spacerNumb != Integer.MIN_VALUE)
						{
							Integer spacer = new Integer(spacerNumb);
							if(!shownItems.contains(spacer))
							{
								shownItems.addElement(spacer);
							}
						}
					}
					shownItems.addElement(new Integer(i));
				}
			}
		}
		else if(!spacersShown)
		{
			// Mode 3: a divider's match result carries on to the ordinary entries after it until
			// the next divider. If the divider at 0 matches and the one at 3 fails, entries 0 to 2
			// are shown and 4 is hidden.
			int leng = ps.length;
			String answerText, altText;
			// match result of the last divider, carried on to the entries that follow it
			boolean addComponent = false;
			for(int i = 0; i < leng; i++)
			{
				answerText = StringUtil.replaceWithMap(charReplacerTable, ps[i].getAnswerText().trim());
				altText = StringUtil.replaceWithMap(charReplacerTable, ps[i].getTextAlt().trim());
				if(!isMatchCase)
				{
					answerText = answerText.toLowerCase();
					altText = altText.toLowerCase();
				}
				byte pendingSpacer = ps[i].getExtFlags();
				// Holds the carried divider state that the next entry should start with.
				boolean nextAddComponent;

				if(pendingSpacer == 9)
				{
					addComponent = matchesText(searchFieldText, answerText, altText, conditionType, searchAllvs);
					nextAddComponent = addComponent;
				}
				else if(pendingSpacer == 33 && ps[i].getGroup() != -1 && !ps[i].isRequired())
				{
					boolean spacerMatch = matchesText(searchFieldText, answerText, altText, conditionType, searchAllvs);
					if(spacerMatch)
					{
						// show the whole group of the matching question
						byte group = ps[i].getGroup();
						for(int i2 = 0; i2 < ps.length; i2++)
						{
							Integer grpMember = new Integer(i2);
							if(ps[i2].getGroup() == group && ps[i].isRequired())
							{
								if(matchesInGroup(ps, i, charReplacerTable, searchFieldText, isMatchCase, conditionType, searchAllvs))
								{
									shownItems.add(new Integer(i));
									byte codeA = ps[i].getCodeA();
									int k = i + 1;
									for(; i < ps.length; i++)
									{
										if(codeA == ps[k].getCodeA())
										{
											answerText = StringUtil.replaceWithMap(charReplacerTable, ps[i].getAnswerText().trim());
											altText = StringUtil.replaceWithMap(charReplacerTable, ps[i].getTextAlt().trim());
											if(!isMatchCase)
											{
												answerText = answerText.toLowerCase();
												altText = altText.toLowerCase();
											}
											boolean match = matchesText(searchFieldText, answerText, altText, conditionType, searchAllvs);
											if(match)
											{
												shownItems.add(new Integer(k));
											}
										}
									}
								}
							}
							else if((ps[i2].getGroup() == group) && !shownItems.contains(grpMember))
							{
								shownItems.addElement(grpMember);
							}
						}
					}
					nextAddComponent = addComponent;
					addComponent = spacerMatch;
				}
				else
				{
					nextAddComponent = addComponent;
				}

				Integer grpMem = new Integer(i);
				// The contains check stops entries already added through their group from
				// appearing twice.
				if(addComponent && !shownItems.contains(grpMem))
				{
					shownItems.addElement(grpMem);
				}
				addComponent = nextAddComponent;
			}
		}
		else
		{
			// Blank search: every index, in order.
			for(int i = 0, leng = ps.length; i < leng; i++)
			{
				shownItems.addElement(new Integer(i));
			}
		}

		Integer[] results = new Integer[shownItems.size()];
		shownItems.copyInto(results);
		return results;
	}


	/**
	 * The caller must pass normalised texts. The alt text is tested only when searchAllvs is set
	 * and the answer text fails: with condition 1 and search "ab", answer "cab" fails startsWith
	 * but alt "abc" passes, so the result is true. Unknown condition types throw.
	 */
	protected static boolean matchesText(String searchFieldText, String answerText, String altText, byte conditionType, boolean searchAllvs)
	{
		boolean conditionMet = false;

		if(conditionType == 0 || conditionType == -1)
		{
			if((answerText.indexOf(searchFieldText) != -1))
			{
				conditionMet = true;
			}
			else if(searchAllvs && (altText.indexOf(searchFieldText) != -1))
			{
				conditionMet = true;
			}
		}
		else if(conditionType == 1)
		{
			if(answerText.startsWith(searchFieldText))
			{
				conditionMet = true;
			}
			else if(searchAllvs && altText.startsWith(searchFieldText))
			{
				conditionMet = true;
			}
		}
		else if(conditionType == 2)
		{
			if(answerText.endsWith(searchFieldText))
			{
				conditionMet = true;
			}
			else if(searchAllvs && altText.endsWith(searchFieldText))
			{
				conditionMet = true;
			}
		}
		else if(conditionType == 3)
		{
			if(StringUtil.equalsNullSafe(answerText, searchFieldText))
			{
				conditionMet = true;
			}
			else if(searchAllvs && StringUtil.equalsNullSafe(altText, searchFieldText))
			{
				conditionMet = true;
			}
		}
		else
		{
			throw new RuntimeException("Synevel Screen Search Helper: unknown or invalid text condition type: " + conditionType);
		}

		return conditionMet;
	}
}
