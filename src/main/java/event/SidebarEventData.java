/*
 * Pairs an ItemKey with an arbitrary answer payload, both fixed at construction in final fields
 * and returned as given. toString prints both through string concatenation, so null values appear
 * as null.
 */
package event;

import app.menu.model.ItemKey;

public class SidebarEventData {

    private final ItemKey sidebarEventData;
    private final Object answerData;

    public SidebarEventData(ItemKey sidebarEventData, Object answerData) {
	this.sidebarEventData = sidebarEventData;
	this.answerData = answerData;
    }

    public Object getAnswerData() {
	return answerData;
    }

    public ItemKey getSidebarEventData() {
	return sidebarEventData;
    }

    @Override
    public String toString() {
	return "SidebarEventData [sidebarEventData=" + sidebarEventData + ", answerData=" + answerData + "]";
    }

}
