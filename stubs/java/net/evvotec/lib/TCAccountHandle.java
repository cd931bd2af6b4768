// Stand-in for the account service's OAuth sign-in handle (an AQuery AccountHandle): the sign-in service is not available here, so it never authenticates and holds no token.
package net.evvotec.lib;

import android.app.Activity;

import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

public class TCAccountHandle extends AccountHandle {

    private Activity act;

    public TCAccountHandle(Activity act, String consumerKey, String consumerSecret) {
        this.act = act;
    }

    @Override
    public boolean authenticated() {
        return false;
    }

    // Every sign-in fails: the waiting requests get AjaxStatus.AUTH_ERROR and no result.
    @Override
    protected void auth() {
        failure(act, AjaxStatus.AUTH_ERROR, "sign-in is not available");
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return false;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        return false;
    }

    // No token is ever held. applyToken and unauth keep AccountHandle's empty bodies: nothing is
    // signed (a null callback is fine) and there is nothing to forget.
    public String getToken() {
        return null;
    }
}
