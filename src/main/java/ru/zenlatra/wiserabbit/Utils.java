/*
 * Shared helpers for the app: loading bundled fonts from assets, scheduling and cancelling alarm
 * broadcasts built from the config's notification list, posting game statistics and download
 * confirmations over HTTP on background tasks, and formatting hours and minutes as HH:MM.
 * startNotificationTimers returns the PendingIntents it built, and that list is what
 * cancelNotifications expects back. The two send methods only start an AsyncTask, so they return
 * before any request is made.
 */
package ru.zenlatra.wiserabbit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.joda.time.format.DateTimeFormat;

import ru.zenlatra.wiserabbit.reciever.AlarmReceiver;

public class Utils {
	
	public static Typeface getTypeface(Context ctx, Font id)
  {
    // Stays empty only if the switch matches no constant; every value listed in the Font enum has
    // a case.
    String typefacePath = "";

    switch(id) {
      case MINION_PRO:
        typefacePath = "fonts/MinionPro_Regular.otf";
        break;
      case ARIAL_NARROW:
        typefacePath = "fonts/Arial_Narrow.ttf";
        break;
      case LITHOS_PRO:
    	typefacePath = "fonts/LithosPro_Regular.otf";
    	break;
      case PROTO_SANS:
        typefacePath = "fonts/proto_sans_56.otf";
      break;
    }

    return Typeface.createFromAsset(ctx.getAssets(), typefacePath);
  }

  public enum Font {
    MINION_PRO, ARIAL_NARROW, LITHOS_PRO, PROTO_SANS
  }
       
  /** создание нотификаций 
   * @return список созданых интентов для оповещений
   */
 public static List<PendingIntent> startNotificationTimers(Context context, Config config)
 {
	//создание интентов и записи в список
	List<PendingIntent> list = new ArrayList<PendingIntent>(5); 
	
	AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
	Time endDateTime = config.getEndDateTime();
	long aHour = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
	int actionIndex = 0;
	//перебор оповещений в пользовательских настройках
	for (String timeMessageStr:config.getNotificationsWithTimes())
	{		
		// Entries are expected as "hours|message"; the limit of 2 keeps any further '|' inside the
		// message, so "1.5|Go|now" gives hours "1.5" and message "Go|now". An entry without '|'
		// has no second element.
		String[] timeMessage = timeMessageStr.split("\\|", 2);
		
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Each alarm gets its own action suffix (_1, _2, ...); since all share one request code,
		// the distinct action is what keeps Android from reusing one PendingIntent for every
		// entry.
		intent.setAction("ru.zenlatra.wiserabbit.wise_rabbit_timer_"+(++actionIndex));
		intent.putExtra("MESSAGE", timeMessage[1]);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 234324243, intent, 0);
		// The intent joins the returned list before its hours are parsed, so entries with bad
		// hours or past times are still in the list later handed to cancelNotifications.
		list.add(pendingIntent);
		
		float hoursBeforeEnd = 0;
		try
		{
			hoursBeforeEnd = Float.valueOf(timeMessage[0]);
		} catch (NumberFormatException e)
		{
			continue;
		}
		// The alarm fires the given number of hours before the end time; with the end at 18:00 and
		// "1.5", 1.5 × 3,600,000 ms = 5,400,000 ms earlier gives 16:30. toMillis(true) ignores the
		// daylight-saving flag of the Time.
		Date date = new Date(endDateTime.toMillis(true)-(long)(aHour*hoursBeforeEnd));
		
		//если время оповещения прошло, пропускаем
		if (date.before(new Date()))
		{
			continue;
		}
		
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
		manager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
	}
	
	return list;
 }
 
 /** убираем все оповещения из списка */
 public static void cancelNotifications(Context context, List<PendingIntent> pending)
 {
	AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
	
	for(PendingIntent aPending:pending)
	{
		manager.cancel(aPending);
	}
 }
 
 /** запуск отправки данных об игре */
 public static void sendGameInfo(Context context, Config config)
 {
	 new FeedbackAsyncTask(context).execute(config);	 
 }
 
 /** отправляет запрос на подтверждение загрузки игры*/
 public static void sendDownloadConfirmation(String downloadCode)
 {
	 new DownloadConfirmationTask().execute(downloadCode);
 }
  
 /**таск для отправки данных об игре*/
 private static class FeedbackAsyncTask extends AsyncTask<Config, Void, Boolean>
 {
	 private final Context _context;
	 
	 public FeedbackAsyncTask(Context context)
	 {
		_context = context; 
	 }
	 
	 @Override
	 protected Boolean doInBackground(Config... params)
	 {
		 // Only the first Config passed to execute is read.
		 Config config = params[0];
		 HttpClient httpclient = new DefaultHttpClient();
	     HttpPost httppost = new HttpPost("http://game-server.example/test/server/ajax.php?set_statistic");
	     List<NameValuePair> data = new ArrayList<NameValuePair>(8);
	     		
		 data.add(new BasicNameValuePair("code_value", config.getDownloadCode()));
		 // Joda formats the start time in the default time zone as year-month-day
		 // hours:minutes:seconds.
		 data.add(new BasicNameValuePair("start_time", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(config.getStartDateTime().toMillis(true))));
		 data.add(new BasicNameValuePair("code_time_of_game", config.getCompleteTime()+":00"));
		 data.add(new BasicNameValuePair("code_marks", String.valueOf(config.getRating())));
		 data.add(new BasicNameValuePair("code_player_email", config.getUserEmail()));
		 data.add(new BasicNameValuePair("code_player_nickname", config.getUserLogin()));
		 // Points sent are the score minus the banned score.
		 data.add(new BasicNameValuePair("code_points", String.valueOf(config.getScore()-config.getScoreBunned())));
		 data.add(new BasicNameValuePair("game_reviews", config.getCallback()));
		 
	    try {
	        // Add your data
	        
	        httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        
	        // The response body is only logged; success means the request completed without an I/O
	        // error, whatever the server answered.
	        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
	        
	        Log.d("POST DOWNLOAD GAMEINFO",  responseString);
	        
	    } catch (ClientProtocolException e) {
	    	Log.d("POST DOWNLOAD GAMEINFO",  "Ошибочка");
	    	return false;
	    } catch (IOException e) {
	    	Log.d("POST DOWNLOAD GAMEINFO",  "Запрос не отправлен");
	    	return false;
	    }
	    return true;
	    
	 }
	 
	 @Override
	 protected void onPostExecute(Boolean result)
	 {
		// Runs on the UI thread, which is why the Toast is shown here rather than in
		// doInBackground.
		Toast.makeText(_context, result?_context.getString(R.string.feetback_is_sended):_context.getString(R.string.feetback_is_not_sended), Toast.LENGTH_LONG).show();
	 }
 }
 
 /** таск для отправки линка для подтверждения загрузки игры*/
 private static class DownloadConfirmationTask extends AsyncTask<String, Void, Boolean>
 {

	@Override
	protected Boolean doInBackground(String... params) 
	{
		String downloadCode = params[0];
		 HttpClient httpclient = new DefaultHttpClient();
	     HttpPost httppost = new HttpPost("http://game-server.example/test/server/ajax.php");
	     List<NameValuePair> data = new ArrayList<NameValuePair>(2);
	     		
		 data.add(new BasicNameValuePair("download_status", String.valueOf(200)));
		 data.add(new BasicNameValuePair("code", downloadCode));
		 
	    try {
	        // Add your data
	        httppost.setEntity(new UrlEncodedFormEntity(data));

	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        
	        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
	        
	        Log.d("DOWNLOAD CONFIRMATION",  responseString);
	        
	    } catch (ClientProtocolException e) {
	    	Log.d("DOWNLOAD CONFIRMATION",  "Ошибочка");
	    	return false;
	    } catch (IOException e) {
	    	Log.d("DOWNLOAD CONFIRMATION",  "Запрос не отправлен");
	    	return false;
	    }
	    return true;
	}
	
	@Override
	protected void onPostExecute(Boolean aBoolean) 
	{	
		super.onPostExecute(aBoolean);
	}
 }
 
 /**
  * Преобразование часов и минут в String виде ЧЧ:ММ<br />
  * Отрицательные значения заменяются на 0
  */
 public static String hoursMinutesToTime(long hours,long minutes)
 {
     // Negative inputs are clamped to zero before formatting, so (-1, 7) gives "00:07".
     if(minutes<0) minutes=0;
     if(hours<0) hours=0;
     return toTwoDigits(hours)+":"+toTwoDigits(minutes);
 }
 
 /**
  * добавляет 0 перед цифрами, если число однозначное
  */
 private static String toTwoDigits(long x)
 {
    // Casts to int and pads only values below 10, so 5 gives "05" while 120 stays "120".
    int s=(int)x;return (s<10)?"0"+s:s+"";
 }
}
