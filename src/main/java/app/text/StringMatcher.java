package app.text;

import app.util.StringUtil;

/**
 * Matches entries exactly (via StringUtil.equalsNullSafe) or by a case-insensitive prefix split on
 * '_' or '-'.
 */
public class StringMatcher {
	/**
	 * Methode zum Überprüfen irgendeines Strings in einer Liste
	 * 
	 * @param pSearch
	 *            String nach welchem gesucht wird
	 * @param pList
	 *            String[] in denen gesucht wird
	 * @return ob pList den pSearch String irgendwo enthält null sicher
	 */
	public static boolean matchesAny(String pSearch, String[] pList) {
		boolean result = false;

		// A blank search term or a null list returns false without scanning.
		if (!StringUtil.isBlank(pSearch) && pList != null) {

			for (String searchFor : pList) {
				if (StringUtil.equalsNullSafe(pSearch, searchFor)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Durchsucht ein Array mit Strings und ignoriert dabei Gross-/Kleinschreibung. Diese findBestMatch Methode
	 * unterscheidet zwischen dem Teil vor dem ersten Unterstrich und dem Teil danach (ein '-' gilt als Unterstrich).
	 * Gesucht wird ein Eintrag, dessen erster Teil exakt übereinstimmt. Stimmt auch der zweite Teil überein oder haben
	 * beide keinen zweiten Teil, wird dieser Eintrag zurückgegeben. Ist dies nicht der Fall, wird der letzte Eintrag
	 * ohne zweiten Teil mit passendem ersten Teil zurückgegeben, sonst null.
	 */
	public static String findBestMatch(String pSearchEntry, String[] pSearchIn) {
		String result = null;
		if (StringUtil.isBlank(pSearchEntry)) {
			return null;
		}

		// Only the search entry is trimmed. Array entries are lowercased and normalized but not
		// trimmed, so " de" never matches "de".
		String lSearchEntry = pSearchEntry.trim().toLowerCase().replace('-', '_');

		String lPrimSet;
		String lSecSet = null;

		// Only the first two parts are used. "DE-at-x" becomes "de_at_x", so the primary part is
		// "de", the secondary part is "at", and "x" is ignored.
		String[] lSetName = lSearchEntry.split("_");

		lPrimSet = lSetName[0];

		if (lSetName.length > 1) {
			lSecSet = lSetName[1];
		}

		String firstSubMatch = null;
		// pSearchIn and every entry in it must be non-null.
		for (int i = 0; i < pSearchIn.length; i++) {
			String lSearchI = pSearchIn[i];
			String lPrimSearchI;
			String lSecSearchI = null;

			String[] lSetNameI = lSearchI.toLowerCase().replace('-', '_').split("_");

			lPrimSearchI = lSetNameI[0];
			if (lSetNameI.length > 1) {
				lSecSearchI = lSetNameI[1];
			}

			if (lPrimSearchI.equals(lPrimSet)) {
				if (lSecSearchI == null) {
					if (lSecSet == null) {
						return lSearchI;
					} else {
						// A later entry overwrites this, so the last entry without a secondary
						// part wins.
						firstSubMatch = lSearchI;
					}
				} else {
					if (lSecSet != null) {
						if (lSecSearchI.equals(lSecSet)) {
							return lSearchI;
						}
					}
				}

			}
		}
		if (firstSubMatch != null) {
			return firstSubMatch;
		}
		return result;
	}
}
