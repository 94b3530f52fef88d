/*
 * ProgressDialog subclass adding a float progress setter that truncates the value to int.
 */
package android.requisites.views;

import android.app.ProgressDialog;

public class LoadingDialog extends ProgressDialog {

   	public void setProgressFraction(float fraction) {
   		setProgress((int) fraction);
   	}

   	protected LoadingDialog() {
   		super(null);
   	}
}
