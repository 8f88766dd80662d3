package com.evsano.view;

import java.net.URL;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * Hosts a CodeMirror page in one WebView. Code goes in as HTML and is read back through the page's
 * global editor variable.
 */
public class CodeEditor extends StackPane {

    final WebView codeWebview = new WebView();
    final WebView markDownWebview = new WebView();
    private String editingCode;
    // held here: the page keeps only a weak reference to it
    private final JavaBridge bridge = new JavaBridge();

    public CodeEditor() {
        this("");
    }

    public CodeEditor(String editingCode) {
        this.editingCode = editingCode;

        getChildren().add(codeWebview);
        getChildren().add(markDownWebview);
        // A null theme makes the load listener skip changeTheme, so the page keeps CodeMirror's
        // default styling.
        setCode(editingCode, null);

        WebEngine engine = codeWebview.getEngine();

        // route console.log from the page to the Java side, on every page that loads
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                JSObject window = (JSObject) engine.executeScript("window");
                // The page reaches this object as the global java, which the console.log override
                // below calls.
                window.setMember("java", bridge);
                engine.executeScript("" +
                        "console.log = function(message)\n" +
                        "{\n" +
                        "    java.log(message);\n" +
                        "};");
            }
        });

    }

    public void setCode(String newCode, String theme) {
        codeWebview.toFront();
        editingCode = newCode;
        // "js/" must be on the classpath; otherwise getResource returns null and toString throws.
        final URL fullPath = getClass().getClassLoader().getResource("js/");
        String temp = CodeEditorHtml.getEditingTemplate().replace("${path}", fullPath.toString());
        // escape markup so the code cannot close the textarea or inject elements
        String escapedCode = editingCode.replace("&", "&amp;").replace("<", "&lt;");
        // & is escaped before < so the &lt; just produced is not turned into &amp;lt;. For
        // example, "a<b&&c" becomes "a&lt;b&amp;&amp;c", which the textarea decodes back to the
        // typed text. ${path} is substituted first, so a literal "${path}" in the code stays as
        // typed.
        String result = temp.replace("${code}", escapedCode);

        WebEngine engine = codeWebview.getEngine();
        // The editor object exists only after the page's scripts have run, so the theme waits for
        // a successful load.
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                changeTheme(theme);
            }
        });
        engine.setUserStyleSheetLocation("data:,body { font: 14px monospace; }");
        engine.loadContent(result);
    }

    public String getCodeAndSnapshot() {
        // The live editor text becomes the baseline that revertEdits restores.
        editingCode = (String) codeWebview.getEngine().executeScript("editor.getValue();");
        return editingCode;
    }

    public void revertEdits() {
        // Reloads the page from the last snapshot, or from the constructor's code if none was
        // taken.
        setCode(editingCode, null);
    }

    /**
     * The name goes into a JavaScript string and a CSS selector, with one cm-s- class per word of
     * a two-word name. The body background is copied from the themed editor so the area around it
     * matches.
     */
    public void changeTheme(String theme) {
        if (theme != null) {
            WebEngine engine = codeWebview.getEngine();
            engine.executeScript(String.join("",
                    "var theme='", theme, "';",
                    "editor.setOption(\"theme\", theme);",
                    "location.hash = \"#\" + theme;",
                    "var element = document.querySelector('.cm-s-", theme.replace(" ", ".cm-s-"), ".CodeMirror');",
                    "style = window.getComputedStyle(element);",
                    "background = style.getPropertyValue('background-color');",
                    "document.body.style.background = background;"));
        }
    }

    /**
     * Each name must match a theme class from the stylesheets in CodeEditorHtml. Both solarized
     * entries rely on solarized.css.
     */
    public void setThemeCombo(ComboBox themeCombo) {
        final ObservableList<String> options = FXCollections.observableArrayList(
                "default",
                "3024-day",
                "3024-night",
                "abcdef",
                "ambiance",
                "base16-dark",
                "base16-light",
                "bespin",
                "blackboard",
                "cobalt",
                "colorforth",
                "dracula",
                "eclipse",
                "elegant",
                "erlang-dark",
                "hopscotch",
                "icecoder",
                "isotope",
                "lesser-dark",
                "liquibyte",
                "material",
                "mbo",
                "mdn-like",
                "midnight",
                "monokai",
                "neat",
                "neo",
                "night",
                "paraiso-dark",
                "paraiso-light",
                "pastel-on-dark",
                "railscasts",
                "rubyblue",
                "seti",
                "solarized dark",
                "solarized light",
                "the-matrix",
                "tomorrow-night-bright",
                "tomorrow-night-eighties",
                "ttcn",
                "twilight",
                "vibrant-ink",
                "xq-dark",
                "xq-light",
                "yeti",
                "zenburn"
        );

        themeCombo.setItems(options);
    }

    private void log(Object obj) {
        System.out.println(obj);
    }
}
