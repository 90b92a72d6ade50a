package app.index;

/** Cette classe est utilisée pour créer une entrée dans un index. */
public class IndexKey implements Sortable {
    //~ Instances ........................................................................................................

    private final int index;
    private final byte type;
    
    //~ Constructeurs ....................................................................................................

    public IndexKey(int index, byte type){
        this.index = index;
        this.type = type;
    }
    //~ Méthodes .........................................................................................................

    public int getIndex() { return index; }

    @Override
    public int compareTo(Object obj) {
        // Types sort in descending order, so a higher type comes first, and then index sorts
        // ascending. A byte difference stays within -255..255.
        IndexKey i = (IndexKey) obj;
        // Priorité au type associé
        if(i.type != type){              
            return i.type-type;
        } else { // Comparaison sur l'index
            return index-i.index;
        }
    }

    @Override
    public String toString() { return "Index: " + index + ", value: " + type; }
}
