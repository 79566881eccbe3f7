/*
 * A bound service that, when a client binds, shows a download notification and puts itself in the
 * foreground. It then returns a local Binder through which the client gets this service object
 * directly. These steps are the service's only behavior, because it overrides only onBind.
 */
package in.solrato.ImageSearch;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class MyService extends Service {

    // ServiceのBinder
	private final IBinder mBinder = new MyServiceBinder();
    // NotificationManager
	private NotificationManager mNM;
    // クライアント用のBinder
    public class MyServiceBinder extends Binder {
    	// Serviceを取得
        public MyService getService() {
            // Returns the enclosing service instance. A direct reference like this works only for
            // clients in the same process.
            return MyService.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
        // ステータス バーに表示するアイコン、メッセージを設定
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.downloading));
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // notify and startForeground use the same id, so the foreground call updates the one
        // notification instead of adding a second one.
        mNM.notify(R.string.app_name, builder.build());
        startForeground(R.string.app_name, builder.build());
		return mBinder;
	}
}
