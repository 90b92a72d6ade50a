/*
 * Holds one question's place in the page grid: column and row bytes, layout direction and a
 * scrollbar flag, all fixed at construction. It also holds two values set later: a group key and
 * whether that group has only this question. SurveyPage.buildGroups creates these and passes
 * noQuestions as the scrollbar flag. assignTextKeys sets the two later values on the ComplexInfo
 * it gets from each question, and ComplexPosition reads the coordinates to order entries.
 */
package app.survey2;

public class ComplexInfo {
    /**
     * False until set. assignTextKeys sets it true only when the bucket has exactly one item.
     */
    private boolean isComplexQuestionIsolated = false;
    private final boolean isHorizontalLayout;
    private final boolean isMainScrollbar;
    /**
     * SurveyPage casts group and position indexes to byte, so indexes above 127 wrap to negative
     * values.
     */
    private final byte gridPosX;
    private final byte gridPosY;
    /**
     * Zero until assigned. assignTextKeys hands out keys starting from 1.
     */
    private byte screenDataGroupId;

    public ComplexInfo(boolean isMainScrollbar, boolean isHorizontalLayout, byte gridPosX, byte gridPosY) {
        this.isMainScrollbar = isMainScrollbar;
        this.isHorizontalLayout = isHorizontalLayout;
        this.gridPosX = gridPosX;
        this.gridPosY = gridPosY;
    }

    public byte getGridPosX() {
        return this.gridPosX;
    }

    public byte getGridPosY() {
        return this.gridPosY;
    }

    public byte getScreenDataGroupId() {
        return this.screenDataGroupId;
    }

    public boolean isComplexQuestionIsolated() {
        return this.isComplexQuestionIsolated;
    }

    public boolean isHorizontalLayout() {
        return this.isHorizontalLayout;
    }

    public boolean isMainScrollbar() {
        return this.isMainScrollbar;
    }

    public void setComplexQuestionIsolated(boolean isComplexQuestionIsolated) {
        this.isComplexQuestionIsolated = isComplexQuestionIsolated;
    }

    public void setScreenDataGroupId(byte screenDataGroupId) {
        this.screenDataGroupId = screenDataGroupId;
    }

    @Override
    public String toString() {
        // Debug text listing every field. The grid and group fields appear under complex-prefixed
        // names.
        return new StringBuffer().append("ComplexInfo: [").append("isMainScrollbar=" + this.isMainScrollbar).append(", isHorizontalLayout=" + this.isHorizontalLayout).append(", complexGridPosX=" + this.gridPosX).append(", complexGridPosY=" + this.gridPosY).append(", complexScreenDataGroupId=" + this.screenDataGroupId).append(", isComplexQuestionIsolated=" + this.isComplexQuestionIsolated).append("]").toString();
    }
}
