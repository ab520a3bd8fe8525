/* Stand-in for the host platform (kd.bos): the base of a scheduled task; it records the progress and custom data the task feeds back. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private final List<String> progress = new ArrayList<>();

    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> paramInfo) throws KDException;

    /** Records "percent% message"; extra custom data, when given, becomes the task's custom data. */
    protected void feedbackProgress(int percent, String message, Map<String, Object> customData) {
        progress.add(percent + "% " + message);
        if (customData != null) {
            this.customData = customData;
        }
    }

    protected void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public List<String> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
