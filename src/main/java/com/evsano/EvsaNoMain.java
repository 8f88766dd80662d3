package com.evsano;

import com.evsano.util.Constant;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * 
 * EvsaNo source code executor.
 *
 */

public class EvsaNoMain extends Application {
	/**
	 * @param primaryStage  the primary stage for this application, onto which the application scene can be set. The primary Stage will be embedded in the browser if the
	 * application was launched as an applet. Applications may create other stages, but they will not be embedded in the browser.
	 */
	@Override
	public void start(Stage primaryStage) throws Exception{
		// Set application icon.
		try{
			// A missing icon.png makes the Image constructor throw, and the catch lets startup go
			// on without an icon.
			primaryStage.getIcons().add(new Image(this.getClass().getProtectionDomain().getClassLoader().getResourceAsStream("icon.png")));
		}catch(Exception e){
			// Failed to get application icon.
		}
		
		// check java version
		String jdkVersion = System.getProperty("java.version");
		
		// Only version strings with an update suffix, e.g. "1.8.0_45", contain "_". Without one
		// the whole check is skipped and startup continues.
		int underbarIndex = jdkVersion.indexOf("_");
		if(underbarIndex != -1){
			String majorVersion = jdkVersion.substring(0, underbarIndex); 
			String minorVersion = jdkVersion.substring(underbarIndex + 1); 
			// The last dotted segment is dropped: "1.8.0" becomes "1.8", which parses to 1.8, and
			// "45" becomes minor 45.
			double major = Double.parseDouble(majorVersion.substring(0, majorVersion.lastIndexOf(".")));
			double minor = Double.parseDouble(minorVersion);
			if(major == 1.8 && minor >=40){
				log("You are using JDK "+majorVersion+" update "+minorVersion+".");
			}else if(major > 1.8){
				log("You are using JDK "+majorVersion);
			}else{
				log("You are using JDK "+majorVersion+" update "+minorVersion+ ".\nYou must use over JDK 1.8 update 40. ");
				// Anything below 1.8 update 40 stops the process here, before any window is built.
				System.exit(1);
			}
		}
		
		root = FXMLLoader.load(this.getClass().getProtectionDomain().getClassLoader().getResource("main.fxml"));
		//load bundle
		ResourceBundle resources = ResourceBundle.getBundle("main_bundles", new Locale("en"));
		String version = resources.getString("version");
		
	    Scene scene = new Scene(root, 1024, 768);
         
        // BOOK_EDITION is read only after the FXML load; MainController.initialize is what assigns
        // it.
        primaryStage.setTitle("EvsaNo Sample Executor for "+Constant.BOOK_EDITION+" edition  v."+version);
        primaryStage.setScene(scene);
        
        primaryStage.show();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		launch(args);
	}
	
	Parent root ;
	
	private void log(Object obj){
		System.out.println(obj);
	}
}
