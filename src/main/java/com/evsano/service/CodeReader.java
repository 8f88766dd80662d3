/*
 * Loads the sample sources for the current book edition, parses their marker lines into a
 * Title/Part/Chapter/page tree, and loads a selected page's sources into the editor tabs.
 * getSourceTree sets things up in order: it disables the tabs, installs a hidden root and the
 * selection listener, then reads all lines through getSourceLines and builds the tree in
 * setTreeItems. sourceCount is shared state: parsing numbers the pages with it, and setSource
 * later divides a page's index by it to set both progress controls.
 */
package com.evsano.service;

import com.evsano.model.TreeViewModel;
import com.evsano.util.Constant;
import com.evsano.view.CodeEditor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * 
 * Code Reader for reading source code file.
 *
 */

public class CodeReader {
	/**
	 * Counts the pages seen by setTreeItems; each page's index is the count before it, so indexes
	 * run from 0 to sourceCount-1.
	 */
	int sourceCount = 0;
	TreeView treeView;
	ComboBox themeCombo;
	TabPane sourceTabPane;
	ProgressBar progressBar;
	ProgressIndicator progressIndicator;
	
	/**
	 * Constructor.
	 * @param treeView
	 * @param themeCombo
	 * @param progressBar
	 * @param progressIndicator
	 */
	public CodeReader(TreeView treeView, ComboBox themeCombo, ProgressBar progressBar, ProgressIndicator progressIndicator) {
		this.treeView = treeView;
		this.themeCombo = themeCombo;
		this.progressBar = progressBar;
		this.progressIndicator = progressIndicator;
	}
	
	/**
	 * read file list and its contents.
	 * @return
	 * @throws IOException
	 * @throws Exception
	 */
	private String[] getSourceLines() throws IOException,Exception{
		List<String> list = new ArrayList<String>();
		
		// The code source location is either the JAR the class was loaded from or, when run from
		// an IDE, the classes directory; isFile tells the two apart.
		File jarFile = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
		
		Predicate<Path> predicate = file -> file.toString().endsWith(".java");
		
		if(jarFile.isFile()) {  // Run with JAR file
			JarFile jar = new JarFile(jarFile);
			
			Enumeration<JarEntry> entries = jar.entries(); 
					
			while (entries.hasMoreElements()) {
				JarEntry currentEntry= entries.nextElement();
				String currentName = currentEntry.getName();
				
				// Entries are chosen only because the edition appears somewhere in their name; all
				// their lines go into one list in the JAR's entry order.
				if(currentName.contains(Constant.BOOK_EDITION)){
					// same resource directory
					readFiles(jar, currentEntry, list);
				}
			}
			jar.close();
			
		} else { // Run with IDE
			// Only the edition directory directly under the classes directory is listed, without
			// descending into subdirectories, and only .java files are read; the listing order is
			// not sorted here.
			String pathStr = jarFile.getPath() + File.separator + Constant.BOOK_EDITION ;
			Path tempPath = Paths.get(pathStr);
			
			try (Stream<Path> files = Files.list(tempPath)) {
				files.filter(predicate)
				     .forEach(path -> readFiles(path, list));
			}
		}
		return list.toArray(new String[0]);
	}
	
	/**
	 * Read file by JAR file.
	 * @param jar
	 * @param source
	 * @param list
	 */
	private void readFiles(JarFile jar, JarEntry source,List<String> list){
		InputStream stream;
		try {
			stream = jar.getInputStream(source);
			Scanner scanner = new Scanner(stream);
			
			while(scanner.hasNextLine()){
				list.add(scanner.nextLine());
			}
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Read file by physical path.
	 * @param path
	 * @param list
	 */
	private void readFiles(Path path,List<String> list){
		try {
			// readAllLines decodes the file as UTF-8; a file that fails to read is printed and
			// skipped, so the other files are still read.
			list.addAll(Files.readAllLines(path));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Add child 
	 * @param sourceTabPane
	 */
	public void getSourceTree(TabPane sourceTabPane){
		this.sourceTabPane = sourceTabPane;
		
		// Tabs stay disabled until a page is selected and setSource enables the ones it fills.
		disableTabs(sourceTabPane.getTabs());
		
		TreeItem<TreeViewModel> root = new TreeItem(new TreeViewModel("EvsaNo",""));
		treeView.setRoot(root);
		treeView.setShowRoot(false);
		root.setExpanded(true);
		addTreeListener();
		
		try {
			// A failure while reading or parsing is printed and leaves whatever part of the tree
			// was already built.
			String[] sourceLines = getSourceLines();
			setTreeItems(root, sourceLines);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * set each item in treeview.
	 * @param root
	 * @param sourceLines
	 */
	private void setTreeItems(TreeItem<TreeViewModel> root, String[] sourceLines){
		TreeItem<TreeViewModel> currentVolume = null;
		TreeItem<TreeViewModel> currentPart = null;
		TreeItem<TreeViewModel> currentChapter = null;
		TreeViewModel currentPage = null;
		
		StringBuilder code = new StringBuilder();
		for(String tempLine : sourceLines){
			String testText = tempLine.trim();
			if(testText.startsWith("Title ")){
				// Each marker first flushes the code gathered so far into its page, before the new
				// node replaces the current holders.
				addPreviousTreeItem(currentChapter, currentPage, code);
				
				currentVolume = new TreeItem<TreeViewModel>(new TreeViewModel(testText.substring("Title ".length()),""));
				root.getChildren().add(currentVolume);
			}else if(testText.startsWith("Part")){
				addPreviousTreeItem(currentChapter, currentPage, code);
				
				currentPart = new TreeItem<TreeViewModel>(new TreeViewModel(testText,""));
				currentVolume.getChildren().add(currentPart);
				currentPage = null;
			}else if(testText.startsWith("Chapter")){
				addPreviousTreeItem(currentChapter, currentPage, code);
				
				currentChapter = new TreeItem<TreeViewModel>(new TreeViewModel(testText,""));
				currentPart.getChildren().add(currentChapter);
				currentPage = null;
			}else if(testText.startsWith("/* page")){
				addPreviousTreeItem(currentChapter, currentPage, code);
				
				code = new StringBuilder();
				currentPage = new TreeViewModel(testText.substring(3,testText.length()-2).trim(), sourceCount);
				
				sourceCount++;
			}else if(testText.equals("-----")){
				// A separator ends one source of the page and the next source starts empty, so a
				// page with one '-----' followed by more code ends up with two sources, loaded
				// into tabs 0 and 1.
				currentPage.addSourceCode(code.toString());
				
				code = new StringBuilder();
			}else if(testText.equals("//END_OF_CODE")){
				
				// Flushes the last page of a file, since a file can end without another page
				// marker.
				addPreviousTreeItem(currentChapter, currentPage, code);
				
				code = new StringBuilder();
			}else{
				// Only zero-length lines are dropped; lines holding only whitespace are kept, and
				// lines are appended untrimmed so their indentation survives.
				if(tempLine.length() != 0 ){
					code.append(tempLine).append("\n");
				}
			}
		}
		
		currentVolume.setExpanded(true);
	}
	
	/**
	 * Add tree item listener. When select item in treeview, need to change source codes.
	 */
	private void addTreeListener(){
		treeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				if(newValue!=null && newValue instanceof TreeItem){
					TreeItem item = (TreeItem) newValue;
					TreeViewModel treeModel = (TreeViewModel) item.getValue();
					
					if(treeModel != null){
						// Title, Part and Chapter nodes each hold one empty source, so
						// getSourceCode returns "" and setSource(0, "") clears the editors, leaves
						// the tabs disabled and shows indeterminate progress.
						if(treeModel.getSourceCode() != null){
							setSource(treeModel.getSourceIndex(), treeModel.getSourceCode());
						}else{
							setSource(treeModel.getSourceIndex(), treeModel.getSourceCodes());
						}
					}else{
						log("treeModel="+treeModel);
					}
				} else{
					log(newValue != null ? newValue.getClass().getName() : "null");
				}
			}
			 
		});
	}
	
	/**
	 * set source to editor by index.
	 * @param sourceIndex
	 * @param sourceCode
	 */
	private void setSource(int sourceIndex, String... sourceCode){
		try{
			Object themeObj =themeCombo.getValue();
			String theme;
			if(themeObj != null){
				theme = themeObj.toString();
			}else{
				theme = null;
			}
		
			ObservableList<Tab> tabList = sourceTabPane.getTabs();
			
			// Every tab is disabled and untitled first, so tabs this page does not fill do not
			// keep the previous page's names.
			disableTabs(tabList);
			
			int tabSize = tabList.size();
			int sourceSize = sourceCode.length;
			// Clearing always touches the first SOURCE_TAB_COUNT tabs, so the pane needs that many.
			// More sources than tabs are rejected.
			if(sourceSize <= tabSize){
				// clear all editors
				IntStream.range(0, Constant.SOURCE_TAB_COUNT).forEach(index -> {
					Tab current = tabList.get(index);
					CodeEditor editor = (CodeEditor)current.getContent();
					editor.setCode("",theme);
				});
				
				for(int loop=0; loop < sourceSize; loop++){
					String currentSourceCode = sourceCode[loop];
					
					Tab currentTab = tabList.get(loop);
					CodeEditor editor = (CodeEditor)currentTab.getContent();
					
					if(currentSourceCode.length() != 0){
						// A non-empty source titles its tab with CodeRunner.getClassName and
						// enables it; an empty source leaves its tab disabled and blank.
						String name = CodeRunner.getClassName(currentSourceCode);
						
						currentTab.setText(name);
						editor.setCode(currentSourceCode,theme);
						
						currentTab.setDisable(false);
					}else{
						editor.setCode("",theme);
					}
				}
				
				sourceTabPane.getSelectionModel().select(0);
				
				// Index 0 or no pages shows an indeterminate bar. Otherwise, e.g. index 5 of 20
				// gives 0.25, and the last page, 19 of 20, gives 0.95.
				if(sourceCount == 0 || sourceIndex <= 0){
					progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
					progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
				}else{
					progressBar.setProgress(1.0*sourceIndex/sourceCount);
					progressIndicator.setProgress(1.0*sourceIndex/sourceCount);
				}
			}else{
				log("Too much source code");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * add previous source code to tree item and add it to chapter.
	 * @param currentChapter
	 * @param currentPage
	 * @param code
	 */
	private void addPreviousTreeItem(TreeItem<TreeViewModel> currentChapter, TreeViewModel currentPage, StringBuilder code){
		// A page is attached to its chapter only here, so a page whose text ends with '-----' and
		// has no code after it is never added to the tree.
		if(code.length() == 0)
			return;
		
		if(currentPage!=null){
			currentPage.addSourceCode(code.toString());
			currentChapter.getChildren().add(new TreeItem<TreeViewModel>(currentPage));
		}
	}
	
	/**
	 * Disable all tabs
	 * @param tabList
	 */
	private void disableTabs(ObservableList<Tab> tabList){
		for(Tab tempTab : tabList){
			tempTab.setDisable(true);
			tempTab.setText("");
		}
	}
	
	private void log(Object obj){
		System.out.println(obj);
	}
}
