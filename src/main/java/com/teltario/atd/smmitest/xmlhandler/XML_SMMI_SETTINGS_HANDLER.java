/*
 * Loads the SETTINGS section of an SMMI test XML into the inherited settings map for a given SKU.
 * myParser resets the dataset for that SKU while keeping the screen orientation and size. It then
 * streams the file with a path handler that registers one value handler per known setting name,
 * and each value handler stores its element's name and text. When SETTINGS closes, the LogPath
 * value becomes the result file.
 */
package com.teltario.atd.smmitest.xmlhandler;

import android.util.Log;

import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.File;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;

public class XML_SMMI_SETTINGS_HANDLER extends DATASET_SMMI {

	private final String LogTag = "XML_SMMI_SETTINGS_HANDLER";

	public XML_SMMI_SETTINGS_HANDLER() {
	}

	/**
	 * Parse settings section from xml and initialize related information
	 * @param file source xml file
	 * @param sku SKU name
	 * @return parsing is successful or not
	 */
	public boolean myParser(File file, String sku) {
		// These values are read before initDATASET_SMMI and written back after it, so the screen
		// values from before the call survive the reinitialisation.
		int oriOrientation = getScreen_Orientation();
		int oriWidth = DATASET_SMMI.getScreen_Display_Width();
		int oriHeight = DATASET_SMMI.getScreen_Display_Height();
		initDATASET_SMMI(sku);
		setScreen_Orientation(oriOrientation); // keep screen orientation
		setScreen_Display_Width(oriWidth); // keep screen width
		setScreen_Display_Height(oriHeight); // keep screen height
		SAXReader reader = new SAXReader();
		reader.addHandler("/SMMI_TEST/SETTINGS", new SETTINGSHandler());
		try {
			reader.read(file);
			return true;
		} catch (Exception e) {
			Log.e(LogTag, e.getMessage());
		}
		return false;
	}

	private class SETTINGS_infoHandler implements ElementHandler {

		public void onStart(ElementPath elementPath) {
		}

		/**
		 * Text is read in onEnd because the element's content has only been parsed by then; in
		 * onStart it would still be empty.
		 */
		public void onEnd(ElementPath elementPath) {
			Element element = elementPath.getCurrent();
			addNewSettingToMap(element.getName(), element.getText());
		}

	}

	private class SETTINGSHandler implements ElementHandler {

		public void onStart(ElementPath elementPath) {
			elementPath.addHandler("RunCount", new SETTINGS_infoHandler());
			elementPath.addHandler("DelaySec", new SETTINGS_infoHandler());
			elementPath.addHandler("StopIfFail", new SETTINGS_infoHandler());
			elementPath.addHandler("ErrorCodeEnable", new SETTINGS_infoHandler());
			elementPath.addHandler("MenuEnable", new SETTINGS_infoHandler());
			elementPath.addHandler("LogPath", new SETTINGS_infoHandler());
			elementPath.addHandler("AutoRun", new SETTINGS_infoHandler());
			elementPath.addHandler("IsL1L2", new SETTINGS_infoHandler());
		}

		public void onEnd(ElementPath elementPath) {
			// This runs after every child setting has ended, so a LogPath given in the section is
			// already in the map.
			setSMMI_TestResult_File(new File(getSettingMap().get("LogPath")));
		}

	}

}
