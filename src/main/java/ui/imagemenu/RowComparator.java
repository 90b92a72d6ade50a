/*
 * Orders menu options by ascending y only; options with equal y compare as equal, so x never
 * breaks ties.
 */
package ui.imagemenu;

import java.util.Comparator;

public class RowComparator implements Comparator<ImageMenuOption>{
    @Override
    public int compare(ImageMenuOption imageMenuOptionA, ImageMenuOption imageMenuOptionB) {
        if(imageMenuOptionA.getY() < imageMenuOptionB.getY())
            return -1;
        if(imageMenuOptionA.getY() > imageMenuOptionB.getY())
            return 1;
        return 0;
    }
}
