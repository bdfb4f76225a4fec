package ru.solranor.apktool.service;

import com.a.a.p;
import com.a.a.r;
import com.e.a.c.w;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.a.a.a.ac;
import org.a.a.a.c.m;
import org.a.a.a.d.g;
import org.a.a.a.d.i;
import org.a.a.a.l;
import org.a.a.a.v;
import org.a.a.a.x;
import org.a.a.a.y;

/**
 * Visitor that records every class and member reference in the tree under its class name and
 * checks register numbers and literals against their encoded widths. Each overridden a(...) that
 * it shows returns null.
 */
public class InstructionChecker extends p<Object> {
	/**
	 * One checker per thread, created lazily by getInstance(), so concurrent checks never share
	 * register bounds or pending references.
	 */
	private static final ThreadLocal<InstructionChecker> instance = new ThreadLocal<InstructionChecker>();
	
	private final static ResourceBundle messages;
	private ReportSink reporter;
	private int firstRegister;
	private int lastRegister;
	private l describer;
	
	private boolean disabled;
	/**
	 * Keyed by class name. Insertion order keeps reports in the order the references were first
	 * visited.
	 */
	private final Map<String, List<Target>> pendingRefs = new LinkedHashMap<String, List<Target>>();
	private class TargetFactory implements jadx.core.d.e_2<String, List<Target>> {
		@Override
		public List<Target> a(String key) {
			return new LinkedList<Target>();
		}
	}
	
	static {
		ResourceBundle temp;
		try {
			Class<?> msgclass = Class.forName("ru.solranor.apktool.service.Messages");
			temp = ResourceBundle.getBundle(msgclass.getName());
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		messages = temp;
	}
	
	private static String format(String key, Object... args) {
		return MessageFormat.format(messages.getString(key), args);
	}
	
	
	InstructionChecker() {
		
	}
	
	public void disable() {
		disabled = true;
	}
	
	public void flush(ReportSink reporter,
			r.gb tree, l describer, boolean open, boolean write) {
		if (ru.solranor.apktool.editor.ToolUtils.isCheckDisabled()) return;
		this.reporter = reporter;
		this.describer = describer;
		
		// Per-run state is reset first, so a disable() or references left by the previous tree do
		// not carry over.
		disabled = false;
		pendingRefs.clear();
		tree.a(this);
		// References are only resolved and reported when write is set. Register and literal checks
		// report during the walk regardless.
		if (write) {
			for (Map.Entry<String, List<Target>> entry : pendingRefs.entrySet()) {
				String realClassname = entry.getKey();
				List<String> implementedClasses = ru.solranor.apktool.editor.ToolUtils.getClassMembers(realClassname);
				
				// No known members means the class itself is unresolved, so every item recorded
				// under it is reported with message "1".
				if (implementedClasses.size() == 0) {
					for (Target target : entry.getValue()) {
						for (Object item : target.items) {
							reporter.a((y)null, item, 0, 0,
									   format("1",
											  entry.getKey()),
									   (x) null);
						}
					}
				} else {
					for (Target target : entry.getValue()) {
						String wrongClassname = target.key;
						// Null keys mark plain class references, which need no member lookup.
						if (wrongClassname == null) continue;
						if (! implementedClasses.contains(wrongClassname)) {
							// A key with ':' after its first character selects message "2", any
							// other key message "3".
							String typeOfError = wrongClassname.indexOf(':') > 0 ? "2" : "3";
							for (m<Integer, Integer> location : target.locations) {
								reporter.a((y)null, location,
										   0, 0,
										   format(typeOfError,
												  wrongClassname,
												  realClassname),
										   (x) null);
							}
						}
					}
				}
			}
		}
		if (reporter.getErrorCount() > 0 && open) {
			ru.solranor.apktool.fragment.editor.EditorPagerAdapter instance = ru.solranor.apktool.fragment.editor.EditorPagerAdapter.INSTANCE;
			instance.notifyTabsChanged();
		}
	}
	
	
	public static InstructionChecker getInstance() {
		InstructionChecker ic = instance.get();
		if (ic == null) {
			ic = new InstructionChecker();
			instance.set(ic);
		}
		return ic;
	}
	
	@Override
	public Object a(r.ad arg1) {
		if (disabled) return null;
		String classname = arg1.a;
		// Spaces are stripped so that the same member written with different spacing ends up in
		// one target.
		Target target = findOrAddTarget(
			targetsFor(classname),
			describer.a(arg1.b().f, arg1.c().g).replace(" ", ""));
		target.items.add(classname);
		target.locations.add(new m(arg1.b().f.f(), arg1.g.g()));
		return null;
	}
	
	/**
	 * Linear search. A null key matches only a null key, so class-only references share one target
	 * per class.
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
		return jadx.core.d.j.a(pendingRefs, className, new TargetFactory());
	}
	
	@Override
	public Object a(r.fj arg1) {
		if (disabled) return null;
		String classname = arg1.a;
		Target target = findOrAddTarget(
			targetsFor(classname),
			describer.a(arg1.b().f, arg1.c().g).replace(" ", ""));
		target.items.add(classname);
		target.locations.add(new m(arg1.b().f.f(), arg1.g.g()));
		return null;
	}
	
	@Override
	public Object a(g arg1) {
		if (disabled) return null;
		return super.a(arg1);
	}
	
	@Override
	public Object a(r.gl arg1) {
		return addOwnReference(arg1.b());
	}
	
	private Object addOwnReference(i ref) {
		String className = ref.n();
		Target target = findOrAddTarget(targetsFor(className), null);
		target.items.add(ref.a());
		return null;
	}
	
	@Override
	public Object a(r.aj arg1) {
		return addOwnReference(arg1.b());
	}
	
	@Override
	public Object a(r.ao arg1) {
		r.em em = arg1.d();
		// The literal must fit a signed nibble (-8..7) and the register must be 0..15.
		int value = this.b(em).intValue();
		checkNibbleRegister(arg1.c().a());
		checkNibbleLiteral(value, em);
		return null;
	}
	
	@Override
	public Object a(r.ap arg1) {
		checkByteRegister(arg1.c().a());
		return null;
	}
	
	@Override
	public Object a(r.aq arg1) {
		for (i reg : arg1.c()) {
			checkNibbleRegister(reg.a());
		}
		return null;
	}
	
	@Override
	public Object a(r.av arg1) {
		checkByteRegister(arg1.c().a());
		a(arg1.d());
		return null;
	}
	
	@Override
	public Object a(r.at arg1) {
		checkByteRegister(arg1.c().a());
		a(arg1.d());
		return null;
	}
	
	@Override
	public Object a(r.au arg1) {
		checkByteRegister(arg1.b().a());
		a(arg1.c());
		return null;
	}
	
	@Override
	public Object a(r.aw arg1) {
		checkByteRegister(arg1.c().a());
		b(arg1.d());
		return null;
	}
	
	@Override
	public Object a(r.ax arg1) {
		checkByteRegister(arg1.c().a());
		return null;
	}
	
	@Override
	public Object a(r.ay arg1) {
		checkByteRegister(arg1.c().a());
		checkTypeReference(arg1.d());
		return null;
	}
	
	@Override
	public Object a(r.az arg1) {
		r.ae integer = arg1.d();
		checkByteRegister(arg1.c().a());
		int value = this.b(integer).intValue();
		// Only the high 16 bits may be set: 0x12340000 passes, 0x12340001 is reported.
		checkHighBits(value, integer);
		return null;
	}
	
	@Override
	public Object a(r.ba arg1) {
		r.af longInteger = arg1.d();
		long value = this.b(longInteger).longValue();
		// Only the top 16 bits may be set. Any bit in the low 48 is reported.
		checkLongLiteral(value, longInteger);
		checkByteRegister(arg1.c().a());
		return null;
	}
	@Override
	public Object a(r.bb arg1) {
		r.em em = arg1.d();
		int value = this.b(em).intValue();
		checkShortLiteral(value, em);
		checkByteRegister(arg1.c().a());
		return null;
	}

	@Override
	public Object a(r.be arg1) {
		for (i reg : arg1.d()) {
			checkNibbleRegister(reg.a());
		}
		a(arg1.c());
		return null;
	}

	@Override
	public Object a(r.bg arg1) {
		for (i reg : arg1.d()) {
			checkNibbleRegister(reg.a());
		}
		checkTypeReference(arg1.c());
		return null;
	}

	@Override
	public Object a(r.bf arg1) {
		for (i reg : arg1.c()) {
			checkNibbleRegister(reg.a());
		}
		a(arg1.b());
		return null;
	}

	@Override
	public Object a(r.bh arg1) {
		for (i reg : arg1.b()) {
			checkNibbleRegister(reg.a());
		}
		return null;
	}

	@Override
	public Object a(r.bi arg1) {
		r.em em = arg1.c();
		int value = this.b(em).intValue();
		checkShortLiteral(value, em);
		for (i reg : arg1.d()) {
			checkNibbleRegister(reg.a());
		}
		return null;
	}
	
	@Override
	public Object a(r.bj arg1) {
		for (i reg : arg1.d()) {
			checkNibbleRegister(reg.a());
		}
		return null;
	}
	
	@Override
	public Object a(r.bd arg1) {
		r.em em = arg1.c();
		int value = this.b(em).intValue();
		checkByteLiteral(value, em);
		for (i reg : arg1.d()) {
			checkByteRegister(reg.a());
		}
		return null;
	}
	
	@Override
	public Object a(r.bk arg1) {
		checkByteRegister(arg1.a(0).a());
		// The first register must fit 8 bits, the second may go up to 0xffff.
		checkShortRegister(arg1.a(1).a());
		return null;
	}

	@Override
	public Object a(r.bl arg1) {
		for (i reg : arg1.c()) {
			checkByteRegister(reg.a());
		}
		return null;
	}

	@Override
	public Object a(r.bn arg1) {
		checkByteRegister(arg1.c().a());
		return null;
	}
	
	@Override
	public Object a(r.bo arg1) {
		checkByteRegister(arg1.c().a());
		return super.a(arg1);
	}
	
	@Override
	public Object a(r.bp arg1) {
		checkByteRegister(arg1.c().a());
		return super.a(arg1);
	}
	
	@Override
	public Object a(r.bq arg1) {
		for (i reg : arg1.c()) {
			checkShortRegister(reg.a());
		}
		return super.a(arg1);
	}
	
	@Override
	public Number b(r.af node) {
		// Any failure while parsing, including an Error, yields 0 instead of propagating. The
		// boxed type follows the branch taken.
		Number result = new Integer(0);
		try {
			if (node == null) return result;
			if (node.c()!=null)
				result = new Long(org.c.c.a_2.d(node.c().n()));
			else if (node.d()!=null)
				result = new Short(org.c.c.a_2.b(node.d().n()));
			else if (node.e()!=null)
				result = new Byte(org.c.c.a_2.a(node.e().n()));
			else if (node.b()!=null)
				result = new Integer(org.c.c.a_2.c(node.b().n()));
			else if (node.h()!=null)
				result = new Integer(ru.solranor.util.LiteralUtils.unescapeChar(node.h()).charAt(0));
			else if (node.f()!=null)
				result = new Float(org.c.c.a_2.e(node.f().n()));
			else if (node.g()!=null)
				result = new Double(org.c.c.a_2.f(node.g().n()));
		} catch (Error th) {
		} catch (Exception th) {}
		return result;
	}
	
	@Override
	public Number b(r.ae node) {
		Number result = new Integer(0);
		try {
			if (node == null) return result;
			if (node.b()!=null)
				result = new Long(org.c.c.a_2.d(node.b().n()));
			else if (node.d()!=null)
				result = new Short(org.c.c.a_2.b(node.d().n()));
			else if (node.e()!=null)
				result = new Byte(org.c.c.a_2.a(node.e().n()));
			else if (node.c()!=null)
				result = new Integer(org.c.c.a_2.c(node.c().n()));
			else if (node.g()!=null)
				result = new Integer(ru.solranor.util.LiteralUtils.unescapeChar(node.g()).charAt(0));
			else if (node.f()!=null)
				result = new Float(org.c.c.a_2.e(node.f().n()));
		} catch (Error th) {
		} catch (Exception th) {}
		return result;
	}
	
	@Override
	public Object a(r.bs arg1) {
		checkCatchTypes(arg1.d());
		a(arg1.c());
		return null;
	}

	@Override
	public Object a(r.bu arg1) {
		checkCatchTypes(arg1.d());
		checkTypeReference(arg1.c());
		return null;
	}

	@Override
	public Object a(r.br arg1) {
		checkCatchTypes(arg1.d());
		a(arg1.c());
		return null;
	}

	@Override
	public Object a(r.bv arg1) {
		checkCatchTypes(arg1.b());
		return null;
	}

	@Override
	public Object a(r.bw arg1) {
		checkCatchTypes(arg1.b());
		return null;
	}

	@Override
	public Object a(r.ca arg1) {
		checkRegisterRange(arg1.c());
		checkTypeReference(arg1.d());
		return null;
	}

	private void checkRegisterRange(r.fv rangeNode) {
		if (rangeNode != null) {
			int regFrom = parseRegister(rangeNode.a);
			int regTo = parseRegister(rangeNode.b);
			// Example: v0..v255 gives 256 registers, which is reported with message "14". The end
			// register is still bounds-checked by parseRegister.
			int regCount = regTo - regFrom + 1;
			checkShortRegister(rangeNode.a);
			if ((regCount & ~0xff) != 0) {
				reporter.a((y)null,
						   rangeNode,
						   0, 0,
						   format("14",
								  regCount),
						   (x) null);
			}
		}
	}
	
	@Override
	public Object a(r.bx arg1) {
		checkRegisterRange(arg1.c());
		a(arg1.d());
		return null;
	}
	
	@Override
	public Object a(r.by arg1) {
		checkRegisterRange(arg1.c());
		a(arg1.d());
		return null;
	}
	
	@Override
	public Object a(r.cb arg1) {
		checkRegisterRange(arg1.b());
		return null;
	}
	
	@Override
	public Object a(r.cc arg1) {
		checkRegisterRange(arg1.b());
		return null;
	}
	
	@Override
	public Object a(r.cd arg1) {
		checkCatchTypes(arg1.e());
		a(arg1.c());
		b(arg1.d());
		return null;
	}
	
	@Override
	public Object a(r.ce arg1) {
		checkRegisterRange(arg1.c());
		a(arg1.d());
		b(arg1.e());
		return null;
	}

	@Override
	public Object a(r.cf arg1) {
		checkByteRegister(arg1.c().a());
		return null;
	}

	@Override
	public Number b(r.em node) {
		// Unlike the other literal readers, parse failures here propagate to the caller.
		long result = 0;
		if (node != null) {
			if (node.b() != null)
				result = org.c.c.a_2.d(node.b().n());
			else if (node.d() != null)
				result = org.c.c.a_2.b(node.d().n());
			else if (node.f() != null)
				result = org.c.c.a_2.a(node.f().n());
			else if (node.c() != null)
				result = org.c.c.a_2.c(node.c().n());
			else if (node.e() != null)
				result = ru.solranor.util.LiteralUtils.unescapeChar(node.e()).charAt(0);
		}
		return result;
	}

	@Override
	public List<CharSequence> b(r.fh proto) {
		w.a_2<CharSequence> classpaths = new w.a_2<CharSequence>();
		
		r.fn methodParms = proto.b();
		if (methodParms != null) {
			// Split the parameter descriptor string into single type descriptors
			String parmsStr = methodParms.n();
			int size = parmsStr.length();
			int startPos = -1;
			boolean isInSpecialChar = false;
			// Example: "I[Ljava/lang/String;J" splits into "I", "[Ljava/lang/String;" and "J".
			// Primitive letters inside an L...; name are ignored while isInSpecialChar is set.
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
						classpaths.c(String.valueOf(ch));
					} else
						if (!isInSpecialChar) {
							classpaths.c(parmsStr.substring(startPos, i + 1));
							isInSpecialChar = false;
							startPos = -1;
					}
					break;
					case 'L':
					isInSpecialChar = true;
					// falls through to remember where the descriptor starts
					case '[':
					if (startPos == -1) {
						startPos = i;
					}
					break;
					case ';':
					classpaths.c(parmsStr.substring(startPos, i + 1));
					isInSpecialChar = false;
					startPos = -1;
					break;
				}
			}
		}
		
		w<CharSequence> classList = classpaths.a();
		for (CharSequence classpath : classList) {
			addClassReference(
				classpath.toString(),
				methodParms);
		}
		
		// The return type is recorded as a class reference too.
		checkTypeReference(proto.c());
		
		return classList;
	}

	@Override
	public Object a(r.fa arg1) {
		r.fh proto = arg1.d();
		List<CharSequence> params = this.b(proto);
		
		int flags = this.b(arg1.b()).intValue();
		// Register bounds must be set before the statements are visited, because parseRegister
		// reads them. For abstract and native methods they are left unchanged.
		boolean isStatic = (flags & org.c.b.a_2.STATIC.a())
			> 0;
		int paramRegCount = org.c.b.h.g.a(params, isStatic);
		List<r.gg> stmts = ((r.fa)arg1).e();
		if ((flags & (org.c.b.a_2.ABSTRACT.a() | org.c.b.a_2.NATIVE.a()))
				== 0) { // Non-abstract method
			assignRegisters(stmts,
							paramRegCount,
							arg1.c().f.f(), proto.g.g());
		}
		for (r.gg stmt : stmts) {
			stmt.a(this);
		}
		return null;
	}

	private void assignRegisters(List<r.gg> stmts, int paramRegCount, int line, int col) {
		int firstParamOffset = -1;
		// Only the first r.ft statement sets the offset. Later ones are ignored here.
		for (r.gg stmt : stmts) {
			if (stmt instanceof r.ft) {
				firstParamOffset = fitOffset((r.ft)stmt, paramRegCount);
				break;
			}
		}
		if (firstParamOffset == -1) {
			m errorLocation
				= new m(new Integer(line), new Integer(col));
			reporter.a((y)null, errorLocation,
					   0, 0,
					   format("9"),
					   (x) null);
			// Without that statement, message "9" is reported and p-registers start at 0xffff.
			// With 3 parameter registers, lastRegister becomes 0x10001.
			firstParamOffset = 0xffff;
		}
		firstRegister = firstParamOffset;
		lastRegister = firstParamOffset + paramRegCount - 1;
	}

	private int fitOffset(r.ft paramStmt, int paramRegCount) {
		int res = 0;
		
		r.fw at = paramStmt.b();
		r.em longInteger = at.b;
		boolean isRelative = at.a;
		
		long offset = this.b(longInteger).longValue();
		// Relative offsets count the parameter registers. Either way the result is where p0 lands:
		// absolute 5 with 2 parameter registers gives 3 (p0..p1 = 3..4), relative 5 with 2 gives
		// 5.
		if (isRelative) offset = offset + paramRegCount;
		// Outside -0x8000..0xffff, message "8" is reported and 0 is returned.
		if ((offset < -0x8000) | (offset > 0xffff)) {
			reporter.a((y)null,
					   longInteger,
					   0, 0,
					   format("8",
							  describer.a(longInteger)),
					   (x) null);
		} else {
			// The short cast wraps values above 0x7fff: 0xffff with no parameters becomes -1.
			res = (short)(offset - paramRegCount);
		}
		
		return res;
	}

	@Override
	public Integer b(r.a_2 node) {
		int r = 0;
		for (i accFlag : node.b()) {
			r = r | org.c.b.a_2.a(accFlag.n()).a();
		}
		return r;
	}

	private void checkTypeReference(v type) {
		String className = describer.a(type);
		addClassReference(className, type);
	}

	private void checkCatchTypes(r.fu catchStmt) {
		if (catchStmt != null) {
			for (i reg : catchStmt.b()) {
				checkNibbleRegister(reg.a());
			}
		}
	}

	private void checkNibbleRegister(ac regLabel) {
		int regNum = parseRegister(regLabel);
		// The mask also rejects negative numbers, so only 0..15 passes.
		if ((regNum & ~0xf) != 0) {
			reporter.a((y)null,
					   regLabel,
					   0, 0,
					   format("10",
							  regLabel.b()),
					   (x) null);
		}
	}
	
	private void checkByteRegister(ac regLabel) {
		int regNum = parseRegister(regLabel);
		// Only 0..255 passes. Negative numbers are rejected by the mask.
		if ((regNum & ~0xff) != 0) {
			reporter.a((y)null,
					   regLabel,
					   0, 0,
					   format("11",
							  regLabel.b()),
					   (x) null);
		}
	}
	
	private void checkShortRegister(ac regLabel) {
		int regNum = parseRegister(regLabel);
		// Only 0..65535 passes.
		if ((regNum & ~0xffff) != 0) {
			reporter.a((y)null,
					   regLabel,
					   0, 0,
					   format("12",
							  regLabel.b()),
					   (x) null);
		}
	}

	private void checkNibbleLiteral(int value, v nibbleLiteral) {
		if (value < -8 || value > 7) {
			reporter.a((y)null,
					   nibbleLiteral,
					   0, 0,
					   format("4",
							  describer.a(nibbleLiteral)),
					   (x) null);
		}
	}
	
	private void checkByteLiteral(int value, v byteLiteral) {
		if (value < -128 || value > 127) {
			reporter.a((y)null,
					   byteLiteral,
					   0, 0,
					   format("13",
							  describer.a(byteLiteral)),
					   (x) null);
		}
	}
	
	private void checkShortLiteral(int value, v shortLiteral) {
		if (value < -32768 || value > 32767) {
			reporter.a((y)null,
					   shortLiteral,
					   0, 0,
					   format("7",
							  describer.a(shortLiteral)),
					   (x) null);
		}
	}
	
	private void checkHighBits(int value, v shiftedLiteral) {
		if ((value & 0xffff) != 0) {
			reporter.a((y)null,
					   shiftedLiteral,
					   0, 0,
					   format("5",
							  describer.a(shiftedLiteral)),
					   (x) null);
		}
	}
	
	private void checkLongLiteral(long value, v longLiteral) {
		if ((value & 0xffffffffffffL) != 0) {
			reporter.a((y)null,
					   longLiteral,
					   0, 0,
					   format("6",
							  describer.a(longLiteral)),
					   (x) null);
		}
	}

	// Parameter registers (pN) are mapped after the method's first register
	private int parseRegister(ac regLabel) {
		String reg = regLabel.b();
		// The text after the one-character prefix must be a decimal number, or parseInt throws
		// NumberFormatException.
		int num = Integer.parseInt(reg.substring(1));
		// Example: with firstRegister 3, "p1" maps to 4. Any other prefix is used as written.
		if (reg.charAt(0) == 'p') num += firstRegister;
		// Exceeding the method's last register is reported with message "15", but the number is
		// still returned for the width checks.
		if (num > lastRegister) {
			reporter.a((y)null,
					   regLabel,
					   0, 0,
					   format("15",
							  num, lastRegister),
					   (x) null);
		}
		return num;
	}

	private void addClassReference(String className, v referrer) {
		// Only single-letter primitive or void descriptors are skipped. Array descriptors such as
		// "[I" are recorded.
		if (! className.matches("[BCDFIJSVZ]")) {
			Target target = findOrAddTarget(targetsFor(className), null);
			target.items.add(referrer);
		}
	}
	
	@Override
	public Object a(r.fh arg1) {
		return b(arg1);
	}
	
	@Override
	public Object a(r.a_2 arg1) {
		return b(arg1);
	}
	
	@Override
	public Object a(r.ae arg1) {
		return b(arg1);
	}
	
	@Override
	public Object a(r.af arg1) {
		return b(arg1);
	}
	
	@Override
	public Object a(r.em arg1) {
		return b(arg1);
	}
	
	/**
	 * key is the member text, or null for a class-only reference. items are reported when the
	 * class is unknown, locations when the member is not found.
	 */
	private class Target {
		String key;
		List<Object> items;
		List<m<Integer, Integer>> locations;
		
		public Target(String key) {
			this.key = key;
			this.items = new LinkedList<Object>();
			this.locations = new LinkedList<m<Integer, Integer>>();
		}
	}
}
