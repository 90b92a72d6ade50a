/*
 * Receives option events: a tap on the already selected option, or a new selection.
 */
package ui.imagemenu;

public interface ImageMenuListener {
    void onOptionTapped(ImageMenuOption groupThatWasSelected);
    void onOptionSelected(ImageMenuOption groupThatWasSelected);

}
