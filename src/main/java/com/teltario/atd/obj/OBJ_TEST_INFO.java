/*
 * Holds the text fields of one test record: item name, input, output, result, description and SKU,
 * each with a plain getter and setter.
 */
package com.teltario.atd.obj;

public class OBJ_TEST_INFO {
	/**
	 * Every field starts as an empty string, so getters return "" rather than null until a setter
	 * stores another value.
	 */
	private String mTestItem = "";
	private String mInput = "";
	private String mOutput = "";
	private String mResult = "";
	private String mDescription = "";
	private String mSku = "";

	public void setTestItem(String testitem) {
		mTestItem = testitem;
	}

	public String getTestItem() {
		return mTestItem;
	}

	public void setInput(String input) {
		mInput = input;
	}

	public String getInput() {
		return mInput;
	}

	public void setOutput(String output) {
		mOutput = output;
	}

	public String getOutput() {
		return mOutput;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public String getResult() {
		return mResult;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setSku(String sku) {
		mSku = sku;
	}
	public String getSku() {
		return mSku;
	}
}
