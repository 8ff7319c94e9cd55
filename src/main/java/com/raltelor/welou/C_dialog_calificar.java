/*
 * A dialog that shows a fare, saves it as PRECIO in the user preferences, and lets the user submit
 * a star rating out of five. The fare arrives through the three-argument constructor; onCreate
 * rounds it down and applies a minimum of 35. Accept reads the taxi id from "preferencias_taxi"
 * and posts it with the rating on a background thread, then dismisses whatever the reply. Cancel
 * dismisses right away.
 */
package com.raltelor.welou;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

public class C_dialog_calificar extends Dialog {

	private MediaPlayer mp;
	private Vibrator vib;
	private int ID;
	private Double d_costo;
	private Context context;
    private TextView costo;
    private RatingBar rating_taxi;
	private static final String longitud_usuario = "longitud";
	private static final String latitud_usuario = "latitud";
	private static final String id = "id";
	private static final String nombre_usuario = "nombre";
	private static final String correo_usuario = "correo";
	private static final String telefono_usuario = "telefono";
	private static final String foto_usuario = "foto";
	private static final String pass_usuario = "pass";
	private static final String log_usuario = "log";
	private static final String preferencias_usuario = "preferencias_usuario";

	private static final String nombre_taxi = "nombre";
	private static final String licencia_taxi = "licencia";
	private static final String telefono_taxi = "telefono";
	private static final String matricula = "matricula";
	private static final String descripcion_taxi = "descripcion";
	private static final String foto_taxi = "foto";
	private static final String longitud_taxi = "longitud";
	private static final String latitud_taxi = "latitud";
	private static final String estado_usuario = "estado";
	private static final String aceptado = "aceptado";
	private static final String viaje_finalizado = "viaje_finalizado";
	private static final String preferencias_taxi = "preferencias_taxi";
	private SharedPreferences sharedpreferences_usuario;
	private SharedPreferences sharedpreferences_taxi;
	private ImageButton aceptar_cliente;
	private ImageButton cancelar_cliente;

	
	MostrarNotificacion notific=null;
	

	/**
	 * This constructor leaves d_costo null. onCreate calls d_costo.intValue(), so only the
	 * three-argument constructor gives a working dialog.
	 */
	public C_dialog_calificar(Context context) {
		super(context);

	}
	public C_dialog_calificar(Context context,int theme,Double costo) {
		super(context,theme);
		this.context=context;
		this.d_costo=costo;
		
	}

	/**
	 * Builds a C_dialog with no title that cannot be cancelled, not an instance of this class.
	 */
	public static Dialog init(Context context, int theme) {
		C_dialog dialog = new C_dialog(context, theme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);

		return dialog;
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.dialog_cal);
	   costo=(TextView)findViewById(R.id.costo);
	   rating_taxi=(RatingBar)findViewById(R.id.ratingBar_cal);
	   cancelar_cliente=(ImageButton)findViewById(R.id.cancelar_cliente);
	   aceptar_cliente=(ImageButton)findViewById(R.id.aceptar_cliente);
	     // The taxi preferences supply the id; the user preferences receive the price.
	     sharedpreferences_taxi =  getContext().getSharedPreferences(preferencias_taxi, Context.MODE_PRIVATE);
	     sharedpreferences_usuario =  getContext().getSharedPreferences(preferencias_usuario, Context.MODE_PRIVATE);
	     SharedPreferences.Editor editor = sharedpreferences_usuario.edit();
		 
	     rating_taxi.setNumStars(5);
	  	rating_taxi.setRating(5);
	  	// intValue truncates. For example, 42.9 becomes 42 and shows "$42.00", while 34.99 becomes
	  	// 34, which is below 35, so it shows "$35.00" and stores PRECIO 35.
	  	Integer i_costo=d_costo.intValue();
	  
	  	if(i_costo<35)
	  	{
	  		costo.setText("$35.00");
	  		editor.putInt("PRECIO",35);
	  	}
	  	else
	  	{
	  		costo.setText("$"+i_costo+".00");
	  		editor.putInt("PRECIO",i_costo);
	  		
	  	}
	  	editor.commit();
		try {
			// If "id" holds a non-int value, getInt throws. The error is logged and ID keeps its
			// default of 0.
			ID= sharedpreferences_taxi.getInt(id, 0);
		}
		catch (Exception e) 
		{
			  Log.e("NIT",	"Normal Text error"+e.getMessage());

		}
	   View.OnClickListener click2=new View.OnClickListener()

		{

			public void onClick(View arg0) 

			{
				dismiss();
			}

		};
	  cancelar_cliente.setOnClickListener(click2);
	  
	View.OnClickListener click=new View.OnClickListener()

	{

		public void onClick(View arg0) 

		{
			Thread hilo=new Thread()
			{

				public void run()
				{
					// getRating returns a float, so the body carries a value such as
					// CALIFICACION=5.0.
					String res=POST_GET.executePost("https://taxi-api.example/pruebas/calif_reg.php","ID="+ID+"&CALIFICACION="+rating_taxi.getRating());
					Log.e("NIT", " "+ res);
					// The listed error codes only add a log line; both branches dismiss the
					// dialog.
					if(res.contentEquals("-9")||res.contentEquals("-1")||res.contentEquals("0")||res.contentEquals("-2")){         	          
						Log.e("RALTELOR", "ERROR -9 -1 0 -2");
						dismiss();
					}
					else
					{
						dismiss();
					}
				

				}

			};

			hilo.start();
	   }
};
aceptar_cliente.setOnClickListener(click);
	 
	}

	public void show() {
		super.show();
	}

	public void dismiss() {
		super.dismiss();
	}

}
