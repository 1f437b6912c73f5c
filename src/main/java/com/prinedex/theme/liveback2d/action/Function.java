/*
 * Parses a compact text expression language into a tree of Function nodes and evaluates that tree
 * against an ActionHost. parseFunction reads the name prefix at the front of a shared
 * StringBuffer, builds the matching node and lets the node's parse take its arguments, type-check
 * them with the isXOperand helpers, remove its closing ')' and link a following ';'-separated node
 * into next. Value nodes (long, float, boolean, string) answer only their own computeX and throw
 * IllegalAccessException from the others, which the public evalX methods turn into a default.
 * Chain nodes perform side effects in executeStep, such as storing variables through the static
 * Actioner accessors; used as a value, a chain node runs its step and then returns the value of
 * the rest of its sequence. Hosts and schedulers are looked up by name through the context at
 * evaluation time, not at parse time.
 */
package com.prinedex.theme.liveback2d.action;

import com.prinedex.theme.liveback2d.log.LivebackLog;

public abstract class Function {

	/**
	 * Follower in a ';'-separated sequence, set only by parse. execute runs it after this node's
	 * step, a chain node used as a value asks it for the result, and the isXOperand checks follow
	 * it to the last node to decide the sequence's type.
	 */
	protected Function next = null;
	
	/**
	 * Public long entry point. A node with no long form throws IllegalAccessException from
	 * computeLong; that is caught here and 0 is returned, so evalLong on a string node gives 0
	 * rather than an error. Only IllegalAccessException is caught.
	 */
	public long evalLong(ActionHost context) {
		long result = 0;
		try {
			result = computeLong(context);
		}catch(IllegalAccessException e) {
		}
		return result;
	}
	
	/**
	 * Same pattern as evalLong with null as the fallback, so a string node that yields null and a
	 * node with no string form look the same to the caller.
	 */
	public String evalString(ActionHost context) {
		String result = null;
		try {
			result = computeString(context);
		}catch(IllegalAccessException e) {
		}
		return result;
	}
	
	/**
	 * Same pattern with false as the fallback; a boolean node that yields false and a node with no
	 * boolean form cannot be told apart here.
	 */
	public boolean evalBoolean(ActionHost context) {
		boolean result = false;
		try {
			result = computeBoolean(context);
		}catch(IllegalAccessException e) {
		}
		return result;
	}
	
	/**
	 * Runs this step, then the chained one. A value function throws from executeStep, so calling
	 * execute on it does nothing and its next never runs. Control passes down a chain only through
	 * chain functions.
	 */
	public void execute(ActionHost context) {
		try {
			executeStep(context);
			// The sequence is walked by recursion, so each node of a chain adds one nested execute
			// call.
			if(next != null) {
				next.execute(context);
			}
		}catch(IllegalAccessException e) {
		}
	}
	
	/**
	 * Same pattern with 0 as the fallback, for float results.
	 */
	public float evalFloat(ActionHost context) {
		float result = 0;
		try {
			result = computeFloat(context);
		}catch(IllegalAccessException e) {
		}
		return result;
	}
	
	/**
	 * The value families LongFunction, FloatFunction, BooleanFunction and StringFunction leave
	 * only their own computeX open and throw IllegalAccessException from the rest; ChainFunction
	 * answers all four value forms by running its step and delegating to next.
	 */
	protected abstract long computeLong(ActionHost context) throws IllegalAccessException;
	protected abstract String computeString(ActionHost context) throws IllegalAccessException;
	protected abstract boolean computeBoolean(ActionHost context) throws IllegalAccessException;
	/**
	 * Side effect of a chain node. The value families and ConstFunction throw here, which is how
	 * execute ends quietly when called on them.
	 */
	protected abstract void executeStep(ActionHost context) throws IllegalAccessException;
	protected abstract float computeFloat(ActionHost context) throws IllegalAccessException;
	
	/**
	 * Base step every node runs after its own arguments and closing ')' are removed. Only a
	 * leading ';' starts a follower; a ',' or ')' belonging to an enclosing call is left in place
	 * and true is returned so that call can continue. Example: after SETLVAR(a,1) in
	 * 'SETLVAR(a,1);SETLVAR(b,2)' the buffer is ';SETLVAR(b,2)', the ';' is removed and next
	 * becomes the second setter.
	 */
	protected boolean parse(StringBuffer stripped) {
		boolean result = true;
		
		if(stripped.length() > 0 && stripped.charAt(0) == ';') {
			//parse next operation
			stripped.delete(0,  1);
			// A trailing ';' with nothing after it is accepted and leaves next null.
			if(stripped.length() > 0) {
				next = parseFunction(stripped);
				// A failed follower parse fails this node as well, so parseFunction returns null
				// for the whole sequence rather than a truncated one.
				if(next == null) {
					result = false;
					return result;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Recursive-descent entry point. Picks the node class from the name prefix at the start of the
	 * buffer, removes that prefix including its '(' and lets the node's parse take the arguments,
	 * the closing ')' and any ';' follower. Returns null when that parse fails. The buffer is
	 * shared with the caller, which carries on from wherever this call stopped, so nested calls
	 * consume the text left to right.
	 */
	public static Function parseFunction(StringBuffer stripped) {
		Function result;
		
		// Copy used only for the prefix tests; every removal below is made on the buffer itself so
		// the caller sees it.
		String syntax = stripped.toString();
		// Each prefix ends in '(', so names that share a start do not shadow each other: 'LT('
		// does not match 'LTE(x,y)', 'EQ(' does not match 'EQUAL(' and 'MIN(' matches neither
		// 'MINF(' nor 'MINUS('. The order of these branches therefore does not change which node
		// is built.
		if(syntax.startsWith("RANDOM(")) {
			int offset = "RANDOM(".length();
			LivebackLog.logDebug("[getFunction]RandomFunction creation");
			result = new RandomFunction();
			// The conditional turns a failed parse into null and drops the partly built node;
			// every branch below follows the same pattern.
			result = result.parse(stripped.delete(0,  offset)) ? result : null;
		}else if(syntax.startsWith("PLUS(")) {
			int offset = "PLUS(".length();
			LivebackLog.logDebug("[getFunction]PlusFunction creation");
			result = new PlusFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MINUS(")) {
			int offset = "MINUS(".length();
			LivebackLog.logDebug("[getFunction]MinusFunction creation");
			result = new MinusFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MULTI(")) {
			int offset = "MULTI(".length();
			LivebackLog.logDebug("[getFunction]MultiFunction creation");
			result = new MultiFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("DIV(")) {
			int offset = "DIV(".length();
			LivebackLog.logDebug("[getFunction]DivFunction creation");
			result = new DivFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MOD(")) {
			// The length removed is four characters, which equals the length of 'MOD(', so exactly
			// that prefix is removed.
			int offset = "DIV(".length();
			LivebackLog.logDebug("[getFunction]ModFunction creation");
			result = new ModFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("TOUCHX(")) {
			int offset = "TOUCHX(".length();
			LivebackLog.logDebug("[getFunction]TouchXFunction creation");
			result = new TouchXFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("TOUCHY(")) {
			int offset = "TOUCHY(".length();
			LivebackLog.logDebug("[getFunction]TouchYFunction creation");
			result = new TouchYFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("TOUCHDELTAX(")) {
			int offset = "TOUCHDELTAX(".length();
			LivebackLog.logDebug("[getFunction]TouchDeltaXFunction creation");
			result = new TouchDeltaXFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("TOUCHDELTAY(")) {
			int offset = "TOUCHDELTAY(".length();
			LivebackLog.logDebug("[getFunction]TouchDeltaYFunction creation");
			result = new TouchDeltaYFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("CURRENTX(")) {
			int offset = "CURRENTX(".length();
			LivebackLog.logDebug("[getFunction]CurrentXFunction creation");
			result = new CurrentXFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("CURRENTY(")) {
			int offset = "CURRENTY(".length();
			LivebackLog.logDebug("[getFunction]CurrentYFunction creation");
			result = new CurrentYFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("WIDTH(")) {
			int offset = "WIDTH(".length();
			LivebackLog.logDebug("[getFunction]WidthFunction creation");
			result = new WidthFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("HEIGHT(")) {
			int offset = "HEIGHT(".length();
			LivebackLog.logDebug("[getFunction]HeightFunction creation");
			result = new HeightFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("CURRENTALPHA(")) {
			int offset = "CURRENTALPHA(".length();
			LivebackLog.logDebug("[getFunction]CurrentAlphaFunction creation");
			result = new CurrentAlphaFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("CURRENTANGLE(")) {
			int offset = "CURRENTANGLE(".length();
			LivebackLog.logDebug("[getFunction]CurrentAngleFunction creation");
			result = new CurrentAngleFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("CURRENTSCALE(")) {
			int offset = "CURRENTSCALE(".length();
			LivebackLog.logDebug("[getFunction]CurrentScaleFunction creation");
			result = new CurrentScaleFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("OBJECTCOUNT(")) {
			int offset = "OBJECTCOUNT(".length();
			LivebackLog.logDebug("[getFunction]ObjectCountFunction creation");
			result = new ObjectCountFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MAX(")) {
			int offset = "MAX(".length();
			LivebackLog.logDebug("[getFunction]MaxFunction creation");
			result = new MaxFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MIN(")) {
			int offset = "MIN(".length();
			LivebackLog.logDebug("[getFunction]MinFunction creation");
			result = new MinFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("NOT(")) {
			int offset = "NOT(".length();
			LivebackLog.logDebug("[getFunction]NotFunction creation");
			result = new NotFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("AND(")) {
			// Four characters are removed, the same length as 'AND(', so exactly that prefix goes.
			int offset = "NOT(".length();
			LivebackLog.logDebug("[getFunction]AndFunction creation");
			result = new AndFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("OR(")) {
			int offset = "OR(".length();
			LivebackLog.logDebug("[getFunction]OrFunction creation");
			result = new OrFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("EQUAL(")) {
			int offset = "EQUAL(".length();
			LivebackLog.logDebug("[getFunction]EqualFunction creation");
			// 'EQUAL(' compares two strings, while 'EQ(' further down compares two longs.
			result = new EqualStringFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("LT(")) {
			int offset = "LT(".length();
			LivebackLog.logDebug("[getFunction]LTFunction creation");
			result = new LessFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("LTE(")) {
			int offset = "LTE(".length();
			LivebackLog.logDebug("[getFunction]LTEFunction creation");
			result = new LessOrEqualFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("GT(")) {
			int offset = "GT(".length();
			LivebackLog.logDebug("[getFunction]GTFunction creation");
			result = new GreaterFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("GTE(")) {
			int offset = "GTE(".length();
			LivebackLog.logDebug("[getFunction]GTEFunction creation");
			result = new GreaterOrEqualFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("EQ(")) {
			int offset = "EQ(".length();
			LivebackLog.logDebug("[getFunction]EQFunction creation");
			result = new EqualLongFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("STATE(")) {
			int offset = "STATE(".length();
			LivebackLog.logDebug("[getFunction]StateFunction creation");
			result = new StateFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("TOSTRING(")) {
			int offset = "TOSTRING(".length();
			LivebackLog.logDebug("[getFunction]ToStringFunction creation");
			result = new ToStringFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("TEXT(")) {
			int offset = "TEXT(".length();
			LivebackLog.logDebug("[getFunction]GetTextFunction creation");
			result = new GetTextFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("SETLVAR(")) {
			int offset = "SETLVAR(".length();
			LivebackLog.logDebug("[getFunction]SetLongValueFunction creation");
			result = new SetLongValueFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("GETLVAR(")) {
			int offset = "GETLVAR(".length();
			LivebackLog.logDebug("[getFunction]GetLongValueFunction creation");
			result = new GetLongValueFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("SQRT(")) {
			int offset = "SQRT(".length();
			LivebackLog.logDebug("[getFunction]SqrtFunction creation");
			result = new SqrtFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("SETFVAR(")) {
			int offset = "SETFVAR(".length();
			LivebackLog.logDebug("[getFunction]SetFloatValueFunction creation");
			result = new SetFloatValueFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("GETFVAR(")) {
			int offset = "GETFVAR(".length();
			LivebackLog.logDebug("[getFunction]GetFloatValueFunction creation");
			result = new GetFloatValueFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("L2F(")) {
			int offset = "L2F(".length();
			LivebackLog.logDebug("[getFunction]Long2FloatFunction creation");
			result = new LongToFloatFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("F2L(")) {
			int offset = "F2L(".length();
			LivebackLog.logDebug("[getFunction]FloatToLongFunction creation");
			result = new FloatToLongFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("PLUSF(")) {
			int offset = "PLUSF(".length();
			LivebackLog.logDebug("[getFunction]AddFloatFunction creation");
			result = new AddFloatFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MINUSF(")) {
			int offset = "MINUSF(".length();
			LivebackLog.logDebug("[getFunction]MinusFloatFunction creation");
			result = new MinusFloatFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MULTIF(")) {
			int offset = "MULTIF(".length();
			LivebackLog.logDebug("[getFunction]MultiFloatFunction creation");
			result = new MultiFloatFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("DIVF(")) {
			int offset = "DIVF(".length();
			LivebackLog.logDebug("[getFunction]DivFloatFunction creation");
			result = new DivFloatFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MINF(")) {
			int offset = "MINF(".length();
			LivebackLog.logDebug("[getFunction]MinFloatFunction creation");
			result = new MinFloatFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("MAXF(")) {
			int offset = "MAXF(".length();
			LivebackLog.logDebug("[getFunction]MaxFloatFunction creation");
			result = new MaxFloatFunction();	
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("CONDITION(")) {
			int offset = "CONDITION(".length();
			LivebackLog.logDebug("[getFunction]ConditionFunction creation");
			result = new ConditionFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("SETSVAR(")) {
			int offset = "SETSVAR(".length();
			LivebackLog.logDebug("[getFunction]SetStringValueFunction creation");
			result = new SetStringValueFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("GETSVAR(")) {
			int offset = "GETSVAR(".length();
			LivebackLog.logDebug("[getFunction]GetStringValueFunction creation");
			result = new GetStringValueFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("NULL(")) {
			int offset = "NULL(".length();
			LivebackLog.logDebug("[getFunction]NullFunction creation");
			result = new NullFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("SETBVAR(")) {
			int offset = "SETBVAR(".length();
			LivebackLog.logDebug("[getFunction]SetBooleanValueFunction creation");
			result = new SetBooleanValueFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("GETBVAR(")) {
			int offset = "GETBVAR(".length();
			LivebackLog.logDebug("[getFunction]GetBooleanValueFunction creation");
			result = new GetBooleanValueFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("BATTERYLEVEL(")) {
			int offset = "BATTERYLEVEL(".length();
			LivebackLog.logDebug("[getFunction]BatteryLevelFunction creation");
			result = new BatteryLevelFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("BADGECALL(")) {
			int offset = "BADGECALL(".length();
			LivebackLog.logDebug("[getFunction]BadgeCallFunction creation");
			result = new BadgeCallFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("BADGEMESSAGE(")) {
			int offset = "BADGEMESSAGE(".length();
			LivebackLog.logDebug("[getFunction]BadgeMessageFunction creation");
			result = new BadgeMessageFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("LINK(")) {
			int offset = "LINK(".length();
			LivebackLog.logDebug("[getFunction]LinkFunction creation");
			result = new LinkFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else if(syntax.startsWith("EMPTY(")) {
			int offset = "EMPTY(".length();
			LivebackLog.logDebug("[getFunction]EmptyFunction creation");
			result = new EmptyFunction();
			result = result.parse(stripped.delete(0, offset)) ? result : null;
		}else {
			//constant value
			result = new ConstFunction();
			LivebackLog.logDebug("[getFunction]ConstFunction creation");
			// Text matching no prefix is taken as a literal. Nothing is removed from the buffer
			// here, and ConstFunction.parse only records the text; the enclosing node's comma or
			// paren deletion is what removes the literal.
			result = result.parse(stripped) ? result : null;
		}
		return result;
	}

	
	// a chained operand takes the type of the last function in its chain
	static boolean isLongOperand(Function operand) {
		boolean result = false;
		
		if(operand != null) {		
			// A chain node with a follower defers to that follower, so 'SETLVAR(a,1);GETLVAR(a)'
			// counts as a long operand because GETLVAR is one.
			if(operand instanceof ChainFunction && operand.next != null) {
				result = Function.isLongOperand(operand.next);
			}else if(operand.next == null) {
				if(operand instanceof LongFunction) {
					result = true;
				}
				else if(operand instanceof ConstFunction) {
					// A literal counts as long only if Long.parseLong accepts its text: '42' and
					// '-7' pass, '4.2' and 'true' fail.
					result = ((ConstFunction)operand).isLongLiteral();
				}
			}
		}
		
		return result;
	}
	
	static boolean isStringOperand(Function operand) {
		boolean result = false;
		if(operand != null) {
			if(operand instanceof ChainFunction && operand.next != null) {
				result = Function.isStringOperand(operand.next);
			}else if(operand.next == null) {
				// Any literal is accepted as a string, so '42' can serve as a variable or host
				// name.
				if(operand instanceof StringFunction || operand instanceof ConstFunction) {
					result = true;
				}
			}
		}
		return result;
	}
	
	static boolean isBooleanOperand(Function operand) {
		boolean result = false;
		if(operand != null) {
			if(operand instanceof ChainFunction && operand.next != null) {
				result = Function.isBooleanOperand(operand.next);
			}else if(operand.next == null) {
				if(operand instanceof BooleanFunction) {
					result = true;
				}else if(operand instanceof ConstFunction) {
					// Only the exact lowercase words true and false qualify as boolean literals.
					result = ((ConstFunction)operand).isBooleanLiteral();
				}
			}
		}
		return result;
	}
	
	/**
	 * Used for CONDITION branches: true when the last node of the operand's sequence is itself a
	 * chain node, so a branch has to end in a side-effect node such as SETLVAR or NULL(), not in a
	 * value. A lone literal always gives false.
	 */
	static boolean isChainFunction(Function operand) {
		boolean result = false;
		if(operand != null) {
			if(operand instanceof ChainFunction && operand.next != null) {
				result = Function.isChainFunction(operand.next);
			}else if(operand.next == null) {
				if(operand instanceof ChainFunction) {
					result = true;
				}
			}
		}
		return result;
	}
	
	static boolean isFloatOperand(Function operand) {
		boolean result = false;
		
		if(operand != null) {
			
			if(operand instanceof ChainFunction && operand.next != null) {
				result = Function.isFloatOperand(operand.next);
			}else if(operand.next == null) {
				if(operand instanceof FloatFunction) {
					result = true;
				}
				else if(operand instanceof ConstFunction) {
					// Float.parseFloat also accepts integer text, so '3' is both a long and a
					// float literal and can feed PLUSF directly without L2F.
					result = ((ConstFunction)operand).isFloatLiteral();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Evaluation counterpart of isLongOperand. Typed nodes and chains go through evalLong, where a
	 * chain runs its steps and returns its last node's value; literals are parsed directly and
	 * skip the IllegalAccessException handling; anything else, including a null operand, gives -1.
	 * For literals accepted by isLongOperand at parse time the parse succeeds.
	 */
	private static long evalLongOperand(Function operand, ActionHost context) {
		return (operand instanceof LongFunction || operand instanceof ChainFunction) ? operand.evalLong(context) : operand instanceof ConstFunction ? ((ConstFunction)operand).asLong() : -1;
	}
	
	/**
	 * A literal returns its raw text; a node that is neither a string node, a chain nor a literal
	 * gives null.
	 */
	private static String evalStringOperand(Function operand, ActionHost context) {
		return (operand instanceof StringFunction || operand instanceof ChainFunction) ? operand.evalString(context) : operand instanceof ConstFunction ? ((ConstFunction)operand).asString() : null;
	}
	
	/**
	 * asBoolean uses Boolean.parseBoolean, which is true only for the text true ignoring case; any
	 * other kind of operand gives false.
	 */
	private static boolean evalBooleanOperand(Function operand, ActionHost context) {
		return (operand instanceof BooleanFunction || operand instanceof ChainFunction) ? operand.evalBoolean(context) : operand instanceof ConstFunction ? ((ConstFunction)operand).asBoolean() : false;
	}
	
	/**
	 * Float counterpart; operands of any other kind give 0.
	 */
	private static float evalFloatOperand(Function operand, ActionHost context) {
		return (operand instanceof FloatFunction || operand instanceof ChainFunction) ? operand.evalFloat(context) : operand instanceof ConstFunction ? ((ConstFunction)operand).asFloat() : 0;
	}
	
	/**
	 * Base of nodes whose only value is a long. Every other form throws IllegalAccessException,
	 * which evalString, evalBoolean and evalFloat map to their defaults, and executeStep throws
	 * too, so execute on such a node does nothing.
	 */
	public static abstract class LongFunction extends Function {

		@Override
		protected String computeString(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected boolean computeBoolean(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected void executeStep(ActionHost context)
				throws IllegalAccessException {	
			throw new IllegalAccessException();
		}

		@Override
		protected float computeFloat(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
		
	}
	
	/**
	 * Base of side-effect nodes. As a value, a chain node runs its own step and then asks its
	 * follower, so a sequence evaluates left to right and yields the value of its last node.
	 * Example: evalLong on 'SETLVAR(n,5);GETLVAR(n)' stores 5 under n, then reads n back and
	 * returns 5.
	 */
	public static abstract class ChainFunction extends Function {
		
		@Override
		protected long computeLong(ActionHost context)
				throws IllegalAccessException {
			
			// Without a follower there is no value to return, and the thrown exception becomes the
			// evalLong default of 0; the step itself does not run in that case.
			if(next != null) {
				// The step runs before the follower is evaluated, so anything the step stores is
				// already visible to the follower.
				executeStep(context);
				// next.evalLong recurses through further chain nodes in the same way until a value
				// node or literal answers.
				return next.evalLong(context);
			}else {
				throw new IllegalAccessException();
			}
		}

		@Override
		protected boolean computeBoolean(ActionHost context)
				throws IllegalAccessException {
			
			// Same order as computeLong: the step first, then the follower's boolean; a lone chain
			// node gives false through evalBoolean.
			if(next != null) {
				executeStep(context);
				return next.evalBoolean(context);
			}else {
				throw new IllegalAccessException();
			}
		}

		@Override
		protected String computeString(ActionHost context)
				throws IllegalAccessException {
			
			// Same order again; a lone chain node gives null through evalString.
			if(next != null) {
				executeStep(context);
				return next.evalString(context);
			}else {
				throw new IllegalAccessException();
			}
		}
		
		@Override
		protected float computeFloat(ActionHost context)
				throws IllegalAccessException {
			
			// Same order again; a lone chain node gives 0 through evalFloat.
			if(next != null) {
				executeStep(context);
				return next.evalFloat(context);
			}else {
				throw new IllegalAccessException();
			}
		}

	}
	
	/**
	 * Base of nodes whose only value is a float; the other forms and executeStep throw
	 * IllegalAccessException.
	 */
	public static abstract class FloatFunction extends Function {

		@Override
		protected long computeLong(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected boolean computeBoolean(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected void executeStep(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
		
		@Override
		protected String computeString(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
		
	}
	
	/**
	 * Base of nodes whose only value is a boolean; the other forms and executeStep throw
	 * IllegalAccessException.
	 */
	public static abstract class BooleanFunction extends Function {

		@Override
		protected long computeLong(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected String computeString(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected void executeStep(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected float computeFloat(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
		
	}
	
	/**
	 * Base of nodes whose only value is a string; the other forms and executeStep throw
	 * IllegalAccessException.
	 */
	public static abstract class StringFunction extends Function {

		@Override
		protected long computeLong(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected boolean computeBoolean(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected void executeStep(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		@Override
		protected float computeFloat(ActionHost context)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
		
	}
	
	/**
	 * Literal node holding the raw text of one argument. It never chains, because its parse does
	 * not call the base parse, so a ';' right after a literal is not consumed here. Each accessor
	 * parses the text again on every call.
	 */
	private static class ConstFunction extends Function {
		
		/**
		 * Text up to, but not including, the first ',' or ')'; set by parse and never changed
		 * afterwards.
		 */
		protected String text;

		@Override
		protected long computeLong(ActionHost context) {
			return Long.parseLong(text);
		}

		@Override
		protected boolean computeBoolean(ActionHost context) {
			return Boolean.parseBoolean(text);
		}
		
		@Override
		protected void executeStep(ActionHost context) throws IllegalAccessException {
			// A literal has no step, so execute on it does nothing.
			throw new IllegalAccessException();
		}
		
		@Override
		protected String computeString(ActionHost context) {
			return text;
		}
		
		public long asLong() {
			return Long.parseLong(text);
		}
		
		public String asString() {
			return text;
		}
		
		public boolean asBoolean() {
			return Boolean.parseBoolean(text);
		}
		
		public float asFloat() {
			return Float.parseFloat(text);
		}
		
		/**
		 * Decides by attempting the parse and treating NumberFormatException as no. Long.parseLong
		 * takes an optional sign and decimal digits only, so '+5' passes while ' 5' and '5L' fail.
		 */
		public boolean isLongLiteral() {
			boolean result = false;
			try {
				Long.parseLong(text);
				result = true;
			}catch(NumberFormatException e) {
				//not long literal
			}
			
			return result;
		}
		
		/**
		 * Float.parseFloat is more lenient than Long.parseLong: it trims surrounding whitespace
		 * and accepts forms such as '1e3', 'NaN' and 'Infinity'.
		 */
		public boolean isFloatLiteral() {
			boolean result = false;
			try {
				Float.parseFloat(text);
				result = true;
			}catch(NumberFormatException e) {
				//not float literal
			}
			
			return result;
		}
		
		public boolean isBooleanLiteral() {
			return text.equals("true") || text.equals("false");
		}

		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = true;

			LivebackLog.logDebug("[ConstFunction.parse]syntax="+stripped);
			
			// Finds where the literal ends without changing the buffer; the caller's next indexOf
			// and delete remove the literal together with its separator. Example: for '12,3)'
			// comma is 2 and paren is 4, so text becomes '12' and the buffer stays '12,3)'.
			int comma = stripped.indexOf(",");
			int paren = stripped.indexOf(")");
			
			// Neither separator is present, so the literal runs to the end of the buffer, as for a
			// top-level literal.
			if(comma < 0 && paren < 0) {
				text = stripped.substring(0);
			}else if(comma > 0 && paren > 0) {
				if(paren < comma) {
					text = stripped.substring(0,  paren);
				}else if(comma < paren) {
					text = stripped.substring(0, comma);
				}else {
					result = false;
				}
			}else if(comma < 0 && paren > 0) {
				text = stripped.substring(0, paren);
			}else {
				// Remaining cases fail: a separator at position 0, or a comma with no ')' anywhere
				// in the buffer, as in '5,6'.
				result = false;
			}
			
			return result;
		}

		@Override
		protected float computeFloat(ActionHost context) {
			return Float.parseFloat(text);
		}
	}
	
	/**
	 * Long comparisons share Long2BooleanFunction's parse, so each side may be a literal, a long
	 * node or a chain ending in one: GTE(5,GETLVAR(n)). The left operand is always evaluated
	 * first.
	 */
	private static class GreaterOrEqualFunction extends Long2BooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			return evalLongOperand(first, context) >= evalLongOperand(second, context);
		}
	}
	
	private static class GreaterFunction extends Long2BooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			return evalLongOperand(first, context) > evalLongOperand(second, context);
		}
	}
	
	private static class LessOrEqualFunction extends Long2BooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			return evalLongOperand(first, context) <= evalLongOperand(second, context);
		}
	}
	
	private static class LessFunction extends Long2BooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			return evalLongOperand(first, context) < evalLongOperand(second, context);
		}
	}
	
	private static class EqualLongFunction extends Long2BooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			// Numeric equality: EQ(007,7) is true because both literals parse to 7, whereas
			// EQUAL(007,7) compares the text and is false.
			return evalLongOperand(first, context) == evalLongOperand(second, context);
		}
	}
	
	private static class EqualStringFunction extends String2BooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			String v1 = evalStringOperand(first, context);
			String v2 = evalStringOperand(second, context);
			// Either side null gives false, so two unset string variables are not equal to each
			// other.
			return (v1 == null || v2 == null) ? false : v1.equals(v2);
		}
	}
	
	private static class OrFunction extends Boolean2BooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			// || skips the second operand when the first is true, so steps in a chain there do not
			// run in that case; AND below evaluates both.
			return evalBooleanOperand(first, context) || evalBooleanOperand(second, context);
		}
	}
	
	private static class AndFunction extends Boolean2BooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			// both operands are always evaluated
			boolean v1 = evalBooleanOperand(first, context);
			boolean v2 = evalBooleanOperand(second, context);
			return v1 && v2;
		}
	}
	
	private static class NotFunction extends BooleanBooleanFunction {
		
		@Override
		public boolean computeBoolean(ActionHost context) {
			return !evalBooleanOperand(operand, context);
		}
	}
	
	private static class LinkFunction extends StringStringFunction {
		
		@Override
		protected String computeString(ActionHost context) {
			// Looks up an Actioner by the operand's name through the context and returns its extra
			// field; a null context, a null name or a failed lookup gives null.
			String result = null;
			if(context != null) {
				String target = evalStringOperand(operand, context);
				if(target != null) {
					Actioner sc = context.findScheduler(target);
					if(sc != null) {
						result = sc.extra;
					}
				}
			}
			return result;
		}
	}
	
	private static class StateFunction extends StringStringFunction {
		
		@Override
		protected String computeString(ActionHost context) {
			// Same lookup as LINK but returns the scheduler's eventName, so STATE(x) reports the
			// event name stored on the scheduler named x.
			String result = null;
			if(context != null) {
				String target = evalStringOperand(operand, context);
				if(target != null) {
					Actioner sc = context.findScheduler(target);
					if(sc != null) {
						result = sc.eventName;
					}
				}
			}
			return result;
		}
	}

	private static class MaxFunction extends Long2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long v1 = evalLongOperand(first, context);
			long v2 = evalLongOperand(second, context);
			return Math.max(v1, v2);
		}
	}
	
	private static class MinFunction extends Long2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long v1 = evalLongOperand(first, context);
			long v2 = evalLongOperand(second, context);
			return Math.min(v1, v2);
		}

	}
	
	/**
	 * The first operand names a host and the second is passed to its countObjects. The result is
	 * 0 when either name is null, no host matches, or the host is not a ResourceHost.
	 */
	private static class ObjectCountFunction extends String2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			
			long result = 0;
			String v1 = evalStringOperand(first, context);
			String v2 = evalStringOperand(second, context);
			if(v1 == null || v2 == null) {
				//bad exp
				result = 0;
			}else {
				ActionHost group = context.findHost(v1);
				
				if(group != null && group instanceof ActionHost.ResourceHost) {
					result = ((ActionHost.ResourceHost)group).countObjects(v2);
				}else {
					result = 0;
				}
			}
			return result;
		}
		
	}
	
	private static class CurrentScaleFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result;
			String v1 = evalStringOperand(operand, context);
			ActionHost target = null;
			if(v1 != null) {
				target = context.findHost(v1);
			}
			// instanceof is false for null, so a null name or an unknown host gives -1, the same
			// as a host without geometry.
			if(target instanceof ActionHost.GeometryHost) {
				result = ((ActionHost.GeometryHost)target).getCurrentScale();
			}else {
				result = -1;
			}
			return result;
		}
	}
	
	private static class CurrentAngleFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result;
			String v1 = evalStringOperand(operand, context);
			ActionHost target = null;
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target instanceof ActionHost.GeometryHost) {
				result = ((ActionHost.GeometryHost)target).getCurrentAngle();
			}else {
				result = -1;
			}
			return result;
		}
	}

	private static class CurrentAlphaFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result;
			String v1 = evalStringOperand(operand, context);
			ActionHost target = null;
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target instanceof ActionHost.GeometryHost) {
				result = ((ActionHost.GeometryHost)target).getCurrentAlpha();
			}else {
				result = -1;
			}
			return result;
		}
	}
	
	private static class MinusFunction extends Long2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long v1 = evalLongOperand(first, context);
			long v2 = evalLongOperand(second, context);
			return v1 - v2;
		}
	}
		
	private static class MultiFunction extends Long2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long v1 = evalLongOperand(first, context);
			long v2 = evalLongOperand(second, context);
			return v1 * v2;
		}
	}
	
	private static class DivFunction extends Long2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long v1 = evalLongOperand(first, context);
			long v2 = evalLongOperand(second, context);
			// Divides in float and truncates toward zero: DIV(7,2) is 3.5 and becomes 3, DIV(-7,2)
			// becomes -3. A zero divisor gives float infinity, which longValue turns into
			// Long.MAX_VALUE or Long.MIN_VALUE, and 0/0 gives NaN, which becomes 0.
			return new Float((float)v1/v2).longValue();
		}
	}
	
	private static class ModFunction extends Long2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {	
			long v1 = evalLongOperand(first, context);
			long v2 = evalLongOperand(second, context);
			// Java's % keeps the sign of the dividend: MOD(-7,3) is -1 and MOD(7,-3) is 1.
			return v1 % v2;
		}
	}
	
	private static class PlusFunction extends Long2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long v1 = evalLongOperand(first, context);
			long v2 = evalLongOperand(second, context);
			return v1 + v2;
		}
	}
	
	private static class RandomFunction extends Long2LongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = 0;
			long v1 = evalLongOperand(first, context);
			long v2 = evalLongOperand(second, context);
			
			// Orders the bounds so either order works. The span times Math.random() lies in [0,
			// span) and longValue truncates it, so RANDOM(3,10) and RANDOM(10,3) both give a value
			// from 3 to 9; equal bounds give that value.
			if(v1 < v2) {
				result = v1 + (new Double(Math.random()*(v2-v1))).longValue();
			}else {
				result = v2 + (new Double(Math.random()*(v1-v2))).longValue();
			}
			
			return result;
		}
		
	}
	
	private static class TouchXFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			// -1 is returned for a null or unknown host name; every host query below uses the same
			// default.
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				result = target.getTouchX();
			}
			
			return result;
		}
	}
	
	private static class TouchYFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				result = target.getTouchY();
			}
			
			return result;
		}
	}
	
	private static class TouchDeltaXFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				// Reads the host's getTouchDeltaX().
				result = target.getTouchDeltaX();
			}
			
			return result;
		}
	}
	
	private static class TouchDeltaYFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				// Reads the host's getTouchDeltaY().
				result = target.getTouchDeltaY();
			}
			
			return result;
		}
	}
	
	private static class BatteryLevelFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				// Reads the host's getBatteryLevel().
				result = target.getBatteryLevel();
			}
			
			return result;
		}
	}
	
	private static class BadgeCallFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				// Reads the host's getCallBadgeCount().
				result = target.getCallBadgeCount();
			}
			
			return result;
		}
	}
	
	private static class BadgeMessageFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				// Reads the host's getMessageBadgeCount().
				result = target.getMessageBadgeCount();
			}
			
			return result;
		}
	}
	
	private static class CurrentXFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				result = target.getX();
			}
			
			return result;
		}
		
	}

	private static class CurrentYFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				result = target.getY();
			}
			
			return result;
		}
		
	}

	private static class WidthFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				result = target.getWidth();
			}
			
			return result;
		}
		
	}
	
	private static class HeightFunction extends StringLongFunction {
		
		@Override
		protected long computeLong(ActionHost context) {
			long result = -1;
			ActionHost target = null;
			
			String v1 = evalStringOperand(operand, context);
			
			if(v1 != null) {
				target = context.findHost(v1);
			}
			
			if(target != null) {
				result = target.getHeight();
			}
			
			return result;
		}
		
	}
	
	private static class ToStringFunction extends LongStringFunction {
		
		@Override
		public String computeString(ActionHost context) {
			// Decimal text of the long operand, e.g. -12 becomes '-12'.
			return Long.toString(evalLongOperand(operand, context));
		}
	}
	
	private static class GetTextFunction extends StringStringFunction {
		
		@Override
		protected String computeString(ActionHost context) {
			// Each lookup step that finds nothing returns null early, in order: context, name,
			// scheduler, then the scheduler's item.
			String result = null;
			if(context == null) {
				return null;
			}

			String targetName = evalStringOperand(operand, context);
			
			if(targetName == null) {
				return null;
			}

			Actioner actioner = context.findScheduler(targetName);
			if( actioner == null ) {
				return null;
			}

			// The name comes from the scheduler's item, not from the scheduler; only an item
			// implementing NamedHost has one, and any other item leaves result null.
			ActionHost target = actioner.getItem();
			if(target == null) {
				return null;
			}

			if( target instanceof ActionHost.NamedHost ) {
				result = ((ActionHost.NamedHost)target).getName();
			}
			
			return result;
		}

	}
	
	private static class SetLongValueFunction extends StringLongVoidFunction {
		
		@Override
		protected void executeStep(ActionHost context) {
			
			// Stores the long operand under the evaluated name through Actioner.putLong. The value
			// operand is evaluated only when the name is non-null, so a null name skips both the
			// store and any steps in the value's chain.
			if(context != null) {
				String v1 = evalStringOperand(first, context);
				long v2 = 0;
			
				if(v1 != null) {
					v2 = evalLongOperand(second, context);
					Actioner.putLong(v1, v2);
				}
			}
		}
	}
	
	private static class GetLongValueFunction extends StringLongFunction {

		@Override
		protected long computeLong(ActionHost context) {
			// 0 when the context or name is null; otherwise whatever Actioner.getLong returns for
			// that name, which SETLVAR writes.
			long result = 0;
			if(context != null) {
				String v1 = evalStringOperand(operand, context);
				if(v1 != null) {
					result = Actioner.getLong(v1);
				}
			}
			return result;
		}
		
	}
	
	private static class SqrtFunction extends FloatFloatFunction {

		@Override
		protected float computeFloat(ActionHost context) {
			// The float operand is widened to double for Math.sqrt and the result narrowed back; a
			// negative input gives NaN.
			return (float) Math.sqrt(evalFloatOperand(operand, context));
		}
		
	}
	
	private static class SetFloatValueFunction extends StringFloatVoidFunction {

		@Override
		protected void executeStep(ActionHost context) {
			
			// Same contract as SETLVAR, storing through Actioner.putFloat; the value is evaluated
			// only when the name is non-null.
			if(context != null) {
				String v1 = evalStringOperand(first, context);
				float v2 = 0;
			
				if(v1 != null) {
					v2 = evalFloatOperand(second, context);
					Actioner.putFloat(v1, v2);
				}
			}
		}
	}
	
	private static class GetFloatValueFunction extends StringFloatFunction {

		@Override
		protected float computeFloat(ActionHost context) {
			// 0 when the context or name is null; otherwise the value read with Actioner.getFloat,
			// which SETFVAR writes.
			float result = 0;
			if(context != null) {
				String v1 = evalStringOperand(operand, context);
				if(v1 != null) {
					result = Actioner.getFloat(v1);
				}
			}
			return result;
		}
		
		
	}
	
	private static class SetStringValueFunction extends StringStringVoidFunction {

		@Override
		protected void executeStep(ActionHost context) {
			
			if(context != null) {
				String v1 = evalStringOperand(first, context);
				String v2 = null;
			
				if(v1 != null) {
					v2 = evalStringOperand(second, context);
					// The stored value may itself be null when the second operand evaluates to
					// null, for example GETSVAR of a name never set.
					Actioner.putString(v1, v2);
				}
			}
		}
	}
	
	private static class GetStringValueFunction extends StringStringFunction {

		@Override
		protected String computeString(ActionHost context) {
			
			String result = null;
			
			// null when the context or name is null; otherwise the value read with
			// Actioner.getString, which SETSVAR writes.
			if(context != null) {
				String v1 = evalStringOperand(operand, context);
				if(v1 != null) {
					result = Actioner.getString(v1);
				}
			}
			
			return result;
		}
	}
	
	private static class SetBooleanValueFunction extends StringBooleanVoidFunction {

		@Override
		protected void executeStep(ActionHost context) {
			
			if(context != null) {
				String v1 = evalStringOperand(first, context);
			
				if(v1 != null) {
					// A literal second operand has already passed isBooleanLiteral at parse time,
					// so only true and false reach asBoolean here.
					boolean v2 = evalBooleanOperand(second, context);
					Actioner.putBoolean(v1, v2);
				}
			}
			
		}
	}
	
	private static class GetBooleanValueFunction extends StringBooleanFunction {

		@Override
		protected boolean computeBoolean(ActionHost context) {
			// false when the context or name is null; otherwise the value read with
			// Actioner.getBoolean, which SETBVAR writes.
			boolean result = false;
			if(context != null) {
				String v1 = evalStringOperand(operand, context);
				if(v1 != null) {
					result = Actioner.getBoolean(v1);
				}
			}
			return result;
		}
	}
	
	private static class EmptyFunction extends StringBooleanFunction {
		
		@Override
		protected boolean computeBoolean(ActionHost context) {
			// True for a null or zero-length string, such as GETSVAR of an unset name; a null
			// context gives false without evaluating the operand.
			boolean result = false;
			if(context != null) {
				String v1 = evalStringOperand(operand, context);
				if(v1 == null || v1.length() == 0) {
					result = true;
				}
			}
			return result;
		}
	}
	
	/**
	 * Runs one of two side-effect sequences chosen by a boolean; its parse requires both branches
	 * to end in chain nodes. Example: 'CONDITION(GETBVAR(on),SETLVAR(n,1),SETLVAR(n,0))' stores 1
	 * or 0 under n.
	 */
	private static class ConditionFunction extends BooleanVoid2VoidFunction {

		@Override
		protected void executeStep(ActionHost context) {
			
			if(context != null) {
				boolean cond = evalBooleanOperand(condition, context);
				// The chosen branch runs with execute, so its own ';' followers run too; when this
				// returns, Function.execute continues with this node's next.
				Function result = cond ? whenTrue : whenFalse;
				result.execute(context);
			}
		}
	}
	
	
	/**
	 * Chain node whose step does nothing, written 'NULL()'. As a value it yields its follower's
	 * value, and as a CONDITION branch it runs nothing.
	 */
	private static class NullFunction extends ChainFunction {

		@Override
		protected void executeStep(ActionHost context) {
			//NOP
		}

		@Override
		protected boolean parse(StringBuffer stripped) {
			// Skips everything through the first ')'; for 'NULL()' the buffer starts with ')'
			// after the prefix, so paren is 0 and one character is removed. Text between the
			// parentheses is discarded without being parsed.
			int paren = stripped.indexOf(")");
			// With no ')' present paren is -1 and delete(0, 0) removes nothing, leaving the rest
			// for the chain check.
			stripped.delete(0, paren+1);
			return super.parse(stripped);
		}
	}
	
	private static class MaxFloatFunction extends FloatFloat2Function {

		@Override
		protected float computeFloat(ActionHost context) {
			// A null context gives 0 without evaluating either operand; the float nodes below
			// share this rule.
			if(context != null) {
				float v1 = evalFloatOperand(first, context);
				float v2 = evalFloatOperand(second, context);
				return Math.max(v1,  v2);	
			}else {
				return 0;
			}
		}
	}
	
	private static class MinFloatFunction extends FloatFloat2Function {

		@Override
		protected float computeFloat(ActionHost context) {
			if(context != null) {
				float v1 = evalFloatOperand(first, context);
				float v2 = evalFloatOperand(second, context);
				return Math.min(v1,  v2);	
			}else {
				return 0;
			}
		}
	}

	private static class DivFloatFunction extends FloatFloat2Function {

		@Override
		protected float computeFloat(ActionHost context) {
			if(context != null) {
				float v1 = evalFloatOperand(first, context);
				float v2 = evalFloatOperand(second, context);
				// Plain float division: a zero divisor gives infinity or NaN rather than an
				// exception.
				return v1 / v2;
			}else {
				return 0;
			}
		}
		
	}
	
	private static class MultiFloatFunction extends FloatFloat2Function {

		@Override
		protected float computeFloat(ActionHost context) {
			if(context != null) {
				float v1 = evalFloatOperand(first, context);
				float v2 = evalFloatOperand(second, context);
				return v1 * v2;
			}else {
				return 0;
			}
		}
		
	}
	
	private static class MinusFloatFunction extends FloatFloat2Function {

		@Override
		protected float computeFloat(ActionHost context) {
			if(context != null) {
				float v1 = evalFloatOperand(first, context);
				float v2 = evalFloatOperand(second, context);
				return v1 - v2;
			}else {
				return 0;
			}
		}
		
	}

	private static class AddFloatFunction extends FloatFloat2Function {

		@Override
		protected float computeFloat(ActionHost context) {
			if(context != null) {
				float v1 = evalFloatOperand(first, context);
				float v2 = evalFloatOperand(second, context);
				return v1 + v2;
			}else {
				return 0;
			}
		}
		
	}
	
	private static class FloatToLongFunction extends FloatLongFunction {

		@Override
		protected long computeLong(ActionHost context) {
			
			if(context != null) {
				long result;
				float v = evalFloatOperand(operand, context);
				// The cast truncates toward zero: 2.9 becomes 2, -2.9 becomes -2, NaN becomes 0,
				// and values beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
				result = (long) v;
				return result;
			}else {
				return 0;
			}
		}
		
	}
	
	private static class LongToFloatFunction extends LongFloatFunction {

		@Override
		protected float computeFloat(ActionHost context) {
			
			if(context != null) {
				float result;
				long v = evalLongOperand(operand, context);
				// Longs larger than 2^24 in magnitude may be rounded to the nearest float.
				result = (float) v;
			
				return result;
			}else {
				return 0;
			}
		}
		
	}

	/**
	 * Single-operand parse used by EMPTY: parse the operand, check it is a string operand, drop
	 * everything through the next ')', then let the base parse link a ';' follower. A missing ')'
	 * fails the parse. The other unary families below follow the same steps with their own type
	 * checks.
	 */
	private static abstract class StringBooleanFunction extends BooleanFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringBooleanFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}
			
			// For a literal operand this also removes the literal text: after the 'EMPTY(' prefix
			// the buffer is 'x)', paren is 1 and both characters go.
			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;	
		}
	}

	/**
	 * Two-operand parse used by AND and OR: first operand, the next ',', second operand, the next
	 * ')', then the base chain check. Trace for 'OR(true,false)': the buffer is 'true,false)', the
	 * literal leaves it unchanged, comma 4 removes 'true,', 'false' is parsed, paren 5 removes
	 * 'false)', and the empty rest returns true.
	 */
	private static abstract class Boolean2BooleanFunction extends BooleanFunction {
		protected Function first, second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);

			if(!Function.isBooleanOperand(operand1)) {
				LivebackLog.logDebug("[Boolean2BooleanFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			// indexOf finds the first ',' anywhere in the rest; after a nested first operand the
			// buffer already starts with ','. No comma means a missing second argument, and the
			// parse fails.
			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);
	
				if(!Function.isBooleanOperand(operand2)) {
					LivebackLog.logDebug("[Boolean2BooleanFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
			
			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * Two string operands, used by EQUAL; same steps as Boolean2BooleanFunction with string
	 * checks, and any literal passes them.
	 */
	private static abstract class String2BooleanFunction extends BooleanFunction{

		protected Function first, second;
		
		@Override
		public boolean parse(StringBuffer stripped) {
			
			boolean result = false;
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[String2BooleanFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);

				if(!Function.isStringOperand(operand2)) {
					LivebackLog.logDebug("[String2BooleanFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}

			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * First operand must be a string operand and the second a boolean one; otherwise the same
	 * binary steps as Boolean2BooleanFunction.
	 */
	private static abstract class StringBooleanBooleanFunction extends BooleanFunction {

		protected Function first, second;
		
		@Override
		public boolean parse(StringBuffer stripped) {
			boolean result = false;
			
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringBooleanBooleanFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);			

				if(!Function.isBooleanOperand(operand2)) {
					LivebackLog.logDebug("[StringBooleanBooleanFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
			
			int paren = stripped.indexOf(")");
			if(paren >= 0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * Single boolean operand, used by NOT; a literal must be exactly true or false.
	 */
	private static abstract class BooleanBooleanFunction extends BooleanFunction {
		protected Function operand;

		@Override
		protected boolean parse(StringBuffer stripped) {
			boolean result = false;
			Function operand1 = Function.parseFunction(stripped);
			if(!Function.isBooleanOperand(operand1)) {
				LivebackLog.logDebug("[BooleanBooleanFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;		
			}
			
			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * Two long operands, used by LT, LTE, GT, GTE and EQ; each side must be a long literal, a long
	 * node or a chain ending in one.
	 */
	private static abstract class Long2BooleanFunction extends BooleanFunction {
		protected Function first;
		protected Function second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);

			if(!Function.isLongOperand(operand1)) {
				LivebackLog.logDebug("[Long2BooleanFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);
	
				if(!Function.isLongOperand(operand2)) {
					LivebackLog.logDebug("[Long2BooleanFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
			
			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Single long operand with a boolean result; same unary steps as the other single-operand
	 * parses.
	 */
	private static abstract class LongBooleanFunction extends BooleanFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isLongOperand(operand1)) {
				LivebackLog.logDebug("[LongBooleanFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}

			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}

	/**
	 * Name-and-long pair for SETLVAR. As a chain node its step runs under execute, and its
	 * follower supplies the value when it is used as an operand.
	 */
	private static abstract class StringLongVoidFunction extends ChainFunction {
		protected Function first, second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			boolean result = false;
			
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringLongVoidFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);

				if(!Function.isLongOperand(operand2)) {
					LivebackLog.logDebug("[StringLongVoidFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
		
			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Name-and-boolean pair for SETBVAR; the second operand has to pass isBooleanOperand.
	 */
	private static abstract class StringBooleanVoidFunction extends ChainFunction {
		protected Function first, second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			boolean result = false;
			
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringLongVoidFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);

				if(!Function.isBooleanOperand(operand2)) {
					LivebackLog.logDebug("[StringLongVoidFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
		
			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Name-and-string pair for SETSVAR; any literal passes as the stored value.
	 */
	private static abstract class StringStringVoidFunction extends ChainFunction {
		protected Function first, second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			boolean result = false;
			
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringStringVoidFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);

				if(!Function.isStringOperand(operand2)) {
					LivebackLog.logDebug("[StringStringVoidFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
		
			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Three-argument parse for CONDITION: a boolean condition, then two branches that must each be
	 * sequences ending in a chain node, checked with isChainFunction. Example:
	 * 'CONDITION(GETBVAR(on),SETLVAR(n,1),NULL())'.
	 */
	private static abstract class BooleanVoid2VoidFunction extends ChainFunction {
		/**
		 * Set only by a successful parse; condition is evaluated, while whenTrue and whenFalse are
		 * run with execute.
		 */
		protected Function condition, whenTrue, whenFalse;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			boolean result = false;
			
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isBooleanOperand(operand1)) {
				LivebackLog.logDebug("[BooleanVoid2VoidFunction.parse]operand1 parse error");
				return result;
			}else {
				condition = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);

				if(!Function.isChainFunction(operand2)) {
					LivebackLog.logDebug("[BooleanVoid2VoidFunction.parse]operand2 parse error");
					return result;
				}else {
					whenTrue = operand2;
				}
			}else {
				return result;
			}

			// The same variable is reused for the separator before the third argument; a missing
			// else branch fails the parse.
			comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand3;
				
				stripped.delete(0, comma+1);
				operand3 = Function.parseFunction(stripped);

				if(!Function.isChainFunction(operand3)) {
					LivebackLog.logDebug("[BooleanVoid2VoidFunction.parse]operand3 parse error");
					return result;
				}else {
					whenFalse = operand3;
				}
			}else {
				return result;
			}

			
			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Single string operand with a float result, used by GETFVAR.
	 */
	private static abstract class StringFloatFunction extends FloatFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringFloatFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}

			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * Name-and-float pair for SETFVAR; the value must pass isFloatOperand, so integer literals
	 * such as 3 are accepted.
	 */
	private static abstract class StringFloatVoidFunction extends ChainFunction {
		protected Function first, second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			boolean result = false;
			
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringFloatVoidFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);

				if(!Function.isFloatOperand(operand2)) {
					LivebackLog.logDebug("[StringFloatVoidFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
		
			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Single long operand with a float result, used by L2F.
	 */
	private static abstract class LongFloatFunction extends FloatFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isLongOperand(operand1)) {
				LivebackLog.logDebug("[LongFloatFunction.parse]operand1 parse error");
				return result;
			}else {
				operand = operand1;
			}

			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Single float operand with a float result, used by SQRT.
	 */
	private static abstract class FloatFloatFunction extends FloatFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isFloatOperand(operand1)) {
				LivebackLog.logDebug("[FloatFloatFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}

			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Two float operands, used by PLUSF, MINUSF, MULTIF, DIVF, MINF and MAXF; same binary steps as
	 * the other two-operand parses.
	 */
	private static abstract class FloatFloat2Function extends FloatFunction {
		protected Function first;
		protected Function second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);

			if(!Function.isFloatOperand(operand1)) {
				LivebackLog.logDebug("[Float2FloatFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);
	
				if(!Function.isFloatOperand(operand2)) {
					LivebackLog.logDebug("[Float2FloatFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
			
			int paren = stripped.indexOf(")");
			stripped.delete(0, paren+1);
			result = super.parse(stripped);
			return result;
		}
	}
	
	/**
	 * Single long operand with a long result; same unary steps as the other single-operand parses.
	 */
	private static abstract class LongLongFunction extends LongFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isLongOperand(operand1)) {
				LivebackLog.logDebug("[LongLongFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}

			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * Two long operands, used by PLUS, MINUS, MULTI, DIV, MOD, MAX, MIN and RANDOM. Trace for
	 * 'PLUS(PLUS(1,2),3)': the inner call leaves ',3)' because it removed its own ')', so comma is
	 * 0, '3' is parsed and paren 1 empties the buffer.
	 */
	private static abstract class Long2LongFunction extends LongFunction {
		protected Function first;
		protected Function second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);

			if(!Function.isLongOperand(operand1)) {
				LivebackLog.logDebug("[Long2LongFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}

			int comma = stripped.indexOf(",");
			if(comma >= 0) {
				Function operand2;
				
				stripped.delete(0, comma+1);
				operand2 = Function.parseFunction(stripped);
	
				if(!Function.isLongOperand(operand2)) {
					LivebackLog.logDebug("[Long2LongFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
			}else {
				return result;
			}
			
			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * Single long operand with a string result, used by TOSTRING.
	 */
	private static abstract class LongStringFunction extends StringFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {	
			boolean result = false;
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isLongOperand(operand1)) {
				LivebackLog.logDebug("[LongStringFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}
			
			int paren = stripped.indexOf(")");
			if( paren >= 0 ) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			
			return result;
		}
	}
	
	/**
	 * Single string operand with a string result, used by STATE, LINK, TEXT and GETSVAR.
	 */
	private static abstract class StringStringFunction extends StringFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {	
			boolean result = false;
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringStringFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}
			
			int paren = stripped.indexOf(")");
			if( paren >= 0 ) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			
			return result;
		}
	}
	
	/**
	 * Single float operand with a long result, used by F2L.
	 */
	private static abstract class FloatLongFunction extends LongFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isFloatOperand(operand1)) {
				LivebackLog.logDebug("[FloatLongFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}

			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * Single string operand naming a host or variable, used by the host queries and GETLVAR.
	 */
	private static abstract class StringLongFunction extends LongFunction {
		protected Function operand;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[StringLongFunction.parse]operand parse error");
				return result;
			}else {
				operand = operand1;
			}

			int paren = stripped.indexOf(")");
			if(paren >=0) {
				stripped.delete(0, paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
	
	/**
	 * Two string operands with a long result, used by OBJECTCOUNT; any literal passes as either
	 * name.
	 */
	private static abstract class String2LongFunction extends LongFunction {
		protected Function first, second;
		
		@Override
		protected boolean parse(StringBuffer stripped) {
			
			boolean result = false;
				
			Function operand1 = Function.parseFunction(stripped);
			
			if(!Function.isStringOperand(operand1)) {
				LivebackLog.logDebug("[String2LongFunction.parse]operand1 parse error");
				return result;
			}else {
				first = operand1;
			}
			
			int comma = stripped.indexOf(",");
			if(comma >=0 ) {
				Function operand2;
				
				stripped.delete(0,  comma+1);
				operand2 =  Function.parseFunction(stripped);
				
				if(!Function.isStringOperand(operand2)) {
					LivebackLog.logDebug("[String2LongFunction.parse]operand2 parse error");
					return result;
				}else {
					second = operand2;
				}
				
			}else {
				return result;
			}
			
			int paren = stripped.indexOf(")");
			if(paren >= 0) {
				stripped.delete(0,  paren+1);
				result = super.parse(stripped);
			}
			return result;
		}
	}
}
