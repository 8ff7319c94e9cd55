/*
 * Dialog whose onCreate only inflates the dialog_conectando layout; the theme passed to the
 * constructor sets its look.
 */
package com.raltelor.welou;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

// Dialogo "conectando" de AccederActivity y RegistroActivity
public class C_dialog extends Dialog {

	public C_dialog(Context context, int theme) {
		super(context, theme);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_conectando);
	}
}
