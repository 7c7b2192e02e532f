package melbetix.jxxhy.zhxy.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import melbetix.jxxhy.zhxy.socket.WsManager;
import melbetix.jxxhy.zhxy.util.Constant;

/**
 * Keeps the chat WebSocket alive. Started by SplashActivity once the user has agreed to the
 * privacy terms, and restarted by the system (START_STICKY).
 * HomeActivity opens the socket (WsManager.init()); this service only asks WsManager to reconnect
 * a socket that dropped, so it never opens a second one next to Home's.
 */
public class VFChatService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!"0".equals(Constant.Login_Uid)) {
            WsManager.getInstance().reconnect();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
