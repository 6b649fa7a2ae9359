package app.core;

import com.telrano.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * Hands an HTTP result to page script as window.__telranoHttpDone(id, status, body, error). The
 * guard skips the call if the page has not defined that function.
 */
public final class WebHttpCallback implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final int requestId;

    public WebHttpCallback(int i, MainActivity mainActivity) {
        this.requestId = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object result, Object error) {
        HttpResponse httpResponse = (HttpResponse) result;
        Throwable th = (Exception) error;
        int i = this.requestId;
        String obj;
        if (httpResponse != null) {
            obj = "window.__telranoHttpDone&&window.__telranoHttpDone(" + i + "," + httpResponse.code + ","
                    + JSONObject.quote(new String(httpResponse.body, Charsets.UTF_8)) + ",null)";
        } else {
            String message;
            if (th == null || (message = th.getMessage()) == null) {
                message = "falha de rede";
            }
            // Status 0 with a null body marks a failure. For example, request 7 failing without a
            // message gives __telranoHttpDone(7,0,null,"falha de rede").
            obj = "window.__telranoHttpDone&&window.__telranoHttpDone(" + i + ",0,null," + JSONObject.quote(message) + ")";
        }
        MainActivity mainActivity = this.activity;
        mainActivity.mainHandler.post(new ServerTask(mainActivity, obj, 5));
        return Unit.INSTANCE;
    }
}
