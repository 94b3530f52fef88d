package android.requisites.views;

import android.app.ProgressDialog;

public class LoadingDialog extends ProgressDialog {

   	private float progressSum = 0;

   	public void setProgressFraction(float fraction) {
   		progressSum += fraction;
   		setProgress((int) progressSum);
   	}

   	protected LoadingDialog() {
   		super(null);
   	}
}
