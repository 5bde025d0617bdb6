/*
 * Chooses and builds the SSO delegate from an ordered list of AccountInfo, earlier entries taking
 * priority. createDelegates turns each entry into a delegate info by type. createSsoDelegate walks
 * them in order and builds the first available one after checking that all its permissions are
 * granted. getRequiredPermissions computes which permissions to request, and clearLocalData
 * removes stored sessions and cookies.
 */
package sso;

import android.content.Context;

import auth.common.DefaultPermissions;
import api.SsoClient;
import auth.ui.AccountInfo;
import auth.ui.AccountType;
import auth.ui.AuthenticatorException2;
import auth.ui.InsufficientCapabilityException;
import auth.ui.NoDelegateException;
import auth.ui.PermissionException;

import core.ActivityResolver;
import web.WebCookieManager;

import jalvenix.WebBrowserDelegate;
import account.webview.InAppWebViewDelegate;
import app.sso2.SsoServiceAuthenticator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SsoManager {
	
	private static List<SsoDelegateInfo> createDelegates(Context context, List<AccountInfo> acountInfoList) {
		
		ActivityResolver activityResolver = new ActivityResolver(context);
		// Types other than the three handled are dropped, so positions in the result can differ
		// from positions in the input list.
		List<SsoDelegateInfo>  list = new ArrayList<SsoDelegateInfo>(acountInfoList.size());
	
		for (AccountInfo accountInfo : acountInfoList) {
			switch (accountInfo.getType()) {
				case SSO_SERVICE:
					list.add(new SsoServiceAuthenticator(context, accountInfo));
					break;
				case WEB_BROWSER:
					
					list.add(new WebBrowserDelegate(context, accountInfo, activityResolver));
					break;
				case INAPP_WEBVIEW:
					list.add(new InAppWebViewDelegate(context, accountInfo, activityResolver));
					break;
				default:
					break;
			}
		}

		return list;
	}

	/** Clears what the sign-in keeps on the device: each SSO type's stored session and the sign-in cookies. */
	public static void clearLocalData(Context context) {
		for (AccountType type : AccountType.values()) {
			new SsoClient(context, type).clear();
		}
		new WebCookieManager(context).clearCookies();
	}

	public static Set<String> getRequiredPermissions(Context context, List<AccountInfo> acountInfoList, boolean isDebugBuild) {
		
        Set<String> permissions = new HashSet<String>();
        addDefaultPermissions(context, permissions);

        List<SsoDelegateInfo> delegates = createDelegates(context, acountInfoList);

        if (isDebugBuild) {
			// Fail over 無しで全デリゲートの権限を取得

			for (SsoDelegateInfo delegate : delegates) {
				addDelegatePermissions(context, permissions, delegate);
			}
		}
		else {
			// Outside debug builds only the first delegate that is available, or that throws
			// InsufficientCapabilityException, adds its permissions; if none qualifies only the
			// defaults are returned.
			for (SsoDelegateInfo delegate : delegates) {
                try {
                    if (delegate.isAvailable(context)) {
						// 使用中のデリゲートの権限のみ追加して終了
						addDelegatePermissions(context, permissions, delegate);
						break;
					}
				}
                catch (AuthenticatorException2 e) {
                    // 次のデリゲートを確認する
                }
                catch (InsufficientCapabilityException e) {
                    // A capability shortfall still adds this delegate's permissions and ends the
                    // search, unlike AuthenticatorException2, which moves on to the next one.
                    addDelegatePermissions(context, permissions, delegate);
					break;
				}
			}
        }

		return permissions;
	}

	/**
	 * Adds to and returns the same set; callers use the set they passed in.
	 */
	private static Set<String> addDefaultPermissions(Context context, Set<String> permissions) {
		final List<String> defaultPermissions = DefaultPermissions.getPermissions(context);

        permissions.addAll(defaultPermissions);
        return permissions;
	}

	private static Set<String> addDelegatePermissions(Context context, Set<String> permissions,
			SsoDelegateInfo delegate) {

		if (null != delegate) {
			String[] delegatePermissions = delegate.getRequiredPermissions(context);

			if (null != delegatePermissions) {
				permissions.addAll(Arrays.asList(delegatePermissions));
			}
		}

        return permissions;
	}
	
	/**
	 * 指定されたパーミッションの状態をチェックし、不足しているパーミッションがあれば例外を送出する。<br/>
	 */
	private static void checkPermissions(Context context, Set<String> permissions) throws PermissionException {
		
		Set<String> denied = new HashSet<String>();
		
		for (String p : permissions) {
			int result = androidx.core.content.ContextCompat.checkSelfPermission(context, p);

			// 0 is PackageManager.PERMISSION_GRANTED; any other result counts as denied, and all
			// denied permissions are collected before throwing.
			if (result != 0) {
				denied.add(p);
			}
		}

		if (denied.size() > 0) {
			throw new PermissionException(denied);
		}
	}
	
	public SsoDelegate createSsoDelegate(Context context, SsoCallbackWrapper callback, List<AccountInfo> accountInfoList)
			throws InsufficientCapabilityException, PermissionException, NoDelegateException {
		
		// A null list fails at once; an empty one also ends in NoDelegateException after the loop.
		if (null == accountInfoList) {
			throw new NoDelegateException();
		}

        Set<String> permissions = new HashSet<String>();
        addDefaultPermissions(context, permissions);

        List<SsoDelegateInfo> delegates = createDelegates(context, accountInfoList);

        for (int i = 0; i < delegates.size(); i++) {
            SsoDelegateInfo delegate = delegates.get(i);

            try {
                // An InsufficientCapabilityException here is not caught and leaves the method,
                // while AuthenticatorException2 moves on to the next candidate.
                if (delegate.isAvailable(context)) {
                    Set<String> p = new HashSet<String>(permissions);
                    addDelegatePermissions(context, p, delegate);
                    // A missing permission on the first available delegate throws
                    // PermissionException instead of trying the next one.
                    checkPermissions(context, p);

                    // デリゲートの作成
                    SsoDelegate d = delegate.createDelegate(context, delegates, i, callback);
                    // The delegate was built with the filtered delegates list and its index in
                    // that list, not the caller's accountInfoList.
                    return d;
                }
            }
            catch (AuthenticatorException2 e) {
                // 次のデリゲートを確認する
            }
		}

		throw new NoDelegateException();
	}
}
