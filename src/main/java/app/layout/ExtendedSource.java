/*
 * Combines Source with EventInfo and adds fill and stroke colours, tier shapes, content and a
 * title text.
 */
package app.layout;

import app.kinds.Tier;
import app.model2.Color2;
import event.EventInfo;

public interface ExtendedSource extends Source, EventInfo {

	public Color2 getFill();

	public Color2 getStroke();

	public Tier[] getShapes();

	public Object getContent();

	public String getTitleText();
}
