package app.index;

/**
 * Cet interface est une généralisation de l'interface <code>Comparable</code>.
 */
public interface Sortable {
    //~ Méthodes .........................................................................................................

    /**
     * Compare cet élément à un autre : valeur négative s'il vient avant, positive s'il vient après, zéro s'ils sont
     * équivalents.
     */
    public int compareTo(Object obj);
}
