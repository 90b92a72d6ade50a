/*
 * Combines Source with EventInfo and adds fill and outline colours, title, subtitle and footer
 * texts, and content.
 */
package app.layout;

import app.model2.Color2;
import event.EventInfo;

public interface Reader2 extends Source, EventInfo {

	public Color2 getFill();

	public Color2 getOutline();

	public String getTitleText();

	public String getSubtitleText();

	public Object getContent();

	public String getFooter();

}
