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

    public WebHttpCallback(int requestId, MainActivity activity) {
        this.requestId = requestId;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object result, Object error) {
        HttpResponse httpResponse = (HttpResponse) result;
        Throwable failure = (Exception) error;
        String script;
        if (httpResponse != null) {
            script = "window.__telranoHttpDone&&window.__telranoHttpDone(" + requestId + "," + httpResponse.code + ","
                    + JSONObject.quote(new String(httpResponse.body, Charsets.UTF_8)) + ",null)";
        } else {
            String message;
            if (failure == null || (message = failure.getMessage()) == null) {
                message = "falha de rede";
            }
            // Status 0 with a null body marks a failure. For example, request 7 failing without a
            // message gives __telranoHttpDone(7,0,null,"falha de rede").
            script = "window.__telranoHttpDone&&window.__telranoHttpDone(" + requestId + ",0,null," + JSONObject.quote(message) + ")";
        }
        activity.mainHandler.post(new ServerTask(activity, script, 5));
        return Unit.INSTANCE;
    }
}
