/*
 * Background service that keeps an XMPP connection alive and turns incoming chat messages into app
 * actions. onCreate builds the connection from the host, service name and resource stored in the
 * "imenu" preferences. It adds a connection listener that logs in once connected and a chat
 * listener that passes each message body to onMessage. onStartCommand starts a thread that pings
 * the server every 15 seconds and reconnects on failure, and a failed ping reported by PingManager
 * also reconnects. onMessage parses the body as JSON and, depending on alertType, starts
 * PrintService for an order, fetches global messages or updates the config.
 */
package com.telmelor.aafesrestowner;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.plugin.gcm.PushPlugin;

import java.io.IOException;
import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service {
	/**
	 * Created in createConfig and shared by the listeners, the ping thread and IMConnect, so
	 * createConfig has to run before any of the other setup calls.
	 */
	AbstractXMPPConnection connection;
    /**
     * Ping loop thread; once it is set, onStartCommand does not start another one.
     */
    Thread conT;
    String deviceId, username, password;
    XMPPTCPConnectionConfiguration.Builder configBuilder;
    PingManager pm;
        
    public void createConfig(){
    	 
        // Missing preferences become empty strings in the configuration.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE);
   		 String IMResource = prefs.getString("IMResource", "");
   		 String IMServiceName = prefs.getString("IMServiceName", "");
   		 String IMHost = prefs.getString("IMHost","");
   		 
    	// Turns on Smack debug output for every connection in the process.
    	SmackConfiguration.DEBUG=true;
    	configBuilder = XMPPTCPConnectionConfiguration.builder();
    	configBuilder.setResource(IMResource);
        configBuilder.setServiceName(IMServiceName);
        // A connection attempt gives up after 10 seconds (10000 ms).
        configBuilder.setConnectTimeout(10000);
        configBuilder.setHost(IMHost);
	    
    	   // TLS is required, and the server host name is checked with the platform's default
    	   // verifier.
    	   configBuilder.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()); 
    		 configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    	
    	connection=new XMPPTCPConnection(configBuilder.build());
    	
    	// PingManager is per connection; its ping-failed callback logs the state and reconnects
    	// through IMConnect.
    	pm = PingManager.getInstanceFor(connection);
    	   pm.registerPingFailedListener(new PingFailedListener(){
    		   public void pingFailed() {
   			  OrderUtil.logToServer("ping failed"+connection.isConnected(),getApplicationContext());
   			  IMConnect();
   		   }
    	       });
    	   OrderUtil.logToServer("CreateConfig-connection created"+connection.isConnected(),getApplicationContext());
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		// Only used as a started service; binding throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	
	@Override
	public void onCreate() {
		OrderUtil.logToServer("On-create",getApplicationContext());
		super.onCreate();
		
		createConfig();
		// The listeners are attached here, before the ping thread in onStartCommand makes the
		// first connect, so the first connection already triggers login and chat handling.
		startConListen();
		startChat();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		OrderUtil.logToServer("On-startCommand",getApplicationContext());
			// Only the first call starts the ping loop thread; later ones leave it running.
			if (conT == null)
				startReconnect();
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// builds a fresh connection.
		return Service.START_STICKY;
	}
	
	private void startChat() {
		OrderUtil.logToServer("startChat",getApplicationContext());
	        // Every chat, whether opened locally or by the server, gets a listener that passes
	        // message bodies to onMessage.
	        ChatManager chatManager = ChatManager.getInstanceFor(connection);
	        chatManager.addChatListener(new ChatManagerListener() {
 @Override
 public void chatCreated(Chat chat, boolean createdLocally) {
chat.addMessageListener(new ChatMessageListener(){
  public void processMessage(Chat chat, Message message) {
Log.i("tapmessage",message.getBody());
onMessage(message.getBody());
}
});
 }    });
	    }
	

	private void startConListen() {
		OrderUtil.logToServer("startConListen",getApplicationContext());
		connection.addConnectionListener(new ConnectionListener(){
		    public void connected(XMPPConnection conn) {
		    	Log.i("ImConnection","connected");
		    	OrderUtil.logToServer("connected",getApplicationContext());
		        // Logs in only when the session is not yet authenticated, so a reconnect that is
		        // already authenticated skips login.
		        if(!connection.isAuthenticated())
		        	IMLogin();
		    }
		    public void authenticated(XMPPConnection connection,boolean resumed) {
		    	OrderUtil.logToServer("authenticated",getApplicationContext());
		    	Log.i("ImConnection","auth");
		    
		    	
		    }
		    public void connectionClosed() {
		    	OrderUtil.logToServer("connectionClosed",getApplicationContext());
		    	Log.i("ImConnection","closed");
		    	
		    }
		    public void connectionClosedOnError(Exception e) {
		    	OrderUtil.logToServer("connectionClosedOnError",getApplicationContext());
		    	Log.i("ImConnection","closedonerror");
		    }
		    public void reconnectingIn(int seconds) {
		    	Log.i("ImConnection","reconnecting");
		    }
		    public void reconnectionFailed(Exception e) {
		    	Log.i("ImConnection","reconnectfailed");
		    	
		    }
		    @Override
			public void reconnectionSuccessful() {
		      	Log.i("ImConnection","reconnectSuccess");		
			}

		});
	}
	
	private void startReconnect() {
		OrderUtil.logToServer("startReconnect",getApplicationContext());
		conT = new Thread(new Runnable() {
		  public void run() {
		    OrderUtil.logToServer("startReconnect-thread isconnected="+connection.isConnected()+"islogin="+connection.isAuthenticated(),getApplicationContext());	
		    // Runs until the process ends. Passing true lets a failed ping notify the ping-failed
		    // listener, and any exception here, including not being connected yet, triggers a full
		    // disconnect and reconnect; after each round the thread sleeps 15 s (15000 ms).
		    while (true) {
		      try {
		        pm.pingMyServer(true);
		      } catch(SmackException.NotConnectedException e){
		    	  OrderUtil.logToServer("startReconnect-thread error1"+OrderUtil.exceptionToString(e),getApplicationContext());
		    	  IMConnect();
		      }catch (Exception e) {
		    	  OrderUtil.logToServer("startReconnect-thread error2"+OrderUtil.exceptionToString(e),getApplicationContext());
		        e.printStackTrace();
		        IMConnect();
		      }
		      try {
		        Thread.sleep(15000);
		      } catch (Exception e) {
		      }
		    }
		  }
		});
		conT.start();
	}

	/**
	 * Always disconnects first so that connect starts from a closed state. Failures in either step
	 * are only logged, and login follows from the connected callback.
	 */
	private void IMConnect(){
		try{
		connection.disconnect();
		}catch(Exception e){
			OrderUtil.logToServer("IMconnect-disconnect"+OrderUtil.exceptionToString(e),getApplicationContext());
		}
		 try {
			 connection.connect();
			}  catch (Exception e) {
				OrderUtil.logToServer("IMconnect-connect"+OrderUtil.exceptionToString(e),getApplicationContext());
			}
		
	}
	
	 private void IMLogin()
	    {
		    SharedPreferences prefs = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE);
	   		 username = prefs.getString("IMusername", ""); 
	   		 password = prefs.getString("IMpassword",""); 
	        try {
	        	// Skips login when either credential is empty; the connection then stays
	        	// unauthenticated until a later connect finds stored credentials.
	        	if(!username.equals("")&&!password.equals(""))
	            connection.login(username, password);
	        } catch (XMPPException e) {
	            e.printStackTrace();
	            OrderUtil.logToServer("IMLogin error1"+OrderUtil.exceptionToString(e),getApplicationContext());
	        } catch (SmackException e) {
	            e.printStackTrace();
	            OrderUtil.logToServer("IMLogin error2"+OrderUtil.exceptionToString(e),getApplicationContext());
	        } catch (IOException e) {
	            e.printStackTrace();
	            OrderUtil.logToServer("IMLogin error3"+OrderUtil.exceptionToString(e),getApplicationContext());
	        }catch (Exception e) {
	            e.printStackTrace();
	            OrderUtil.logToServer("IMLogin error4"+OrderUtil.exceptionToString(e),getApplicationContext());
	        }
	    }
	
	protected void onMessage(String msgbody) {
		try {
			
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE);
		 	 // isRegister defaults to null, so the screen is woken only when it is stored as "1".
		 	 String isregister = prefs.getString("isRegister", null); 
			JSONObject msgJson = new JSONObject(msgbody);
			if (msgJson != null && "1".equals(isregister)) {
				try {
					KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
					KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("keyguard");
					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// Wakes the screen for a minute and dismisses the keyguard so the alert is
					// visible on a locked device.
					PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
					// The timeout releases the wake lock after at most 60 seconds (60000 ms).
					wakeLock.acquire(60000);
					keyguardLock.disableKeyguard();
				} catch (Exception e) {
					e.printStackTrace();
					OrderUtil.logToServer("onwake error1 "+OrderUtil.exceptionToString(e),getApplicationContext());
				}
				// Marks the message as foreground in the JSON passed on to PrintService.
				msgJson.put("foreground", true);
			}
			// Each alertType check reads the key again, and types 1, 2 and 3 each trigger one
			// action. If the key is missing, a JSONException is thrown, which is caught and logged
			// below; other values do nothing.
			if (msgJson.getString("alertType").equals("1")) {
				// Print request: PrintService gets the order number, the source "NOTI" and the
				// full JSON, after the order list has been refreshed.
				final Intent i = new Intent(this, PrintService.class);
				i.putExtra("orderNumber", msgJson.getString("orderNumber"));
				i.putExtra("source", "NOTI");
				i.putExtra("msgJson",msgJson.toString());

				PushPlugin.fetchOrderList(getApplicationContext());
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						startService(i);
					}
				});
				t.start();
			}
			if (msgJson.getString("alertType").equals("2")) {
				PushPlugin.receiveGlobalMsg(getApplicationContext());
			}
			if (msgJson.getString("alertType").equals("3")) {
				PushPlugin.updateConfig(getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			OrderUtil.logToServer("onMessage error1"+OrderUtil.exceptionToString(e),getApplicationContext());
		}catch (Exception e) {
			e.printStackTrace();
			OrderUtil.logToServer("onMessage error2"+OrderUtil.exceptionToString(e),getApplicationContext());
		}
	}
	
	

}
