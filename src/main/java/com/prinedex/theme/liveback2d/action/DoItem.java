/*
 * Holds one "do" entry: a target name, an action expression that evaluates to a scheme name, an
 * optional "if" condition, and init, pre and param chain expressions. It loads from a "do" XML
 * element or a JSON object, where every expression has its whitespace stripped and its kind
 * checked. When a trigger fires, execute tests the condition against the trigger host's item. run
 * then finds the target actioner and caches it, runs pre on the target and param on the host,
 * evaluates the action on the target, and posts each ActionSequence of the named scheme to the
 * host's ActionManager.
 */
package com.prinedex.theme.liveback2d.action;

import java.util.ArrayList;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class DoItem
{
	/**
	 * Name of the target actioner, looked up through findActioner in resolveTarget or through
	 * resolveActioner in run.
	 */
	String			target;
	Function		action;
	Function		condition;
	/**
	 * Cached target; once set, run uses it without looking the name up again.
	 */
	Actioner   		targetElement;
	/**
	 * Runs only in resolveTarget, against the target's item.
	 */
	Function		init = null;
	Function		pre = null;
	Function		param = null;

	/**
	 * If the target is not found, targetElement and init are left untouched, and run will later
	 * try resolveActioner instead.
	 */
	public void resolveTarget(Actioner src, Trigger trigger) {
		Actioner tgt = src.findActioner(target);
		if (tgt != null) {
			if (init != null) init.execute(tgt.getItem());
			targetElement = tgt;
		}
	}

	public boolean loadXml(XmlPullParser xpp) {
		ArrayList schemeStack = new ArrayList();
		
		try {
			while(true){
				int eventType = xpp.getEventType();
				String tagName = xpp.getName();

				if(eventType == XmlPullParser.START_TAG){
					if(tagName.equals("do")){
						int attributeCount = xpp.getAttributeCount();

						for(int i=0; i<attributeCount; i++){
							String attribute = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i); 

							if(attribute.equals("target")){
								target = value;
							}else if(attribute.equals("action")){
								// All whitespace is removed before parsing, including whitespace
								// inside any literal, so "a + b" and "a+b" parse the same.
								Function expression = Function.parseFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								// The action must give a string, since run turns it into a scheme
								// name with evalString.
								if(!Function.isStringOperand(expression)) {
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", xpp.getLineNumber());
								}
								action = expression;
							}else if(attribute.equals("if")){
								Function expression = Function.parseFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								// The condition must give a boolean, since execute evaluates it
								// with evalBoolean.
								if(!Function.isBooleanOperand(expression)) {
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", xpp.getLineNumber());
								}
								condition = expression;
							}else if(attribute.equals("param")){
								Function expression = Function.parseFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								// param, init and pre must each parse and form a chain function,
								// since they are only ever executed, never evaluated for a value.
								if(expression == null) {
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", xpp.getLineNumber());
								}
								if(!Function.isChainFunction(expression)) {
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", xpp.getLineNumber());
								}
								param = expression;
							}else if(attribute.equals("init")){
								Function expression = Function.parseFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if(expression == null) {
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", xpp.getLineNumber());
								}
								if(!Function.isChainFunction(expression)) {
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", xpp.getLineNumber());
								}
								this.init = expression;
							}else if(attribute.equals("pre")){
								Function expression = Function.parseFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if(expression == null) {
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", xpp.getLineNumber());
								}
								if(!Function.isChainFunction(expression)) {
									return LivebackConstants.reportErrorAtLine("function or condition syntax error", xpp.getLineNumber());
								}
								pre = expression;
							}else{
								return LivebackConstants.reportErrorAtLine("unknown attribute " + attribute, xpp.getLineNumber());
							}
						}

						LivebackLog.logVerbose("[DoItem.loadScheme]<" + tagName + ">");
						schemeStack.add(tagName);
					}else{
						// "do" takes no child elements; any nested element fails the load.
						return LivebackConstants.reportErrorAtLine("unknown element " + tagName, xpp.getLineNumber());
					}
				}else if(eventType == XmlPullParser.END_TAG){
					String top = (String) schemeStack.get(schemeStack.size() - 1);

					LivebackLog.logVerbose("[DoItem.loadScheme]</" + xpp.getName() + ">");

					if(!top.equals(xpp.getName())){
						LivebackLog.logVerbose("[DoItem.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", xpp.getLineNumber());
					}
	
					schemeStack.remove(schemeStack.size() - 1);

					// Closing "do" ends the loop without advancing, so the parser stays on that
					// end tag.
					if(top.equals("do"))
						break;
				}

				xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
		
		return true;
	}
	
	public boolean loadJson(JSONObject action) {
		if (action != null) {
			try {
				// "action" is required, and the other keys are read only when it is present;
				// without it the load returns false.
				if (action.has("action")) {
					String actionExpr = action.getString("action");
					Function expression = Function.parseFunction(new StringBuffer(actionExpr.replaceAll("\\s+", "")));
					if (!Function.isStringOperand(expression)) return false;
					this.action = expression;
					if (action.has("target")) {
						target = action.getString("target");
					}
					if (action.has("if")) {
						String ifExpr = action.getString("if");
						Function condition = Function.parseFunction(new StringBuffer(ifExpr.replaceAll("\\s+", "")));
						if (!Function.isBooleanOperand(condition)) return false;
						this.condition = condition;
					}
					if (action.has("param")) {
						String paramExpr = action.getString("param");
						Function param = Function.parseFunction(new StringBuffer(paramExpr.replaceAll("\\s+", "")));
						if (param == null) return false;
						if (!Function.isChainFunction(param)) return false;
						this.param = param;
					}
					if (action.has("init")) {
						String initExpr = action.getString("init");
						Function init = Function.parseFunction(new StringBuffer(initExpr.replaceAll("\\s+", "")));
						if (init == null) return false;
						if (!Function.isChainFunction(init)) return false;
						this.init = init;
					}
					if (action.has("pre")) {
						String preExpr = action.getString("pre");
						Function pre = Function.parseFunction(new StringBuffer(preExpr.replaceAll("\\s+", "")));
						if (pre == null) return false;
						if (!Function.isChainFunction(pre)) return false;
						this.pre = pre;
					}
				} else {
					return false;
				}
				return true;
			} catch (JSONException e) {
			}
		}
		return false;
	}
	
	/**
	 * With no action, nothing happens; with no condition, the action always runs. The condition is
	 * evaluated on the host's item, not the target's.
	 */
	void execute(Trigger trigger, Object ... parameters) {
		boolean performAction = true;
		if (action != null) {
			if (condition != null) {
				performAction = condition.evalBoolean(trigger.host.getItem());
			}
			if (performAction) run(trigger, parameters);
		}
	}

	@SuppressWarnings("unchecked")
	private void run(Trigger trigger, Object ... parameters) {
		// Uses the cached target if there is one, otherwise resolves the name and caches the
		// result; an unresolved target returns quietly. init does not run on this path.
		Actioner host = trigger.host;
		Actioner tgt = targetElement;
		if (tgt == null) {
			tgt = host.resolveActioner(target);
			if (tgt == null) return;
			targetElement = tgt;
		}
		// pre and param run before the action is evaluated, so their effects are visible when the
		// scheme name is chosen.
		if (pre != null) pre.execute(tgt.getItem());
		if (param != null) param.execute(host.getItem());
		String schemeName = action.evalString(tgt.getItem());
		if (schemeName != null) {
			ActionManager manager = host.getController();
			// An unknown scheme name gives null and nothing is posted; otherwise every sequence is
			// posted against the target, with this DoItem and the trigger's parameters.
			ArrayList actions = manager.getScheme(schemeName);
			if (actions != null) {
				for (ActionSequence sequence : (ArrayList<ActionSequence>)actions) {
					manager.post(tgt, sequence, this, parameters); 
				}
			}
		}
	}
	
	/**
	 * Only the expressions are copied, and by reference, so both DoItems share the same Function
	 * objects; target and targetElement are not copied.
	 */
	public void copyTo(DoItem copy) {
		copy.action = action;
		copy.condition = condition;
		copy.init = init;
		copy.pre = pre;
		copy.param = param;
	}
}
