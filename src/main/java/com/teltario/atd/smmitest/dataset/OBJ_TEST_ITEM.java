/*
 * Holds one test item's settings as string pairs, its UI view IDs, its run count and last result,
 * and a record of its failures. Failures are stored in two lists: FailDescriptionList keeps each
 * distinct description text once, and FailInfoList keeps one entry per failed run that points into
 * it by index. The getters return the live collections, so code that reads them sees later
 * additions.
 */
package com.teltario.atd.smmitest.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OBJ_TEST_ITEM {
    private Map<String, String> TestItemInfoMap;
    private int ButtonID;
    private int TextViewID;
    private int TestCount;
    private boolean TestResult;
    private List<String> FailDescriptionList;

    /**
     * Fills the same map that getName, getParam, getErrorCode, getDisable and getAutoTest read
     * from.
     */
    protected void addNewTestItemInfoToMap(String strKey, String strValue) {
        TestItemInfoMap.put(strKey, strValue);
    }

    private List<FailInfo> FailInfoList;
    /**
     * Pairs a run number with an index into FailDescriptionList, so a description repeated over
     * many runs is stored once.
     */
    public class FailInfo {
        private int FailNumber;
        private int FailDescriptionIndex;

        public FailInfo(int failNumber, int index) {
            this.FailNumber = failNumber;
            this.FailDescriptionIndex = index;
        }

        public int getFailNumber() {
            return FailNumber;
        }

        public int getFailDescriptionIndex() {
            return FailDescriptionIndex;
        }
    }

    public OBJ_TEST_ITEM(){
        TestItemInfoMap = new LinkedHashMap<String, String>();
        ButtonID = 0;
        TextViewID = 0;
        TestCount = 0;
        TestResult = false;
        FailDescriptionList = new ArrayList<String>();
        FailInfoList = new LinkedList<FailInfo>();
    }

    public Map<String, String> getTestItemInfoMap(){
        return TestItemInfoMap;
    }

    public String getName() {
        return TestItemInfoMap.get("Name");
    }
    public String getParam() {
        return TestItemInfoMap.get("Param");
    }
    public String getErrorCode() {
        return TestItemInfoMap.get("ErrorCode");
    }
    public String getDisable() {
        return TestItemInfoMap.get("Disable");
    }
    public String getAutoTest() {
        // Returns "0" when no AutoTest value was added, so callers never get null here.
        return TestItemInfoMap.get("AutoTest") != null ? TestItemInfoMap.get("AutoTest") : "0";
    }

    public void setButtonID(int id) {
        ButtonID = id;
    }
    public int getButtonID() {
        return ButtonID;
    }
    public void setTextID(int id) {
        TextViewID = id;
    }
    public int getTextID() {
        return TextViewID;
    }
    public void setTestResult(boolean bTR) {
        TestResult = bTR;
    }
    public boolean getTestResult() {
        return TestResult;
    }
    public void setTestCount(int iCount) {
        TestCount = iCount;
    }
    public int getTestCount() {
        return TestCount;
    }

    /**
     * Reuses the index of an equal description when one exists, otherwise appends the new text and
     * points at its slot. Example: with descriptions ["A"], calling (3,"B") stores FailInfo(3,1)
     * and makes the list ["A","B"]; calling (5,"A") then stores FailInfo(5,0) and adds no text.
     */
    public void addFailInfoToList(int iRunCount, String strDescription) {
        int tmpIndex = FailDescriptionList.indexOf(strDescription);
        if ( tmpIndex >= 0 ) {
            FailInfoList.add(new FailInfo(iRunCount, tmpIndex));
        } else {
            // The index is read before the add, so it equals the position that the new description
            // is about to take.
            FailInfoList.add(new FailInfo(iRunCount, FailDescriptionList.size()));
            FailDescriptionList.add(strDescription);
        }
    }

    public List<FailInfo> getFailInfoList() {
        return FailInfoList;
    }

    public void addFailDescriptionToList(String str) {
        FailDescriptionList.add(str.replace(",", "")); // Remove commas from the description
    }

    public List<String> getFailDescriptionList() {
        return FailDescriptionList;
    }
}
