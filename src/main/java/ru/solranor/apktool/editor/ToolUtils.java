/*
 * Answers which fields and methods a class has, for checking smali references. getClassMembers
 * walks a class and its supertypes. It reads smali files from the open project's smali folders
 * first and falls back to reflection over the app's class path, caching reflection results for the
 * app's lifetime. A seen set shared across one walk stops any type from being visited twice.
 */
package ru.solranor.apktool.editor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.AppPrefs;

/**
 * Class lookups for the smali check. Member keys are written as in smali references without
 * spaces: "name:Type" for fields, "name(Params)Return" for methods and constructors.
 */
public class ToolUtils {

	/** Members of the classes found by reflection; those never change while the app runs. */
	private static final Map<String, List<String>> classPathMembers = new ConcurrentHashMap<>();

	/**
	 * The order matches the letters "ZBSCIJFDV" in descriptorOf: int is at index 4 and maps to
	 * 'I'.
	 */
	private static final List<Class<?>> PRIMITIVES = Arrays.asList(boolean.class, byte.class,
		short.class, char.class, int.class, long.class, float.class, double.class, void.class);

	/**
	 * With highlighting switched off no smali is parsed, so there is nothing to check either.
	 */
	public static boolean isCheckDisabled() {
		return AppPrefs.noHighlight;
	}

	/**
	 * Keys of the members that a class declares or inherits, given its descriptor
	 * ("Ljava/lang/String;", "[I"). Classes of the project open in the files pane are read from its
	 * smali folders, other classes from the app's class path. Empty when the class is unknown.
	 */
	public static List<String> getClassMembers(String descriptor) {
		List<String> members = new ArrayList<>();
		if (descriptor == null) {
			return members;
		}
		if (descriptor.startsWith("[")) {
			// Arrays have the members of Object once their element type is known
			String element = descriptor.replaceFirst("^\\[+", "");
			if (element.length() == 1 || !getClassMembers(element).isEmpty()) {
				members.addAll(getClassMembers("Ljava/lang/Object;"));
			}
			return members;
		}
		// Each query gets a new seen set. A primitive such as "I" fails collect's shape check and
		// yields an empty list.
		collect(descriptor, projectSmaliDirs(), new HashSet<String>(), members);
		return members;
	}

	/**
	 * Adds the members of one class and of its supertypes; false when the class is not found.
	 */
	private static boolean collect(String descriptor, File[] smaliDirs, Set<String> seen, List<String> out) {
		// Anything not shaped "L...;" is not a class. A type already visited also returns false,
		// which ends interface diamonds and cycles between smali files.
		if (!seen.add(descriptor) || !descriptor.startsWith("L") || !descriptor.endsWith(";")) {
			return false;
		}
		// "Lcom/a/B;" becomes "com/a/B", which is looked up as com/a/B.smali in each folder.
		String path = descriptor.substring(1, descriptor.length() - 1);
		for (File dir : smaliDirs) {
			File file = new File(dir, path + ".smali");
			// The first folder whose file reads wins. A file that fails to read lets the search go
			// on to the next folder and then to the class path.
			if (file.isFile() && readSmali(file, smaliDirs, seen, out)) {
				return true;
			}
		}
		// Only reflection results are cached; smali files are read again on every call.
		List<String> members = classPathMembers.get(descriptor);
		if (members == null) {
			members = reflect(path.replace('/', '.'));
			if (members == null) {
				return false;
			}
			classPathMembers.put(descriptor, members);
		}
		out.addAll(members);
		return true;
	}

	private static File[] projectSmaliDirs() {
		MainActivity activity = MainActivity.getInstance();
		String project = (activity == null ? null : activity.getProjectDir());
		// listFiles gives null when the project path is missing or is not a folder, and then no
		// folders are returned.
		File[] dirs = (project == null ? null : new File(project).listFiles());
		List<File> smali = new ArrayList<>();
		if (dirs != null) {
			for (File dir : dirs) {
				// Any top-level folder whose name starts with smali counts, such as smali and
				// smali_classes2.
				if (dir.isDirectory() && dir.getName().startsWith("smali")) {
					smali.add(dir);
				}
			}
		}
		return smali.toArray(new File[0]);
	}

	/**
	 * Reads the .field and .method lines of a smali file, then follows .super and .implements.
	 */
	private static boolean readSmali(File file, File[] smaliDirs, Set<String> seen, List<String> out) {
		List<String> supers = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// An empty line splits to a single empty word, so words[0] always exists.
				String[] words = line.trim().split("\\s+");
				if ((words[0].equals(".super") || words[0].equals(".implements")) && words.length > 1) {
					supers.add(words[1]);
				} else if (words[0].equals(".field") || words[0].equals(".method")) {
					// The member key is the first word that holds the mark. ".method public static
					// foo(I)V" gives "foo(I)V", and ".field private a:I = 0x1" gives "a:I".
					String mark = words[0].equals(".field") ? ":" : "(";
					for (String word : words) {
						if (word.contains(mark)) {
							out.add(word);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		for (String type : supers) {
			collect(type, smaliDirs, seen, out);
		}
		// Object is added last. If a supertype already reached it, seen turns this call into a
		// no-op.
		collect("Ljava/lang/Object;", smaliDirs, seen, out);
		return true;
	}

	/**
	 * Members of a class on the class path and of all its supertypes; null when there is no such
	 * class.
	 */
	private static List<String> reflect(String name) {
		Class<?> cls;
		try {
			// Passing false loads the class without running its static initializer. Throwable is
			// caught because loading can also fail with linkage errors, not only
			// ClassNotFoundException.
			cls = Class.forName(name, false, ToolUtils.class.getClassLoader());
		} catch (Throwable e) {
			return null;
		}
		List<String> members = new ArrayList<>();
		Set<Class<?>> seen = new HashSet<>();
		List<Class<?>> queue = new ArrayList<>();
		queue.add(cls);
		// Object is queued by hand because interfaces report a null superclass.
		queue.add(Object.class);
		// The queue grows while it is walked, giving a breadth-first pass over superclasses and
		// interfaces; the nulls are skipped below.
		for (int i = 0; i < queue.size(); i++) {
			Class<?> c = queue.get(i);
			if (c == null || !seen.add(c)) {
				continue;
			}
			try {
				for (Field f : c.getDeclaredFields()) {
					members.add(f.getName() + ":" + descriptorOf(f.getType()));
				}
				for (Method m : c.getDeclaredMethods()) {
					members.add(m.getName() + prototypeOf(m.getParameterTypes(), m.getReturnType()));
				}
				for (Constructor<?> m : c.getDeclaredConstructors()) {
					members.add("<init>" + prototypeOf(m.getParameterTypes(), void.class));
				}
			} catch (Throwable e) {
				// A member type missing from the class path hides only this class's members
			}
			queue.add(c.getSuperclass());
			Collections.addAll(queue, c.getInterfaces());
		}
		return members;
	}

	private static String prototypeOf(Class<?>[] params, Class<?> ret) {
		StringBuilder sb = new StringBuilder("(");
		for (Class<?> p : params) {
			sb.append(descriptorOf(p));
		}
		// For (int, String[]) returning void this gives "(I[Ljava/lang/String;)V".
		return sb.append(')').append(descriptorOf(ret)).toString();
	}

	private static String descriptorOf(Class<?> type) {
		if (type.isArray()) {
			return "[" + descriptorOf(type.getComponentType());
		}
		if (type.isPrimitive()) {
			return String.valueOf("ZBSCIJFDV".charAt(PRIMITIVES.indexOf(type)));
		}
		// Nested classes keep their '$': java.util.Map$Entry becomes "Ljava/util/Map$Entry;".
		return "L" + type.getName().replace('.', '/') + ";";
	}
}
