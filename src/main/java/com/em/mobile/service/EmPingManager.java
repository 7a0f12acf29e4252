/*
 * Keeps the chat connection alive in response to connectivity changes, boot, the user unlocking
 * the device and a "net-keepalive" broadcast. While the user is logged in, it sends a ping or a
 * test ping on a shared single daemon thread. When no network is available, it closes the
 * connection, and when the network is back while the user is offline, it starts a background
 * service to log in again. The user's no-connect setting and the NONELOGIN state end the handling
 * early. EmLoginResultImpl maps relogin result codes to an online state and installs
 * EmNetStatusResultImpl, which marks the user offline when a login conflict occurs or the
 * connection closes.
 */
package com.em.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.util.Log;

import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.aidl.EmLoginResultInterface;
import com.em.mobile.service.aidl.EmNetStatusInterface;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EmPingManager extends BroadcastReceiver {

  /**
   * Static, so the database adapter is fetched once when the class loads.
   */
  public static EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
  /**
   * Type name of the active network recorded at the last ping or login decision, or null when no
   * network was available.
   */
  public static String activeNet;
  private final String TAG = this.getClass().getSimpleName();
  /**
   * Overwritten on every broadcast; LoginThread reads it when it runs.
   */
  static Context context;
  /**
   * Created on first need and then reused, so pings and test pings run one at a time, in the order
   * they were submitted, on a daemon thread.
   */
  static ExecutorService pingExecutor;

  public boolean isWifiConnect(Context ctx) {
    ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return info.isConnected();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    EmPingManager.context = context;
    String action = intent.getAction();

    if (action == null) {
      return;
    }
    Log.e(TAG, "PingManager receive action : " + action);

    // Any action other than these four returns before the login state is read.
    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals("net-keepalive") || action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_USER_PRESENT)) {

    } else {
      return;
    }
    int state = EmNetManager.getNetManagerInstance().getOnlineState().ordinal();
    Log.e(TAG, "current login state " + state);
    IndividualSetting s = IndividualSetting.getInstance(context);
    String name = db.getUserSettings("name", "");
    if (name != null) {
      if (name.length() > 0) {
        if (s.getNoConnect(name.replace('@', '#') + "@chat.example")) {
          Log.d(TAG, "LOGIN OUT");
          return;
        }
      }
    }
    // A NONELOGIN state ends handling here, before any ping or relogin.
    if (state == IndividualSetting.IndividualState.NONELOGIN.ordinal()) {
      Log.d(TAG, "NONELOGIN");
      return;
    }
    // A missing or disconnected connection overrides the state with OFFLINE for the decisions
    // below, without changing the manager's own state.
    if (EmNetManager.getNetManagerInstance().getConnection() == null || !EmNetManager.getNetManagerInstance().getConnection().isConnected()) {
      Log.e(TAG, "connection disconnected");
      state = IndividualSetting.IndividualState.OFFLINE.ordinal();
    }

    if (action.equals("net-keepalive")) {
      if (pingExecutor == null) {
        pingExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
          @Override
          public Thread newThread(final Runnable r) {
            Thread th = new Thread(r);
            th.setDaemon(true);
            return th;
          }
        });
      }

      Log.d(TAG, "prepare to send ping");

      if (state == IndividualSetting.IndividualState.OFFLINE.ordinal() || state == IndividualSetting.IndividualState.NONELOGIN.ordinal()) {
        // no ping while offline; fall through to the reconnect handling below
        Log.d(TAG, "it's failed to send ping due to state");
      } else {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // The active network type is recorded before the ping is queued.
        activeNet = networkInfo != null ? networkInfo.getTypeName() : null;
        pingExecutor.submit(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "it's true to send ping");
            EmNetManager.getNetManagerInstance().sendPing();
          }
        });

        // A keepalive while online ends after queueing the ping and skips the network handling
        // below.
        return;
      }
    }

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // With a usable network, an online user gets a test ping and an offline user gets a relogin.
    if (networkInfo != null && networkInfo.isAvailable()) {
      if (state != IndividualSetting.IndividualState.OFFLINE.ordinal() && state != IndividualSetting.IndividualState.NONELOGIN.ordinal()) {
        if (pingExecutor == null) {
          pingExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
              Thread th = new Thread(r);
              th.setDaemon(true);
              return th;
            }
          });
        }

        activeNet = networkInfo.getTypeName();
        pingExecutor.submit(new Runnable() {
          @Override
          public void run() {
            Log.e(TAG, "it's true to send testping");
            EmNetManager.getNetManagerInstance().sendTestPing();
          }
        });
        return;
      }
      activeNet = networkInfo.getTypeName();
      Log.e(TAG, String.format("name:%s,state:%d", networkInfo.getTypeName(), state));

      if (state == IndividualSetting.IndividualState.OFFLINE.ordinal() || state == IndividualSetting.IndividualState.NONELOGIN.ordinal()) {
        // No relogin starts while the manager's conflict flag is set.
        if (!EmNetManager.getNetManagerInstance().conflict) {
          Log.e(TAG, "begin to relogin");
          // A default result handler is installed when none exists, so the relogin outcome is
          // still applied to the online state.
          if (EmNetManager.getNetManagerInstance().getLoginInterface() == null) {
            Log.e(TAG, "EmNetManager.getNetManagerInstance().getLoginInterface() == null");
            EmNetManager.getNetManagerInstance().setLoginInterface(new EmLoginResultImpl());
          }
          // The login is started off the broadcast thread; this thread only starts the background
          // service.
          new Thread(new LoginThread()).start();
        }
      }

    } else {
      activeNet = null;

      // With no usable network, a connection that is still treated as online is force-closed, and
      // an offline one is left as it is.
      if (state != IndividualSetting.IndividualState.OFFLINE.ordinal() && state != IndividualSetting.IndividualState.NONELOGIN.ordinal()) {
        if (EmNetManager.getNetManagerInstance().getConnection() != null) {
          EmNetManager.getNetManagerInstance().getConnection().forceCloseConnection();
        }
      }
    }
  }

  /**
   * Starts EmMobileBackGroundService with the static context stored by the most recent onReceive.
   */
  class LoginThread implements Runnable {

    @Override
    public void run() {

      Log.e(TAG, "LoginThread running.....");
      if (EmNetManager.getNetManagerInstance() != null) {
        Intent intent = new Intent(context, EmMobileBackGroundService.class);
        context.startService(intent);
      }

    }

  }

  public static class EmLoginResultImpl extends EmLoginResultInterface.Stub {

    @Override
    public void HandleLogin(int result, String info) throws RemoteException {
      // Clears the logining flag and installs a fresh status handler before acting on the result
      // code.
      Log.d("EmLoginResultImpl", String.format("relogin ret:%d", result));
      EmNetManager.getNetManagerInstance().logining = false;
      String userJid = EmNetManager.getNetManagerInstance().getUserJid();
      EmNetStatusResultImpl impl = new EmNetStatusResultImpl();
      EmNetManager.getNetManagerInstance().setNetStatusInterface(impl);
      // Codes 0 and 1 count as success: a saved OFFLINE state becomes ONLINE and is saved back, a
      // saved ONLINE stays ONLINE, and any other saved state, including none, becomes HIDE;
      // presence is sent afterwards. Codes -1 and -3 set OFFLINE, -2 logs off and destroys the
      // connection, and any other code changes nothing.
      if (result == 0 || result == 1) {

        EmServiceSetting s = EmServiceSetting.getInstance();
        EmServiceSetting.IndividualState pstate = s.getState(userJid);
        if (pstate != null && pstate == EmServiceSetting.IndividualState.OFFLINE) {
          EmNetManager.getNetManagerInstance().setOnlineState(IndividualSetting.IndividualState.ONLINE);
          // The JID is read again after the state change and used to save ONLINE for this user.
          userJid = EmNetManager.getNetManagerInstance().getUserJid();
          IndividualSetting.getInstance().setState(IndividualSetting.IndividualState.ONLINE, userJid);
        } else {
          if (pstate == EmServiceSetting.IndividualState.ONLINE) {
            EmNetManager.getNetManagerInstance().setOnlineState(IndividualSetting.IndividualState.ONLINE);
          } else {
            EmNetManager.getNetManagerInstance().setOnlineState(IndividualSetting.IndividualState.HIDE);
          }
        }
        EmNetManager.getNetManagerInstance().sendUserPresence();

      } else if (result == -1) {
        EmNetManager.getNetManagerInstance().setOnlineState(IndividualSetting.IndividualState.OFFLINE);
      } else if (result == -2) {
        EmNetManager.getNetManagerInstance().LogOffAndDestroyConn(true);
      } else if (result == -3) {
        EmNetManager.getNetManagerInstance().setOnlineState(IndividualSetting.IndividualState.OFFLINE);
      }
    }

    @Override
    public void SaslFailed() throws RemoteException {

    }

  }

  /**
   * Both callbacks set the manager's state to OFFLINE, so the next handled broadcast treats the
   * user as offline and starts a relogin if a network is available and no conflict is flagged.
   */
  static class EmNetStatusResultImpl extends EmNetStatusInterface.Stub {
    @Override
    public void HandleLoginConflict() {
      Log.w("EmPingManager", "HandleLoginConflict");
      EmNetManager.getNetManagerInstance().setOnlineState(IndividualSetting.IndividualState.OFFLINE);
    }

    @Override
    public void HandleConnectionClosed() {
      EmNetManager.getNetManagerInstance().setOnlineState(IndividualSetting.IndividualState.OFFLINE);

    }
  }

}
