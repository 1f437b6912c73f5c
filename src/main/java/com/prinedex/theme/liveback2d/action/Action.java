/*
 * Turns script entries into runnable actions: create maps an action name to one of the nested item
 * classes, loadXml or loadJson fills that item from an XML element or a JSON object, mostly as
 * whitespace-stripped Function expressions, and createTask wraps it in an ActionTask bound to an
 * ActionHost, an Iterator and a Handler. Most instant tasks act in run() and then call
 * super.run(). Timed tasks extend ActionTask.TimedAction, evaluate targets and duration in begin()
 * and change the host in applyProgress(fraction). Every task an item builds reads the fields its
 * load filled, so the load must come before createTask.
 */
package com.prinedex.theme.liveback2d.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

/**
 * Base of every scripted action. An instance keeps the settings read by one loadJson or loadXml
 * call and stays bound to the Actioner given at construction; each createTask call builds a fresh
 * ActionTask that reads those settings when it runs, so one loaded action can back many tasks.
 */
public abstract class Action {
    protected String name;
    /**
     * The Actioner this action belongs to; the loaders reach the context, shared preferences and
     * theme package through it, and several runnables call suspendTasks, unsuspendTasks,
     * clearTasks, setEventName or getScheduler on it.
     */
    protected Actioner host;

    public Action(Actioner from) {
        host = from;
    }

    public String getName() {
        return name;
    }
    
    public void reset() {}

    /**
     * Returns null for a null owner without calling buildTask. Otherwise the subclass builds a new
     * task, and several subclasses throw IllegalArgumentException when owner lacks the interface
     * they need, such as GeometryHost for move, deltaMove, rotate, scale and changeAlpha. The
     * iterator and handler go unchanged to the ActionTask constructor.
     */
    public ActionTask createTask(ActionHost owner, Iterator it, Handler handler) {
        ActionTask task = null;
        
        if (owner != null) {
            task = buildTask(owner, it, handler);
        }
        
        return task;
    }
    
    /**
     * Maps an action name to a new, unloaded item bound to host. Matching is exact and
     * case-sensitive, so "Move" gives null like any unknown name, and a null name throws
     * NullPointerException at the first equals call. The item still needs loadXml or loadJson
     * before createTask, since the runnables read fields only the loaders set.
     */
    public static Action create(Actioner host, String name) {
        Action action = null;

        if (name.equals("changePage"))          action = new ChangePageItem(host);
        else if (name.equals("create"))         action = new CreateObjectItem(host);
        else if (name.equals("remove"))         action = new RemoveObjectItem(host);
        else if (name.equals("changeState"))    action = new ChangeStateItem(host);
        else if (name.equals("changeLink"))     action = new ChangeLinkItem(host);
        else if (name.equals("move"))           action = new MoveItem(host);
        else if (name.equals("deltaMove"))      action = new DeltaMoveItem(host);
        else if (name.equals("rotate"))         action = new RotateItem(host);
        else if (name.equals("scale"))          action = new ScaleItem(host);
        else if (name.equals("changeImage"))    action = new ChangeImageItem(host);
        else if (name.equals("changeAlpha"))    action = new ChangeAlphaItem(host);
        else if (name.equals("pause"))          action = new PauseItem(host);
        else if (name.equals("resume"))         action = new ResumeItem(host);
        else if (name.equals("cancel"))         action = new CancelItem(host);
        else if (name.equals("wait"))           action = new WaitItem(host);
        else if (name.equals("enableTrigger"))  action = new EnableTriggerItem(host);
        else if (name.equals("vibrate"))        action = new VibrateItem(host);
        else if (name.equals("changeText"))     action = new ChangeTextItem(host);
        else if (name.equals("sendCommand"))    action = new SendCommandItem(host);
        else action = null;

        return action;
    }
    
    /**
     * Fills the item from a JSON object; poller is used only by ChangeImageItem, to learn an image
     * path later. Which keys are required differs per item: some return true for any non-null
     * object, others return false unless one key is present.
     */
    public abstract boolean loadJson(JSONObject item, Poller poller);
    /**
     * Reads the item's element from a pull parser standing at or before its start tag; on success
     * the walk stops on the matching end tag without advancing past it.
     */
    public abstract boolean loadXml(XmlPullParser scheme);
    /**
     * Called by createTask only with a non-null owner; each call builds a new task.
     */
    protected abstract ActionTask buildTask(ActionHost owner, Iterator it, Handler handler);
    
    /**
     * Broadcasts a command with optional parameters through the host's scheduler. The command and
     * every parameter are string expressions evaluated when the task runs, not when the item is
     * loaded.
     */
    private static class SendCommandItem extends Action {
        private Function command;
        /**
         * Parsed parameter expressions in the order written. Entries are only ever appended, so
         * loading the same item twice adds the second set after the first.
         */
        private ArrayList params = new ArrayList();

        public SendCommandItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new SendCommandRunnable(owner, this, it, handler);
        }

        /**
         * Walks parser events until the closing sendCommand tag. A start tag must be sendCommand
         * and may carry only command and param; it is pushed on actionTagList, and each end tag
         * must match and pop the top entry. The loop breaks on the sendCommand end tag without
         * calling next, so the parser is left there. Text and other events are stepped over.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            // Stack of open tag names; only the item's own tag is ever pushed, because any other
            // start tag is rejected. An end tag met while the stack is empty makes get(-1) throw,
            // and the catch turns that into the unknown error result.
            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("sendCommand")) {
                            LivebackLog.logVerbose("[SendCommandActionItem.loadScheme]<" + tagName + ">");
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("command")) {
                                    Function functionOrCondition;
                                    // All whitespace is removed before parsing, so "a + b" and
                                    // "a+b" give the same Function. The result must pass
                                    // isStringOperand, since run() evaluates it with evalString.
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    // A null parse result or one that fails isStringOperand
                                    // rejects the whole element, reporting the raw attribute value
                                    // at the current line.
                                    if ((functionOrCondition == null) || (Function.isStringOperand(functionOrCondition) == false)) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    command = functionOrCondition;

                                } else if (attrName.equals("param")) {
                                    // param holds several expressions separated by ';'. For "x;y"
                                    // two Functions are appended in that order; a value with no
                                    // tokens, such as an empty string or only ';', falls to the
                                    // else branch, which parses the whole value once.
                                    StringTokenizer st = new StringTokenizer(attrValue, ";");
                                    Function functionOrCondition;
                                    if (st.hasMoreTokens()) {
                                        while(st.hasMoreTokens()) {
                                            String valueTemp = st.nextToken();
                                            functionOrCondition = Function.parseFunction(new StringBuffer(valueTemp.replaceAll("\\s+", "")));
                                            if ((functionOrCondition == null) || (Function.isStringOperand(functionOrCondition) == false)) {
                                                return LivebackConstants.reportErrorAtLine("function or condition syntax error", scheme.getLineNumber());
                                            }
                                            params.add(functionOrCondition);
                                        }
                                    }
                                    else {
                                        functionOrCondition = Function.parseFunction(new StringBuffer(attrValue.replaceAll("\\s+", "")));
                                        if ((functionOrCondition == null) || (Function.isStringOperand(functionOrCondition) == false)) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error", scheme.getLineNumber());
                                        }
                                        params.add(functionOrCondition);
                                    }
                                } else {
                                    // Only command and param are accepted; any other attribute
                                    // ends the load at its line.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }

                            }

                            actionTagList.add(tagName);

                        } else {
                            // Any nested child element is rejected, so sendCommand may contain
                            // only text.
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        // The top of the stack is the most recently opened tag; an end tag with
                        // another name means the elements are not nested as expected and the load
                        // fails.
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[SendCommandActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            // Only the end tag of this element ends the walk; any other matched
                            // end just pops.
                            if (targetTag.equals("sendCommand")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                // Any exception, including XmlPullParserException or IOException from next(), is
                // printed and replaced by the result of reportError, which becomes the method's
                // return value.
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            boolean result = false;
            try
            {
                if (item != null) {
                    if (item.has("command")) {
                        Function functionOrCondition;
                        String str = item.getString("command");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if ((functionOrCondition == null) || (Function.isStringOperand(functionOrCondition) == false)) {
                            return false;
                        }
                        command = functionOrCondition;
                    }

                    if (item.has("param")) {
                        Function functionOrCondition;
                        String str = item.getString("param");
                        // Same ';' split as the XML attribute: "  a ; b " yields the tokens "  a "
                        // and " b ", each stripped of whitespace before parsing.
                        StringTokenizer st = new StringTokenizer(str, ";");
                        if (st.hasMoreTokens()) {
                            while(st.hasMoreTokens()) {
                                String valueTemp = st.nextToken();
                                functionOrCondition = Function.parseFunction(new StringBuffer(valueTemp.replaceAll("\\s+", "")));
                                if ((functionOrCondition == null) || (Function.isStringOperand(functionOrCondition) == false)) {
                                    return false;
                                }
                                params.add(functionOrCondition);
                            }
                        }
                        else {
                            functionOrCondition = Function.parseFunction(new StringBuffer(str.replaceAll("\\s+", "")));
                            if ((functionOrCondition == null) || (Function.isStringOperand(functionOrCondition) == false)) {
                                return false;
                            }
                            params.add(functionOrCondition);
                        }

                    }

                    // Reached only after every present key parsed; any failure returned earlier.
                    result = true;
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        private class SendCommandRunnable extends ActionTask {
            public SendCommandRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
            }

            @Override
            public void run() {
                LivebackLog.logInfo("[SendCommandActionRunnable.run]");
                // The command and parameters are evaluated against host on every run, so two runs
                // of tasks from the same item can send different strings if the values the
                // expressions read have changed.
                String commandStr = command.evalString(host);
                // paramStrings stays null, not an empty array, when no param was loaded, and
                // broadcastCommand receives that null.
                Object[] paramStrings = null;
                if (params.size() > 0) {
                    paramStrings = new Object[params.size()];
                    for (int i = 0; i < params.size(); i++) {
                        paramStrings[i] = ((Function)params.get(i)).evalString(host);
                    }
                }
                host.getScheduler().broadcastCommand(commandStr, paramStrings);

                // super.run() comes after the broadcast, so the command is sent before
                // ActionTask's own run logic.
                super.run();
            }
        }
    }

    /**
     * Vibrates the device for a duration expression evaluated when the task runs, but only while
     * the static vibrator switch on Actioner is on.
     */
    static class VibrateItem extends Action {
        private Function duration;

        public VibrateItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new VibrateRunnable(owner, this, it, handler);
        }

        /**
         * Same event walk as the other loaders; duration is the only accepted attribute and must
         * pass isLongOperand. A vibrate element with no attribute still loads and leaves duration
         * null.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("vibrate")) {
                            LivebackLog.logVerbose("[VibrateActionItem.loadScheme]<" + tagName + ">");
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("duration")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((functionOrCondition == null) || (Function.isLongOperand(functionOrCondition) == false)) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    duration = functionOrCondition;


                                } else {
                                    // Any attribute other than duration ends the load at its line.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }

                            }

                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[VibrateActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("vibrate")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            try
            {
                if (item != null) {
                    if (item.has("duration")) {
                        Function functionOrCondition;
                        String str = item.getString("duration");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if ((functionOrCondition == null) || (Function.isLongOperand(functionOrCondition) == false)) {
                            return false;
                        }
                        duration = functionOrCondition;
                    }
                    // Reached with or without a duration key; only a present, invalid one fails.
                    return true;
                }
            }
            catch (JSONException e)
            {
            }

            return false;
        }

        class VibrateRunnable extends ActionTask {
            public VibrateRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
            }

            @Override
            public void run() {
                LivebackLog.logInfo("[VibrateActionRunnable.run]");

                // With vibration disabled the task skips the service lookup and the duration
                // evaluation and goes straight to super.run().
                if(Actioner.isVibratorEnabled()){
                    Vibrator vibrator = (Vibrator) host.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // The duration is evaluated on each run, so its length can differ between
                    // runs.
                    long millis = duration.evalLong(host);
                    // The vibration is handed to a new thread running VibrateTask, which receives
                    // this task, the Vibrator and the milliseconds; run() does not wait for that
                    // thread before calling super.run().
                    new Thread(new VibrateTask(this, vibrator, millis)).start();
                }

                super.run();
            }

        }
    }

    /**
     * Turns a named trigger of the host on or off when run; both values are plain strings, not
     * expressions.
     */
    private static class EnableTriggerItem extends Action {
        private String triggerName;
        private boolean enable;

        public EnableTriggerItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new EnableTriggerRunnable(owner, this, it, handler);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("enableTrigger")) {
                            LivebackLog.logVerbose("[EnableTriggerActionItem.loadScheme]<" + tagName + ">");
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("name")) {
                                    // An empty name is ignored, so an earlier value, or null, is
                                    // kept.
                                    if (attrValue.length() > 0)
                                        triggerName = attrValue;
                                } else if (attrName.equals("enable")) {
                                    // Boolean.parseBoolean gives true only for "true" in any
                                    // letter case; "yes", "1" or an empty value give false.
                                    enable = Boolean.parseBoolean(attrValue);

                                } else {
                                    // Only name and enable are accepted; any other attribute ends
                                    // the load.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }

                            }

                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[EnableTriggerActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("enableTrigger")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            // Returns true for any non-null item; both keys are optional and follow the same rules
            // as the XML attributes.
            boolean result = false;
            try
            {
                if (item != null) {
                    if (item.has("name")) {
                        String str = item.getString("name");
                        if (str.length() > 0)
                            triggerName = str;
                    }
                    if (item.has("enable")) {
                        enable = Boolean.parseBoolean(item.getString("enable"));
                    }

                    result = true;
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        private class EnableTriggerRunnable extends ActionTask {
            public EnableTriggerRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
            }

            @Override
            public void run() {
                // triggerName is passed as loaded, which is null when no non-empty name was read;
                // enable is the same on every run of every task this item builds.
                host.setTriggerEnabled(triggerName, enable);

                super.run();
            }
        }
    }

    /**
     * Holds its task for a duration expression evaluated when the wait starts. The runnable tracks
     * elapsed time itself so that pause, resume, suspend and unsuspend continue with only the
     * remaining delay.
     */
    private static class WaitItem extends Action {
        private Function durationFunction;

        public WaitItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new WaitRunnable(owner, this, it, handler);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("wait")) {
                            LivebackLog.logVerbose("[WaitActionItem.loadScheme]<" + tagName + ">");
                            // Exactly one attribute is required, so an empty wait element and one
                            // with a second attribute both fail before the name is checked.
                            if (scheme.getAttributeCount() != 1) {
                                return LivebackConstants.reportErrorAtLine("incorrect attribute count", scheme.getLineNumber());
                            }
                            {
                                String attrName, attrValue;

                                // Only index 0 is read, since the count check leaves it as the
                                // only attribute.
                                attrName = scheme.getAttributeName(0);
                                attrValue = scheme.getAttributeValue(0);

                                if (attrName.equals("duration")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    durationFunction = functionOrCondition;

                                } else {
                                    // The single attribute must be duration.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }

                            }

                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[WaitActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("wait")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            // A non-null item without duration still returns true and leaves durationFunction
            // unset.
            boolean result = false;
            try
            {
                if (item != null) {
                    if (item.has("duration")) {
                        Function functionOrCondition;
                        String str = item.getString("duration");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        durationFunction = functionOrCondition;
                    }

                    result = true;
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        /**
         * run() is posted twice: the first call records startTime, evaluates the duration and
         * posts itself with that delay; the second call ends through super.run(). Between them,
         * pause or suspend store the time already waited in pausedElapsed, and resume or unsuspend
         * post again for duration minus that.
         */
        private class WaitRunnable extends ActionTask {
            protected long startTime;
            protected long pausedElapsed;
            /**
             * Evaluated once on the first run and reused by every later post, so a change in the
             * expression's inputs does not alter a wait already under way.
             */
            protected long duration;

            private boolean firstRun = true;
            /**
             * Tells a pause from a suspend, because each of them records the elapsed time only
             * when the other has not already done so.
             */
            private boolean paused = false;

            public WaitRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
            }

            @Override
            public void pause() {
                // This records how much of the wait had already passed, so resume() can post only
                // the remainder. A suspended wait has recorded it already.
                if (!suspended) pausedElapsed = SystemClock.uptimeMillis() - startTime;
                paused = true;
                super.pause();
            }

            @Override
            public void resume() {
                paused = false;
                // While suspended, resume only clears paused; the remaining time is posted later
                // by unsuspend.
                if(!suspended) {
                    // Only the remaining time is posted. For example, with a duration of 1000
                    // paused after 300 ms elapsed, the task is posted again after 700 ms. The start
                    // moves by the paused time, so a later pause measures only the time run.
                    startTime = SystemClock.uptimeMillis() - pausedElapsed;
                    long realDuration = (duration - pausedElapsed);

                    // Posts this same runnable again; firstRun is already false, so that run ends
                    // the wait.
                    handler.postDelayed(this, realDuration);
                }
            }

            @Override
            public void suspend() {
                // suspended is the base class flag set by super.suspend(), so a second suspend in
                // a row does nothing.
                if (!suspended) {
                    super.suspend();

                    // The elapsed time is taken only on the first suspend. A repeated suspend
                    // while already suspended, or one while paused, leaves the recorded value alone.
                    if (!paused) pausedElapsed = SystemClock.uptimeMillis() - startTime;
                }
            }

            @Override
            public void unsuspend() {
                // Posts the remainder the same way resume does and then clears suspended itself;
                // the base unsuspend is not called. For example, with a duration of 1000 suspended
                // after 250 ms, the task runs again 750 ms later.
                if (suspended) {
                    startTime = SystemClock.uptimeMillis() - pausedElapsed;
                    long realDuration = (duration - pausedElapsed);

                    handler.postDelayed(this, realDuration);

                    suspended = false;
                }
            }

            @Override
            public void run() {
                // The first run only schedules the wait; the next one finishes the task.
                if (firstRun) {
                    startTime = SystemClock.uptimeMillis();
                    // The delay comes from durationFunction at this moment, not at load time, and
                    // is passed to postDelayed without any clamping.
                    duration = durationFunction.evalLong(host);
                    handler.postDelayed(this, duration);
                    firstRun = false;
                } else {
                    super.run();
                }
            }

        }
    }

    /**
     * Animates the target's scale from its value at begin() to the toScale expression, over a
     * fixed or distance-based duration and with an optional named interpolator.
     */
    private static class ScaleItem extends TimedActionItem {
        private Function toScale;
        private String interpolator;

        public ScaleItem(Actioner host) {
            super(host);
        }

        /**
         * Accepts toScale, duration and interpolator. A duration that parseDuration accepts, such
         * as "400" or "50:400", only sets durationMs and distance; anything else must parse as a
         * long expression and is kept in durationFunction, which begin() prefers.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("scale")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("toScale")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    toScale = functionOrCondition;

                                }
                                else if (attrName.equals("duration")) {
                                    boolean incorrectAttribute;

                                    // true from parseDuration means the value is neither a plain
                                    // nor a rate duration, so the branch below tries it as an
                                    // expression instead.
                                    incorrectAttribute = parseDuration(attrValue);

                                    // not a plain duration, so it is read as a function
                                    if (incorrectAttribute) {
                                        Function functionOrCondition;
                                        StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                        functionOrCondition = Function.parseFunction(valueTemp);
                                        if ((Function.isLongOperand(functionOrCondition)) == false) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                        }
                                        durationFunction = functionOrCondition;
                                    }
                                } else if (attrName.equals("interpolator")) {
                                    boolean incorrectAttribute = true;

                                    // The value must equal one entry of INTERP_NAMES exactly; the
                                    // loop stops at the first match and a miss rejects the
                                    // element.
                                    for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.INTERP_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    interpolator = attrValue;
                                }
                                else {
                                    // Only toScale, duration and interpolator are accepted; any
                                    // other attribute ends the load.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }
                            }

                            LivebackLog.logVerbose("[RotateActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[RotateActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("scale")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            try
            {
                if (item != null) {
                    if (item.has("toScale")) {
                        Function functionOrCondition;
                        String str = item.getString("toScale");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        toScale = functionOrCondition;
                        if (item.has("duration")) {
                            str = item.getString("duration");

                            // A duration that is neither plain nor a positive-distance rate falls
                            // through to the expression parse, as in the XML loader.
                            boolean incorrectAttribute = parseDuration(str);

                            if (incorrectAttribute) {
                                valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                                functionOrCondition = Function.parseFunction(valueTemp);
                                if (Function.isLongOperand(functionOrCondition) == false) {
                                    return false;
                                }
                                durationFunction = functionOrCondition;
                            }
                        }

                        if (item.has("interpolator")) {
                            boolean incorrectAttribute = true;
                            str = item.getString("interpolator");

                            for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                if (str.equals(LivebackConstants.INTERP_NAMES[j])) {
                                    incorrectAttribute = false;
                                    break;
                                }
                            }

                            if (incorrectAttribute) {
                                return false;
                            }

                            interpolator = str;
                        }
                        return true;
                    }
                }
            }
            catch (JSONException e)
            {
            }

            return false;
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            // Only a GeometryHost can be scaled; any other owner makes task building throw instead
            // of returning null.
            if ((owner instanceof ActionHost.GeometryHost) == false) {
                throw new IllegalArgumentException("RotateActionRunnable target's type must be only PropertyActionTarget");
            }

            return new ScaleRunnable((ActionHost.GeometryHost)owner, this, it, handler);
        }

        /**
         * Sets absolute scale values: each step interpolates between the scale read at begin() and
         * the evaluated target, so a scale change made elsewhere during the animation is replaced
         * at the next step.
         */
        private class ScaleRunnable extends ActionTask.TimedAction {
            private ActionHost.GeometryHost target;
            private int startValue;
            private int endValue;

            public ScaleRunnable(ActionHost.GeometryHost target, Action action, Iterator it, Handler handler) {
                super(target, action, it, handler);
                // The interpolator name, null when none was loaded, is passed to the base class at
                // construction.
                setInterpolator(ScaleItem.this.interpolator);
                this.target = target;
            }

            @Override
            protected void begin() {
                // Both ends are fixed when the animation begins, not when the task is built, so
                // the start is the scale at that moment.
                endValue = (int) toScale.evalLong(target);
                startValue = target.getCurrentScale();

                // Duration precedence: the durationFunction expression, else the plain durationMs
                // when no distance was given, else a rate based on the absolute target scale. For
                // example, toScale 150 with "50:200" gives 150*200/50 = 600 ms.
                if (durationFunction != null) {
                    duration = durationFunction.evalLong(host);
                }
                else if (distance < 0) {
                    duration = durationMs;
                }
                else {
                    duration = (long) Math.abs((float) (Math.abs(endValue) * durationMs) / distance);
                }

                super.begin();
            }

            @Override
            protected void applyProgress(float fraction) {
                // For example, from 100 to 200 at fraction 0.25 this sets 125; the cast to int
                // truncates toward zero.
                float v = startValue + (endValue - startValue) * fraction;
                target.setCurrentScale((int)v);
            }
        }
    }

    /**
     * Turns the target by a relative angle: toAngle is added to the current angle over a fixed or
     * distance-based duration, not set as the final value.
     */
    private static class RotateItem extends TimedActionItem {
        private Function toAngle;
        private String interpolator;

        public RotateItem(Actioner host) {
            super(host);
        }

        /**
         * Same attribute rules as ScaleItem, with toAngle in place of toScale; toAngle must be a
         * long expression.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("rotate")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("toAngle")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    toAngle = functionOrCondition;

                                }
                                else if (attrName.equals("duration")) {
                                    boolean incorrectAttribute;

                                    incorrectAttribute = parseDuration(attrValue);

                                    // not a plain duration, so it is read as a function
                                    if (incorrectAttribute) {
                                        Function functionOrCondition;
                                        StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                        functionOrCondition = Function.parseFunction(valueTemp);
                                        if ((Function.isLongOperand(functionOrCondition)) == false) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                        }
                                        durationFunction = functionOrCondition;
                                    }
                                } else if (attrName.equals("interpolator")) {
                                    boolean incorrectAttribute = true;

                                    for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.INTERP_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    interpolator = attrValue;
                                }
                                else {
                                    // Only toAngle, duration and interpolator are accepted; any
                                    // other attribute ends the load.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }
                            }

                            LivebackLog.logVerbose("[RotateActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[RotateActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("rotate")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            boolean result = false;
            try
            {
                if (item != null) {
                    if (item.has("toAngle")) {
                        Function functionOrCondition;
                        String str = item.getString("toAngle");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        toAngle = functionOrCondition;
                        if (item.has("duration")) {
                            str = item.getString("duration");

                            boolean incorrectAttribute = parseDuration(str);

                            if (incorrectAttribute) {
                                valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                                functionOrCondition = Function.parseFunction(valueTemp);
                                if (Function.isLongOperand(functionOrCondition) == false) {
                                    return false;
                                }
                                durationFunction = functionOrCondition;
                            }
                        }

                        if (item.has("interpolator")) {
                            boolean incorrectAttribute = true;
                            str = item.getString("interpolator");

                            for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                if (str.equals(LivebackConstants.INTERP_NAMES[j])) {
                                    incorrectAttribute = false;
                                    break;
                                }
                            }

                            if (incorrectAttribute) {
                                return false;
                            }

                            interpolator = str;
                        }

                        result = true;
                    }
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            // Only a GeometryHost can be rotated; any other owner throws at build time.
            if ((owner instanceof ActionHost.GeometryHost) == false) {
                throw new IllegalArgumentException("RotateActionRunnable target's type must be only PropertyActionTarget");
            }

            return new RotateRunnable((ActionHost.GeometryHost)owner, this, it, handler);
        }

        /**
         * Adds to the target's angle rather than setting it: appliedAngle remembers how much of
         * totalAngle has been added so far, and each step adds only the difference, so angle
         * changes made elsewhere during the animation are kept.
         */
        private class RotateRunnable extends ActionTask.TimedAction {
            private ActionHost.GeometryHost target;
            private int totalAngle;
            private int appliedAngle;

            public RotateRunnable(ActionHost.GeometryHost target, Action action, Iterator it, Handler handler) {
                super(target, action, it, handler);
                setInterpolator(RotateItem.this.interpolator);
                this.target = target;
            }

            @Override
            protected void begin() {
                // totalAngle is the amount to turn by. Without a duration expression, toAngle -90
                // with "30:300" gives |-90*300/30| = 900 ms; Math.abs keeps a negative angle from
                // giving a negative duration.
                totalAngle = (int)toAngle.evalLong(target);

                if (durationFunction != null) {
                    duration = durationFunction.evalLong(host);
                }
                else if (distance < 0) {
                    duration = durationMs;
                }
                else {
                    duration = (long) Math.abs((float) (totalAngle * durationMs) / distance);
                }

                // Cleared at begin() so the increments count from the start of this animation.
                appliedAngle = 0;
                super.begin();
            }

            @Override
            protected void applyProgress(float fraction) {
                // With totalAngle 90, fraction 0.5 adds 45 and fraction 1.0 adds the other 45,
                // whatever the current angle is. The int cast truncates toward zero, so steps can
                // be uneven, but once a step with fraction 1 arrives the increments add up to
                // exactly totalAngle.
                int angle = (int) (totalAngle * fraction);
                int currentAngle = target.getCurrentAngle();
                int newAngle = currentAngle + angle - appliedAngle;

                target.setCurrentAngle(newAngle);

                appliedAngle = angle;
            }
        }
    }

    /**
     * Resumes the host's suspended tasks when run; counterpart of PauseItem.
     */
    private static class ResumeItem extends Action {

        public ResumeItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new ResumeRunnable(owner, this, it, handler);
        }

        /**
         * No attributes are read: the start-tag branch checks only the tag name, so any attribute
         * present is ignored rather than rejected.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("resume")) {
                            LivebackLog.logVerbose("[ResumeActionItem.loadScheme]<" + tagName + ">");

                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[ResumeActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("resume")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            // Nothing to read, so any object, including null, loads.
            return true;
        }

        private class ResumeRunnable extends ActionTask {

            public ResumeRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
            }

            @Override
            public void run() {
                LivebackLog.logInfo("[PauseActionRunnable.run]");
                // unsuspendTasks is called before super.run(), the mirror of suspendTasks in
                // PauseRunnable.
                host.unsuspendTasks();
                super.run();
            }

        }
    }

    /**
     * Asks its FinishHost owner to finish when run; takes no attributes.
     */
    private static class RemoveObjectItem extends Action {

        public RemoveObjectItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            // The owner type is checked when the task is built, so a mismatch throws
            // IllegalArgumentException before any task runs.
            if ((owner instanceof ActionHost.FinishHost) == false) {
                throw new IllegalArgumentException("RemoveObjectActionRunnable target's type must be only ObjectActionTarget");
            }

            return new RemoveObjectRunnable((ActionHost.FinishHost)owner, this, it, handler);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("remove")) {
                            LivebackLog.logVerbose("[RemoveObjectActionItem.loadScheme]<" + tagName + ">");

                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[RemoveObjectActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("remove")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            return true;
        }

        private class RemoveObjectRunnable extends ActionTask {

            private ActionHost.FinishHost finishHost;

            public RemoveObjectRunnable(ActionHost.FinishHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
                this.finishHost = owner;
            }

            @Override
            public void run() {
                LivebackLog.logInfo("[RemoveObjectActionRunnable.run]");
                // onFinish is called on the owner the task was built for, before super.run().
                finishHost.onFinish();

                super.run();
            }

        }
    }

    /**
     * Suspends the host's tasks when run through suspendTasks; ResumeItem's unsuspendTasks is the
     * counterpart. Like ResumeItem it ignores any attributes.
     */
    private static class PauseItem extends Action {

        public PauseItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new PauseRunnable(owner, this, it, handler);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("pause")) {
                            LivebackLog.logVerbose("[PauseActionItem.loadScheme]<" + tagName + ">");

                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[PauseActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("pause")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            return true;
        }

        private class PauseRunnable extends ActionTask {

            public PauseRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
            }

            @Override
            public void run() {
                LivebackLog.logInfo("[PauseActionRunnable.run]");
                // suspendTasks is called before this task's own super.run().
                host.suspendTasks();
                super.run();
            }

        }
    }

    /**
     * Moves the target to an absolute position given by the left and top expressions; the offset
     * from the position at begin() is spread over the duration.
     */
    private static class MoveItem extends TimedActionItem {
        private Function left;
        private Function top;
        private String interpolator;

        public MoveItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            if ((owner instanceof ActionHost.GeometryHost) == false) {
                throw new IllegalArgumentException("MoveActionRunnable target's type must be only PropertyActionTarget");
            }

            return new MoveRunnable((ActionHost.GeometryHost)owner, this, it, handler);
        }

        /**
         * Accepts left, top, duration and interpolator; left and top must be long expressions.
         * None is required by the loader, although begin() evaluates both left and top.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("move")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("left")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    left = functionOrCondition;

                                }
                                else if (attrName.equals("top")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    top = functionOrCondition;

                                }
                                else if (attrName.equals("duration")) {
                                    boolean incorrectAttribute;

                                    incorrectAttribute = parseDuration(attrValue);

                                    // not a plain duration, so it is read as a function
                                    if (incorrectAttribute) {
                                        Function functionOrCondition;
                                        StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                        functionOrCondition = Function.parseFunction(valueTemp);
                                        if ((Function.isLongOperand(functionOrCondition)) == false) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                        }
                                        durationFunction = functionOrCondition;
                                    }
                                } else if (attrName.equals("interpolator")) {
                                    boolean incorrectAttribute = true;

                                    for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.INTERP_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    interpolator = attrValue;
                                }
                                else {
                                    // Any other attribute ends the load at its line.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }
                            }

                            LivebackLog.logVerbose("[MoveActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[MoveActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("move")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            try
            {
                if (item != null) {
                    if (item.has("left")) {
                        Function functionOrCondition;
                        String str = item.getString("left");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        left = functionOrCondition;
                    }
                    if (item.has("top")) {
                        Function functionOrCondition;
                        String str = item.getString("top");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        top = functionOrCondition;
                    }
                    if (item.has("duration")) {
                        String str = item.getString("duration");

                        boolean incorrectAttribute = parseDuration(str);

                        if (incorrectAttribute) {
                            StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                            Function functionOrCondition = Function.parseFunction(valueTemp);
                            if (Function.isLongOperand(functionOrCondition) == false) {
                                return false;
                            }
                            durationFunction = functionOrCondition;
                        }
                    }

                    if (item.has("interpolator")) {
                        boolean incorrectAttribute = true;
                        String str = item.getString("interpolator");

                        for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                            if (str.equals(LivebackConstants.INTERP_NAMES[j])) {
                                incorrectAttribute = false;
                                break;
                            }
                        }

                        if (incorrectAttribute) {
                            return false;
                        }

                        interpolator = str;
                    }
                    return true;
                }
            }
            catch (JSONException e)
            {
            }

            return false;
        }

        /**
         * Tracks the full offset to travel and the part already applied, so each step moves the
         * target by the difference and position changes made elsewhere in between are preserved.
         */
        private class MoveRunnable extends ActionTask.TimedAction {
            private ActionHost.GeometryHost target;
            private int deltaX;
            private int deltaY;
            private int appliedX;
            private int appliedY;


            public MoveRunnable(ActionHost.GeometryHost target, Action action, Iterator it, Handler handler) {
                super(target, action, it, handler);
                setInterpolator(MoveItem.this.interpolator);
                this.target = target;
            }

            @Override
            protected void begin() {
                int objX = target.getX();
                int objY = target.getY();
                // left and top are evaluated against the target and narrowed to int; a long
                // outside int range keeps only its low 32 bits.
                int targetX = (int) left.evalLong(target);
                int targetY = (int) top.evalLong(target);

                if (durationFunction != null) {
                    duration = durationFunction.evalLong(host);
                }
                else if (distance < 0) {
                    duration = durationMs;
                }
                else {
                    // The rate form uses the straight-line distance. From (0,0) to (30,40) the
                    // length is 50, so "10:100" gives 50*100/10 = 500 ms; the square root is
                    // truncated to int first.
                    int length = (int) Math.sqrt(Math.pow(targetX - objX, 2.0) + Math.pow(targetY - objY, 2.0));
                    duration = (long) ((float) (length * durationMs) / distance);
                }

                // The offset is fixed from the position read at begin(); later steps add to
                // whatever the current position is.
                deltaX = targetX - objX;
                deltaY = targetY - objY;

                appliedX = appliedY = 0;

                super.begin();
            }

            @Override
            protected void applyProgress(float fraction) {
                // Math.round on the scaled offset: deltaX 10 at fraction 0.04 rounds 0.4 to 0, so
                // no step that time; at 0.05 it rounds 0.5 up to 1.
                int totalX = Math.round(deltaX * fraction);
                int totalY = Math.round(deltaY * fraction);

                int x, y;
                int stepX, stepY;

                x = target.getX();
                y = target.getY();

                stepX = totalX - appliedX;
                stepY = totalY - appliedY;

                // Frames that round to no movement are skipped, so setPosition is only called when the
                // position actually changes.
                if (stepX != 0 || stepY != 0) {
                    target.setPosition(x + stepX, y + stepY);
                    appliedX = totalX;
                    appliedY = totalY;
                }

            }
        }
    }

    /**
     * Moves the target by a relative offset given by the deltaX and deltaY expressions, in
     * contrast to MoveItem's absolute left and top.
     */
    private static class DeltaMoveItem extends TimedActionItem {
        private Function deltaX;
        private Function deltaY;
        private String interpolator;

        public DeltaMoveItem(Actioner host) {
            super(host);
        }

        /**
         * Accepts deltaX, deltaY, duration and interpolator under the same rules as MoveItem's
         * loader; deltaX and deltaY must be long expressions.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("deltaMove")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("deltaX")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    deltaX = functionOrCondition;

                                }
                                else if (attrName.equals("deltaY")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    deltaY = functionOrCondition;

                                }
                                else if (attrName.equals("duration")) {
                                    boolean incorrectAttribute;

                                    incorrectAttribute = parseDuration(attrValue);

                                    // not a plain duration, so it is read as a function
                                    if (incorrectAttribute) {
                                        Function functionOrCondition;
                                        StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                        functionOrCondition = Function.parseFunction(valueTemp);
                                        if ((Function.isLongOperand(functionOrCondition)) == false) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                        }
                                        durationFunction = functionOrCondition;
                                    }
                                } else if (attrName.equals("interpolator")) {
                                    boolean incorrectAttribute = true;

                                    for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.INTERP_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    interpolator = attrValue;
                                }
                                else {
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }
                            }

                            LivebackLog.logVerbose("[DeltaMoveActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[DeltaMoveActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("deltaMove")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            boolean result = true;
            try
            {
                if (item != null) {
                    if (item.has("deltaX")) {
                        Function functionOrCondition;
                        String str = item.getString("deltaX");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        deltaX = functionOrCondition;
                    }
                    if (item.has("deltaY")) {
                        Function functionOrCondition;
                        String str = item.getString("deltaY");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        deltaY = functionOrCondition;
                    }
                    if (item.has("duration")) {
                        String str = item.getString("duration");

                        boolean incorrectAttribute = parseDuration(str);

                        if (incorrectAttribute) {
                            StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                            Function functionOrCondition = Function.parseFunction(valueTemp);
                            if (Function.isLongOperand(functionOrCondition) == false) {
                                return false;
                            }
                            durationFunction = functionOrCondition;
                        }
                    }
                    if (item.has("interpolator")) {
                        boolean incorrectAttribute = true;
                        String str = item.getString("interpolator");

                        for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                            if (str.equals(LivebackConstants.INTERP_NAMES[j])) {
                                incorrectAttribute = false;
                                break;
                            }
                        }

                        if (incorrectAttribute) {
                            return false;
                        }

                        interpolator = str;
                    }
                }
                else {
                    result = false;
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            // Only a GeometryHost can be moved; any other owner throws at build time.
            if ((owner instanceof ActionHost.GeometryHost) == false) {
                throw new IllegalArgumentException("DeltaMoveActionRunnable target's type must be only ObjectActionTarget");
            }

            return new DeltaMoveRunnable((ActionHost.GeometryHost)owner, this, it, handler);
        }

        private class DeltaMoveRunnable extends ActionTask.TimedAction {
            private ActionHost.GeometryHost target;
            private int totalX;
            private int totalY;
            private int appliedX;
            private int appliedY;


            public DeltaMoveRunnable(ActionHost.GeometryHost target, Action action, Iterator it, Handler handler) {
                super(target, action, it, handler);
                setInterpolator(DeltaMoveItem.this.interpolator);
                this.target = target;
            }

            @Override
            protected void begin() {
                // The offset is evaluated against the target when the animation begins and does
                // not depend on the current position.
                totalX = (int) deltaX.evalLong(target);
                totalY = (int) deltaY.evalLong(target);

                if (durationFunction != null) {
                    duration = durationFunction.evalLong(host);
                }
                else if (distance < 0) {
                    duration = durationMs;
                }
                else {
                    // For deltaX 6 and deltaY 8 the length is 10, so "5:250" gives 10*250/5 = 500
                    // ms.
                    int length = (int) Math.sqrt(Math.pow(totalX, 2.0) + Math.pow(totalY, 2.0));
                    duration = (long) ((float) (length * durationMs) / distance);
                }

                appliedX = appliedY = 0;

                super.begin();
            }

            @Override
            protected void applyProgress(float fraction) {
                int x, y;
                int finalTotalX, finalTotalY;

                // Same rounding and step logic as MoveRunnable. For totalX -3 at fraction 0.5,
                // Math.round(-1.5f) gives -1, since ties round toward positive infinity.
                finalTotalX = Math.round(totalX * fraction);
                finalTotalY = Math.round(totalY * fraction);

                x = target.getX();
                y = target.getY();

                int stepX = finalTotalX - appliedX;
                int stepY = finalTotalY - appliedY;

                if (stepX != 0 || stepY != 0) {
                    target.setPosition(x + stepX, y + stepY);
                    appliedX = finalTotalX;
                    appliedY = finalTotalY;
                }

            }
        }
    }

    /**
     * Asks a ResourceHost to create the object named objectName at a position evaluated when the
     * task runs.
     */
    private static class CreateObjectItem extends Action {
        private String objectName;
        private Function left;
        private Function top;

        public CreateObjectItem(Actioner host) {
            super(host);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("create")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("name")) {
                                    // The name is stored verbatim, without whitespace removal or
                                    // expression parsing.
                                    objectName = attrValue;

                                } else if (attrName.equals("left")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    left = functionOrCondition;

                                } else if (attrName.equals("top")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    top = functionOrCondition;

                                } else {
                                    // An unknown attribute returns false directly, without the
                                    // reportErrorAtLine message used for an unknown element below.
                                    return false;
                                }

                            }

                            LivebackLog.logVerbose("[CreateObjectActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[CreateObjectActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("create")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            try
            {
                if (item != null) {
                    if (item.has("name")) {
                        objectName = item.getString("name");
                    }

                    if (item.has("left")) {
                        Function functionOrCondition;
                        String str = item.getString("left");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        left = functionOrCondition;
                    }
                    if (item.has("top")) {
                        Function functionOrCondition;
                        String str = item.getString("top");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        top = functionOrCondition;
                    }
                    return true;
                }
            }
            catch (JSONException e)
            {
            }

            return false;
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            // The owner must be a ResourceHost, the interface that provides createObject.
            if ((owner instanceof ActionHost.ResourceHost) == false) {
                throw new IllegalArgumentException("CreateObjectActionRunnable target's type must be only PageActionTarget");
            }

            return new CreateObjectRunnable((ActionHost.ResourceHost)owner, this, it, handler);
        }

        private class CreateObjectRunnable extends ActionTask {
            private ActionHost.ResourceHost resourceHost;

            public CreateObjectRunnable(ActionHost.ResourceHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
                this.resourceHost = owner;
            }

            @Override
            public void run() {
                LivebackLog.logInfo("[CreateObjectActionRunnable.run]");
                // The position expressions are evaluated against the ResourceHost at run time and
                // narrowed to int before createObject.
                int x = (int) left.evalLong(resourceHost);
                int y = (int) top.evalLong(resourceHost);

                resourceHost.createObject(objectName, x, y);
                super.run();
            }

        }
    }

    /**
     * Sets a NamedHost's name to a string expression evaluated when the task runs.
     */
    private static class ChangeTextItem extends Action {
        private Function toText = null;

        public ChangeTextItem(Actioner host) {
            super(host);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("changeText")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("toText")) {
                                    // An empty toText is skipped and leaves the field null. All
                                    // whitespace, including any inside the text, is removed before
                                    // parsing.
                                    if (attrValue.length() > 0) {
                                        Function functionOrCondition;
                                        StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                        functionOrCondition = Function.parseFunction(valueTemp);
                                        if ((Function.isStringOperand(functionOrCondition)) == false) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                        }
                                        toText = functionOrCondition;
                                    }

                                }
                                else {
                                    // Any attribute other than toText makes the load return false
                                    // without a message.
                                    return false;
                                }

                            }

                            LivebackLog.logVerbose("[ChangeTextActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[ChangeTextActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("changeText")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            try
            {
                if (item != null) {
                    {
                        if (item.has("toText")) {
                            String str;

                            str = item.getString("toText");
                            if (str.length() != 0)
                            {
                                Function functionOrCondition;
                                StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                                functionOrCondition = Function.parseFunction(valueTemp);
                                if ((Function.isStringOperand(functionOrCondition)) == false) {
                                    return false;
                                }
                                toText = functionOrCondition;
                            }


                        }
                    }
                    return true;
                }
            }
            catch (JSONException e)
            {
            }

            return false;
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            if ((owner instanceof ActionHost.NamedHost) == false) {
            }

            // The owner is cast to NamedHost here; an owner of another type makes the cast throw
            // ClassCastException.
            return new ChangeTextRunnable((ActionHost.NamedHost)owner, this, it, handler);
        }

        private class ChangeTextRunnable extends ActionTask {
            private ActionHost.NamedHost namedHost;

            public ChangeTextRunnable(ActionHost.NamedHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
                this.namedHost = owner;
            }

            @Override
            public void run() {
                LivebackLog.logInfo("[ChangeTextActionRunnable.run]toText=" + toText.evalString(host));
                // The name is evaluated against host on each run.
                namedHost.setName(toText.evalString(host));

                super.run();
            }

        }
    }

    /**
     * Sets the Actioner's event name to a string expression evaluated when the task runs.
     */
    private static class ChangeStateItem extends Action {
        private Function toState = null;

        public ChangeStateItem(Actioner host) {
            super(host);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("changeState")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("toState")) {
                                    // An empty toState is skipped and leaves the field null; any
                                    // other attribute returns false without a message.
                                    if (attrValue.length() > 0) {
                                        Function functionOrCondition;
                                        StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                        functionOrCondition = Function.parseFunction(valueTemp);
                                        if ((Function.isStringOperand(functionOrCondition)) == false) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                        }
                                        toState = functionOrCondition;
                                    }

                                }
                                else {
                                    return false;
                                }

                            }

                            LivebackLog.logVerbose("[ChangeStateActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[ChangeStateActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("changeState")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            boolean result = false;
            try
            {
                if (item != null) {
                    {
                        if (item.has("toState")) {
                            String str;

                            str = item.getString("toState");

                            Function functionOrCondition;
                            StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                            functionOrCondition = Function.parseFunction(valueTemp);
                            if ((Function.isStringOperand(functionOrCondition)) == false) {
                                return false;
                            }
                            toState = functionOrCondition;

                            result = true;
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new ChangeStateRunnable(owner, this, it, handler);
        }

        private class ChangeStateRunnable extends ActionTask {
            public ChangeStateRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
            }

            @Override
            public void run() {
                host.setEventName(toState.evalString(host));

                super.run();
            }

        }
    }

    /**
     * Sets a link string on a BitmapHost; the link comes from a string expression or, in JSON,
     * from a value stored in the default shared preferences.
     */
    private static class ChangeLinkItem extends Action {
        private Function link = null;

        public ChangeLinkItem(Actioner host) {
            super(host);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("changeLink")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("toLink")) {
                                    // The attribute is toLink; an empty value is skipped and any
                                    // other attribute returns false without a message.
                                    if (attrValue.length() > 0) {
                                        Function functionOrCondition;
                                        StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                        functionOrCondition = Function.parseFunction(valueTemp);
                                        if ((Function.isStringOperand(functionOrCondition)) == false) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                        }
                                        link = functionOrCondition;
                                    }

                                }
                                else {
                                    return false;
                                }

                            }

                            LivebackLog.logVerbose("[ChangeStateLink.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[ChangeLinkAction.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("changeLink")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            boolean result = false;
            try
            {
                if (item != null) {
                    {
                        if (item.has("toLink")) {
                            String str;

                            str = item.getString("toLink");

                            Function functionOrCondition;
                            // "text/$" links are resolved through the shared preferences
                            if (str.startsWith("text/$")) {
                                // The preference key is the whole toLink string, prefix included,
                                // and its value is read once here, so a later preference change is
                                // not seen by this item.
                                str = PreferenceManager.getDefaultSharedPreferences(host.getItem().getContext()).getString(str, null);
                                if (str == null) {
                                    return false;
                                }
                                // The stored value is parsed as it is, without removing
                                // whitespace.
                                functionOrCondition = Function.parseFunction(new StringBuffer(str));
                            }
                            else {
                                StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                                functionOrCondition = Function.parseFunction(valueTemp);
                                if ((Function.isStringOperand(functionOrCondition)) == false) {
                                    return false;
                                }
                            }

                            link = functionOrCondition;
                            result = true;
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new ChangeLinkRunnable(owner, this, it, handler);
        }

        private class ChangeLinkRunnable extends ActionTask {
            public ChangeLinkRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);

            }

            @Override
            public void run() {
                // When host is not a BitmapHost nothing is set, and the task still proceeds to
                // super.run().
                if (host instanceof ActionHost.BitmapHost) {
                    ActionHost.BitmapHost bitmapHost = (ActionHost.BitmapHost)host;

                    link.evalString(host);
                    bitmapHost.setLink(link.evalString(host));

                }

                super.run();
            }

        }
    }

    /**
     * Switches a ResourceHost to another page through a transition named by effect, run over a
     * duration expression and from the left or right.
     */
    private static class ChangePageItem extends Action {
        private String toPage;
        private Function duration;
        private String interpolator;
        private String effect = null;
        /**
         * Set only by a direction value equal to "left"; any other accepted direction leaves it
         * false.
         */
        private boolean fromLeft = false;

        public ChangePageItem(Actioner host) {
            super(host);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("changePage")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("toPage")) {
                                    // toPage is stored as written; it is looked up only when the
                                    // task is about to start, in shouldStart.
                                    toPage = attrValue;

                                } else if (attrName.equals("duration")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    // Unlike the timed items, duration here has no
                                    // "distance:duration" form; it must be a long expression.
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    duration = functionOrCondition;

                                } else if (attrName.equals("effect")) {
                                    // effect must be a name Transition accepts; unlike the XML
                                    // ChangeImageItem loader, no default is filled in when it is
                                    // absent.
                                    if (!Transition.isValidName(attrValue)) {
                                        return LivebackConstants.reportErrorAtLine("invalid attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    effect = attrValue;
                                } else if (attrName.equals("interpolator")) {
                                    boolean incorrectAttribute = true;

                                    for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.INTERP_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    interpolator = attrValue;
                                } else if (attrName.equals("direction")) {
                                    boolean incorrectAttribute = true;

                                    // direction must be one of DIRECTION_NAMES, but only "left"
                                    // changes fromLeft.
                                    for (int j = 0; j < LivebackConstants.DIRECTION_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.DIRECTION_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    fromLeft = attrValue.equals("left");
                                } else {
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }
                            }

                            LivebackLog.logVerbose("[ChangePageActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[ChangePageActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("changePage")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            boolean result = false;
            try
            {
                if (item != null) {
                    if (item.has("toPage")) {
                        toPage = item.getString("toPage");

                        if (item.has("duration")) {
                            String str;

                            str = item.getString("duration");

                            StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                            Function functionOrCondition = Function.parseFunction(valueTemp);
                            if (Function.isLongOperand(functionOrCondition) == false) {
                                return false;
                            }
                            duration = functionOrCondition;
                        }

                        if (item.has("effect")) {
                            String str;

                            str = item.getString("effect");
                            if (!Transition.isValidName(str)) {
                                return false;
                            }
                            effect = str;
                        }

                        if (item.has("interpolator")) {
                            boolean incorrectAttribute = true;
                            String str = item.getString("interpolator");

                            for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                if (str.equals(LivebackConstants.INTERP_NAMES[j])) {
                                    incorrectAttribute = false;
                                    break;
                                }
                            }

                            if (incorrectAttribute) {
                                return false;
                            }

                            interpolator = str;
                        }

                        if (item.has("direction")) {
                            boolean incorrectAttribute = true;
                            String str = item.getString("direction");

                            for (int j = 0; j < LivebackConstants.DIRECTION_NAMES.length; j++) {
                                if (str.equals(LivebackConstants.DIRECTION_NAMES[j])) {
                                    incorrectAttribute = false;
                                    break;
                                }
                            }

                            if (incorrectAttribute) {
                                return false;
                            }

                            fromLeft = str.equals("left");
                        }


                        result = true;
                    }
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            // The owner must be a ResourceHost, which supplies the page lookup, attach and replace
            // calls the runnable needs.
            if ((owner instanceof ActionHost.ResourceHost) == false) {
                throw new IllegalArgumentException("ChangePageActionRunnable target's type must be PageActionTarget");
            }

            return new ChangePageRunnable((ActionHost.ResourceHost)owner, this, it, handler);
        }

        /**
         * Drives a page change: shouldStart holds the task until the next page is found, begin
         * attaches it with the transition, applyProgress advances the transition and asks for a
         * redraw, and finish swaps the pages.
         */
        private class ChangePageRunnable extends ActionTask.TimedAction {
            private ActionHost.ResourceHost resourceHost;
            /**
             * Field initializers run after the super constructor call and before the constructor
             * body, so transition exists when setProgress(0) is called below. Each task gets its
             * own Transition.
             */
            private final Transition transition = Transition.createTransition(effect);

            public ChangePageRunnable(ActionHost.ResourceHost resourceHost, Action action, Iterator it, Handler handler) {
                super(resourceHost, action, it, handler);

                transition.setProgress(0.0f);
                // The duration is evaluated once, when the task is built, not at begin, and only
                // when one was given. Otherwise the base class value is kept.
                if (ChangePageItem.this.duration != null)
                    duration = ChangePageItem.this.duration.evalLong(resourceHost);

                setInterpolator(ChangePageItem.this.interpolator);

                this.resourceHost = resourceHost;
            }

            @Override
            protected boolean shouldStart() {
                // Both calls always run because each result is stored before combining, so
                // findNextPage is asked even when the base class is not ready; the task starts
                // only when both agree.
                boolean ready = super.shouldStart();
                boolean hasPage = resourceHost.findNextPage(ChangePageItem.this.toPage);

                return ready && hasPage;
            }

            @Override
            protected void begin() {
                // The transition and direction are set before the next page is attached, and both
                // before super.begin().
                resourceHost.setTransition(transition, fromLeft);
                resourceHost.attachNextPage();

                super.begin();
            }

            @Override
            protected void applyProgress(float fraction) {
                transition.setProgress(fraction);
                // requestUpdate is called on every step so the host redraws with the new progress.
                resourceHost.requestUpdate();
            }

            @Override
            protected void finish() {
                // The base finish runs first; only then does the next page replace the current
                // one.
                super.finish();

                resourceHost.replaceWithNextPage();
            }
        }
    }

    /**
     * Replaces a BitmapHost's bitmap through a transition. The image comes from the theme package
     * or, for "image/$" paths in JSON, from a file named in the default shared preferences; with
     * cache on it is decoded once at load time and shared by every task, with cache off each task
     * decodes its own when built. A Poller can supply a path later through onPathReady.
     */
    private static class ChangeImageItem extends Action implements Poller.PathListener {
        private String imagePath;
        private BitmapDrawable drawable;
        private Function duration;
        private String interpolator;
        private String effect = null;
        private boolean fromLeft = false;
        /**
         * Defaults to true; only an explicit cache value other than "true" in any letter case
         * turns it off.
         */
        private boolean cache = true;

        public ChangeImageItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            // The owner must be a BitmapHost, which takes the overlay, the animated state and the
            // final bitmap.
            if ((owner instanceof ActionHost.BitmapHost) == false) {
                throw new IllegalArgumentException("ChangeImageActionRunnable target's type must be ImageActionTarget");
            }

            return new ChangeImageRunnable((ActionHost.BitmapHost)owner, this, it, handler);
        }

        @Override
        public void reset()
        {
            super.reset();
        }

        /**
         * Unlike the other XML loaders, the catch returns at once, and the image is resolved only
         * after a successful walk. "image/$" paths get no special handling here: with cache on
         * they go to getThemePackage().getDrawable like any other name.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("changeImage")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("toImage")) {
                                    imagePath = attrValue;

                                } else if (attrName.equals("duration")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    duration = functionOrCondition;

                                }
                                else if (attrName.equals("effect")) {
                                    if (!Transition.isValidName(attrValue)) {
                                        return LivebackConstants.reportErrorAtLine("invalid attribute value " + attrValue, scheme.getLineNumber());
                                    }
                                    effect = attrValue;

                                } else if (attrName.equals("interpolator")) {
                                    boolean incorrectAttribute = true;

                                    for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.INTERP_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    interpolator = attrValue;
                                } else if (attrName.equals("direction")) {
                                    boolean incorrectAttribute = true;

                                    for (int j = 0; j < LivebackConstants.DIRECTION_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.DIRECTION_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    fromLeft = attrValue.equals("left");
                                } else if (attrName.equals("cache")) {
                                    // Boolean.parseBoolean, so any value other than "true" in some
                                    // letter case turns caching off.
                                    cache = Boolean.parseBoolean(attrValue);
                                } else {
                                    // Only toImage, duration, effect, interpolator, direction and
                                    // cache are accepted.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }
                            }

                            LivebackLog.logVerbose("[ChangeImageActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[ChangeImageActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("changeImage")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return LivebackConstants.reportError("unknown error");
            }

            // With cache on, the drawable is fetched once here with bounds set to its intrinsic
            // size; a missing resource fails with the line number of the closing tag, where the
            // parser now stands.
            if (cache)
            {
                if ((imagePath != null) && (imagePath.length() > 0)) {
                    String resName = "" + imagePath;
                    drawable = (BitmapDrawable) host.getItem().getThemePackage().getDrawable(resName, true);
                    if (drawable == null) {
                        return LivebackConstants.reportErrorAtLine("resource not found " + resName, scheme.getLineNumber());
                    }
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                }
            }

            // The XML path defaults effect to "dissolve"; the JSON path leaves it null, and
            // ChangeImageRunnable then fills in Transition.getDefaultName().
            if (effect == null) {
                effect = "dissolve";
            }

            return true;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {

            boolean result = false;
            try
            {
                if (item != null) {
                    if (item.has("toImage")) {
                        imagePath = item.getString("toImage");
                    }

                    if (item.has("duration")) {
                        String str;

                        str = item.getString("duration");

                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        Function functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        duration = functionOrCondition;
                    }

                    if (item.has("effect")) {
                        String str;

                        str = item.getString("effect");
                        if (!Transition.isValidName(str)) {
                            return false;
                        }
                        effect = str;
                    }

                    if (item.has("interpolator")) {
                        boolean incorrectAttribute = true;
                        String str = item.getString("interpolator");

                        for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                            if (str.equals(LivebackConstants.INTERP_NAMES[j])) {
                                incorrectAttribute = false;
                                break;
                            }
                        }

                        if (incorrectAttribute) {
                            return false;
                        }

                        interpolator = str;
                    }

                    if (item.has("direction")) {
                        boolean incorrectAttribute = true;
                        String str = item.getString("direction");

                        for (int j = 0; j < LivebackConstants.DIRECTION_NAMES.length; j++) {
                            if (str.equals(LivebackConstants.DIRECTION_NAMES[j])) {
                                incorrectAttribute = false;
                                break;
                            }
                        }

                        if (incorrectAttribute) {
                            return false;
                        }

                        fromLeft = str.equals("left");
                    }

                    if (item.has("cache")) {
                        cache = Boolean.parseBoolean(item.getString("cache"));
                    }

                    // "image/$" paths are resolved through the shared preferences to a file in the app's files dir
                    if (cache)
                    {
                        if ((imagePath != null) && (imagePath.length() > 0))
                        {
                            // A path without the prefix names a theme resource, which must exist
                            // for the load to succeed.
                            if (imagePath.startsWith("image/$") == false) {
                                String resName = "" + imagePath;
                                drawable = (BitmapDrawable) host.getItem().getThemePackage().getDrawable(resName, true);
                                if (drawable == null) {
                                    return false;
                                }
                            }
                            else
                            {
                                String resName = PreferenceManager.getDefaultSharedPreferences(host.getItem().getContext()).getString(imagePath, null);
                                // When the preference is missing, no drawable is made yet, the
                                // poller delivers the file later, and loading still succeeds.
                                // The non-cached branch below fails instead.
                                if (resName != null) {
                                    // The preference value is a file name under the app's files
                                    // directory; the decoded Bitmap is wrapped with the context's
                                    // resources and sized to its intrinsic bounds.
                                    Bitmap bmp = BitmapFactory.decodeFile( host.getItem().getContext().getFilesDir() + File.separator +
                                            resName, new BitmapFactory.Options());
                                    drawable = new BitmapDrawable(host.getItem().getContext().getResources(), bmp);
                                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                } else if (poller != null) {
                                    poller.add(imagePath, this);
                                }
                            }
                        }
                    }
                    else
                    {
                        // With cache off the image is only checked here: a theme resource must
                        // exist and an "image/$" key must have a preference value, while the
                        // actual decode happens when each task is built. ChangeImageRunnable does
                        // not read drawable in this mode.
                        if ((imagePath != null) && (imagePath.length() > 0))
                        {
                            if (imagePath.startsWith("image/$") == false) {
                                String resName = "" + imagePath;
                                drawable = (BitmapDrawable) host.getItem().getThemePackage().getDrawable(resName, true);
                                if (drawable == null) {
                                    return false;
                                }
                            }
                            else
                            {
                                String path = PreferenceManager.getDefaultSharedPreferences(host.getItem().getContext()).getString(imagePath, null);
                                if (path == null) {
                                    return false;
                                }
                            }
                        }
                    }


                    result = true;
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        @Override
        public void onPathReady(String path) {
            if (cache) {
                Bitmap bmp = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
                drawable = new BitmapDrawable(host.getItem().getContext().getResources(), bmp);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            else {
                imagePath = path;
            }
        }

        /**
         * Resolves the overlay image when constructed, installs it and the transition in begin(),
         * advances the transition on each step and commits the overlay as the host's bitmap once
         * progress reaches 1.
         */
        private class ChangeImageRunnable extends ActionTask.TimedAction {
            private ActionHost.BitmapHost bitmapHost;
            private BitmapDrawable overlay;
            private final Transition transition;

            public ChangeImageRunnable(ActionHost.BitmapHost bitmapHost, Action action, Iterator it, Handler handler) {
                super(bitmapHost, action, it, handler);

                // The item's Actioner supplies the context, resources and theme package used to
                // decode the overlay.
                Actioner actioner = ChangeImageItem.this.host;

                if (cache == false)
                {
                    if ((imagePath != null) && (imagePath.length() > 0))
                    {
                        // An "image/$" key is read from preferences again for every task, so a
                        // changed preference shows up in later tasks; a missing value leaves
                        // overlay null.
                        if (imagePath.startsWith("image/$")) {
                            String resName = PreferenceManager.getDefaultSharedPreferences(actioner.getItem().getContext()).getString(imagePath, null);
                            if (resName != null) {
                                Bitmap bmp = BitmapFactory.decodeFile( actioner.getItem().getContext().getFilesDir() + File.separator +
                                    resName, new BitmapFactory.Options());
                                overlay = new BitmapDrawable(actioner.getItem().getContext().getResources(), bmp);
                                overlay.setBounds(0, 0, overlay.getIntrinsicWidth(), overlay.getIntrinsicHeight());
                            }
                        }
                        else {
                            // A theme image is fetched anew for each task when caching is off.
                            overlay = (BitmapDrawable) actioner.getItem().getThemePackage().getDrawable("" + imagePath, false);
                            overlay.setBounds(0, 0, overlay.getIntrinsicWidth(), overlay.getIntrinsicHeight());
                        }
                    }
                }
                else {
                    // With cache on, every task shares the item's single drawable as it stands
                    // when the task is built, so a task built before onPathReady runs takes the
                    // earlier value.
                    overlay = drawable;
                }

                if (effect == null) {
                    // The default is written into the item's own field, so later tasks reuse it
                    // without asking again.
                    effect = Transition.getDefaultName();
                }
                transition = Transition.createTransition(effect);
                transition.setProgress(0.0f);

                this.bitmapHost = bitmapHost;

                // As in ChangePageRunnable, an explicit duration is evaluated once at
                // construction; otherwise the base class value stays.
                if (ChangeImageItem.this.duration != null) {
                    this.duration = ChangeImageItem.this.duration.evalLong(host);
                }

                // Applied last, after duration, so all timing settings are in place before the
                // task can begin.
                setInterpolator(ChangeImageItem.this.interpolator);
            }

            @Override
            protected void begin() {
                // The overlay is installed before the animated state, and both before
                // super.begin().
                bitmapHost.setOverlayBitmap(overlay);
                bitmapHost.setBitmapAnimated(transition, fromLeft);

                super.begin();
            }

            @Override
            protected void applyProgress(float fraction) {
                transition.setProgress(fraction);

                // The check is at least 1, not equal to 1, so every step at or past the end
                // commits the overlay again.
                if (fraction >= 1.0f) {
                    // The effect is done.
                    bitmapHost.setBitmap(overlay);
                    bitmapHost.setBitmapAnimated(null, true);
                }

            }
        }
    }

    /**
     * Animates the target's alpha from its current value to toAlpha, with the target clamped to
     * 0..100.
     */
    private static class ChangeAlphaItem extends TimedActionItem {
        private Function toAlpha;
        private String interpolator;

        public ChangeAlphaItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            // Only a GeometryHost carries the alpha this runnable reads and sets; any other owner
            // throws at build time.
            if ((owner instanceof ActionHost.GeometryHost) == false) {
                throw new IllegalArgumentException("ChangeAlphaActionRunnable target's type must be only ObjectActionTarget");
            }

            return new ChangeAlphaRunnable(((ActionHost.GeometryHost)owner), this, it, handler);
        }

        /**
         * Accepts toAlpha, duration and interpolator under the same rules as ScaleItem; the 0..100
         * clamp happens only in begin(), not here.
         */
        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("changeAlpha")) {
                            for (int i = 0; i < scheme.getAttributeCount(); i++) {
                                String attrName, attrValue;

                                attrName = scheme.getAttributeName(i);
                                attrValue = scheme.getAttributeValue(i);

                                if (attrName.equals("toAlpha")) {
                                    Function functionOrCondition;
                                    StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                    functionOrCondition = Function.parseFunction(valueTemp);
                                    if ((Function.isLongOperand(functionOrCondition)) == false) {
                                        return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                    }
                                    toAlpha = functionOrCondition;

                                }
                                else if (attrName.equals("duration")) {
                                    boolean incorrectAttribute;

                                    incorrectAttribute = parseDuration(attrValue);

                                    // not a plain duration, so it is read as a function
                                    if (incorrectAttribute) {
                                        Function functionOrCondition;
                                        StringBuffer valueTemp = new StringBuffer(attrValue.replaceAll("\\s+", ""));
                                        functionOrCondition = Function.parseFunction(valueTemp);
                                        if ((Function.isLongOperand(functionOrCondition)) == false) {
                                            return LivebackConstants.reportErrorAtLine("function or condition syntax error " + attrValue, scheme.getLineNumber());
                                        }
                                        durationFunction = functionOrCondition;
                                    }
                                } else if (attrName.equals("interpolator")) {
                                    boolean incorrectAttribute = true;

                                    for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                        if (attrValue.equals(LivebackConstants.INTERP_NAMES[j])) {
                                            incorrectAttribute = false;
                                            break;
                                        }
                                    }

                                    if (incorrectAttribute) {
                                        return LivebackConstants.reportErrorAtLine("unknown attribute value " + attrValue, scheme.getLineNumber());
                                    }

                                    interpolator = attrValue;
                                }
                                else {
                                    // Any other attribute ends the load at its line.
                                    return LivebackConstants.reportErrorAtLine("unknown attribute " + attrName, scheme.getLineNumber());
                                }
                            }

                            LivebackLog.logVerbose("[ChangeAlphaActionItem.loadScheme]<" + tagName + ">");
                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[ChangeAlphaActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("changeAlpha")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            boolean result = false;
            try
            {
                if (item != null) {
                    if (item.has("toAlpha")) {
                        Function functionOrCondition;
                        String str = item.getString("toAlpha");
                        StringBuffer valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                        functionOrCondition = Function.parseFunction(valueTemp);
                        if (Function.isLongOperand(functionOrCondition) == false) {
                            return false;
                        }
                        toAlpha = functionOrCondition;
                        if (item.has("duration")) {
                            str = item.getString("duration");

                            boolean incorrectAttribute = parseDuration(str);

                            if (incorrectAttribute) {
                                valueTemp = new StringBuffer(str.replaceAll("\\s+", ""));
                                functionOrCondition = Function.parseFunction(valueTemp);
                                if (Function.isLongOperand(functionOrCondition) == false) {
                                    return false;
                                }
                                durationFunction = functionOrCondition;
                            }
                        }

                        if (item.has("interpolator")) {
                            boolean incorrectAttribute = true;
                            str = item.getString("interpolator");

                            for (int j = 0; j < LivebackConstants.INTERP_NAMES.length; j++) {
                                if (str.equals(LivebackConstants.INTERP_NAMES[j])) {
                                    incorrectAttribute = false;
                                    break;
                                }
                            }

                            if (incorrectAttribute) {
                                return false;
                            }

                            interpolator = str;
                        }

                        result = true;
                    }
                }
            }
            catch (JSONException e)
            {
                result = false;
            }

            return result;
        }

        private class ChangeAlphaRunnable extends ActionTask.TimedAction {
            private ActionHost.GeometryHost target;
            private int startAlpha;
            private int targetAlpha;

            public ChangeAlphaRunnable(ActionHost.GeometryHost target, Action action, Iterator it, Handler handler) {
                super(target, action, it, handler);
                setInterpolator(ChangeAlphaItem.this.interpolator);
                this.target = target;
            }

            @Override
            protected void begin() {
                // The start is read when the animation begins and is not clamped; only the target
                // is.
                startAlpha = target.getCurrentAlpha();
                // The target is clamped to 0..100: an expression giving 150 becomes 100 and one
                // giving -5 becomes 0.
                targetAlpha = (int) Math.max(Math.min((long) toAlpha.evalLong(target), 100L), 0L);

                if (durationFunction != null) {
                    duration = durationFunction.evalLong(host);
                }
                else if (distance < 0) {
                    duration = durationMs;
                }
                else {
                    // The time comes from the size of the change from startAlpha to targetAlpha. For
                    // example, start 100 and target 40 with "20:500" give |100-40|*500/20 = 1500
                    // ms.
                    duration = (long) Math.abs((float) ((startAlpha - targetAlpha) * durationMs) / distance);
                }

                super.begin();
            }

            @Override
            protected void applyProgress(float fraction) {
                // The change is scaled and truncated, then added to the start: from 100 toward 40
                // at fraction 0.5 gives (int)(-30.0) = -30, so alpha 70.
                int alpha = (int) ((targetAlpha - startAlpha) * fraction);
                target.setCurrentAlpha(alpha + startAlpha);
            }
        }
    }

    /**
     * Clears the host's tasks when run; takes no attributes, and any present in XML are ignored.
     */
    private static class CancelItem extends Action {
        public CancelItem(Actioner host) {
            super(host);
        }

        @Override
        protected ActionTask buildTask(ActionHost owner, Iterator it, Handler handler) {
            return new CancelRunnable(owner, this, it, handler);
        }

        @Override
        public boolean loadXml(XmlPullParser scheme) {
            boolean result = true;

            ArrayList actionTagList = new ArrayList();
            try {
                while(true) {
                    if (scheme.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = scheme.getName();

                        if (tagName.equals("cancel")) {
                            LivebackLog.logVerbose("[CancelActionItem.loadScheme]<" + tagName + ">");

                            actionTagList.add(tagName);

                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName, scheme.getLineNumber());
                        }
                    }
                    else if (scheme.getEventType() == XmlPullParser.END_TAG) {
                        String targetTag = (String)actionTagList.get(actionTagList.size() - 1);
                        LivebackLog.logVerbose("[CancelActionItem.loadScheme]</" + scheme.getName() + ">");

                        if (targetTag.equals(scheme.getName())) {
                            actionTagList.remove(actionTagList.size() - 1);
                            if (targetTag.equals("cancel")) {break;}
                        }
                        else {
                            return LivebackConstants.reportErrorAtLine("invalid scheme", scheme.getLineNumber());
                        }
                    }


                    scheme.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = LivebackConstants.reportError("unknown error");
            }

            return result;
        }

        @Override
        public boolean loadJson(JSONObject item, Poller poller) {
            return true;
        }

        private class CancelRunnable extends ActionTask {

            public CancelRunnable(ActionHost owner, Action action, Iterator it, Handler handler) {
                super(owner, action, it, handler);
            }

            @Override
            public void run() {
                LivebackLog.logInfo("[CancelActionRunnable.run]");
                // The host's tasks are cleared before this task completes through super.run().
                host.clearTasks();
                super.run();
            }

        }
    }

    /**
     * Shared base for items whose duration may be a plain number, a "distance:duration" rate or an
     * expression. The loaders fill these fields; each runnable's begin() picks durationFunction
     * first, then durationMs when distance is negative, and otherwise scales durationMs by the
     * size of the change divided by distance.
     */
    private static abstract class TimedActionItem extends Action {
        protected Function durationFunction;
        /**
         * Milliseconds from the last value parseDuration read; with a rate form it is the time per
         * distance unit.
         */
        protected long durationMs;
        /**
         * -1 after a plain duration and the positive distance after a rate form; begin() uses
         * durationMs unchanged only when this is negative.
         */
        protected int distance;

        public TimedActionItem(Actioner host) {
            super(host);
        }

        /**
         * Reads "duration" or "distance:duration"; returns true when the value is
         * not of that form or the distance is not positive.
         */
        protected boolean parseDuration(String attrValue) {
            boolean incorrectAttribute = false;
            // For "500" there is no colon, so distance becomes -1 and durationMs 500; for "20:500"
            // distance is 20 and durationMs 500. A non-number such as "speed*2" throws
            // NumberFormatException and returns true, and the loader then parses the value as an
            // expression.
            int x = attrValue.indexOf(":");

            try {
                if (x < 0) {
                    // distance is set before the parse, so a failed plain number still leaves it
                    // at -1.
                    distance = -1;
                    durationMs = Integer.parseInt(attrValue);
                } else {
                    // Integer.parseInt accepts no surrounding spaces, so " 20:500" fails here and
                    // takes the expression path.
                    distance = Integer.parseInt(attrValue.substring(0, x));
                    // "0:500" returns true with distance left at 0 and durationMs unchanged; the
                    // loader then tries the whole string as an expression.
                    if (distance <= 0) {
                        incorrectAttribute = true;
                    } else {
                        durationMs = Long.parseLong(attrValue.substring(x + 1));
                    }
                }
            } catch (NumberFormatException e) {
                incorrectAttribute = true;
            }

            return incorrectAttribute;
        }
    }
}
