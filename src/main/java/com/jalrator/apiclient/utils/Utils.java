/*
 * Static helpers for the API client: network checks, date parsing and formatting in fixed
 * patterns, expiry times stored in preferences per base URL, lookup of resource ids by name,
 * entries in the image gallery, generic error dialogs, and rewriting a URL to ask for JSON. Apart
 * from testJsonUrl, which reads the dot and query constants, the helpers do not depend on one
 * another's state; each call stands alone.
 */
package com.jalrator.apiclient.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class Utils {
    
    
    /**
     * Returns "WIFI" if WiFi is available, or else "3G" if mobile data is available; otherwise it
     * shows a toast and returns null. It checks whether a network is available, not whether it is
     * connected.
     */
    public static String checkTypeConnectionStatus(Context context){
        String netType = null;
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo networkInfoWIFI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo3G = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        
        if(networkInfoWIFI != null && networkInfoWIFI.isAvailable()){
            netType = "WIFI";
            return netType;
        }
        else if(networkInfo3G != null && networkInfo3G.isAvailable()){
            netType = "3G";
            return netType;
        }
        else{
            Toast.makeText(context, "No Dispone de red ", Toast.LENGTH_SHORT).show();
        }
        
        return null;
    }
    
    /**
     * True only when there is an active network and its state is CONNECTED.
     */
    public static boolean checkConnectionStatus(Context context) {

        boolean comprobationStatus = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

            comprobationStatus = true;
        }
        return comprobationStatus;

    }
    
    
    /**
     * Method to sleep a Thread.
     */
    public static void sleep(long millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        	android.util.Log.e("Sleep", e.getMessage());
            e.printStackTrace();
            // The interrupt flag is set again so code further up the call stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Method to convert a InputStream to String.
     */
    public static String streamToString(InputStream stream){
        // Reads 4096-byte chunks until the end and leaves closing the stream to the caller; if
        // reading fails, "" is returned and any bytes already read are dropped.
        byte[] byteArray =null;
        try {
            // Reads the stream until its end. The bytes are
            // decoded with the platform default charset.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            byteArray = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return byteArray == null ? "" : new String (byteArray);
    }
    
    /**
     * Tries the "dd-MM-yyyy HH:mm:ss" pattern first and falls back to "dd MMM yyyy HH:mm:ss";
     * returns null when neither parses. Parsing uses the device's default locale and time zone.
     */
    public static Date StringToDate(String fecha){
        SimpleDateFormat formatt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        SimpleDateFormat formatIOS = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        Date fe = null;
        try {
            fe = formatt.parse(fecha);
        } catch (ParseException e) {
        	e.printStackTrace();
        	
        	try {
        		  fe = formatIOS.parse(fecha);
			} catch (ParseException e2) {
        		e2.printStackTrace();
			}
        }
        
        return fe;
    }
    
    
    public static Date millisToDate(long dateInMillis){
        SimpleDateFormat formatt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date fe = new Date(dateInMillis);
        
        return fe;
    }
    
    public static String dateToString(Date date){        
        SimpleDateFormat formatt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Formats in GMT, so a date parsed by StringToDate in another zone is written back with a
        // different hour.
        formatt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatt.format(date);
    }
    
    /**
     * Formats an epoch-milliseconds value as "dd-MM-yyyy HH:mm:ss" in GMT.
     */
    public static String millisToString(long dateInMillis){        
        return Utils.dateToString(millisToDate(dateInMillis));
    }
    
    public static Calendar DateToCalendar(Date date){
        Calendar cal = Calendar.getInstance();
        // The calendar uses the device's default time zone and locale.
        cal.setTime(date);
        return cal;
    }
    
    /**
     * Save in preferences the expiration time in millis.
     * @param expirationTimeInMillis Time in millis.
     */
    public static void saveExpirationTimeInPreferences(Context context,long expirationTimeInMillis, String mainBaseUrl){
    	// Each base URL is its own key in the "EXPIRATION_DATA" file; commit writes synchronously
    	// before returning.
    	SharedPreferences prefs = context.getSharedPreferences("EXPIRATION_DATA", context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putLong(mainBaseUrl, expirationTimeInMillis);
    	editor.commit();
    }
    
    public static long getExpirationTimeInPreferences(Context context, String mainBaseUrl){
    	SharedPreferences prefs = context.getSharedPreferences("EXPIRATION_DATA", context.MODE_PRIVATE);
    	// Returns 0 when nothing has been saved for this base URL.
    	long millis = prefs.getLong(mainBaseUrl, 0);
    	return millis;
    }
    
    /**
     * Method to get the id of an element in R by the name. Only for singular R variables, like menu, id, ...
     * @param packageName "package.android" for name of the app.
     * @param nombreClase Class in R (Button ids, for example is id.
     * @param nombreRecurso Name of the resource to get id. Ex., menu_espe.
     */
    public static int getResourseIdByName(String packageName, String nombreClase, String nombreRecurso) {
        // Stays 0 when the class, nested class or field is not found, or when the reflection call
        // fails.
        int id = 0;

        try {
            
            String nombre = packageName + ".R";
            Class<?> clase = Class.forName(nombre);
            
            @SuppressWarnings("rawtypes")
            
			Class[] clases = clase.getClasses();
            Class<?> subclase = null;
            
            for (int i = 0; i < clases.length; i++) {
            	
                // Compares the part after '$' in the nested class name, so ("com.app", "id",
                // "menu_espe") finds com.app.R$id and reads its field menu_espe.
                if (clases[i].getName().split("\\$")[1].equals(nombreClase)) {
                    subclase = clases[i];
                    break;
                }
            }

            if (subclase != null)
                id = subclase.getField(nombreRecurso).getInt(subclase);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Register an image (file) in the gallery of the device
     * @param context Context for getContentResolver
     * @param absolutePath Path of the image file
     * @return Uri of the new entry, or null on error
     */
    public static Uri saveMediaEntry(Context context, String absolutePath ) {
    	File sourceFile=new File(absolutePath);
    final ContentValues v = new ContentValues();
    v.put(MediaStore.Images.Media.TITLE, "imagen_apiclient_media"+sourceFile.getName());
    v.put(MediaStore.Images.Media.DISPLAY_NAME, "imagen_apiclient_media"+sourceFile.getName());
    v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
    File imageFileToSave = new File(absolutePath);
    File parent = imageFileToSave.getParentFile();
    String path = parent.toString().toLowerCase();
    String name = parent.getName().toLowerCase();
    // Files in the same folder get the same bucket, since its id is the hash of the lowercased
    // parent path and its name is the lowercased folder name; the MIME type is always image/jpeg.
    v.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
    v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
    v.put(MediaStore.Images.ImageColumns.SIZE, imageFileToSave.length());
    v.put("_data", absolutePath);
    ContentResolver cr = context.getContentResolver();
    Uri result = null;
    try {
         // If the insert fails, the error is logged and null is returned.
         result = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    } catch (Exception e) {
    	android.util.Log.e("Utils","Error al guardar la foto "+e.getMessage());
    }
    return result;
}
    
    /**
     * Mostrar mensaje de error generico en las conexiones.
     */
    public static void errorConex(final Context context){
        
        // Shows a fixed Spanish error message with one button that only closes the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        
        dialog.setMessage("Error al descargar los datos, compruebe que tiene acceso a internet");
        
        dialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
        
        dialog.show();
    }
    
    public static void showAlertDialog(final Context context){
    	// Passing null makes the overload below use its default message.
    	showAlertDialog(context,null);
    }
    
    /**
     * Mostrar mensaje de error generico en las conexiones.
     */
    public static void showAlertDialog(final Context context, String mensaje){
        // A null or empty message is replaced with the default connection error text.
        if(mensaje == null || mensaje.equalsIgnoreCase(""))
        	mensaje="Error al descargar los datos, compruebe que tiene acceso a internet";

        
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        
        dialog.setMessage(mensaje);
        
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        
        dialog.show();
    }
   
    

    /**
     * Método para evaluar una url y obtener el json que devuelve en caso de que no se pida json y la url lo devuelva
     */
    public static String testJsonUrl(String url){
    	String urlModificada = url;
    	URL urlEvaluada =  null;
     
	
	try {
     
        urlEvaluada =  new URL(url);
    
    } catch (MalformedURLException e) {
        e.printStackTrace();
        return "";
    }
	
    // getFile gives the path together with its query, so the checks below can see the '?'.
    String file = urlEvaluada.getFile();
    
    // Used only when there is no query: everything after the last dot is replaced with "json".
    if(file != null && file.contains(Constants.PUNTO) &&  !file.contains(Constants.INTERROGACION)){
    	int indicePunto = file.lastIndexOf(Constants.PUNTO);
    	String subFile = file.substring(0, indicePunto+1);
    	subFile+=Constants.JSON;
    	urlModificada = urlEvaluada.toString().replace(file, subFile);
    	
    }else if(file != null && file.contains(Constants.PUNTO)  && file.contains(Constants.INTERROGACION) && file.indexOf(Constants.PUNTO) < file.indexOf(Constants.INTERROGACION)){
    	// The last dot before the query is used. The query is kept from the
    	// last '?', e.g. "/a/b.xml?x=1" becomes "/a/b.json?x=1".
    	int indicePunto = file.lastIndexOf(Constants.PUNTO, file.indexOf(Constants.INTERROGACION));
    	String subFile = file.substring(0, indicePunto+1);
    	subFile+=Constants.JSON;
    	String subFileCode = file.substring(file.lastIndexOf(Constants.INTERROGACION), file.length());
    	subFile = subFile + subFileCode;
    	urlModificada = urlEvaluada.toString().replace(file, subFile);
    	
    }else if(file != null && file.contains(Constants.INTERROGACION)){
    	String subFile = file.substring(0, file.lastIndexOf(Constants.INTERROGACION));
    	String subFileCode = file.substring(file.lastIndexOf(Constants.INTERROGACION), file.length());
    	
    	int indexOfBar = subFile.lastIndexOf("/");
		int indexFile = subFile.length() - 1;
    	    	
		// A trailing slash before the query is removed first, so ".json" attaches to the last path
		// segment.
		if(indexOfBar == indexFile){
			subFile = subFile.substring(0, subFile.length()-1);
		}	
		
    	subFile = subFile + ".json" + subFileCode;
    	
    	urlModificada = urlEvaluada.toString().replace(file, subFile);
    } else if(file != null && !file.equalsIgnoreCase("")){
    	// A path with neither a dot nor a query gets ".json" added to the end of the whole URL.
    	urlModificada = urlEvaluada.toString()+".json";
    }
		
	
    return urlModificada;
    }
    
    
}
