/*
 * Key callbacks; each returns true when the key was consumed.
 */
package screen;

import android.view.KeyEvent;

public interface KeyHandler
{
	boolean onKeyDown( int key, KeyEvent keyEvent );

	boolean onKeyUp( int key, KeyEvent keyEvent );
}
