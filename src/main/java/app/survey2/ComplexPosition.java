/*
 * Pairs a position index with a ComplexInfo and orders such pairs by grid coordinate, largest
 * first. The layout flag of this object's info picks the axis. Horizontal compares X and breaks
 * ties on Y; vertical compares Y and breaks ties on X.
 */
package app.survey2;

import app.index.Sortable;

public class ComplexPosition implements Sortable {
    private ComplexInfo info;
    private int position;

    public ComplexPosition(int pos, ComplexInfo info) {
        this.position = pos;
        this.info = info;
    }

    public int getPosition() {
        return this.position;
    }

    @Override
    public int compareTo(Object o1) {
        // Any argument that is not a ComplexPosition makes this cast throw ClassCastException.
        ComplexPosition obj2 = (ComplexPosition) o1;
        ComplexInfo complexInfo = this.info;
        byte k1 = 0;
        byte k2 = 0;
        if (complexInfo != null && obj2.info != null) {
            if (complexInfo.isHorizontalLayout()) {
                if (this.info.getGridPosX() != obj2.info.getGridPosX()) {
                    k1 = this.info.getGridPosX();
                    k2 = obj2.info.getGridPosX();
                } else {
                    k1 = this.info.getGridPosY();
                    k2 = obj2.info.getGridPosY();
                }
            } else if (this.info.getGridPosY() != obj2.info.getGridPosY()) {
                k1 = this.info.getGridPosY();
                k2 = obj2.info.getGridPosY();
            } else {
                k1 = this.info.getGridPosX();
                k2 = obj2.info.getGridPosX();
            }
            // Reversed result, so larger coordinates sort first. Example: X 2 against X 5 returns
            // 1, which places this entry after the other under the usual positive-means-after
            // rule.
            if (k1 < k2) {
                return 1;
            }
            if (k1 == k2) {
                return 0;
            }
            return -1;
        }
        // Reached whenever either side's info is null.
        throw new IllegalStateException("ComplexIndexComplexInfoComposite should always have initialized ComplexInfo objects when beeing compared");
    }
}
