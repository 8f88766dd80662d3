package com.evsano.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * 
 * Compiles source held in memory with the JDK's compiler and loads the classes it makes.
 * Classes compiled earlier by the same instance are seen by later compiles and loads.
 *
 */

public class CharSequenceCompiler {
	private final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
	private final Iterable<String> options;
	private final Map<String, ClassFile> classFiles = new HashMap<String, ClassFile>();
	private final ClassLoader classLoader;
	private final JavaFileManager fileManager;

	/**
	 * @param parent  parent of the loader that defines the compiled classes
	 * @param options extra compiler options, or null
	 */
	public CharSequenceCompiler(ClassLoader parent, Iterable<String> options) {
		if (compiler == null)
			throw new IllegalStateException("Cannot find the system Java compiler.");
		this.options = options;
		classLoader = new ClassLoader(parent) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ClassFile file = classFiles.get(name);
				if (file == null)
					throw new ClassNotFoundException(name);
				byte[] bytes = file.bytes.toByteArray();
				return defineClass(name, bytes, 0, bytes.length);
			}
		};
		fileManager = new ForwardingJavaFileManager<JavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, String className, Kind kind, FileObject sibling) {
				ClassFile file = new ClassFile(className);
				classFiles.put(className, file);
				return file;
			}

			// compiled classes join the class path of the next compile
			@Override
			public Iterable<JavaFileObject> list(Location location, String packageName, Set<Kind> kinds, boolean recurse) throws IOException {
				List<JavaFileObject> files = new ArrayList<JavaFileObject>();
				for (JavaFileObject file : super.list(location, packageName, kinds, recurse))
					files.add(file);
				if (location == StandardLocation.CLASS_PATH && kinds.contains(Kind.CLASS)) {
					for (ClassFile file : classFiles.values()) {
						int dot = file.className.lastIndexOf('.');
						String filePackage = dot < 0 ? "" : file.className.substring(0, dot);
						if (filePackage.equals(packageName) || recurse && filePackage.startsWith(packageName + "."))
							files.add(file);
					}
				}
				return files;
			}

			@Override
			public String inferBinaryName(Location location, JavaFileObject file) {
				if (file instanceof ClassFile)
					return ((ClassFile) file).className;
				return super.inferBinaryName(location, file);
			}
		};
	}

	/**
	 * Compile one source under its full class name and load the class. Compiler messages go to
	 * System.err, and null comes back when the compile fails.
	 */
	public Class<?> compile(String className, CharSequence code) throws ClassNotFoundException {
		JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return code;
			}
		};
		PrintWriter err = new PrintWriter(System.err, true);
		boolean success = compiler.getTask(err, fileManager, null, options, null, Collections.singletonList(source)).call();
		err.flush();
		return success ? classLoader.loadClass(className) : null;
	}

	/**
	 * Class bytes written by the compiler and read back by later compiles and the loader.
	 */
	private static class ClassFile extends SimpleJavaFileObject {
		final String className;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		ClassFile(String className) {
			super(URI.create("bytes:///" + className.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
			this.className = className;
		}

		@Override
		public OutputStream openOutputStream() {
			bytes.reset();
			return bytes;
		}

		@Override
		public InputStream openInputStream() {
			return new ByteArrayInputStream(bytes.toByteArray());
		}
	}
}
