/*
 * Starts JavaFX once, builds the window through EvsaNoMain.start and checks it end to end against
 * the 1st-edition sample book: the tree, source tabs, progress bar, compile and run buttons,
 * themes and the editor pages. Every touch of a node goes through fx, which runs the job on the
 * JavaFX thread and waits for its result, while the polling loops stay on the test thread so the
 * UI keeps working. All tests share one stage and scene, so each first selects a page or sets its
 * own sources before pressing a button; press then waits for a new result page to load before
 * reading its text.
 */
package com.evsano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsano.model.TreeViewModel;
import com.evsano.service.CodeReader;
import com.evsano.util.Constant;
import com.evsano.util.StreamWrapper;
import com.evsano.view.CodeEditor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that EvsaNoMain.start builds from main.fxml, on the JavaFX thread.
 */
class EvsaNoMainTest {
	/**
	 * Set once in start and shared by every test; nothing resets the window between tests, so each
	 * test sets up the editors it relies on.
	 */
	static Stage stage;
	static Scene scene;

	@BeforeAll
	static void start() throws Exception {
		// Platform.startup may run only once per JVM; the empty runnable just brings up the
		// toolkit so fx can post jobs to it.
		Platform.startup(() -> {});
		fx(() -> {
			stage = new Stage();
			// Runs inside fx because a Stage and its nodes must be made on the JavaFX thread.
			new EvsaNoMain().start(stage);
			return scene = stage.getScene();
		});
	}

	@Test
	void treeShowsTheBook() throws Exception {
		assertEquals("EvsaNo Sample Executor for 1st edition  v.1.0", stage.getTitle());
		// collect adds only descendants, depth first, so the root item itself is left out and the
		// list follows the book's order.
		List<String> names = fx(() -> collect(tree().getRoot(), new ArrayList<TreeItem<Object>>()).stream()
				.map(item -> item.getValue().toString()).collect(Collectors.toList()));
		assertEquals(List.of("Java Samples", "Part 1 Basics", "Chapter 1 Output", "page 12", "Chapter 2 Classes", "page 34",
				"Part 2 Exceptions", "Chapter 3 Throwing", "page 56"), names);
	}

	@Test
	void bookIsReadFromAFolderWithASpace(@TempDir Path temp) throws Exception {
		// The folder of compiled main classes, found from where CodeReader was loaded; it is
		// copied into a folder whose name holds a space, which a file URL writes as %20.
		Path classes = Paths.get(CodeReader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path copy = temp.resolve("evsa no");
		try (Stream<Path> files = Files.walk(classes)) {
			// Files.walk gives each folder before its contents, so folders exist before files are
			// copied into them; the first entry is the root itself, which relativizes to an empty
			// path and so creates copy.
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, copy.resolve(classes.relativize(file).toString()));
		}
		List<URL> urls = new ArrayList<URL>(List.of(copy.toUri().toURL()));
		// The copied folder holds only this program's classes, so the JavaFX jars are taken from
		// the code sources of one class each from the base, graphics and controls modules.
		for (Class<?> fx : new Class<?>[] { ObservableValue.class, Node.class, TreeView.class })
			urls.add(fx.getProtectionDomain().getCodeSource().getLocation());
		// The platform loader as parent keeps the application class path out, so Constant and
		// CodeReader are defined again from the copied folder.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// This Constant is a different class from the test's own, so its static field is set
			// by reflection, here to 1st, the name of the resource folder that holds the book.
			loader.loadClass(Constant.class.getName()).getField("BOOK_EDITION").set(null, "1st");
			Class<?> reader = loader.loadClass(CodeReader.class.getName());
			Method read = reader.getDeclaredMethod("getSourceLines");
			read.setAccessible(true);
			assertEquals("Title Java Samples", ((String[]) read.invoke(reader.getConstructors()[0].newInstance(null, null, null, null)))[0]);
		}
	}

	@Test
	void pageFillsTabsAndMovesProgress() throws Exception {
		selectPage("page 34");
		// page 34 has two sources, so the first two of the four tabs take their class names and
		// the rest stay blank.
		assertEquals(List.of("CalculatorSample", "Adder", "", ""),
				fx(() -> ((TabPane) scene.lookup("#sourceTabPane")).getTabs().stream().map(Tab::getText).collect(Collectors.toList())));
		// One third is expected with page 34, the second of the book's three pages.
		assertEquals(1.0 / 3, fx(() -> ((ProgressBar) scene.lookup("#progressBar")).getProgress()), 1e-9);
		assertTrue(value(editor(1)).contains("public class Adder"));
	}

	@Test
	void compileListsClassNames() throws Exception {
		selectPage("page 34");
		String page = press("Compile", "CompileSuccess");
		assertTrue(page.contains("Compile success:") && page.contains("Adder") && page.contains("CalculatorSample"), page);
	}

	@Test
	void compileAndRunShowsOutput() throws Exception {
		selectPage("page 12");
		String page = press("Compile and Run", "RunSuccess");
		// The two printed lines come back joined by a newline, so the result page keeps line
		// breaks in its inner text.
		assertTrue(page.contains("Hello, EvsaNo\n1 + 2 = 3"), page);
		selectPage("page 34");
		assertTrue(press("Compile and Run", "RunSuccess").contains("Sum : 7"));
		// Brace has no space before its brace, a form the class name must still be read from.
		setSources("public class Brace{\n\tpublic static void main(String[] args) {\n\t\tSystem.out.println(\"braced\");\n\t}\n}\n");
		assertEquals("braced", press("Compile and Run", "RunSuccess"));
	}

	@Test
	void wrappedPrintlnEndsTheLineOnce() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The wrapper must end the line exactly once: line plus a single newline, not two.
		new StreamWrapper(new PrintStream(bytes, true)).println("line");
		assertEquals("line\n", bytes.toString());
	}

	@Test
	void newEditorShowsItsCodePage() throws Exception {
		// The editor page loads asynchronously, so the test polls for up to 20 s until its script
		// variable editor exists.
		CodeEditor editor = fx(CodeEditor::new);
		waitUntil(() -> "object".equals(fx(() -> engine(editor).executeScript("typeof editor"))), 20000);
		assertEquals("object", fx(() -> engine(editor).executeScript("typeof editor")));
	}

	@Test
	void runWorkerEndsAfterTheRun() throws Exception {
		// The program prints the name of the thread its main runs on; after the run no live thread
		// may still bear that name.
		setSources("public class ThreadName {\n\tpublic static void main(String[] args) {\n\t\tSystem.out.println(Thread.currentThread().getName());\n\t}\n}\n");
		String name = press("Compile and Run", "RunSuccess").trim();
		assertTrue(threadsEnd(thread -> thread.getKey().getName().equals(name)), name);
	}

	@Test
	void timeoutStopsTheRun() throws Exception {
		// Forever never returns from main, so only the timeout ends the run; afterwards no thread
		// may still have a Forever frame on its stack.
		setSources("public class Forever {\n\tpublic static void main(String[] args) throws Exception {\n\t\twhile (true)\n\t\t\tThread.sleep(100);\n\t}\n}\n");
		assertEquals("Ooooops Timeout Occurred.", press("Compile and Run", "RunFailed"));
		assertTrue(threadsEnd(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals("Forever"))));
	}

	@Test
	void themeRestylesAllEditors() throws Exception {
		selectPage("page 12");
		// Each theme must reach every editor, and each page body must take the same background
		// colour that CodeMirror computes for that theme.
		for (String theme : new String[] { "monokai", "solarized dark" }) {
			fx(() -> {
				((ComboBox<String>) scene.lookup("#themeCombo")).setValue(theme);
				return null;
			});
			for (int index = 0; index < Constant.SOURCE_TAB_COUNT; index++) {
				WebEngine engine = engine(editor(index));
				assertEquals(theme, fx(() -> engine.executeScript("editor.getOption('theme')")));
				assertEquals(fx(() -> engine.executeScript("getComputedStyle(document.querySelector('.CodeMirror')).backgroundColor")),
						fx(() -> engine.executeScript("document.body.style.background")));
			}
		}
	}

	@Test
	void clearSourceEmptiesEditorsAndCompileAsksForAClass() throws Exception {
		selectPage("page 34");
		fx(() -> {
			// Searches the first menu for the Clear source item and fires it on the JavaFX thread.
			for (MenuItem item : ((MenuBar) scene.lookup(".menu-bar")).getMenus().get(0).getItems())
				if (item.getText().equals("Clear source"))
					item.fire();
			return null;
		});
		// With no arguments this waits until every editor is empty.
		waitForCodes();
		assertEquals("Please check class name", press("Compile", "CompileFailed"));
	}

	@Test
	void compileErrorShowsCompilerMessage() throws Exception {
		setSources("public class Boom {\n\tpublic static void main(String[] args) {\n\t\tint x = 1\n\t}\n}\n");
		String page = press("Compile", "CompileFailed");
		assertTrue(page.contains("/Boom.java:3: error: ';' expected"), page);
		setSources("public class Fine {\n}\n", "public class Broken {\n\tint x = 1\n}\n");
		page = press("Compile", "CompileFailed");
		assertTrue(page.contains("/Broken.java:2: error: ';' expected"), page);
	}

	@Test
	void exceptionInMainShowsCause() throws Exception {
		selectPage("page 56");
		// Kept to check that System.err is the same stream after the failed run as before it.
		PrintStream err = System.err;
		String page = press("Compile and Run", "RunFailed");
		assertTrue(page.startsWith("Caused by: java.lang.IllegalStateException: Sample failure"), page);
		assertSame(err, System.err);
	}

	@Test
	void badMainIsReported() throws Exception {
		setSources("public class NoMain {\n}\n");
		// A class without main gets a message naming the expected signature; an instance main is a
		// separate case, reported as a source problem.
		assertTrue(press("Compile and Run", "RunFailed").contains("public static void main(String args[])"));
		setSources("public class InstanceMain {\n\tpublic void main(String[] args) {\n\t}\n}\n");
		assertEquals("main method should be 'static'", press("Compile and Run", "SourceCodeProblem"));
	}

	@Test
	void consoleLogReachesStandardOutput() throws Exception {
		selectPage("page 12");
		System.gc();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer only around the script call and restored in
		// finally, so later tests print normally.
		System.setOut(new PrintStream(captured, true));
		try {
			fx(() -> engine(editor(0)).executeScript("console.log('from the editor page')"));
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("from the editor page"));
	}

	// --- helpers ---

	static <T> T fx(Callable<T> job) throws Exception {
		// Posts the job with runLater and blocks for at most 30 s; a throw from the job completes
		// the future exceptionally, and get rethrows it wrapped in ExecutionException. Calling fx
		// on the JavaFX thread itself would block the very job it waits for.
		CompletableFuture<T> result = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				result.complete(job.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	static TreeView<Object> tree() {
		return (TreeView<Object>) scene.lookup("#leftTreeView");
	}

	static CodeEditor editor(int index) {
		// Editor ids count from sourceCodeEditor1, so index 0 maps to sourceCodeEditor1.
		return (CodeEditor) scene.lookup("#sourceCodeEditor" + (index + 1));
	}

	/** setCode brings the code WebView to the front, the last child. */
	static WebEngine engine(CodeEditor editor) {
		return ((WebView) editor.getChildren().get(editor.getChildren().size() - 1)).getEngine();
	}

	static String value(CodeEditor editor) throws Exception {
		return fx(() -> {
			WebEngine engine = engine(editor);
			// Returns null until the page has loaded and its script has defined editor, so callers
			// keep polling instead of failing on a script error.
			if (engine.getLoadWorker().getState() != Worker.State.SUCCEEDED)
				return null;
			Object value = engine.executeScript("typeof editor == 'undefined' ? null : editor.getValue()");
			return value instanceof String ? (String) value : null;
		});
	}

	static void waitForCode(CodeEditor editor, String code) throws Exception {
		// Polls for up to 20 s, then asserts, so a timeout reports the last value seen.
		waitUntil(() -> code.equals(value(editor)), 20000);
		assertEquals(code, value(editor));
	}

	/** Polls until done holds or the time is up. */
	static void waitUntil(Callable<Boolean> done, long millis) throws Exception {
		// done is checked before the deadline, so it runs at least once even with zero millis; on
		// timeout this just returns and leaves the caller to assert.
		long end = System.currentTimeMillis() + millis;
		while (!done.call() && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	/** Selects a page in the tree and waits until its sources stand in the editors. */
	static void selectPage(String name) throws Exception {
		TreeItem<Object> page = fx(() -> {
			// Clearing first means selecting the same page again still changes the selection from
			// nothing to that page, so its sources load again.
			tree().getSelectionModel().clearSelection();
			TreeItem<Object> found = collect(tree().getRoot(), new ArrayList<TreeItem<Object>>()).stream()
					.filter(item -> item.getValue().toString().equals(name)).findFirst().get();
			tree().getSelectionModel().select(found);
			return found;
		});
		// The page model's sources are what the editors should hold once the selection has loaded
		// them.
		waitForCodes(((TreeViewModel) page.getValue()).getSourceCodes());
	}

	/** Waits up to 5 s until no thread matches, and tells whether none does. */
	static boolean threadsEnd(Predicate<Map.Entry<Thread, StackTraceElement[]>> match) throws Exception {
		waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(match), 5000);
		// Checked once more because waitUntil does not report whether it timed out.
		return Thread.getAllStackTraces().entrySet().stream().noneMatch(match);
	}

	static List<TreeItem<Object>> collect(TreeItem<Object> item, List<TreeItem<Object>> items) {
		for (TreeItem<Object> child : item.getChildren()) {
			items.add(child);
			collect(child, items);
		}
		return items;
	}

	/** Puts the sources in the editors as the program does, the rest empty. */
	static void setSources(String... codes) throws Exception {
		fx(() -> {
			for (int index = 0; index < Constant.SOURCE_TAB_COUNT; index++)
				editor(index).setCode(index < codes.length ? codes[index] : "", null);
			return null;
		});
		waitForCodes(codes);
	}

	/** Waits until the editors hold these sources, the rest empty. */
	static void waitForCodes(String... codes) throws Exception {
		for (int index = 0; index < Constant.SOURCE_TAB_COUNT; index++)
			waitForCode(editor(index), index < codes.length ? codes[index] : "");
	}

	/** Presses a button, checks the result label and returns the text of the result page. */
	static String press(String buttonText, String resultType) throws Exception {
		WebEngine result = ((WebView) scene.lookup("#resultWebView")).getEngine();
		// The current document is read in the same job as the press, so the wait below can tell
		// the new page from the old one.
		Object before = fx(() -> {
			Object document = result.getDocument();
			scene.getRoot().lookupAll(".button").stream().map(Button.class::cast)
					.filter(button -> button.getText().equals(buttonText)).findFirst().get().fire();
			return document;
		});
		// The label is checked before any waiting, so it must already show the result type once
		// the press job has run.
		assertTrue(fx(() -> ((Label) scene.lookup("#resultLabel")).getText()).endsWith("Result : " + resultType));
		// Waits until a different document has replaced the old one and finished loading.
		waitUntil(() -> fx(() -> result.getDocument() != before && result.getLoadWorker().getState() == Worker.State.SUCCEEDED), 20000);
		// Non-breaking spaces in the page text become plain spaces, so it compares against
		// ordinary strings.
		return fx(() -> (String) result.executeScript("document.body.innerText")).replace('\u00a0', ' ');
	}
}
