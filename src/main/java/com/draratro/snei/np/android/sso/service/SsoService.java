/*
 * Bound service that exposes ISsoService to other apps. onCreate checks the manifest metadata,
 * then builds a delegate and a binder stub. invoke and cancel both pass their payload through
 * prepareRequest, which checks that the claimed package belongs to the calling UID and that its
 * signature hash is on the allow list from ConfigHolder. It then writes the uid, pid and signature
 * into the payload before handing it to the delegate.
 */
package com.draratro.snei.np.android.sso.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import app.result2.ResultFactory;
import app.sso3.SsoServiceDelegate;
import app.util.Logger;
import app.util.SignatureHelper;

import com.draratro.snei.np.android.sso.share.service.ISsoService;

import debug.DebugFlags;
import errors.AuthException;

import java.security.NoSuchAlgorithmException;

public class SsoService extends Service {

	private ISsoService.Stub stub = null;
	private SsoServiceDelegate service = null;
	
	/**
	 * Returns the caller's signature hash. A missing client package or an unlisted caller throws
	 * RuntimeException, which prepareRequest maps to a different code than the checked exceptions.
	 */
	private String verifyCaller(String callerPackage, String clientPackage) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
		if (TextUtils.isEmpty(clientPackage)) {
			// older client libraries do not send this value
			throw new RuntimeException("Unexpected call, it might be using an old version of client library.");
		}
		
		String signatures = SignatureHelper.getSignatureHash(getApplicationContext(), callerPackage);
		
		ServiceConfig cfg = ConfigHolder.getConfig();
		CallerAllowList allow = cfg.getAllowList();
		if (!allow.isAllowedCaller(callerPackage, signatures)) {
			throw new RuntimeException("Unknown caller package(" + clientPackage + "): " + callerPackage);
		}
		else {
			return signatures;
		}
	}	

 	/**
 	 * Metadata must hold protocol 2 and capability 7; a missing key reads as -1 and fails. Any
 	 * mismatch throws out of onCreate, so the service is not created.
 	 */
 	private static void validateManifest(Context context) {
 		Logger.errorWithFormat("SSOSVC", "MANIFEST_VALIDATION_ENABLED=%b", Boolean.TRUE);
 		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info == null) {  
				throw new RuntimeException("Illegal manifest detected. (AIN)");
			}
			else if (info.metaData == null) {
				throw new RuntimeException("Illegal manifest detected. (MDN)");
			}
 			else if (info.metaData.getInt("com.draratro.snei.np.android.sso.service.version.protocol", -1) != 2) {
 				throw new RuntimeException("Illegal manifest detected. (PV)");
 			}
 			else if (info.metaData.getInt("com.draratro.snei.np.android.sso.service.version.capability", -1) != 7) {
 				throw new RuntimeException("Illegal manifest detected. (CV)");
 			}
		} 
		catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Illegal manifest detected. (PNF)");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null until onCreate has built the stub.
		return (stub != null) ? stub.asBinder() : null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		validateManifest(this);

		final boolean debug = DebugFlags.isFeatureAvailable();
		service = new SsoServiceDelegate(getApplicationContext(), debug);
		stub = new ISsoService.Stub() {
			private Bundle prepareRequest(Bundle payload) throws AuthException {
				if (payload == null) {
					throw new AuthException(-2146369530);
				}

				// Makes the Bundle unparcel its contents with this class's loader.
				payload.setClassLoader(getClass().getClassLoader());
				String callerPackageFromClient = payload.getString("androidPackageName");
				if (TextUtils.isEmpty(callerPackageFromClient)) {
					throw new AuthException(-2146369530);
				}

				// getCallingUid identifies the IPC caller, so the package the client names must be
				// one of the packages on that UID; if none matches, the loop ends in an
				// AuthException.
				int callerUid = Binder.getCallingUid();
				String[] packages = getPackageManager().getPackagesForUid(callerUid);
				if (packages == null) {
					throw new AuthException(-2146369529);
				}
				// Passed to verifyCaller as the client package; an empty value is rejected there.
				String packageId = payload.getString("Pdw");
				for (String actualCallerPackage : packages) {
					if (callerPackageFromClient.equals(actualCallerPackage)) {
						payload.putInt("callerUid", callerUid);
						payload.putInt("callerPid", Binder.getCallingPid());
						try {
							// verify caller
							String sign = verifyCaller(actualCallerPackage, packageId);
							payload.putString("EUf", sign);
						}
						catch (Exception e) {
							// RuntimeException from verifyCaller gets one code, and checked
							// exceptions such as a missing package or hash algorithm get the
							// other.
							final int err = (e instanceof RuntimeException) ? -2146369535 : -2146369529;
							throw new AuthException(err);
						}
						return payload;
					}
				}
				throw new AuthException(-2146369530);
			}
			
			@Override
			public boolean cancel(Bundle payload) {
				boolean success = false;
				if (service != null) {
					try {
						payload = prepareRequest(payload);
						success = service.handleResult(payload);
					}
					catch (AuthException e) {
						Logger.verboseWithThrowable("SSOSVC", "cancel", e);
					}
				}
				return success;
			}
			
			@Override
			public Bundle invoke(Bundle payload) {
				Bundle bundle = null;
				final Context context = getApplicationContext();
				if (service != null) {
					try {
						payload = prepareRequest(payload);
						bundle = service.dispatch(payload);
					}
					catch (AuthException e) {
						Logger.verboseWithThrowable("SSOSVC", "invoke", e);
						bundle = ResultFactory.newErrorResult(context, e.getErrorCode()).toBundle();
					}
				}
				else {
					bundle = ResultFactory.newErrorResult(context, -2146369529).toBundle();
				}
				return bundle;
			}
		};
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
