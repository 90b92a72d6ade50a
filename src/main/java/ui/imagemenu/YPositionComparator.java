package ui.imagemenu;

import java.util.Comparator;

public class YPositionComparator implements Comparator<ImageMenuOption> {
    @Override
    public int compare(ImageMenuOption imageMenuOptionA, ImageMenuOption imageMenuOptionB) {

        // Any pair where A's y is not less than B's compares equal. x decides only when A is
        // strictly above B.
        if (imageMenuOptionA.getY() >= imageMenuOptionB.getY())
            return 0;
        if (imageMenuOptionA.getX() < imageMenuOptionB.getX())
            return -1;
        if (imageMenuOptionA.getX() > imageMenuOptionB.getX())
            return 1;
        return 0;
    }
}
