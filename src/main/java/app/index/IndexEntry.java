package app.index;

import app.codes.ByteCodes;
import app.util.DateFormatUtils;
import app.util.StringUtil;

/**
 * Cette classe est utilisée pour créer une entrée dans un index. Si une clé est utilisée, elle est comparée en
 * premier ; si deux clés sont égales, les valeurs associées aux index servent alors à classer les lignes.
 */
public class IndexEntry implements Sortable {
    //~ Instances ........................................................................................................

    protected final String value; // Valeur comparée
    protected final int index; // Index de correspondance sur les éléments
    private final String key; // Clé associée à la ligne
    private final byte type; // Type sur les éléments
    private final boolean reversed; // Indicateur de tri descendant sur la clé, avant comparaison sur les "valeurs"
    private final boolean useKey; // Indication permettant de déterminer si on utilise la clé de préférence
    private final boolean descending; // Déterminant ordre croissant ou décroissant, suivant les valeurs

    //~ Constructeurs ....................................................................................................

    /** Crée une entrée pour la classe <code>IndexEntry</code>, le premier paramètre est l'index des données. */
    public IndexEntry(int index, String value, boolean ascending, byte type, boolean useKey, String key, boolean reverseKey) {
        this.index = index;
        this.value = value;
        this.descending = !ascending;
        this.useKey = useKey;
        this.key = key;
        // The stored flag is the negation of reverseKey, so compareTo negates key results only
        // when reverseKey was false.
        this.reversed = !reverseKey;
        this.type = type;
    }

    //~ Méthodes .........................................................................................................

    /** Méthode pour la comparaison de l'entrée basée sur les valeurs utiles. */
    public int compareValues(IndexEntry e) {
        String v1, v2;
        int v;

        v1 = value;
        if (v1 == null) {
        	// Null values sort after all others when ascending and before them when descending,
        	// and two nulls are equal. The direction is already applied here, so these returns
        	// skip the final negation.
        	return (e == null || e.value == null) ? 0 : !descending ? +1 : -1;
        }

        if (e == null || e.value == null) {
        	return descending ? +1 : -1;
        }
        v2 = e.value;

        switch (type) {
        	// Valeurs décimales (virgule ou point)
            case 5:
            case 15:
            try {
            	// Comma decimals are accepted, e.g. "1,5" compares as 1.5. If either value fails
            	// to parse, both fall back to plain string order.
            	float f1 = Float.parseFloat(v1.replace(",", "."));
            	float f2 = Float.parseFloat(e.value.replace(",", "."));
            	v = f1 < f2 ? -1 : f1 > f2 ? 1 : 0;
            } catch(NumberFormatException nfe) {
				v = v1.compareTo(v2);
			}
            break;

			// Valeurs entières
            case 2:
            case 16:
            case 20:
            case 21:
            case 35:
            case 36:
				try {
					// Passage en valeur absolue pour les types concernés
					long v3 = ByteCodes.isWordCode(type) ? Math.abs(Long.parseLong(v1)) : Long.parseLong(v1);
					long v4 = ByteCodes.isWordCode(e.type) ? Math.abs(Long.parseLong(e.value)) : Long.parseLong(e.value);
					v = v3 < v4 ? -1 : v3 > v4 ? 1 : 0;
					// À valeur absolue égale, départage sur la valeur signée
					if (v == 0 && (type == 35 || type == 36)) {
						// Types 35 and 36 break a magnitude tie on the signed value, so -5 sorts
						// before 5.
						long u3 = Long.parseLong(v1);
						long u4 = Long.parseLong(e.value);
						v = u3 < u4 ? -1 : u3 > u4 ? 1 : 0;
					}
				} catch(NumberFormatException nfe) {
					v = v1.compareTo(v2);
				}
			break;

			case 25:
			case 67:
				boolean valid1 = DateFormatUtils.isDate(v1);
				boolean valid2 = DateFormatUtils.isDate(v2);

				// Invalid dates return before the direction flip, so they stay after valid ones in
				// both directions. Two invalid dates tie.
				if (!valid1 && !valid2) {
					return 0;
				} else if (!valid1) {
					return 1;
				} else if (!valid2) {
					return -1;
				} else {
					v = DateFormatUtils.toDateKey(v1, true).compareTo(DateFormatUtils.toDateKey(v2, true));
				}
			break;

			case 27:
			case 66:
				valid1 = DateFormatUtils.isTime(v1);
				valid2 = DateFormatUtils.isTime(v2);

				// Invalid times return before the direction flip, so they stay before valid ones
				// in both directions.
				if (!valid1 && !valid2) {
					return 0;
				} else if (!valid1) {
					return -1;
				} else if (!valid2) {
					return 1;
				} else {
					v = DateFormatUtils.toTimeKey(v1, true).compareTo(DateFormatUtils.toTimeKey(v2, true));
				}
			break;

			case 26:
			case 65:
				valid1 = DateFormatUtils.isNumberValue(v1);
				valid2 = DateFormatUtils.isNumberValue(v2);
				
				// Invalid numbers stay after valid ones in both directions, because these returns
				// skip the flip.
				if (!valid1 && !valid2) {
					return 0;
				} else if (!valid1) {
					return 1;
				} else if (!valid2) {
					return -1;
				} else {
					v = DateFormatUtils.toNumberKey(v1, true).compareTo(DateFormatUtils.toNumberKey(v2, true));
				}
			break;

			default: // Les autres cas : comparaison textuelle
				v = v1.compareTo(v2);
        }
        // Descending order negates the result, and zero is kept as is.
        return (v == 0 || !descending) ? v : -v;
    }

    /**
     * Compare d'abord les clés si elles sont utilisées (une clé nulle passe avant), puis les valeurs.
     */
    @Override
    public int compareTo(Object obj) {
        IndexEntry e = (IndexEntry) obj;
        int result;
        
        if (useKey == false) {
        	return compareValues(e);
        }
		// Le cas de figure [NULL-NULL] est traité comme NULL==NULL
        if (key == null && e.key != null) {
			return -1; // Suivant comme après
        }
        else if (key != null && e.key == null) {
			return +1; // Suivant comme avant
        }
        result = StringUtil.compareStrings(key, e.key);
        // Equal keys fall through to the value comparison, where the value direction applies.
        return (result != 0) ? reversed ? -result : result : compareValues(e);
    }

    @Override
    public String toString() { return "Index: " + index + ", value: " + value; }

}
