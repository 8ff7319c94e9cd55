/*
 * Handles incoming SMS: it joins the message parts, strips whitespace and the template sentence to
 * isolate the code, and acts only when the sender equals PHONE. A worker thread then decrypts the
 * saved phone number, POSTs code and phone to the finish endpoint, and stores any reply except
 * "-1" encrypted as the "id" preference. It shares preference keys and the AES key with the
 * activities. The static executePost sends a POST body and returns the reply lines joined, or null
 * on any exception; onReceive itself calls POST_GET.executePost.
 */
package com.raltelor.welou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class SmsReceiver extends BroadcastReceiver
{
	private static final String preferencias_usuario = "preferencias_usuario",
								key = "ABCDEF0123456789",
								PHONE = "5550100000",Telefono = "telefono",
								id = "id";				
	private SharedPreferences sharedpreferences;	        		        	
	private String num = "", COD = "", s = "0",TELEFONO;	

	@Override
	public void onReceive(Context context, Intent intent)
	{	
		sharedpreferences = context.getSharedPreferences(preferencias_usuario,
		        Context.MODE_PRIVATE);
		Log.e("NIT", "OnReceive ++>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		String str = "";            
		Bundle bndl = intent.getExtras();            
		if (bndl != null)            
		{                
			Object[] pdus = (Object[]) bndl.get("pdus");                
			SmsMessage[] msg = new SmsMessage[pdus.length];                
			for (int i=0; i<msg.length; i++){                    
				msg[i]=SmsMessage.createFromPdu((byte[])pdus[i]);                    
				// Overwritten for each part, so only the last part's sender is compared.
				num = msg[i].getOriginatingAddress();                                        
				str += msg[i].getMessageBody();                
			}
			str=str.replace("\n", "");
			str=str.replace("\r", "");
			str=str.replace(" ","");
			COD=str.replace("WELOEnviaestecodigoparaterminarregistro:","");

			// The sender must equal PHONE exactly, so the same number written with a country
			// prefix does not match.
			if(num.contentEquals(PHONE)){			
				// thread for sending the http request
				Thread hilo = new Thread(){
					public void run() {

						// make the http request
						try {

							// On a decryption failure the thread returns silently, with no retry
							// or report.
							TELEFONO = AES.decrypt(key, sharedpreferences.getString(Telefono, "00"));
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}

						s = POST_GET.executePost("http://servidor.example/pruebas/registro_fin.php",
								                  "CODIGO="+COD+"&TELEFONO="+TELEFONO);
						Log.e("NIT",s);
						// The reply is stored only when it is not "-1"; nothing else is done with
						// it.
						if (!s.contentEquals("-1")) {							
								try {
									SharedPreferences.Editor editor = sharedpreferences.edit();
									editor.putString(id, AES.encrypt(key, s));
									editor.commit();
								} catch (Exception e) {
									Log.e("NIT", "Normal Text error" + e.getMessage());
								}							      

						}
					}
				};
				hilo.start();
			}
			Log.e("NIT", str);
		}
	}



	/**
	 * urlParameters is written as the raw body, so callers must encode values. Lines of the reply
	 * are joined with no separator, so "a\nb" returns "ab". Any exception, including an HTTP error
	 * status that makes getInputStream throw, returns null.
	 */
	public static String executePost(String targetURL, String urlParameters)
	{
		Log.e("NIT", targetURL);
		HttpURLConnection connection = null;
		try {
			//Crear Conexion
			URL url = new URL(targetURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			// Only the read timeout is set (5 seconds); connecting uses the platform default.
			connection.setReadTimeout(5000);
			//Enviar solicitud
			Writer wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(urlParameters);
			wr.flush();
			wr.close();
			//Obtener respuesta

			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer(); 
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			rd.close();
			return response.toString();

		} catch (Exception e) {
			Log.e("NIT", "Error=" + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {

			// Disconnecting in finally releases the connection on both the success and error
			// paths.
			if (connection != null) {
				Log.e("NIT", "DISCO");
				connection.disconnect();
			}
		}
	}

}
