package app.index;

import java.util.Vector;

/**
 * Outils de tri générique basés sur l'algorithme Quick-Sort.
 */
public class Sorter {
    //~ Méthodes privées .................................................................................................

    /**
     * Cet algorithme est utilisé lors de l'appel à la méthode <code> sortVector </code>.
     * Il permet également formuler des plages d'index de façon telle que le tri ne se
     * fasse que dans cette plage.
     * @param someData table de données à trier
     * @param start premier index du vecteur
     * @param end dernier index du vecteur
     */
    private static void quickSort(Vector someData, int start, int end) {
        // Plage vide ou d'un seul élément : rien à trier
        if (start >= end) {
            return;
        }

        int i, j, pivot;
        Sortable aux, data;

        // The midpoint is written as offset plus start, so start + end can never overflow; e.g.
        // start 2, end 7 gives pivot 4. The pivot value is kept aside because swaps may move its
        // slot.
        pivot = ((end-start) / 2) + start;
        data = (Sortable) someData.elementAt(pivot);
        i = start;
        // The scans need no bound check, because an element equal to the pivot value stops each
        // one, and after a swap the swapped elements do.
        j = end;

        // On boucle sur le vecteur tant que le
        // curseur i est inférieur ou égal
        // au curseur j
        while (i <= j) {
            // Avance depuis la gauche tant que
            // la valeur est inférieure au pivot
            while (((Sortable) someData.elementAt(i)).compareTo(data) < 0) {
                i++;
            }

            // Recule depuis la droite tant que
            // la valeur est supérieure au pivot
            while (((Sortable) someData.elementAt(j)).compareTo(data) > 0) {
                j--;
            }

            // On s'assure que la différence entre
            // i et j est du bon côté du zéro
            if (i <= j) {
                // On échange les valeurs en vector
                aux = (Sortable) someData.elementAt(i);
                // Elements equal to the pivot are swapped too, so the sort is not stable and equal
                // elements may change their relative order.
                someData.setElementAt(someData.elementAt(j), i);
                someData.setElementAt(aux, j);
                // Both cursors move past the swapped pair so the loop always progresses, even when
                // i equals j.
                i++;
                j--;
            } // end if

        } // end while

        // Tri récursif des deux sous-plages
        if (start < j) { // Tri des valeurs à gauche du pivot
            // Once the loop ends, j < i. Elements in start..j are not above the pivot, those in
            // i..end are not below it, and anything in between equals it.
            quickSort(someData, start, j);
        }

        if (i < end) { // Tri des valeurs à droite du pivot
            quickSort(someData, i, end);
        }
    } // end quicksort(vector,int,int)

    /**
     * Cet algorithme est utilisé lors de l'appel à la méthode <code> sortVectorWith </code>.
     * Il permet également formuler des plages d'index de façon telle que le tri ne se
     * fasse que dans cette plage.
     * @param someData table de données à trier
     * @param start premier index du vecteur
     * @param end dernier index du vecteur
     */
    private static void quickSortWith(Vector someData, int start, int end, ValueComparator c) {
        // Plage vide ou d'un seul élément : rien à trier
        if (start >= end) {
            return;
        }

        int i, j, pivot;
        Object aux, data;

        pivot = ((end-start) / 2) + start;
        // This is the same partition as quickSort, ordered by c instead of by Sortable.compareTo.
        data = someData.elementAt(pivot);
        i = start;
        j = end;

        // On boucle sur le vecteur tant que le
        // curseur i est inférieur ou égal
        // au curseur j
        while (i <= j) {
            // Avance depuis la gauche tant que
            // la valeur est inférieure au pivot
            while (c.compare(someData.elementAt(i), data) < 0) {
                i++;
            }

            // Recule depuis la droite tant que
            // la valeur est supérieure au pivot
            while (c.compare(someData.elementAt(j), data) > 0) {
                j--;
            }

            // On s'assure que la différence entre
            // i et j est du bon côté du zéro
            if (i <= j) {
                // On échange les valeurs en vector
                aux = someData.elementAt(i);
                someData.setElementAt(someData.elementAt(j), i);
                someData.setElementAt(aux, j);
                i++;
                j--;
            } // end if

        } // end while

        // Tri récursif des deux sous-plages
        if (start < j) { // Tri des valeurs à gauche du pivot
            quickSortWith(someData, start, j, c);
        }

        if (i < end) { // Tri des valeurs à droite du pivot
            quickSortWith(someData, i, end, c);
        }
    } // end quickSortWith

    /** Cet algorithme alternatif est utilisé lors de l'appel à la méthode <code> sortArray </code>. */
    private static void quickSortArray(Sortable[] inputData, int start, int end, ValueComparator c) {
        // Plage vide ou d'un seul élément : rien à trier
        if (start >= end) {
            return;
        }

        int i, j, pivot;
        Sortable aux, data;

        pivot = ((end-start) / 2) + start;
        data = inputData[pivot];
        i = start;
        j = end;

        // On boucle sur le vecteur tant que le
        // curseur i est inférieur ou égal
        // au curseur j
        while (i <= j) {
            // Avance depuis la gauche tant que
            // la valeur est inférieure au pivot
            if (c == null) {
                // A null comparator falls back to each element's own compareTo. The check is
                // repeated on every pass.
                while (inputData[i].compareTo(data) < 0) {
                    i++;
                }
            } else {
                while (c.compare(inputData[i], data) < 0) {
                    i++;
                }
            }

            // Recule depuis la droite tant que
            // la valeur est supérieure au pivot
            if (c == null) {
                while (inputData[j].compareTo(data) > 0) {
                    j--;
                }
            } else {
                while (c.compare(inputData[j], data) > 0) {
                    j--;
                }
            }

            // On s'assure que la différence entre
            // i et j est du bon côté du zéro
            if (i <= j) {
                // On intervertit les deux valeurs
                aux = inputData[i];
                inputData[i] = inputData[j];
                inputData[j] = aux;
                i++;
                j--;
            } // end if

        } // end while

        // Tri récursif des deux sous-plages
        if (start < j) { // Tri des valeurs à gauche du pivot
            quickSortArray(inputData, start, j, c);
        }

        if (i < end) { // Tri des valeurs à droite du pivot
            quickSortArray(inputData, i, end, c);
        } // end if
    }

    /**
     * Implémente une méthode de tri insensible au type tant qu'il repose sur l'interface <code> ValueComparator </code>.
     * Dans ce cas, chaque élément est comparé via une méthode particulière pour déterminer si la cellule doit être
     * triée avant (ou après) une autre. L'algorithme utilisé est <code> Quick-Sort </code> qui est un algorithme
     * dérivé des méthodes sur <i>divide & conquer</i>.
     */
    private static void quickSortObjects(Object[] inputData, int start, int end, ValueComparator c) {
        // Plage vide ou d'un seul élément : rien à trier
        if (start >= end) {
            return;
        }

        int i, j, pivot;
        Object aux, data;

        pivot = ((end-start) / 2) + start;
        // Elements need no common type here, but c must accept any pair drawn from the array,
        // including the pivot.
        data = inputData[pivot];
        i = start;
        j = end;

        // On boucle sur le vecteur tant que le
        // curseur i est inférieur ou égal
        // au curseur j
        while (i <= j) {
            // Avance depuis la gauche tant que
            // la valeur est inférieure au pivot
            while (c.compare(inputData[i], data) < 0) {
                i++;
            }

            // Recule depuis la droite tant que
            // la valeur est supérieure au pivot
            while (c.compare(inputData[j], data) > 0) {
                j--;
            }

            // On s'assure que la différence entre
            // i et j est du bon côté du zéro
            if (i <= j) {
                // On intervertit les deux valeurs
                aux = inputData[i];
                inputData[i] = inputData[j];
                inputData[j] = aux;
                i++;
                j--;
            } // end if

        } // end while

        // Tri récursif des deux sous-plages
        if (start < j) { // Tri des valeurs à gauche du pivot
            quickSortObjects(inputData, start, j, c);
        }

        if (i < end) { // Tri des valeurs à droite du pivot
            quickSortObjects(inputData, i, end, c);
        }
    }

    //~ Méthodes .........................................................................................................

    /**
     * Méthode utilisant <code>quickSort</code> pour réordonner les données d'un vecteur d'éléments
     * <code>Sortable</code>.
     */
    public static void sortVector(Vector inputVector) {
        // An empty vector gives end -1, which the range guard returns on at once. All elements
        // must be Sortable.
        quickSort(inputVector, 0, inputVector.size()-1);
    }

    /** Méthode pour trier des tables d'éléments <code>Sortable</code> selon leur propre comparaison. */
    public static void sortArray(Sortable[] inputData) {
        // A null comparator selects the Sortable.compareTo ordering.
        quickSortArray(inputData, 0, inputData.length-1, null);
    }

    /**
     * Méthode pour trier des tables représentées par une même interface ou super-classe (même simple interface de
     * comparaison). Le tri est fait sur base des différentiels entre les valeurs comparées.
     */
    public static void sortArrayWith(Sortable inputData[], ValueComparator c) {
        // A null c behaves exactly as sortArray.
        quickSortArray(inputData, 0, inputData.length-1, c);
    }

    /**
     * Méthode pour trier des tables représentées par une même interface ou super-classe (même simple interface de
     * comparaison). Le tri est fait sur base des différentiels entre les valeurs comparées.
     */
    public static void sortObjectsWith(Object[] inputData, ValueComparator c) {
        // c must be non-null, because this entry point has no fallback ordering.
        quickSortObjects(inputData, 0, inputData.length-1, c);
    }

    /**
     * Méthode pour trier des tables représentées par une même interface ou super-classe (même simple interface de
     * comparaison). Le tri est fait sur base des différentiels entre les valeurs comparées.
     */
    public static void sortVectorWith(Vector inputData, ValueComparator c) {
        if (c != null) {
            quickSortWith(inputData, 0, inputData.size()-1, c);
        } else {
            // Without a comparator, every element must implement Sortable.
            quickSort(inputData, 0, inputData.size()-1);
        }
    }
}
