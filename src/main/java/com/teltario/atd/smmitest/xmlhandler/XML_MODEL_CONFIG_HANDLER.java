/*
 * Reads a model configuration XML with dom4j's streaming SAXReader and fills the inherited
 * DATASET_SMMI state for the current SKU. Each public parse method registers one path handler for
 * a CONFIG section. That handler acts only when the section's SKU attribute matches getSKU(), then
 * registers child handlers relative to itself and removes them in onEnd. The keyboard handlers
 * build a tree of rows and keys, using tmpKB_ROW as a stack of open ROW elements and the inherited
 * testing row and key as the current insertion points.
 */
package com.teltario.atd.smmitest.xmlhandler;

import android.util.Log;

import com.teltario.atd.obj.OBJ_KEYPAD_INFO;
import com.teltario.atd.obj.OBJ_KEYPAD_KEY;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_KEYBOARD_INFO;
import com.teltario.atd.smmitest.dataset.OBJ_KEYBOARD_KEY;
import com.teltario.atd.smmitest.dataset.OBJ_KEYBOARD_ROW;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;

import java.io.File;
import java.util.ArrayList;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;

public class XML_MODEL_CONFIG_HANDLER extends DATASET_SMMI {

	private final String LogTag = "XML_MODEL_CONFIG_HANDLER";
	/**
	 * Stack of ROW elements that are currently open, outermost first; it is created anew for each
	 * matching KEYBOARD section.
	 */
	private ArrayList<OBJ_KEYBOARD_ROW> tmpKB_ROW;
	
	public XML_MODEL_CONFIG_HANDLER() {
	}
	
	/**
	 * Parse script section from xml and initialize related information
	 * @param file source xml file
	 * @return parsing is successful or not
	 */
	public boolean ParseScript(File file) {
		// Handlers fire while the file streams, so every matching TEST_ITEM is already stored when
		// read returns; any exception from parsing or from a handler skips building the sequence
		// and gives false.
		SAXReader reader = new SAXReader();
		reader.addHandler("/CONFIG/SCRIPT", new SCRIPTHandler());
		try {
			reader.read(file);
			// Generate testing sequence
			generateTestItemList();
		} catch (Exception e) {
			Log.e(LogTag, e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Parse keyboard information and initialize related information
	 * @param file source xml file
	 * @return parsing is successful or not
	 */
	public boolean ParseKeyboard(File file) {
		SAXReader reader = new SAXReader();
		reader.addHandler("/CONFIG/KEYBOARD", new KEYBOARDHandler());
		try {
			reader.read(file);
			// Success requires keyboard info to be non-null after reading, and the handler sets it
			// only when a KEYBOARD section matches the SKU.
			return (getKeyboardInfo() != null);
		} catch (Exception e) {
			Log.e(LogTag, e.getMessage());
		}
		return false;
	}
	/**
	 * Parse keypad information and initialize related information
	 * @param file source xml file
	 * @return parsing is successful or not
	 */
	public boolean ParseKeypad(File file) {
		SAXReader reader = new SAXReader();
		reader.setEncoding("UTF-8");
		reader.addHandler("/CONFIG/KEYPAD", new KEYPADHandler());
		try {
			reader.read(file);
			// Unlike ParseKeyboard, a completed read counts as success even when no KEYPAD section
			// matched the SKU.
			return true;
		} catch (Exception e) {
			Log.e(LogTag, e.getMessage());
		}
		return false;
	}
	
	private class KEYHandler implements ElementHandler {

		public void onStart(ElementPath elementPath) {
			Element element = elementPath.getCurrent();
			// The key is set on the current testing row, which is the row on top of tmpKB_ROW, so
			// onEnd attaches it to the innermost open row.
			getKeyboardInfo().getTestingRow().setTestingKey(new OBJ_KEYBOARD_KEY());
			for (int i = 0; i < element.attributeCount(); i++)
				getKeyboardInfo().getTestingRow().getTestingKey().addKeyInfoToMap(element.attribute(i).getName(), element.attribute(i).getText());
		}

		public void onEnd(ElementPath elementPath) {
			getKeyboardInfo().getTestingRow().addChildKeyToList(getKeyboardInfo().getTestingRow().getTestingKey());
		}

	}

	private class ROWHandler implements ElementHandler {

		public void onStart(ElementPath elementPath) {
			Element element = elementPath.getCurrent();
			// Each ROW becomes both the testing row, so its KEY children attach to it, and the top
			// of tmpKB_ROW; registering ROW and KEY again relative to this element lets rows nest
			// to any depth.
			getKeyboardInfo().setTestingRow(new OBJ_KEYBOARD_ROW());
			tmpKB_ROW.add(getKeyboardInfo().getTestingRow());
			for (int i = 0; i < element.attributeCount(); i++)
				getKeyboardInfo().getTestingRow().addRowInfoToMap(element.attribute(i).getName(), element.attribute(i).getText());
			elementPath.addHandler("ROW", new ROWHandler());
			elementPath.addHandler("KEY", new KEYHandler());
		}

		public void onEnd(ElementPath elementPath) {
			elementPath.removeHandler("ROW");
			elementPath.removeHandler("KEY");
			// With outer row A holding row B, the stack is [A, B] when B ends, so B becomes a
			// child of A; when A ends the stack is [A], so A goes to the keyboard's top-level
			// rows.
			if (tmpKB_ROW.size() > 1) {
				tmpKB_ROW.get(tmpKB_ROW.size() - 2).addChildRowToList(tmpKB_ROW.get(tmpKB_ROW.size() - 1));
			} else {
				getKeyboardInfo().addRowToList(tmpKB_ROW.get(tmpKB_ROW.size() - 1));
			}
			// Pop the finished row so its parent is on top again and takes the keys that follow.
			tmpKB_ROW.remove(tmpKB_ROW.size() - 1);
			if (tmpKB_ROW.size() > 0) getKeyboardInfo().setTestingRow(tmpKB_ROW.get(tmpKB_ROW.size() - 1));
		}

	}

	private class KEYBOARDHandler implements ElementHandler {

		public void onStart(ElementPath elementPath) {
			Element element = elementPath.getCurrent();
			// The SKU is matched against the first attribute by position, ignoring case; a missing
			// or non-integer size attribute throws, and ParseKeyboard then returns false.
			if (element.attribute(0).getText().equalsIgnoreCase(getSKU())) {
				setKeyboardInfo(new OBJ_KEYBOARD_INFO());
				getKeyboardInfo().setAllLabelSize(Integer.parseInt(element.attribute("LabelSize").getText()));
				getKeyboardInfo().setAllKeyWidth(Integer.parseInt(element.attribute("KeyWidth").getText()));
				getKeyboardInfo().setAllKeyHeight(Integer.parseInt(element.attribute("KeyHeight").getText()));
				tmpKB_ROW = new ArrayList<OBJ_KEYBOARD_ROW>();
				elementPath.addHandler("ROW", new ROWHandler());
			}
		}

		public void onEnd(ElementPath elementPath) {
			elementPath.removeHandler("ROW");
		}

	}

	private class KEYPAD_KEYHandler implements ElementHandler {
		private OBJ_KEYPAD_KEY mKey;
		public void onStart(ElementPath elementPath) {
			Element element = elementPath.getCurrent();
			mKey = new OBJ_KEYPAD_KEY();
			for (int i = 0; i < element.attributeCount(); i++)
				mKey.addKeyInfoToMap(element.attribute(i).getName(), element.attribute(i).getText());
		}

		public void onEnd(ElementPath elementPath) {
			getKeypadInfo().addKeyToMap(mKey);
		}
	}

	private class KEYPADHandler implements ElementHandler {
		
		public void onStart(ElementPath elementPath) {
			Element element = elementPath.getCurrent();
			// Here the SKU is looked up by the Sku attribute name rather than by position.
			if (element.attribute("Sku").getText().equalsIgnoreCase(getSKU())) {
				setKeypadInfo(new OBJ_KEYPAD_INFO());
				getKeypadInfo().setAllLabelSize(Integer.parseInt(element.attribute("LabelSize").getText()));
				getKeypadInfo().setAllKeyWidth(Integer.parseInt(element.attribute("KeyWidth").getText()));
				getKeypadInfo().setAllKeyHeight(Integer.parseInt(element.attribute("KeyHeight").getText()));
				elementPath.addHandler("KEY", new KEYPAD_KEYHandler());
			}
		}

		public void onEnd(ElementPath elementPath) {
			elementPath.removeHandler("KEY");
		}

	}

	private class TEST_ITEMHandler implements ElementHandler {
		
		public void onStart(ElementPath elementPath) {
			Element element = elementPath.getCurrent();
			setRunningTestItem(new OBJ_TEST_ITEM());
			for (int i = 0; i < element.attributeCount(); i++)
				addTestItemInfo(getRunningTestItem(), element.attribute(i).getName(), element.attribute(i).getText());
		}

		public void onEnd(ElementPath elementPath) {
			addTestItemToMap(getRunningTestItem());
		}

	}
	
	private class SCRIPTHandler implements ElementHandler {
		
		public void onStart(ElementPath elementPath) {
			// Only a SCRIPT whose first attribute matches the SKU, ignoring case, gets a TEST_ITEM
			// handler, so other SKUs' items are skipped.
			if (elementPath.getCurrent().attribute(0).getText().equalsIgnoreCase(getSKU())) {
				elementPath.addHandler("TEST_ITEM", new TEST_ITEMHandler());
			}
		}
		public void onEnd(ElementPath elementPath) {
			elementPath.removeHandler("TEST_ITEM");
		}

	}


}
