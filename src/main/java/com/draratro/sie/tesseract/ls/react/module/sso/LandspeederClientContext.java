package com.draratro.sie.tesseract.ls.react.module.sso;

import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.share.logging.Log;

import java.util.List;

/**
 * App-supplied SSO setup read by LandspeederModule. It also receives the external SSO events that
 * the module forwards.
 */
public interface LandspeederClientContext extends OnExternalSsoEventListener {

    Log getLogger();

    SsoClientAttribute getSsoClientAttribute();

    List<SsoSpec> createSsoSpecList();

}
