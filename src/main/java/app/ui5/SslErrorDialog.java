/*
 * Shows a modal, non-cancelable dialog with an SSL error message and resolves the WebView's
 * SslErrorHandler from the button pressed. With allowProceed the footer has two buttons, and the
 * ok button lets loading continue; otherwise a single button labelled cancel is shown. Any button
 * then dismisses the dialog.
 */
package app.ui5;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;

import app.dialog.ModalDialog;
import app.model2.Theme;
import app.text2.TextCodec;

public class SslErrorDialog extends ModalDialog {
	private SslErrorHandler sslHandler;
	private boolean allowProceed = false;

	public SslErrorDialog(String text, SslErrorHandler sslHandler, TextCodec textCodec, boolean allowProceed, Theme theme) {
		super(theme);
		this.sslHandler = sslHandler;
        this.allowProceed = allowProceed;
		setCancelable(false);
		setupHeader((Bitmap)theme.getProvider().getSingleActionIcon(), textCodec.strip("validation-error"), false, theme);
		setupText(text, theme);
		if(this.allowProceed) {
			setupFooter(
				textCodec.strip("command-cancel"),
				textCodec.strip("command-ok"),
				theme
			);
		}
		else {
			setupFooter(
				null,
				textCodec.strip("command-cancel"),
				theme
			);
		}
	}

	public void showFullWidth() {
		// Posted through the SSL handler, so sizing and showing run on that handler's thread.
		sslHandler.post(new Runnable()
	    {
	        public void run()
	        {
	        	Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	            int screenWidth = display.getWidth();
	            int screenHeight = display.getHeight();
	            // The layout width is the shorter screen side, for example 1080 on a 1920 by 1080
	            // display.
	            int boundary = screenWidth;

	            if (screenWidth >= screenHeight) {
	                boundary = screenHeight;
	            }
	            getWindow().setLayout(boundary, WindowManager.LayoutParams.WRAP_CONTENT);
	            show();
	        }
	    });
	}

	@Override
	public void onClick(View v) {
		// Without allowProceed the ok button also cancels, so proceed is reached only in the
		// allowProceed case.
		if (v.equals(okButton)) {
			if(allowProceed) {
				sslHandler.proceed();
			}
			else {
				sslHandler.cancel();
			}
		} else if (v.equals(cancelButton)) {
			sslHandler.cancel();
		}
		dismiss();
	}
}
