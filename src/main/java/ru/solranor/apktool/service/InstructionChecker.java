/*
 * Walks a parsed smali file and checks it in two ways. During the walk, each register operand is
 * resolved and tested against the width its instruction format encodes and against the current
 * method's register count, and each literal is tested against its allowed range; these errors go
 * straight to the reporter. At the same time, every referenced class, field and method is grouped
 * in pendingRefs by owning class name. After the walk, when writing is requested, those groups are
 * matched against the members ToolUtils lists for each class, and the ones that don't match are
 * reported. check must store the reporter and token stream before the walk, and visitMethod must
 * set the register bounds before its statements are visited.
 */
package ru.solranor.apktool.service;

import com.editor.core.grammar.SmaliBaseVisitor;
import com.editor.core.grammar.SmaliParser;
import com.google.common.collect.ImmutableList;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Pair;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.util.MethodUtil;
import org.jf.smali.LiteralTools;

/**
 * Visitor that records every class and member reference in the tree under its class name and
 * checks register numbers and literals against their encoded widths. Each overridden visit method that
 * it shows returns null.
 */
public class InstructionChecker extends SmaliBaseVisitor<Object> {
	/**
	 * One checker per thread, created on demand by getInstance. The reporter, token stream,
	 * register bounds and pendingRefs all live on the instance, so checkers on different threads
	 * keep separate state.
	 */
	private static final ThreadLocal<InstructionChecker> instance = new ThreadLocal<InstructionChecker>();
	
	/**
	 * Message bundle loaded once when the class initialises; every report text is built from it by
	 * format using a numbered key.
	 */
	private final static ResourceBundle messages;
	private ReportSink reporter;
	/**
	 * Register number that p0 maps to in the method being visited, set by assignRegisters;
	 * parseRegister adds it to every pN operand.
	 */
	private int firstRegister;
	/**
	 * Highest register the current method may use: firstRegister plus the parameter register
	 * count, minus one. parseRegister reports any register above it.
	 */
	private int lastRegister;
	/**
	 * Token stream of the file being checked, used to recover the source text of rule nodes for
	 * reference keys and message arguments.
	 */
	private CommonTokenStream describer;
	
	/**
	 * While set, visitChildren and the field and method reference visitors return at once; check
	 * clears it at the start of each run.
	 */
	private boolean disabled;
	/**
	 * Maps each referenced class descriptor to its targets. A LinkedHashMap keeps classes in
	 * first-seen order, so the reports made after the walk follow the order of the file.
	 */
	private final Map<String, List<Target>> pendingRefs = new LinkedHashMap<String, List<Target>>();
	/**
	 * Supplies the empty target list for a class name the first time targetsFor sees it.
	 */
	private class TargetFactory implements Function<String, List<Target>> {
		@Override
		public List<Target> apply(String key) {
			return new LinkedList<Target>();
		}
	}
	
	static {
		// A temporary is used because the final static field must be assigned exactly once. A
		// missing Messages class is rethrown as NoClassDefFoundError, so this class then fails to
		// initialise.
		ResourceBundle temp;
		try {
			Class<?> msgclass = Class.forName("ru.solranor.apktool.service.Messages");
			temp = ResourceBundle.getBundle(msgclass.getName());
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		messages = temp;
	}
	
	/**
	 * Fills the numbered pattern from the bundle using MessageFormat placeholders; a key absent
	 * from the bundle makes getString throw MissingResourceException.
	 */
	private static String format(String key, Object... args) {
		return MessageFormat.format(messages.getString(key), args);
	}
	
	
	InstructionChecker() {
		
	}
	
	/**
	 * Stops reference collection and default child descent for the rest of the current walk;
	 * register and literal checks in instruction visitors already entered still run.
	 */
	public void disable() {
		disabled = true;
	}
	
	/**
	 * The global switch in ToolUtils can skip the whole run and leave the reporter untouched.
	 * Reporter and token stream are stored before accept because every visitor reports through
	 * them. pendingRefs is cleared so references left from an earlier file on this thread are not
	 * checked again.
	 */
	public void check(ReportSink reporter,
			SmaliParser.Smali_fileContext tree, CommonTokenStream describer, boolean open, boolean write) {
		if (ru.solranor.apktool.editor.ToolUtils.isCheckDisabled()) return;
		this.reporter = reporter;
		this.describer = describer;
		
		disabled = false;
		pendingRefs.clear();
		tree.accept(this);
		if (write) {
			// Reference validation only runs when write is true. A class with an empty member list
			// gets an error on every recorded item of every target, plain class references
			// included; otherwise only member targets whose key is missing from the list are
			// reported.
			for (Map.Entry<String, List<Target>> entry : pendingRefs.entrySet()) {
				String realClassname = entry.getKey();
				List<String> implementedClasses = ru.solranor.apktool.editor.ToolUtils.getClassMembers(realClassname);
				
				if (implementedClasses.size() == 0) {
					for (Target target : entry.getValue()) {
						for (Object item : target.items) {
							reporter.syntaxError(null, item, 0, 0,
									   format("1",
											  entry.getKey()),
									   null);
						}
					}
				} else {
					for (Target target : entry.getValue()) {
						String wrongClassname = target.key;
						// A null key marks a whole-class reference, which only needs the class to
						// exist, and the non-empty member list already shows that.
						if (wrongClassname == null) continue;
						if (! implementedClasses.contains(wrongClassname)) {
							// A field key is written as name:type, so its colon lies past index 0
							// and selects key 2, e.g. count:I; a method key such as run()V has no
							// colon and selects key 3.
							String typeOfError = wrongClassname.indexOf(':') > 0 ? "2" : "3";
							// Member errors use the stored character ranges, one report per
							// occurrence of the missing member.
							for (Pair<Integer, Integer> location : target.locations) {
								reporter.syntaxError(null, location,
										   0, 0,
										   format(typeOfError,
												  wrongClassname,
												  realClassname),
										   null);
							}
						}
					}
				}
			}
		}
		// The editor tabs are refreshed only when errors are present on the reporter and the
		// caller asked for it through open.
		if (reporter.getErrorCount() > 0 && open) {
			ru.solranor.apktool.fragment.editor.EditorPagerAdapter instance = ru.solranor.apktool.fragment.editor.EditorPagerAdapter.INSTANCE;
			instance.notifyTabsChanged();
		}
	}
	
	
	/**
	 * Returns this thread's checker, creating and caching it on first use.
	 */
	public static InstructionChecker getInstance() {
		InstructionChecker ic = instance.get();
		if (ic == null) {
			ic = new InstructionChecker();
			instance.set(ic);
		}
		return ic;
	}
	
	@Override
	public Object visitField_reference(SmaliParser.Field_referenceContext ctx) {
		if (disabled) return null;
		String classname = ctx.className;
		Target target = findOrAddTarget(
			targetsFor(classname),
			describer.getText(ctx.member_name().start, ctx.nonvoid_type_descriptor().stop).replace(" ", ""));
		target.items.add(ctx.owner);
		target.locations.add(new Pair(ctx.member_name().start.getStartIndex(), ctx.stop.getStopIndex()));
		return null;
	}
	
	/**
	 * Linear search in which two null keys count as equal, so all whole-class references to one
	 * class collect in a single target. On a miss, a new target is appended and returned.
	 */
	private Target findOrAddTarget(List<Target> targets, String key) {
		for (Target target : targets) {
			if ((target.key == null && key == null) ||
					(key != null && target.key != null && target.key.equals(key))) {
				return target;
			}
		}
		Target res = new Target(key);
		targets.add(res);
		return res;
	}
	
	private List<Target> targetsFor(String className) {
		return pendingRefs.computeIfAbsent(className, new TargetFactory());
	}
	
	@Override
	public Object visitMethod_reference(SmaliParser.Method_referenceContext ctx) {
		if (disabled) return null;
		String classname = ctx.className;
		// Same as for fields, except the key runs to the end of the prototype, e.g.
		// run(ILjava/lang/String;)V.
		Target target = findOrAddTarget(
			targetsFor(classname),
			describer.getText(ctx.member_name().start, ctx.method_prototype().stop).replace(" ", ""));
		target.items.add(ctx.owner);
		target.locations.add(new Pair(ctx.member_name().start.getStartIndex(), ctx.stop.getStopIndex()));
		return null;
	}
	
	@Override
	public Object visitChildren(RuleNode ctx) {
		// The base visitor's default descent passes through here, so returning early stops the
		// walk below every node that has no override of its own.
		if (disabled) return null;
		return super.visitChildren(ctx);
	}
	
	@Override
	public Object visitSuper_spec(SmaliParser.Super_specContext ctx) {
		// The superclass is recorded as a whole-class reference with no location, so it is
		// reported only when the class has no members at all.
		return addOwnReference(ctx.CLASS_DESCRIPTOR());
	}
	
	/**
	 * Stores the descriptor token itself as the item, under the class's null-key target.
	 */
	private Object addOwnReference(TerminalNode ref) {
		String className = ref.getText();
		Target target = findOrAddTarget(targetsFor(className), null);
		target.items.add(ref.getSymbol());
		return null;
	}
	
	@Override
	public Object visitImplements_spec(SmaliParser.Implements_specContext ctx) {
		return addOwnReference(ctx.CLASS_DESCRIPTOR());
	}
	
	@Override
	public Object visitInsn_format11n(SmaliParser.Insn_format11nContext ctx) {
		SmaliParser.Integral_literalContext em = ctx.integral_literal();
		// The literal must fit a signed nibble: 7 passes and 8 is reported. The register must also
		// fit in 4 bits.
		int value = this.visitIntegral_literal(em).intValue();
		checkNibbleRegister(ctx.REGISTER().getSymbol());
		checkNibbleLiteral(value, em);
		return null;
	}
	
	@Override
	public Object visitInsn_format11x(SmaliParser.Insn_format11xContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		return null;
	}
	
	@Override
	public Object visitInsn_format12x(SmaliParser.Insn_format12xContext ctx) {
		for (TerminalNode reg : ctx.REGISTER()) {
			checkNibbleRegister(reg.getSymbol());
		}
		return null;
	}
	
	@Override
	public Object visitInsn_format21c_method_handle(SmaliParser.Insn_format21c_method_handleContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		// Descends into the handle reference's children so that any field or method reference
		// among them is recorded by the overrides above.
		visitChildren(ctx.method_handle_reference());
		return null;
	}
	
	@Override
	public Object visitInsn_format21c_field(SmaliParser.Insn_format21c_fieldContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		visitField_reference(ctx.field_reference());
		return null;
	}
	
	@Override
	public Object visitInsn_format21c_field_odex(SmaliParser.Insn_format21c_field_odexContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		visitField_reference(ctx.field_reference());
		return null;
	}
	
	@Override
	public Object visitInsn_format21c_method_type(SmaliParser.Insn_format21c_method_typeContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		// Visiting the prototype records its parameter and return types as class references; the
		// returned list is not needed here.
		visitMethod_prototype(ctx.method_prototype());
		return null;
	}
	
	@Override
	public Object visitInsn_format21c_string(SmaliParser.Insn_format21c_stringContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		return null;
	}
	
	@Override
	public Object visitInsn_format21c_type(SmaliParser.Insn_format21c_typeContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		// The type operand is recorded as a whole-class reference; addClassReference skips
		// primitive letters.
		checkTypeReference(ctx.nonvoid_type_descriptor());
		return null;
	}
	
	@Override
	public Object visitInsn_format21ih(SmaliParser.Insn_format21ihContext ctx) {
		SmaliParser.Fixed_32bit_literalContext integer = ctx.fixed_32bit_literal();
		checkByteRegister(ctx.REGISTER().getSymbol());
		int value = this.visitFixed_32bit_literal(integer).intValue();
		// Only the upper 16 bits are encoded, so the low half must be zero: 0x12340000 passes,
		// 0x12340001 is reported.
		checkHighBits(value, integer);
		return null;
	}
	
	@Override
	public Object visitInsn_format21lh(SmaliParser.Insn_format21lhContext ctx) {
		SmaliParser.Fixed_literalContext longInteger = ctx.fixed_literal();
		long value = this.visitFixed_literal(longInteger).longValue();
		// Only the top 16 bits of the 64-bit value are encoded, so the low 48 bits must be zero:
		// 0x1234000000000000L passes, 0x1234000000000001L is reported.
		checkLongLiteral(value, longInteger);
		checkByteRegister(ctx.REGISTER().getSymbol());
		return null;
	}
	@Override
	public Object visitInsn_format21s(SmaliParser.Insn_format21sContext ctx) {
		SmaliParser.Integral_literalContext em = ctx.integral_literal();
		int value = this.visitIntegral_literal(em).intValue();
		// The literal must fit a signed 16-bit range; 32768 is reported.
		checkShortLiteral(value, em);
		checkByteRegister(ctx.REGISTER().getSymbol());
		return null;
	}

	@Override
	public Object visitInsn_format22c_field(SmaliParser.Insn_format22c_fieldContext ctx) {
		for (TerminalNode reg : ctx.REGISTER()) {
			checkNibbleRegister(reg.getSymbol());
		}
		visitField_reference(ctx.field_reference());
		return null;
	}

	@Override
	public Object visitInsn_format22c_type(SmaliParser.Insn_format22c_typeContext ctx) {
		for (TerminalNode reg : ctx.REGISTER()) {
			checkNibbleRegister(reg.getSymbol());
		}
		checkTypeReference(ctx.nonvoid_type_descriptor());
		return null;
	}

	@Override
	public Object visitInsn_format22c_field_odex(SmaliParser.Insn_format22c_field_odexContext ctx) {
		for (TerminalNode reg : ctx.REGISTER()) {
			checkNibbleRegister(reg.getSymbol());
		}
		visitField_reference(ctx.field_reference());
		return null;
	}

	@Override
	public Object visitInsn_format22cs_field(SmaliParser.Insn_format22cs_fieldContext ctx) {
		for (TerminalNode reg : ctx.REGISTER()) {
			checkNibbleRegister(reg.getSymbol());
		}
		return null;
	}

	@Override
	public Object visitInsn_format22s(SmaliParser.Insn_format22sContext ctx) {
		SmaliParser.Integral_literalContext em = ctx.integral_literal();
		int value = this.visitIntegral_literal(em).intValue();
		checkShortLiteral(value, em);
		for (TerminalNode reg : ctx.REGISTER()) {
			checkNibbleRegister(reg.getSymbol());
		}
		return null;
	}
	
	@Override
	public Object visitInsn_format22t(SmaliParser.Insn_format22tContext ctx) {
		for (TerminalNode reg : ctx.REGISTER()) {
			checkNibbleRegister(reg.getSymbol());
		}
		return null;
	}
	
	@Override
	public Object visitInsn_format22b(SmaliParser.Insn_format22bContext ctx) {
		SmaliParser.Integral_literalContext em = ctx.integral_literal();
		int value = this.visitIntegral_literal(em).intValue();
		// The literal must fit a signed byte, and both registers must fit in 8 bits.
		checkByteLiteral(value, em);
		for (TerminalNode reg : ctx.REGISTER()) {
			checkByteRegister(reg.getSymbol());
		}
		return null;
	}
	
	@Override
	public Object visitInsn_format22x(SmaliParser.Insn_format22xContext ctx) {
		// The first register must fit 8 bits, while the second may use the full 16-bit range.
		checkByteRegister(ctx.REGISTER(0).getSymbol());
		checkShortRegister(ctx.REGISTER(1).getSymbol());
		return null;
	}

	@Override
	public Object visitInsn_format23x(SmaliParser.Insn_format23xContext ctx) {
		for (TerminalNode reg : ctx.REGISTER()) {
			checkByteRegister(reg.getSymbol());
		}
		return null;
	}

	@Override
	public Object visitInsn_format31c(SmaliParser.Insn_format31cContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		return null;
	}
	
	@Override
	public Object visitInsn_format31i(SmaliParser.Insn_format31iContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		// Returning through super goes on to visitChildren, so the nested nodes of this
		// instruction are still visited.
		return super.visitInsn_format31i(ctx);
	}
	
	@Override
	public Object visitInsn_format31t(SmaliParser.Insn_format31tContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		return super.visitInsn_format31t(ctx);
	}
	
	@Override
	public Object visitInsn_format32x(SmaliParser.Insn_format32xContext ctx) {
		for (TerminalNode reg : ctx.REGISTER()) {
			checkShortRegister(reg.getSymbol());
		}
		return super.visitInsn_format32x(ctx);
	}
	
	@Override
	public Number visitFixed_literal(SmaliParser.Fixed_literalContext node) {
		// The parse is chosen by which token the literal holds, and the value is boxed as the
		// matching Number type; a character literal becomes its unescaped character code as an
		// Integer. A null node, a node with none of these tokens, or any thrown Error or Exception
		// leaves Integer 0.
		Number result = new Integer(0);
		try {
			if (node == null) return result;
			if (node.LONG_LITERAL()!=null)
				result = new Long(LiteralTools.parseLong(node.LONG_LITERAL().getText()));
			else if (node.SHORT_LITERAL()!=null)
				result = new Short(LiteralTools.parseShort(node.SHORT_LITERAL().getText()));
			else if (node.BYTE_LITERAL()!=null)
				result = new Byte(LiteralTools.parseByte(node.BYTE_LITERAL().getText()));
			else if (node.INTEGER_LITERAL()!=null)
				result = new Integer(LiteralTools.parseInt(node.INTEGER_LITERAL().getText()));
			else if (node.CHAR_LITERAL()!=null)
				result = new Integer(ru.solranor.util.LiteralUtils.unescapeChar(node.CHAR_LITERAL()).charAt(0));
			else if (node.FLOAT_LITERAL()!=null)
				result = new Float(LiteralTools.parseFloat(node.FLOAT_LITERAL().getText()));
			else if (node.DOUBLE_LITERAL()!=null)
				result = new Double(LiteralTools.parseDouble(node.DOUBLE_LITERAL().getText()));
		} catch (Error th) {
		} catch (Exception th) {}
		return result;
	}
	
	@Override
	public Number visitFixed_32bit_literal(SmaliParser.Fixed_32bit_literalContext node) {
		// Same dispatch as visitFixed_literal but without a double case; the caller takes
		// intValue, so a Long or Float result is narrowed to int before the range check.
		Number result = new Integer(0);
		try {
			if (node == null) return result;
			if (node.LONG_LITERAL()!=null)
				result = new Long(LiteralTools.parseLong(node.LONG_LITERAL().getText()));
			else if (node.SHORT_LITERAL()!=null)
				result = new Short(LiteralTools.parseShort(node.SHORT_LITERAL().getText()));
			else if (node.BYTE_LITERAL()!=null)
				result = new Byte(LiteralTools.parseByte(node.BYTE_LITERAL().getText()));
			else if (node.INTEGER_LITERAL()!=null)
				result = new Integer(LiteralTools.parseInt(node.INTEGER_LITERAL().getText()));
			else if (node.CHAR_LITERAL()!=null)
				result = new Integer(ru.solranor.util.LiteralUtils.unescapeChar(node.CHAR_LITERAL()).charAt(0));
			else if (node.FLOAT_LITERAL()!=null)
				result = new Float(LiteralTools.parseFloat(node.FLOAT_LITERAL().getText()));
		} catch (Error th) {
		} catch (Exception th) {}
		return result;
	}
	
	@Override
	public Object visitInsn_format35c_method(SmaliParser.Insn_format35c_methodContext ctx) {
		// In list formats, every listed register must fit in 4 bits.
		checkNibbleRegisters(ctx.register_list());
		visitMethod_reference(ctx.method_reference());
		return null;
	}

	@Override
	public Object visitInsn_format35c_type(SmaliParser.Insn_format35c_typeContext ctx) {
		checkNibbleRegisters(ctx.register_list());
		checkTypeReference(ctx.nonvoid_type_descriptor());
		return null;
	}

	@Override
	public Object visitInsn_format35c_call_site(SmaliParser.Insn_format35c_call_siteContext ctx) {
		checkNibbleRegisters(ctx.register_list());
		visitChildren(ctx.call_site_reference());
		return null;
	}

	@Override
	public Object visitInsn_format35mi(SmaliParser.Insn_format35miContext ctx) {
		checkNibbleRegisters(ctx.register_list());
		return null;
	}

	@Override
	public Object visitInsn_format35ms(SmaliParser.Insn_format35msContext ctx) {
		checkNibbleRegisters(ctx.register_list());
		return null;
	}

	@Override
	public Object visitInsn_format3rc_type(SmaliParser.Insn_format3rc_typeContext ctx) {
		checkRegisterRange(ctx.register_range());
		checkTypeReference(ctx.nonvoid_type_descriptor());
		return null;
	}

	/**
	 * Range formats encode the first register in 16 bits and the count in 8 bits. Both ends pass
	 * through parseRegister, so each is also checked against the method's last register. For
	 * example, v0 .. v255 gives a count of 256 and is reported; the reversed v5 .. v3 gives -1,
	 * whose high bits are set, so it is reported too.
	 */
	private void checkRegisterRange(SmaliParser.Register_rangeContext rangeNode) {
		if (rangeNode != null) {
			int regFrom = parseRegister(rangeNode.first);
			int regTo = parseRegister(rangeNode.last);
			int regCount = regTo - regFrom + 1;
			checkShortRegister(rangeNode.first);
			if ((regCount & ~0xff) != 0) {
				reporter.syntaxError(null,
						   rangeNode,
						   0, 0,
						   format("14",
								  regCount),
						   null);
			}
		}
	}
	
	@Override
	public Object visitInsn_format3rc_call_site(SmaliParser.Insn_format3rc_call_siteContext ctx) {
		checkRegisterRange(ctx.register_range());
		visitChildren(ctx.call_site_reference());
		return null;
	}
	
	@Override
	public Object visitInsn_format3rc_method(SmaliParser.Insn_format3rc_methodContext ctx) {
		checkRegisterRange(ctx.register_range());
		visitMethod_reference(ctx.method_reference());
		return null;
	}
	
	@Override
	public Object visitInsn_format3rmi(SmaliParser.Insn_format3rmiContext ctx) {
		checkRegisterRange(ctx.register_range());
		return null;
	}
	
	@Override
	public Object visitInsn_format3rms(SmaliParser.Insn_format3rmsContext ctx) {
		checkRegisterRange(ctx.register_range());
		return null;
	}
	
	@Override
	public Object visitInsn_format45cc(SmaliParser.Insn_format45ccContext ctx) {
		checkNibbleRegisters(ctx.register_list());
		visitMethod_reference(ctx.method_reference());
		visitMethod_prototype(ctx.method_prototype());
		return null;
	}
	
	@Override
	public Object visitInsn_format4rcc(SmaliParser.Insn_format4rccContext ctx) {
		checkRegisterRange(ctx.register_range());
		visitMethod_reference(ctx.method_reference());
		visitMethod_prototype(ctx.method_prototype());
		return null;
	}

	@Override
	public Object visitInsn_format51l(SmaliParser.Insn_format51lContext ctx) {
		checkByteRegister(ctx.REGISTER().getSymbol());
		return null;
	}

	@Override
	public Number visitIntegral_literal(SmaliParser.Integral_literalContext node) {
		long result = 0;
		if (node != null) {
			if (node.LONG_LITERAL() != null)
				result = LiteralTools.parseLong(node.LONG_LITERAL().getText());
			else if (node.SHORT_LITERAL() != null)
				result = LiteralTools.parseShort(node.SHORT_LITERAL().getText());
			else if (node.BYTE_LITERAL() != null)
				result = LiteralTools.parseByte(node.BYTE_LITERAL().getText());
			else if (node.INTEGER_LITERAL() != null)
				result = LiteralTools.parseInt(node.INTEGER_LITERAL().getText());
			else if (node.CHAR_LITERAL() != null)
				result = ru.solranor.util.LiteralUtils.unescapeChar(node.CHAR_LITERAL()).charAt(0);
		}
		return result;
	}

	@Override
	public List<CharSequence> visitMethod_prototype(SmaliParser.Method_prototypeContext proto) {
		// Returns the parameter descriptors for visitMethod's register count, and on the way
		// records each non-primitive parameter and the return type as class references.
		ImmutableList.Builder<CharSequence> classpaths = new ImmutableList.Builder<CharSequence>();
		
		SmaliParser.Param_listContext methodParms = proto.param_list();
		if (methodParms != null) {
			// Split the parameter descriptor string into single type descriptors
			String parmsStr = methodParms.getText();
			int size = parmsStr.length();
			int startPos = -1;
			// Marks that an L descriptor is open, so capital letters inside a class name, such as
			// the S in String, are not taken as primitive types.
			boolean isInSpecialChar = false;
			for (int i = 0; i < size; ++i) {
				char ch = parmsStr.charAt(i);
				switch (ch) {
					case 'Z':
					case 'C':
					case 'B':
					case 'S':
					case 'F':
					case 'I':
					case 'J':
					case 'D':
					if (startPos == -1) {
						// A primitive with no open start is a whole parameter; after an array
						// prefix it ends that array, e.g. [[J.
						classpaths.add(String.valueOf(ch));
					} else
						if (!isInSpecialChar) {
							classpaths.add(parmsStr.substring(startPos, i + 1));
							isInSpecialChar = false;
							startPos = -1;
					}
					break;
					case 'L':
					isInSpecialChar = true;
					// falls through to remember where the descriptor starts
					case '[':
					// Only the first [ or L sets the start, so [Ljava/lang/Object; stays one
					// descriptor.
					if (startPos == -1) {
						startPos = i;
					}
					break;
					case ';':
					// The semicolon closes a class descriptor together with any array prefix
					// before it.
					classpaths.add(parmsStr.substring(startPos, i + 1));
					isInSpecialChar = false;
					startPos = -1;
					break;
				}
			}
		}
		
		ImmutableList<CharSequence> classList = classpaths.build();
		for (CharSequence classpath : classList) {
			addClassReference(
				classpath.toString(),
				methodParms);
		}
		
		checkTypeReference(proto.type_descriptor());
		
		return classList;
	}

	@Override
	public Object visitMethod(SmaliParser.MethodContext ctx) {
		SmaliParser.Method_prototypeContext proto = ctx.method_prototype();
		// The prototype must be visited before the statements, both to collect its types and to
		// get the descriptors the register count needs.
		List<CharSequence> params = this.visitMethod_prototype(proto);
		
		int flags = this.visitAccess_list(ctx.access_list()).intValue();
		boolean isStatic = (flags & AccessFlags.STATIC.getValue())
			> 0;
		// MethodUtil counts one register per parameter, two for J and D, plus one for this when
		// the method is not static; a non-static (IJ)V therefore needs 4.
		int paramRegCount = MethodUtil.getParameterRegisterCount(params, isStatic);
		List<SmaliParser.StatementContext> stmts = ctx.statement();
		// Abstract and native methods carry no register directive, so bounds are assigned only for
		// other methods.
		if ((flags & (AccessFlags.ABSTRACT.getValue() | AccessFlags.NATIVE.getValue()))
				== 0) { // Non-abstract method
			assignRegisters(stmts,
							paramRegCount,
							ctx.member_name().start.getStartIndex(), proto.stop.getStopIndex());
		}
		// Statements are visited explicitly, so this override reaches no other child of the method
		// node.
		for (SmaliParser.StatementContext stmt : stmts) {
			stmt.accept(this);
		}
		return null;
	}

	/**
	 * Example: .registers 5 with 2 parameter registers gives offset 3, so p0 is v3 and v0 to v4
	 * are allowed; .locals 3 with the same parameters gives the same bounds. With no parameters,
	 * .registers 3 gives firstRegister 3 and lastRegister 2.
	 */
	private void assignRegisters(List<SmaliParser.StatementContext> stmts, int paramRegCount, int line, int col) {
		int firstParamOffset = -1;
		// Only the first .registers/.locals statement sets the offset. Later ones are ignored here.
		for (SmaliParser.StatementContext stmt : stmts) {
			if (stmt instanceof SmaliParser.RegistersStatementContext) {
				firstParamOffset = fitOffset((SmaliParser.RegistersStatementContext)stmt, paramRegCount);
				break;
			}
		}
		// Without a directive, key 9 is reported over the character range from method name to
		// prototype end, and the offset becomes 0xffff so later register checks still have bounds.
		if (firstParamOffset == -1) {
			Pair errorLocation
				= new Pair(new Integer(line), new Integer(col));
			reporter.syntaxError(null, errorLocation,
					   0, 0,
					   format("9"),
					   null);
			firstParamOffset = 0xffff;
		}
		firstRegister = firstParamOffset;
		lastRegister = firstParamOffset + paramRegCount - 1;
	}

	/**
	 * A .locals count is first turned into a total by adding the parameter registers, and the
	 * parameter registers are then subtracted again to give where parameters start. A total
	 * outside -0x8000 to 0xffff is reported under key 8, and 0 is returned.
	 */
	private int fitOffset(SmaliParser.RegistersStatementContext paramStmt, int paramRegCount) {
		int res = 0;
		
		SmaliParser.Registers_directiveContext at = paramStmt.registers_directive();
		SmaliParser.Integral_literalContext longInteger = at.count;
		boolean isRelative = at.isLocals;
		
		long offset = this.visitIntegral_literal(longInteger).longValue();
		if (isRelative) offset = offset + paramRegCount;
		if ((offset < -0x8000) | (offset > 0xffff)) {
			reporter.syntaxError(null,
					   longInteger,
					   0, 0,
					   format("8",
							  describer.getText(longInteger)),
					   null);
		} else {
			res = (int)(offset - paramRegCount);
		}
		
		return res;
	}

	@Override
	public Integer visitAccess_list(SmaliParser.Access_listContext node) {
		// ORs the flag value of each access keyword, e.g. public static gives 0x1 | 0x8 = 0x9.
		int r = 0;
		for (TerminalNode accFlag : node.ACCESS_SPEC()) {
			r = r | AccessFlags.getAccessFlag(accFlag.getText()).getValue();
		}
		return r;
	}

	private void checkTypeReference(ParserRuleContext type) {
		// The type's full source text, such as Ljava/util/List; or [I, becomes the class key.
		String className = describer.getText(type);
		addClassReference(className, type);
	}

	private void checkNibbleRegisters(SmaliParser.Register_listContext registers) {
		if (registers != null) {
			for (TerminalNode reg : registers.REGISTER()) {
				checkNibbleRegister(reg.getSymbol());
			}
		}
	}

	/**
	 * parseRegister has already resolved p registers and may report its own bound error, so one
	 * bad register can get two reports. Numbers 0 to 15 pass; v16 is reported.
	 */
	private void checkNibbleRegister(Token regLabel) {
		int regNum = parseRegister(regLabel);
		if ((regNum & ~0xf) != 0) {
			reporter.syntaxError(null,
					   regLabel,
					   0, 0,
					   format("10",
							  regLabel.getText()),
					   null);
		}
	}
	
	/**
	 * Numbers 0 to 255 pass; v256 is reported.
	 */
	private void checkByteRegister(Token regLabel) {
		int regNum = parseRegister(regLabel);
		if ((regNum & ~0xff) != 0) {
			reporter.syntaxError(null,
					   regLabel,
					   0, 0,
					   format("11",
							  regLabel.getText()),
					   null);
		}
	}
	
	/**
	 * Numbers 0 to 65535 pass.
	 */
	private void checkShortRegister(Token regLabel) {
		int regNum = parseRegister(regLabel);
		if ((regNum & ~0xffff) != 0) {
			reporter.syntaxError(null,
					   regLabel,
					   0, 0,
					   format("12",
							  regLabel.getText()),
					   null);
		}
	}

	/**
	 * Signed nibble range, -8 to 7.
	 */
	private void checkNibbleLiteral(int value, ParserRuleContext nibbleLiteral) {
		if (value < -8 || value > 7) {
			reporter.syntaxError(null,
					   nibbleLiteral,
					   0, 0,
					   format("4",
							  describer.getText(nibbleLiteral)),
					   null);
		}
	}
	
	private void checkByteLiteral(int value, ParserRuleContext byteLiteral) {
		if (value < -128 || value > 127) {
			reporter.syntaxError(null,
					   byteLiteral,
					   0, 0,
					   format("13",
							  describer.getText(byteLiteral)),
					   null);
		}
	}
	
	private void checkShortLiteral(int value, ParserRuleContext shortLiteral) {
		if (value < -32768 || value > 32767) {
			reporter.syntaxError(null,
					   shortLiteral,
					   0, 0,
					   format("7",
							  describer.getText(shortLiteral)),
					   null);
		}
	}
	
	private void checkHighBits(int value, ParserRuleContext shiftedLiteral) {
		if ((value & 0xffff) != 0) {
			reporter.syntaxError(null,
					   shiftedLiteral,
					   0, 0,
					   format("5",
							  describer.getText(shiftedLiteral)),
					   null);
		}
	}
	
	private void checkLongLiteral(long value, ParserRuleContext longLiteral) {
		if ((value & 0xffffffffffffL) != 0) {
			reporter.syntaxError(null,
					   longLiteral,
					   0, 0,
					   format("6",
							  describer.getText(longLiteral)),
					   null);
		}
	}

	// Parameter registers (pN) are mapped after the method's first register
	private int parseRegister(Token regLabel) {
		// The first letter is dropped and the rest parsed as decimal: v12 gives 12, and p1 with
		// firstRegister 3 gives 4. A number above lastRegister is reported with both values.
		String reg = regLabel.getText();
		int num = Integer.parseInt(reg.substring(1));
		if (reg.charAt(0) == 'p') num += firstRegister;
		if (num > lastRegister) {
			reporter.syntaxError(null,
					   regLabel,
					   0, 0,
					   format("15",
							  num, lastRegister),
					   null);
		}
		return num;
	}

	private void addClassReference(String className, ParserRuleContext referrer) {
		// matches needs the whole string to be a single letter, so only bare primitives and V are
		// skipped. The record has a null key and no location, so it is reported only when the
		// class has no members.
		if (! className.matches("[BCDFIJSVZ]")) {
			Target target = findOrAddTarget(targetsFor(className), null);
			target.items.add(referrer);
		}
	}
	
	/**
	 * One referenced member of a class, or the class itself when key is null. items holds what is
	 * reported when the class has no members; locations holds the character start and stop pairs
	 * reported when this member is missing from the class.
	 */
	private class Target {
		String key;
		List<Object> items;
		List<Pair<Integer, Integer>> locations;
		
		public Target(String key) {
			this.key = key;
			this.items = new LinkedList<Object>();
			this.locations = new LinkedList<Pair<Integer, Integer>>();
		}
	}
}
