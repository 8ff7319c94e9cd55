/*
 * Shows an incoming share request and lets the user accept or decline it. onCreate reads the
 * sender's name from the intent extras and decrypts the stored user id. It then wakes the screen,
 * disables the keyguard, vibrates and plays the default notification sound. Accept posts
 * PETICION=5 on a background thread, and the main-thread handler shows the result and finishes;
 * decline just finishes. onDestroy re-enables the keyguard and releases the player and the wake
 * lock.
 */
package com.raltelor.welou;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class AceptarCompartirActivity extends Activity {
	private Handler handler;
	private PowerManager.WakeLock wl;
	private KeyguardManager.KeyguardLock keyguardLock;
	private MediaPlayer mp;
	private TextView nombre_compartir;
	private ImageButton aceptar;
	private ImageButton cancelar;
	private SharedPreferences sharedpreferences_usuario;
	/**
	 * Decrypted user id. It stays null if decryption throws, and then the request carries
	 * "ID=null".
	 */
	private String ID;
	private static final String preferencias_usuario = "preferencias_usuario";
	private static final String id = "id";
	private static final String key = "ABCDEF0123456789";
	
	
	
	protected void onCreate(Bundle savedInstanceState) 
	   {
		  super.onCreate(savedInstanceState);
		   
		   requestWindowFeature(Window.FEATURE_NO_TITLE);
		   //incializar view
		   setContentView(R.layout.activity_aceptar_compartir);
		  
		   nombre_compartir=(TextView)findViewById(R.id.nombre_compartir);
		   aceptar=(ImageButton)findViewById(R.id.si);
		   cancelar=(ImageButton)findViewById(R.id.no);
		  
		   Intent intent = this.getIntent();
		   Bundle bundle = intent.getExtras();
		   
		  // Message 1 means the server answered "1", and message 2 covers any other reply. Both
		  // show a toast and finish the activity.
		  handler=new Handler()
		   {
			   @Override
			   public void handleMessage(Message msg)
				{
					switch (msg.what) 
					{
					  case 1:
						  
						  Toast.makeText(getBaseContext(), "Exito", Toast.LENGTH_LONG).show();
						  finish();
						   break;
					  case 2:
						  Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_LONG).show();
						  finish();
						   break;
					}
				}
						   
		   };
		  
			//SHREDPREFERENCES
			sharedpreferences_usuario = getSharedPreferences(preferencias_usuario, Context.MODE_PRIVATE);
			//id usuario en variable string
			try {
				// "0" is passed to decrypt when no id is stored. Any exception is only printed.
				ID =AES.decrypt(key,sharedpreferences_usuario.getString(id, "0"));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		   
		   PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
			// FULL_WAKE_LOCK keeps it bright until release in onPause or onDestroy.
			wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TAG");
			wl.acquire();

			Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 2000 milliseconds
			v.vibrate(2000);
			
			// Falls back from the notification sound to the ringtone and then to the alarm sound,
			// taking the first default URI that exists.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (notification == null) {
			  notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			  if (notification == null) {
			    // alert is null, using backup
			    notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			  }
			}
			mp = MediaPlayer.create(getApplicationContext(), notification);
			mp.start();
		  
		   // When the bundle has entries, the NOMBRE extra is shown; an empty bundle shows
		   // "ERROR".
		   if(!bundle.isEmpty())
		   {
			   nombre_compartir.setText(bundle.getString("NOMBRE"));
		   }else
		   {
			   nombre_compartir.setText("ERROR");
		   }
		  
		   // Lets this screen appear over the lock screen. onDestroy calls reenableKeyguard to
		   // restore it.
		   keyguardLock = ((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");
		    keyguardLock.disableKeyguard();
		    
		    
			OnClickListener click=new OnClickListener()

			{

				public void onClick(View arg0) 

				{
					Thread hilo=new Thread()
					{

						public void run()
						{
							
							// Sends the id with fixed longitude and latitude literals. PETICION=5
							// is the accept request, whereas CompartirActivity sends 4.
							String res=POST_GET.executePost("https://taxi-api.example/pruebas/serv_client_del25oct.php", "ID="+ID+"&LONGITUD="+-116.931334+"&LATITUD="+ 32.51827+"&PETICION=5");
							Log.e("NIT", " "+ res);
							// Only an exact "1" counts as success; any other text, including an
							// empty reply, sends 2.
							if(res.contentEquals("1"))
							  {
								handler.sendEmptyMessage(1);
							  }
							 else
							  {
								handler.sendEmptyMessage(2);
							  }

						}

					};

					hilo.start();
			   }
		   };
		   aceptar.setOnClickListener(click);
		   
		   OnClickListener click2=new OnClickListener()

			{

				public void onClick(View arg0) 

				{
					finish();

				}

			};
			
		
			cancelar.setOnClickListener(click2);
	   }//on create
	
	public void onDestroy() 
	{
		super.onDestroy();
		keyguardLock.reenableKeyguard();
		mp.release();
		// The lock may already have been released in onPause, and a second release throws. The
		// empty catch absorbs that.
		try{
			wl.release();
		}catch(Exception e)
		{
			
		}
	
	}
	
	protected void onPause() 
	{
		super.onPause();
		try{
			// Released on pause, so the screen can turn off once the user leaves.
			wl.release();
		}catch(Exception e)
		{
			
		}
	}

	protected void onResume() 
	{
		super.onResume();
	}
	
	
}
