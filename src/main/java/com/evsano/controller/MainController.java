/*
 * Wires the main window's FXML controls to the sample tree and the four code editors, and turns
 * button and menu actions into compile, run, theme and clear operations. initialize stores the
 * book edition from the main_bundles bundle in Constant, then has a CodeReader fill the tree and
 * tab pane. Each compile handler reads the four editors, hands their text to a new CodeRunner, and
 * shows the returned RunResultModel in the label and web view. The theme combo is shared: every
 * editor receives it in initialize, and all four are repainted together when it changes.
 */
package com.evsano.controller;

import com.evsano.model.RunResultModel;
import com.evsano.model.TreeViewModel;
import com.evsano.service.CodeReader;
import com.evsano.service.CodeRunner;
import com.evsano.util.Constant;
import com.evsano.view.CodeEditor;

import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * 
 * Main Controller. Handle JavaFX event.
 *
 */

public class MainController implements Initializable {
    
	/**
	 * FXMLLoader injects these controls by matching fx:id values to the field names before
	 * initialize runs.
	 */
	@FXML private Button compileAndRunButton;
    @FXML private ComboBox themeCombo;
    @FXML private TreeView<TreeViewModel> leftTreeView;
    @FXML private TabPane sourceTabPane;
    
	/**
	 * The four editors fill the four source slots of compileAndRunCode in order, editor 1 first.
	 */
	@FXML private CodeEditor sourceCodeEditor1;
	@FXML private CodeEditor sourceCodeEditor2;
	@FXML private CodeEditor sourceCodeEditor3;
	@FXML private CodeEditor sourceCodeEditor4;
	
	@FXML private WebView resultWebView;
	@FXML private Label resultLabel;
	@FXML private ProgressBar progressBar;
	@FXML private ProgressIndicator progressIndicator;
	
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	//load bundle
		ResourceBundle resource = ResourceBundle.getBundle("main_bundles", new Locale("en"));
		String bookEdition = resource.getString("book.edition");
		// This must be set before the CodeReader below is built, because CodeReader picks its
		// source files by Constant.BOOK_EDITION.
		Constant.BOOK_EDITION = bookEdition;
		
		// CodeReader keeps the tree, combo and progress controls so that its tree listener can
		// later load a selected page into the tabs and update progress.
		CodeReader cr = new CodeReader(leftTreeView, themeCombo, progressBar, progressIndicator);
		cr.getSourceTree(sourceTabPane);
		
		// Every editor gets the same combo, so all of them read a single theme selection.
		sourceCodeEditor1.setThemeCombo(themeCombo);
		sourceCodeEditor2.setThemeCombo(themeCombo);
		sourceCodeEditor3.setThemeCombo(themeCombo);
		sourceCodeEditor4.setThemeCombo(themeCombo);
	    
		compileAndRunButton.setStyle("-fx-base: #b6e7c9;");
	}

	@FXML
	private void handleCompileOnlyAction(ActionEvent event) {
    	
		String changedSource1 = sourceCodeEditor1.getCodeAndSnapshot();
		String changedSource2 = sourceCodeEditor2.getCodeAndSnapshot();
		String changedSource3 = sourceCodeEditor3.getCodeAndSnapshot();
		String changedSource4 = sourceCodeEditor4.getCodeAndSnapshot();

		// Same flow as handleCompileAndRunAction, except that the first argument to
		// compileAndRunCode is true here and false there; a new CodeRunner is created for each
		// click.
		CodeRunner cr = new CodeRunner();
    	RunResultModel resultModel = cr.compileAndRunCode(true,changedSource1,changedSource2,changedSource3,changedSource4);
    	
    	WebEngine engine = resultWebView.getEngine();
    	
    	// The stylesheet is given as an inline data URL, so no stylesheet file is needed; it is
    	// set before loadContent so the result renders in 14px monospace.
    	engine.setUserStyleSheetLocation("data:,body { font: 14px monospace; }");
    	
    	Date date = new Date();
		// resultType is an enum constant, so the label shows its name, e.g. RunFailed.
		String resultLabelText = "Execute time : "+date+"           Result : "+resultModel.getResultType();
		resultLabel.setText(resultLabelText);
		
    	// The text is loaded as HTML, so the <BR> and &nbsp; inserted by CodeRunThread take
    	// effect.
    	engine.loadContent(resultModel.getResultText());
    }
    @FXML
    private void handleCompileAndRunAction(ActionEvent event) {

		String changedSource1 = sourceCodeEditor1.getCodeAndSnapshot();
		String changedSource2 = sourceCodeEditor2.getCodeAndSnapshot();
		String changedSource3 = sourceCodeEditor3.getCodeAndSnapshot();
		String changedSource4 = sourceCodeEditor4.getCodeAndSnapshot();
    	
		CodeRunner cr = new CodeRunner();
    	RunResultModel resultModel = cr.compileAndRunCode(false,changedSource1,changedSource2,changedSource3,changedSource4);
    	
    	WebEngine engine = resultWebView.getEngine();
    	
    	engine.setUserStyleSheetLocation("data:,body { font: 14px monospace; }");
    	
    	Date date = new Date();
		String resultLabelText = "Execute time : "+date+"           Result : "+resultModel.getResultType();
		resultLabel.setText(resultLabelText);
		
    	engine.loadContent(resultModel.getResultText());
    }
    
    @FXML
    private void handleThemeCombo(ActionEvent e){
    	// Passing null makes changeTheme take the theme from the combo's current selection.
    	changeTheme(null);
    }
    /**
     * A theme passed in is applied as given; only null falls back to the combo.
     */
    private void changeTheme(String theme){
    	if(theme == null){
    		theme = themeCombo.getSelectionModel().getSelectedItem().toString();
    	}
    	
    	sourceCodeEditor1.changeTheme(theme);
    	sourceCodeEditor2.changeTheme(theme);
    	sourceCodeEditor3.changeTheme(theme);
    	sourceCodeEditor4.changeTheme(theme);
    }
    
    @FXML
    private void handleClose(ActionEvent e) {
    	log("Bye ~~~ ");
    	Platform.exit();
    }
    @FXML 
    private void handleClearSource(ActionEvent e){
    	// Only the editors' text is cleared; the tab titles and their disabled state stay as they
    	// were.
    	sourceCodeEditor1.setCode("",null);
    	sourceCodeEditor2.setCode("",null);
    	sourceCodeEditor3.setCode("",null);
    	sourceCodeEditor4.setCode("",null);
    }
    
    @FXML 
    private void handleAbout(ActionEvent e) {
    	Alert alert = new Alert(Alert.AlertType.INFORMATION);
    	alert.setTitle("About EvsaNo Sample Executor");
    	alert.setHeaderText(null);
    	char c ='\u00a9';
    	alert.setContentText(c+" samples.example All right reserved. since 2013");

    	alert.showAndWait();
    }
    
    private void log(Object obj){
		System.out.println(obj);
	}
}
