/*
 * Describes one SSO option: its AccountInfo and an optional DependentActivityMap. It decides
 * whether the option can be used, builds the SsoDelegate for it through the subclass's
 * newDelegate, and gives it a type name for logs. isAvailable is the test that SsoManager and
 * PackageMonitor both rely on.
 */
package sso;

import android.content.Context;

import app.util.Logger;

import auth.ui.AccountInfo;
import auth.ui.AccountType;
import auth.ui.AuthenticatorException2;
import auth.ui.InsufficientCapabilityException;

import java.util.List;

public abstract class SsoDelegateInfo {
    private static final String logTag = "e";
    
    private final AccountInfo info;
    private final DependentActivityMap activityMap;
    
    public SsoDelegateInfo(AccountInfo accountInfo, DependentActivityMap activityMap) {
        this.info = accountInfo;
        this.activityMap = activityMap;
    }

    public SsoDelegate createDelegate(Context context, List<SsoDelegateInfo> accountInfoList, int currentIndex, SsoCallbackWrapper callback) {
        // The full list and index are passed through so the new delegate can watch the entries
        // before it.
        SsoDelegate delegate = newDelegate(context, accountInfoList, currentIndex, callback);
        Logger.errorWithFormat(logTag, "SSO delegate created. type=%s", getTypeName());
        return delegate;
    }

    public boolean isAvailable(Context context) throws InsufficientCapabilityException, AuthenticatorException2 {
        boolean isAvailable;

        DependentActivityMap activityMap = getActivityMap();
        // A null map means no activity dependencies, which counts as satisfied.
        boolean hasActivityDependencies = (activityMap == null) ? true : activityMap.hasAllDependencies();

        // 依存Activityが揃っている場合のみデリゲートの存在判定を行う
        if (hasActivityDependencies) {
            // Exceptions from checkAvailability are not caught here; callers decide what they
            // mean.
            isAvailable = checkAvailability(context);
        }
        else {
            isAvailable = false;
        }

        if (isAvailable) {
            Logger.errorWithFormat(logTag, "Delegate is available. type=%s", getTypeName());
        }
        else {
            Logger.errorWithFormat(logTag, "Delegate is not available. type=%s", getTypeName());
        }

        return isAvailable;
    }

    public DependentActivityMap getActivityMap() {
        return activityMap;
    }
    
    protected String[] getPermissions(Context context) {
        // Null means no extra permissions; SsoManager skips a null array.
        return null;
    }
    
    public String[] getRequiredPermissions(Context context) {
        return getPermissions(context);
    }
    
    public AccountType getProviderType() {
        return info.getType();
    }

    abstract protected boolean checkAvailability(Context context) throws InsufficientCapabilityException, AuthenticatorException2;

    abstract public boolean hasSubType();

    public String getTypeName() {

        StringBuilder typeName = new StringBuilder();
        typeName.append(info.getType());

        // The subtype is appended after a '.' only when the subclass reports one, so an option
        // without subtype is named by its type alone.
        if (hasSubType()) {
            typeName.append('.');
            typeName.append(info.getSubType());
        }

        return typeName.toString();
    }

    abstract protected SsoDelegate newDelegate(Context context, List<SsoDelegateInfo> accountInfoList, int currentIndex, SsoCallbackWrapper callback);

    public AccountInfo getInfo() {
        return info;
    }
}
