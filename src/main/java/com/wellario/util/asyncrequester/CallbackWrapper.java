package com.wellario.util.asyncrequester;

import org.apache.http.HttpResponse;

/**
 * Hands an HTTP outcome to a ResponseListener when run. Either isTimeout is set or setResponse
 * supplies the response before run is called.
 */
public class CallbackWrapper implements Runnable {
    private ResponseListener callbackActivity;
    private HttpResponse response;
    public boolean isTimeout = false;

    public CallbackWrapper(ResponseListener callbackActivity) {
        this.callbackActivity = callbackActivity;
    }

    @Override
    public void run() {
        if (isTimeout) {
            this.callbackActivity.onResponseTimeout();
        } else {
            // The response is null if setResponse was never called.
            this.callbackActivity.onResponseReceived(this.response);
        }
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }
}
