package ui.imagemenu;

import java.util.Comparator;

public class YPositionComparator implements Comparator<ImageMenuOption> {
    @Override
    public int compare(ImageMenuOption imageMenuOptionA, ImageMenuOption imageMenuOptionB) {

        // Options are ordered by y first. x decides only when both share the same y.
        if (imageMenuOptionA.getY() < imageMenuOptionB.getY())
            return -1;
        if (imageMenuOptionA.getY() > imageMenuOptionB.getY())
            return 1;
        if (imageMenuOptionA.getX() < imageMenuOptionB.getX())
            return -1;
        if (imageMenuOptionA.getX() > imageMenuOptionB.getX())
            return 1;
        return 0;
    }
}
