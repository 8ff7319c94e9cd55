/*
 * Sends a share request to another phone number. The number is typed or picked from contacts,
 * checked for exactly ten digits, and posted with PETICION=4 and the decrypted user id. The
 * contacts button opens a phone picker with request code 1, and onActivityResult fills the field
 * with the chosen number after stripping dashes and spaces. The post runs on a background thread:
 * a "1" reply sends message 1 for a success toast, and the activity finishes in either case.
 */
package com.raltelor.welou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompartirActivity extends Activity {
	
	private SharedPreferences sharedpreferences_usuario;
	/**
	 * Decrypted user id. It stays null if decryption throws.
	 */
	private String ID;
	private static final String preferencias_usuario = "preferencias_usuario";
	private static final String id = "id";
	private static final String key = "ABCDEF0123456789";
	private ImageButton contactos;
	private ImageButton compartir_si;
	private ImageButton compartir_no;
	private EditText telefonoUsuario;
	private Handler handler;
	
	
	
	
	protected void onCreate(Bundle savedInstanceState) 
	   {
		  super.onCreate(savedInstanceState);
		   
		   requestWindowFeature(Window.FEATURE_NO_TITLE);
		   //incializar view
		   setContentView(R.layout.activity_compartir);
		  //SHREDPREFERENCES
			sharedpreferences_usuario = getSharedPreferences(preferencias_usuario, Context.MODE_PRIVATE);
			//id usuario en variable string
			try {
				// "0" is passed to decrypt when no id is stored. Any exception is only printed.
				ID =AES.decrypt(key,sharedpreferences_usuario.getString(id, "0"));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			
		  
		  // Only message 1 is handled, so a failed request shows no toast.
		  handler=new Handler()
		   {
			   @Override
			   public void handleMessage(Message msg)
				{
					switch (msg.what) 
					{
					  case 1:
						  
						  Toast.makeText(getBaseContext(), "Se envio la petición con exito", Toast.LENGTH_LONG).show();
						
						   break;
					}
				}
						   
		   };
		  contactos=(ImageButton)findViewById(R.id.contactos);
		  compartir_si=(ImageButton)findViewById(R.id.si);
		  compartir_no=(ImageButton)findViewById(R.id.no);
		  telefonoUsuario=(EditText)findViewById(R.id.telefono_usuario);
		  telefonoUsuario.setGravity(Gravity.CENTER);
		  
		  OnClickListener click=new OnClickListener()

			{

				public void onClick(View arg0) 

				{
					
				// Picking from Phone.CONTENT_URI returns a single phone data row, which is why
				// NUMBER can be read directly in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK,	ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					
				// Request code 1 must match the check in onActivityResult.
				startActivityForResult(intent, 1);
				}

			
		   };
		  contactos.setOnClickListener(click);
		  
		  
		  
		  final View.OnClickListener click1=new View.OnClickListener()

	 		{

	 			public void onClick(View arg0) 

	 			{
	 				
	 				// The number is validated before any thread starts. Invalid input only sets an
	 				// error on the field.
	 				String mPhone = telefonoUsuario.getText().toString();

	 		        // Check for a valid mPhone.
	 		        if (!isValidPhone(mPhone)) {
	 		        	telefonoUsuario.setError("Telefono debe tener 10 digitos");
	 		          
	 		        }else{
	 		        
	 				
	 				Thread hilo=new Thread()
	 				{

	 					public void run()
	 					{
	 						
	 						// Sends the id, fixed longitude and latitude literals, PETICION=4, the
	 						// target number as TELCOMP and a fixed name as NOMCOMP.
	 						String res=POST_GET.executePost("https://taxi-api.example/pruebas/serv_client_del25oct.php", "ID="+ID+"&LONGITUD="+-116.931334+"&LATITUD="+ 32.51827+"&PETICION=4&TELCOMP="+mPhone+"&NOMCOMP=Ana");
	 						Log.e("NIT", " "+ res);
	 						// On success the message is posted before finish, so the handler still
	 						// shows the toast.
	 						if(res.contentEquals("1")){
	 							
	 							handler.sendEmptyMessage(1);
	 							finish();
	 							
	 					   }else
	 						   finish();
	 						
	 					}

	 				};

	 				hilo.start();
	 		        }

	 			}
	 			

	 		};
	 		
	 		
	 		final View.OnClickListener click2=new View.OnClickListener()

	 		{

	 			public void onClick(View arg0) 

	 			{
	 				finish();		

	 			}

	 		};
	 		
	 		

	 		compartir_si.setOnClickListener(click1);
	 		compartir_no.setOnClickListener(click2);
		  
		  
	   }//on create
	 @Override 
	    protected void onActivityResult(int reqCode, int resultCode, Intent data)
	    {    
	        // resultCode is not checked. A cancelled pick arrives with null data and leaves the
	        // field unchanged; any other request code shows an error toast.
	        if (reqCode == 1)
	        {
	                if (data!=null) 
	                {
	                    // Get the URI that points to the selected contact
	                    Uri contactUri = data.getData();
	                    // We don't need a selection or sort order (there's only one result for the given URI)
	                    // CAUTION: The query() method should be called from a separate thread to avoid blocking
	                    // your app's UI thread. (For simplicity, this code doesn't do that.)
	                    // Consider using CursorLoader to perform the query.
	                    Cursor cursor=getContentResolver().query(contactUri, null, null,null,null);
	                    // Moves to the single row the picked URI points at.
	                    cursor.moveToFirst();
	                     
	                    // Retrieve the phone number from the NUMBER column
	                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	                  String number=cursor.getString(column);
	                  cursor.close();
	                  
	                  // "612-345 6789" becomes "6123456789". Characters such as "+" or parentheses
	                  // are kept, so those numbers fail the ten-digit check.
	                  number = number.replace("-", "").replace(" ", "");
	                  telefonoUsuario.setText(number);
	                }
	        }
	        else 
	        {
	            // gracefully handle failure
	            Toast.makeText(getApplicationContext(), "Error intente nuevamente", Toast.LENGTH_LONG).show();
	        }
	        
	    }
	 
	 /**
	  * Same rule as in AccederActivity: the whole string must be exactly ten digits.
	  */
	 private boolean isValidPhone(String phone){
			String TELEFONO_PATTERN = "\\d{10}";
			Pattern pattern;
			Matcher matcher;
			pattern = Pattern.compile(TELEFONO_PATTERN);
			matcher = pattern.matcher(phone);
			return matcher.matches();    
		}
}
