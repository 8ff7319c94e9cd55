/*
 * Logs a user in with a phone number and password. The button handler checks both fields and shows
 * a C_dialog. A background thread then posts the credentials, parses the reply into a Usuario and,
 * on success, stores encrypted profile fields and login flags in the "preferencias_usuario"
 * preferences. The worker thread never touches views: it sends a numeric code to handler, and
 * handleMessage on the main thread dismisses the dialog, shows a toast and, for code 1, opens
 * MainActivity. The pause and destroy callbacks dismiss the dialog so it does not outlive the
 * window.
 */
package com.raltelor.welou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class AccederActivity extends Activity {
	// variables globales
	
	private SharedPreferences sharedpreferences;
	/**
	 * Name of the preferences file. AceptarCompartirActivity and CompartirActivity open the same
	 * name and decrypt the "id" entry written here.
	 */
	private static final String preferencias_usuario = "preferencias_usuario";
	private static final String ServerRegistroOK = "ServerRegistroOK";
	private static final String ServerRegistroSMSOK= "ServerRegistroSMSOK";
	private static final String log= "log";
	private Context context;
	private Usuario usuario=null;
	/**
	 * Key of the encrypted user id, which the other activities read back with AES.decrypt.
	 */
	private static final String id = "id";
	/**
	 * Passed to AES.encrypt for every stored string. The other activities decrypt with an
	 * identical constant, so changing it in one place only makes stored values unreadable in the
	 * others.
	 */
	private static final String key = "ABCDEF0123456789";
    private static final String Nombre = "nombre";
    private static final String Correo = "correo";
    private static final String Telefono = "telefono";
    private static final String Pass = "pass";
	private String SimSerialNumber=" ";
	/**
	 * Created anew on each valid login attempt and null before the first one, hence the null
	 * checks in every handler branch and lifecycle method.
	 */
	private C_dialog dialog = null; 
	private EditText telefono=null;
	private EditText pass=null;
	private ImageButton acceder;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_acceder);
		// inicializar variables
		context = this;
		//SharedPreferences
		Log.e("NIT",SimSerialNumber);
		sharedpreferences = context.getSharedPreferences(preferencias_usuario, Context.MODE_PRIVATE);
		// Built on the UI thread inside onCreate, so handleMessage runs on the main thread and may
		// touch views. Codes are 1 success, 2 unknown user or bad password, 3 general error, 4
		// connection error, 5 phone mismatch.
		handler = new Handler()

				{

					@Override


					public void handleMessage (android.os.Message  msg)

					{

						switch (msg.what)

						{

							case 1:

								if(dialog!=null)
								{
									dialog.dismiss();
									Toast.makeText(context, "ACCESO CON EXITO", Toast.LENGTH_LONG).show();
                                    Intent i2=new Intent(AccederActivity.this,MainActivity.class);
                                    // Start MainActivity
                                    if(i2!=null){
                                          startActivity(i2);
                                          overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
                                          // Finishing removes the login screen, so Back from
                                          // MainActivity does not return here.
                                          finish();
                                    }
								}
								break;
							case 2:
								if(dialog!=null)
								{
									dialog.dismiss();
									Toast.makeText(context, "EL USUARIO NO EXISTE O PASSWORD INVALIDO", Toast.LENGTH_LONG).show();
									
								}
								break;
							case 3:
								if(dialog!=null)
								{
									dialog.dismiss();
									Toast.makeText(context, "ERROR INTENTE NUEVAMENTE", Toast.LENGTH_LONG).show();

								}
								break;
								case 4:
								if(dialog!=null)
								{
									dialog.dismiss();
									Toast.makeText(context, "ERROR VERIFIQUE SU CONEXIÓN A INTERNET", Toast.LENGTH_LONG).show();

								}
								break;
							case 5:
								if(dialog!=null)
								{
									dialog.dismiss();
									Toast.makeText(context, "EL NUMERO DE CELULAR DE SU DISPOSITIVO NO CONCUERDA CON EL REGISTRADO", Toast.LENGTH_LONG).show();

								}
								break;
							
						}

					}

				};
		// inicializar variables xml
		 telefono =(EditText) findViewById(R.id.telefono_acceder);
		 acceder =(ImageButton)findViewById(R.id.b_acceder);
		 pass =(EditText)findViewById(R.id.pass_acceder);
		 
		// escuchador boton
		// boton
		final View.OnClickListener click=new View.OnClickListener()

		{

			public void onClick(View arg0) 

			{
				// Works as a flag so both checks always run, and both fields can show their errors
				// at the same time.
				int validar=1;
				
				 // Store values at the time of the login attempt.
		        String mPassword = pass.getText().toString();

		        // Check for a valid password.
		        if (!isValidPassword(mPassword)) {
		            // isValidPassword needs strictly more than 6 characters: "abcdef" (6) fails
		            // and "abcdefg" (7) passes.
		            pass.setError("Contraseña  debe tener mas de 6 caracteres");
		            validar=0;
		        }
		        
		        String mPhone = telefono.getText().toString();

		        // Check for a valid mPhone.
		        if (!isValidPhone(mPhone)) {
		            // Exactly ten digits and nothing else, so "612 345 6789" fails because of its
		            // spaces.
		            telefono.setError("Telefono debe tener 10 digitos");
		            validar=0;
		        }
		       
		        if(validar!=0){
		        	
		        	Log.e("NIT",	"POST");
		        	dialog = new C_dialog(AccederActivity.this, R.style.cust_dialog);
		 		   dialog.show();
		 		   
		 		   Thread hilo=new Thread()
					{

						public void run()
						{
							try 
							{
								// Two-second pause before the request, so the dialog stays on
								// screen at least that long.
								sleep(2000);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}

							// The phone is sent unencoded because validation already limited it to
							// digits. The password is URI-encoded so characters such as & or =
							// cannot split the form fields.
							String res=POST_GET.executePost("https://taxi-api.example/pruebas/datosus.php", "TELEFONO="+mPhone+"&PASSWORD="+Uri.encode(mPassword));

							// The reply is parsed as JSON under "usuario". When no user can be
							// built, usuario is null and the raw reply is checked against the
							// error codes below.
							JSONArray datos=StringJSONArrayUsuario.conversionStringJSONArray(res,"usuario");
							
							usuario=StringJSONArrayUsuario.conversionJSONArrayUsuario(datos);
							
							Log.e("NIT",res);
							// A parsed user takes priority. Otherwise "0" maps to message 2, "-1"
							// maps to message 4, and any other text maps to message 3.
							if(usuario!=null){ 

								try 
								{
									Log.e("NIT",	"SIM");
									SharedPreferences.Editor editor = sharedpreferences.edit();
									// If any encrypt call throws, commit is never reached, nothing
									// is saved and message 3 is sent.
									editor.putString(Nombre, AES.encrypt(AccederActivity.key, usuario.obtenerNombre()));
									editor.putString(Correo, AES.encrypt(AccederActivity.key, usuario.obtenerCorreo()));
									editor.putString(Telefono, AES.encrypt(AccederActivity.key, mPhone));
									editor.putString(Pass, AES.encrypt(AccederActivity.key, mPassword));
									editor.putBoolean(ServerRegistroOK,true);
									editor.putBoolean(ServerRegistroSMSOK,true);
									editor.putBoolean(log,true);
									editor.putString(id,AES.encrypt(AccederActivity.key,usuario.obtenerID()));
								    // commit writes synchronously, so the preferences are stored
								    // before message 1 is sent.
								    editor.commit();
								    handler.sendEmptyMessage(1);
								} catch (Exception e) {
									Log.e("NIT",	"Normal Text error"+e.getMessage());
									Log.e("NIT",	"3");
									handler.sendEmptyMessage(3);
								} 
								

							}
							else if(res.contentEquals("0"))
							{
								handler.sendEmptyMessage(2);
								
							}
							else if(res.contentEquals("-1"))
							{
								handler.sendEmptyMessage(4);
								
							}
							else
							{
								handler.sendEmptyMessage(3);
							}
										

						}

					};

					hilo.start();
		        }

			}

		};
		acceder.setOnClickListener(click);

	}// final on create
	
	@Override

	public boolean onCreateOptionsMenu(Menu menu) 

	{

		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.menu_acceder, menu);

		return true;

	}
	/**
	 * A null password counts as invalid.
	 */
	private boolean isValidPassword(String pass) {
		if (pass != null && pass.length() > 6) {
		    return true;
		}
		return false;
	}
	/**
	 * The pattern is compiled on every call. matches() needs the whole string to match, so
	 * "12345678901" (11 digits) fails.
	 */
	private boolean isValidPhone(String phone){
		String TELEFONO_PATTERN = "\\d{10}";
		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(TELEFONO_PATTERN);
		matcher = pattern.matcher(phone);
		return matcher.matches();    
	}
	   /**
	    * Dismisses any open dialog so its window is not leaked once the activity is destroyed.
	    */
	   public void onDestroy()
		{
			super.onDestroy();
          if(dialog!=null)
          {
    		dialog.dismiss();
          }
			
		}
		/**
		 * Back does not go to the previous screen: it always opens MainActivity, finishes this
		 * activity and dismisses any open dialog.
		 */
		@Override
		public void onBackPressed() {
            Intent i2=new Intent(AccederActivity.this,MainActivity.class);
			// Start MainActivity
			if(i2!=null){
				
				startActivity(i2);
				overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
				finish();
				if(dialog!=null){
					dialog.dismiss();
				}
				
			}else
				super.onBackPressed();
			
		}
		public void onResume()
		{
			super.onResume();
			
		}

		/**
		 * If a login is still running when the activity pauses, its later message dismisses the
		 * dialog again and still shows its toast.
		 */
		public void onPause()
		{
			super.onPause();
			if(dialog!=null)
	          {
	    		dialog.dismiss();
	          }
		
		}
		public void onStop()
		{
			super.onStop();
		
		}
}// final clase
