/*
 * Runs the sign-up screen and checks five input fields. When all are valid, a worker thread POSTs
 * the data, and a reply of "1" saves the profile encrypted in the "preferencias_usuario"
 * preferences. An SMS receiver registered in onCreate waits for the verification message and takes
 * the code from it. It then sends the code with the saved phone number, fetches the user's data
 * with the password held from the click, and stores that data. Worker threads report back through
 * the Handler with codes 1 to 4, so the SMS step relies on the click having saved the phone number
 * and set PASSWORD first.
 */
package com.raltelor.welou;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class RegistroActivity extends Activity {
	//String for SharedPreferences
	private static final String Nombre = "nombre",	Telefono = "telefono",
			Correo = "correo", Pass = "pass",
			ServerRegistroOK = "ServerRegistroOK",
			ServerRegistroSMSOK = "ServerRegistroSMSOK",preferencias_usuario = "preferencias_usuario",
			log = "log";
	//AES key for SharedPreferences
	private static final String key = "ABCDEF0123456789";
	private SharedPreferences sharedpreferences;
	private EditText nombre_usuario,telefono_usuario,password_usuario,
					 email_usuario,password_usuario_c;
	private ImageButton registrar;
	private Context context;
	private Handler handler;
	private Intent intent;
	private Usuario usuario = null;
	/**
	 * Set by the accepted click before its POST and read later by the SMS thread to fetch user
	 * data; it is null until a click is accepted.
	 */
	private String PASSWORD;
	Timer timer = null;
	/**
	 * Created only on an accepted click; every Handler case checks it, so a reply that arrives
	 * before any click shows no toast.
	 */
	private C_dialog dialog = null;
	/**
	 * Sent as-is, without Uri.encode, as the SIM parameter of the sign-up POST.
	 */
	private String SimSerialNumber = " ";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registro);

		//Leer SharedPreferences;
		sharedpreferences = getSharedPreferences(preferencias_usuario,
		        Context.MODE_PRIVATE);

		//INPUTS
		nombre_usuario	   = (EditText) findViewById(R.id.nombre_usuario);
		telefono_usuario   = (EditText) findViewById(R.id.telefono_usuario);
		password_usuario   = (EditText) findViewById(R.id.password_usuario);
		email_usuario	   = (EditText) findViewById(R.id.email_usuario);
		password_usuario_c = (EditText) findViewById(R.id.password_usuario_c);
		registrar		   = (ImageButton) findViewById(R.id.registrar);
		//SET CONTEXT
		context = this;

		//HANDLERS
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
					case 1:
						if (dialog != null) {
							dialog.dismiss();
							Toast.makeText(context, "CUENTA REGISTRADA" , Toast.LENGTH_LONG).show();
							Intent intent = new Intent(RegistroActivity.this,
									MainActivity.class);
							if (intent != null) {
								RegistroActivity.this.startActivity(intent);
								overridePendingTransition(R.anim.slide_left, R.anim.slide_right );
								RegistroActivity.this.finish();
							}
						}
						break;
					case 2:
						if (dialog != null) {
							dialog.dismiss();
							Toast.makeText(context, "ESTA DATOS YA ESTAN REGISTRADOS", Toast.LENGTH_LONG).show();
						}
						break;
					case 3:
						if (dialog != null) {
							dialog.dismiss();
							Toast.makeText(context, "ERROR ENVIE EL CÓDIGO MANUALMENTE" , Toast.LENGTH_LONG).show();
						}
						break;
					case 4:
						if (dialog != null) {
							dialog.dismiss();
							Toast.makeText(context, "ERROR VERIFIQUE SU CONEXIÓN A INTERNET" , Toast.LENGTH_LONG).show();
						}
						break;
				}
			}
		};
		// DECLARAR ESCUCHA DE MENSAJES (SMS)
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");	
		// Registered here and unregistered in onDestroy, so SMS are handled only while this
		// activity exists.
		registerReceiver(receiver, filter);

		// OPERACION AL PULSAR DE BOTON REGISTRAR
		registrar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Every check runs even after one fails, so each invalid field shows its own error
				// at once.
				boolean aceptar = true;
				
				String email = email_usuario.getText().toString();
				if(isValidEmail(email)==false){
					email_usuario.setError("Email Invalido");
					aceptar = false;
				}
				String pass = password_usuario.getText().toString();
				if(isValidPassword(pass)==false){
					password_usuario.setError("Contraseña  debe tener mas de 6 caracteres");
					aceptar = false;
				}
				// Declared final so the anonymous worker thread can capture it.
				final String phone = telefono_usuario.getText().toString();
				if(isValidPhone(phone)==false){
					telefono_usuario.setError("Telefono debe tener 10 digitos");
					aceptar = false;
				}
				final String name = nombre_usuario.getText().toString();
				if(isValidName(name)==false){
					nombre_usuario.setError("Nombre debe tener mas de 3 caracteres");
					aceptar = false;
				}
				final String pass_c = password_usuario_c.getText().toString();	
				// The confirmation must match exactly, including case.
				if(!pass.equals(pass_c)){
					password_usuario_c.setError("No concuerdan contraseñas");
					aceptar = false;
				}
				if(aceptar)
				{	
					Log.e("NIT", "POST");
					//Operacion POST Servidor
					PASSWORD = pass;
					dialog = new C_dialog(RegistroActivity.this, R.style.cust_dialog);
					dialog.show();
					Thread hilo = new Thread(){
						@Override
						public void run() {
							try {
								// Waits two seconds before the request; an interrupt only cuts the
								// wait short.
								sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The phone number is not encoded because validation allowed only ten
							// digits.
							String s = POST_GET.executePost("http://servidor.example/pruebas/registro.php",
									"NOMBRES="+Uri.encode(name)+"&TELEFONO="+phone+"&CORREO="+Uri.encode(email)+"&PASSWORD="+Uri.encode(pass)+"&SIM=" + SimSerialNumber);
							//Respuesta Server
							if (s.contentEquals("1")) {
									//--------------Guardar Preferencias del Registro-------
									try {
										// Each value is encrypted with the class key, and
										// ServerRegistroOK marks that the first step succeeded.
										// commit writes synchronously, which is fine off the UI
										// thread.
										SharedPreferences.Editor editor = sharedpreferences.edit();
										editor.putString(Nombre, AES.encrypt(key, name));
										editor.putString(Correo, AES.encrypt(key, email));
										editor.putString(Telefono, AES.encrypt(key, phone));
										editor.putString(Pass,AES.encrypt(key,pass));
										editor.putBoolean(ServerRegistroOK, true);
										editor.commit();
									} catch (Exception e) {
										Log.e("NIT", "Normal Text error" + e.getMessage());
										handler.sendEmptyMessage(2);
									}									
								       
							} else if (s.contentEquals("0")) {
								handler.sendEmptyMessage(2);								
								
							}else if (s.contentEquals("-1")) {
								handler.sendEmptyMessage(4);
							}
						}
					};
					hilo.start();

				}

			}
		});
	}

	//RECEPTOR DE MENSAJES (SMS)
	public BroadcastReceiver receiver = new BroadcastReceiver()
	{
		// These shadow the outer constants with the same values, so they address the same
		// preference entries.
		private static final String key = "ABCDEF0123456789",
				PHONE = "5550100000",Telefono = "telefono",
				id = "id";				
		private SharedPreferences sharedpreferences;	        		        	
		// These fields live as long as the receiver instance, and the worker thread overwrites
		// TELEFONO and s.
		private String num = "", COD = "", s = "0",TELEFONO;


		public void onReceive(Context context, Intent intent)
		{	
			sharedpreferences = context.getSharedPreferences(preferencias_usuario,
			        Context.MODE_PRIVATE);
			Log.e("NIT", "SMSSSSSS");
			String str = "";            
			Bundle bndl = intent.getExtras();            
			if (bndl != null)            
			{                
				// The "pdus" extra holds one raw PDU per part of a multipart SMS, and their bodies
				// are joined in order.
				Object[] pdus = (Object[]) bndl.get("pdus");                
				SmsMessage[] msg = new SmsMessage[pdus.length];                
				for (int i=0; i<msg.length; i++){                    
					msg[i]=SmsMessage.createFromPdu((byte[])pdus[i]);                    
					num += msg[i].getOriginatingAddress();                                        
					str += msg[i].getMessageBody();                                        
					
				}

				// Validamos Mensaje de WeLou
				String miMensaje = str.length() >= 5 ? str.substring(0, 5) : str;
				// Removing line breaks and spaces collapses the template sentence so the replace
				// below can cut it off. For example, the sentence with its spaces followed by
				// "1234567" becomes "1234567".
				str=str.replace("\n", "");
				str=str.replace("\r", "");
				str=str.replace(" ","");
				COD=str.replace("WELOEnviaestecodigoparaterminarregistro:","");
				if(miMensaje.contains("WELO")){
					Thread hilo = new Thread(){
						@Override
						public void run() {
							try {

								// Reads back the phone number saved at sign-up; the default "00"
								// applies when none was saved. If decryption throws, code 3 is
								// sent.
								TELEFONO = AES.decrypt(key, sharedpreferences.getString(Telefono, "00"));
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(3);
								return;
							}

							// The extracted code is sent without URL encoding.
							s = POST_GET.executePost("http://servidor.example/pruebas/registro_fin.php",
														"CODIGO="+COD+"&TELEFONO="+TELEFONO);
							Log.e("NIT",s);
							// Any reply other than "-1" counts as verified and sets the SMS and
							// login flags.
							if (!s.contentEquals("-1")) {
								
								try {
									SharedPreferences.Editor editor = sharedpreferences.edit();
									
									editor.putBoolean(ServerRegistroSMSOK, true);
									editor.putBoolean(log, true);
									editor.commit();
									
								} catch (Exception e) {
									Log.e("NIT", "Normal Text error" + e.getMessage());
								}

							} else {
								handler.sendEmptyMessage(3);
								return;
							}
							// Operacion Datos
							String datos = POST_GET.executePost("http://servidor.example/pruebas/datosus.php",
									                  "TELEFONO="+TELEFONO+"&PASSWORD="+Uri.encode(PASSWORD));
							JSONArray jsonarray = StringJSONArrayUsuario.conversionStringJSONArray(datos,"usuario");
							usuario = StringJSONArrayUsuario.conversionJSONArrayUsuario(jsonarray);
							// "0" and "-1" are failure replies. Otherwise the profile is rewritten
							// with the server's values and id, and code 1 opens MainActivity.
							if(!datos.contentEquals("0") && !datos.contentEquals("-1")){
								try{
									Log.e("NIT", "SIM");
									SharedPreferences.Editor editor = sharedpreferences.edit();

									editor.putString(Nombre, AES.encrypt(key,usuario.obtenerNombre()));	
									editor.putString(Correo, AES.encrypt(key,usuario.obtenerCorreo()));
									editor.putString(Telefono, AES.encrypt(key,TELEFONO));
									editor.putString(Pass, AES.encrypt(key,PASSWORD));
									editor.putBoolean(ServerRegistroOK, true);							
									editor.putBoolean(ServerRegistroSMSOK, true);
									editor.putBoolean(log , true);									
									editor.putString(id, AES.encrypt(key,usuario.obtenerID()));									

									editor.commit();

									handler.sendEmptyMessage(1);

								} catch (Exception e) {
									Log.e("NIT", "Normal Text error" + e.getMessage());
									Log.e("NIT", "3");
									handler.sendEmptyMessage(3);
								}		
							}else {
								handler.sendEmptyMessage(3);
							}
						}
					};
					hilo.start();
				}
				Log.e("NIT", str);
			}
		}
	};


	// Validating email id
	private boolean isValidEmail(String email) {
		String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
				+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	// Validating password  
	private boolean isValidPassword(String pass) {
		// Length must be over six, so "abcdefg" (7 characters) passes and "abcdef" fails.
		if (pass != null && pass.length() >6) {
			return true;
		}

		return false;
	}

	// Validating phone
	private boolean isValidPhone(String phone) {
		// matches() needs the whole string to be exactly ten digits, so "555 010 0000" fails.
		String TELEFONO_PATTERN = "\\d{10}";
		Pattern pattern = Pattern.compile(TELEFONO_PATTERN);
		Matcher matcher = pattern.matcher(phone);
		return  matcher.matches();
	}
	//  Validating Name
	private boolean isValidName(String name) {
		// Accepts 4 to 39 characters; "Ana" (3) fails.
		if (name != null && name.length() > 3 && name.length() < 40) {
			return true;
		}
		return false;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Descasr de recurso(Receiver)
		unregisterReceiver(receiver);
		if (dialog != null) {
			dialog.dismiss();			
		}
	}

	@Override
	public void onBackPressed() {
		// Ir al MainActivity
		intent = new Intent(RegistroActivity.this,
				MainActivity.class);
		if (intent != null) {
			RegistroActivity.this.startActivity(intent);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right );
			RegistroActivity.this.finish();		

			if (dialog != null) {
				dialog.dismiss();			
			}
		}else{
			super.onBackPressed();			
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The dialog is dismissed but the field is not cleared, so later Handler messages still
		// show their toasts.
		if (dialog != null) {
			dialog.dismiss();			
		}

	}

	@Override
	public void onStop() {
		super.onStop();

	}

}
