/*
 * Passes a package broadcast on to onPackageEvent only when its data string equals exactly
 * "package:" plus the name given to the constructor.
 */
package sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * 指定したパッケージの変更通知だけを受け取るレシーバ。
 * IntentFilterのData filterのスキームには"package"を設定する必要がある。
 */
abstract public class PackageChangeReceiver extends BroadcastReceiver {

    private final String packageUri;

    public PackageChangeReceiver(String packageName) {
        this.packageUri = "package:" + packageName;
    }

    abstract public void onPackageEvent(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        String dataString = intent.getDataString();

        // Calling equals on the stored string means an intent without data simply never matches.
        if (packageUri.equals(dataString)) {
            onPackageEvent(context, intent);
        }
    }

}
