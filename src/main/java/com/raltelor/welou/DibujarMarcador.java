/*
 * Draws a taxi-icon marker on a GoogleMap for each taxi in a list and later removes them.
 * insertarMarcadores keeps the markers it adds in tMarker so that limpiarTaxi can remove them.
 * Each insertion replaces that list, so markers from an earlier call that were not cleared first
 * can no longer be removed through this object.
 */
package com.raltelor.welou;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class DibujarMarcador {
 private Context context=null;
 private GoogleMap mapa=null;
 /**
  * Null until the first non-null insertion. limpiarTaxi only logs when called before then.
  */
 private List<Marker> tMarker=null;
 
 public DibujarMarcador(Context context,GoogleMap mapa)
 {
	 this.context=context;
	 this.mapa=mapa;
 }
  public void insertarMarcadores(List<taxi> taxilist){
   
	  if(taxilist!=null)
	    {
		  tMarker=null;
		  tMarker = new ArrayList<Marker>();
		  
		  for( int i=0; i < taxilist.size(); i++){
			
			  // LatLng takes latitude first, then longitude.
			  LatLng latlng = new LatLng((taxilist.get(i)).obtenerLatitud(),(taxilist.get(i)).obtenerLongitud());
		      Marker place = mapa.addMarker(new MarkerOptions()
		          .position(latlng)
		          .icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi)));
		      tMarker.add(place);
		      
			  }
		  }
	  
	  else
	  {
		  Log.e("NIT_DibujarMarcador", "Error en dibujar");
	  }
}
	  public void limpiarTaxi(){
	   // Removes every marker from the map but does not empty the list.
	   if(tMarker!=null){
	    for(int i=0; i<tMarker.size(); i++){
	     
	     (tMarker.get(i)).remove();
	     
	    }
	    
	   }else{
	    Log.e("NIT_DibujarMarcador", "Error en limpiar dibujo");
	   }
	   
	   
	  }
	  
	 }
