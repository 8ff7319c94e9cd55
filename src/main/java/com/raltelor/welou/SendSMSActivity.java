/*
 * Lets the user type the verification code by hand and checks that it is exactly seven characters.
 * A worker thread decrypts the phone number saved at sign-up and POSTs both to the finish
 * endpoint. Any reply other than "-1" is stored encrypted as the "id" entry along with the
 * SMS-verified flag. The thread reports to the UI through the Handler, and this screen shares
 * preference keys and the AES key with the sign-up screen.
 */
package com.raltelor.welou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class SendSMSActivity extends Activity {
	
	//String for SharedPreferences
	private static final String Telefono = "telefono",
			ServerRegistroSMSOK = "ServerRegistroSMSOK",
			preferencias_usuario = "preferencias_usuario",
			id = "id";
	//AES key for SharedPreferences
	private static final String key = "ABCDEF0123456789";
	private SharedPreferences sharedpreferences;
	private EditText codigo_sms;
	private ImageButton enviar_sms;
	private Context context;
	private Handler handler;
	/**
	 * Written by the worker thread; s keeps the last server reply.
	 */
	private String s = "0", TELEFONO;
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_sms);
		context = this;
		enviar_sms = (ImageButton) findViewById(R.id.enviar_sms);
		codigo_sms = (EditText) findViewById(R.id.enviar_sms_c);
		//Leer SharedPreferences;
		sharedpreferences = getSharedPreferences(preferencias_usuario,
		        Context.MODE_PRIVATE);
		// Runs on the UI thread: 1 means stored successfully and 2 means decryption or the server
		// failed; both dismiss the progress dialog.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){

					case 1:
						if (dialog != null) {
							dialog.dismiss();
							Toast.makeText(context,"CUENTA REGISTRADA" , Toast.LENGTH_LONG).show();
						}
						break;
					case 2:
						if (dialog != null) {
							dialog.dismiss();
							Toast.makeText(context, "ERROR INTENTE MAS TARDE" , Toast.LENGTH_LONG).show();
						}
						break;

				}
			}
		};
		enviar_sms.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean aceptar = true;
				// Validar
				String code = codigo_sms.getText().toString();
				if(isValidCode(code)==false){
					codigo_sms.setError("Código no valido");
					aceptar = false;
					Log.e("NIT", "no        validoooooooooooooooo");
				}

				if(aceptar)
				{	Log.e("NIT", "validoooooooooooooooo");
					// Indeterminate progress dialog, closed only by a Handler message.
					dialog = ProgressDialog.show(context, "Conectando",
							"Porfavor espere...", true);
					Thread hilo = new Thread(){
						@Override
						public void run() {
							try {
								// The default "00" is used when sign-up saved no phone number; if
								// decryption throws, code 2 ends the attempt.
								TELEFONO = AES.decrypt(key, sharedpreferences.getString(Telefono, "00"));
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(2);
								return;
							}
							s = POST_GET.executePost("http://servidor.example/pruebas/registro_fin.php",
									                  "CODIGO="+code+"&TELEFONO="+TELEFONO);
							Log.e("NITo",s);
							// Whatever the server replies, unless it is "-1", becomes the stored
							// id.
							if (!s.contentEquals("-1")) {							
									try {
										SharedPreferences.Editor editor = sharedpreferences.edit();
										editor.putString(id, AES.encrypt(key, s));
										editor.putBoolean(ServerRegistroSMSOK, true);
										editor.commit();
										handler.sendEmptyMessage(1);								
									} catch (Exception e) {
										// A failed save sends no message, so the progress dialog
										// stays open.
										Log.e("NIT", "Normal Text error" + e.getMessage());
									}							      

							} else {
								handler.sendEmptyMessage(2);								
								
							}
						}
					};
					hilo.start();
				}
			}
		});
	}
	//VALIDAR CODE ID
	private boolean isValidCode(String code) {
		// Only the length is checked, so "12ab567" passes and "123456" fails.
		if (code != null && code.length() == 7) {
			return true;
		}		
		return false;
	}

}
