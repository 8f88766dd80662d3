/*
 * Holds the HTML page that hosts a CodeMirror Java editor as one constant string with two
 * placeholders: ${path}, the base URL of the script and stylesheet folder, and ${code}, the text
 * to edit. CodeEditor.setCode fetches the template, replaces ${path} and then the escaped code,
 * and loads the result into a WebView. The page's script leaves a global editor variable that
 * CodeEditor later drives through executeScript, reading editor.getValue() and setting the theme
 * option.
 */
package com.evsano.view;

public class CodeEditorHtml {

    /**
     * One stylesheet link per theme, all loaded up front, so a theme switch only changes the
     * editor's cm-s- class and does not reload the page. The names "solarized dark" and "solarized
     * light" offered by setThemeCombo both depend on the single solarized.css link, because
     * changeTheme turns "solarized dark" into the selector .cm-s-solarized.cm-s-dark. Its ${path}
     * placeholders are filled in together with the template's, since this string is joined into
     * it.
     */
    static final String themeStyle =
            "<link rel=\"stylesheet\" href=\"${path}theme/3024-day.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/3024-night.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/abcdef.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/ambiance.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/base16-dark.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/bespin.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/base16-light.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/blackboard.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/cobalt.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/colorforth.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/dracula.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/eclipse.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/elegant.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/erlang-dark.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/hopscotch.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/icecoder.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/isotope.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/lesser-dark.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/liquibyte.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/material.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/mbo.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/mdn-like.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/midnight.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/monokai.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/neat.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/neo.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/night.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/paraiso-dark.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/paraiso-light.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/pastel-on-dark.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/railscasts.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/rubyblue.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/seti.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/solarized.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/the-matrix.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/tomorrow-night-bright.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/tomorrow-night-eighties.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/ttcn.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/twilight.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/vibrant-ink.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/xq-dark.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/xq-light.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/yeti.css\">\n"+
            "<link rel=\"stylesheet\" href=\"${path}theme/zenburn.css\">";


    /**
     * Built only from literals and themeStyle, so it is a compile-time constant. The HTML parser
     * drops the newline right after the textarea's start tag, so the code's first line is not
     * preceded by a blank one. ${code} must arrive with & and < escaped, as setCode does, or the
     * text could end the textarea. The script sits after the form so the textarea already exists
     * when fromTextArea replaces it.
     */
    private static final String editingTemplate = "" +
            "<!doctype html>" +
            "<html>" +
            "<head>" +
            "  <link rel=\"stylesheet\" href=\"${path}codemirror.css\">" +
            "  <script src=\"${path}codemirror.js\"></script>" +
            "  <script src=\"${path}clike.js\"></script>" +
            "  <script src=\"${path}selection/active-line.js\"></script>\n"+
            "  <script src=\"${path}selection/mark-selection.js\"></script>\n"+
            "  <script src=\"${path}edit/matchbrackets.js\"></script>" +
            themeStyle +
            "</head>" +
            "<body>" +
            "<form><textarea id=\"code\" name=\"code\" >\n${code}</textarea></form>" +
            "<script>" +
            "  var editor = CodeMirror.fromTextArea(document.getElementById(\"code\"), {" +
            "    lineNumbers: true," +
            "    matchBrackets: true," +
            "    styleActiveLine: true," +
            "    mode: \"text/x-java\"" +
            "  });" +
            "</script>" +
            "</body>" +
            "</html>";

    /**
     * Returns the template with both placeholders still in place; each caller's replace produces a
     * new string and leaves this one unchanged.
     */
    public static String getEditingTemplate() {
        return editingTemplate;
    }
}
