/*
 * Dialog whose onCreate only inflates dialog_buscando_taxi and that otherwise behaves as a plain
 * Dialog with the caller's theme.
 */
package com.raltelor.welou;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

// Dialogo "buscando taxi" de MainActivity
public class C_dialog_buscando_taxi extends Dialog {

	public C_dialog_buscando_taxi(Context context, int theme) {
		super(context, theme);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_buscando_taxi);
	}
}
