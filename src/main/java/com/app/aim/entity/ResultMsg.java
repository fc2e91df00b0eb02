/*
 * Carries the outcome of one batch: a result flag, success, failure and total counts, and either
 * file names or in-memory lists of the numbers in each group. AimPoint2PointSenderRunner builds it
 * through the int-based list constructor on every return path, with totalCount set to the input
 * size, so successCount plus failCount need not equal totalCount when the response lists fewer
 * numbers than were sent.
 */
package com.app.aim.entity;

import java.util.List;

public class ResultMsg {
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";
    /**
     * Holds SUCCESS or FAIL in every shown use, though the constructors and setter accept any
     * string.
     */
    private String result;
    private long successCount;
    private long failCount;
    private String successFile;
    private String failFile;
    private long totalCount;
    private List<String> successList;
    private List<String> failList;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public String getSuccessFile() {
        return successFile;
    }

    public void setSuccessFile(String successFile) {
        this.successFile = successFile;
    }

    public String getFailFile() {
        return failFile;
    }

    public void setFailFile(String failFile) {
        this.failFile = failFile;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }


    public List<String> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<String> successList) {
        this.successList = successList;
    }

    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }

    /**
     * File-based variant: successList and failList stay null.
     */
    public ResultMsg(String result, long successCount, long failCount, String successFile, String failFile, long totalCount) {
        this.successCount = successCount;
        this.failCount = failCount;
        this.successFile = successFile;
        this.failFile = failFile;
        this.totalCount = totalCount;
        this.result = result;
    }

    /**
     * List-based variant: stores the given list references as they are, so later changes to those
     * lists show through this object; the file fields stay null.
     */
    public ResultMsg(String result, long successCount, long failCount, List<String> successList, List<String> failList, long totalCount) {
        this.result = result;
        this.successCount = successCount;
        this.failCount = failCount;
        this.totalCount = totalCount;

        this.successList = successList;
        this.failList = failList;
    }
    /**
     * Same data as the long-based list variant, but each count comes before its list and the int
     * counts are widened to long; the different parameter order and types keep the two overloads
     * distinct.
     */
    public ResultMsg(String result, int successCount, List<String> successList, int failCount, List<String> failList, int totalCount) {
        this.result = result;
        this.successCount = successCount;
        this.failCount = failCount;
        this.totalCount = totalCount;

        this.successList = successList;
        this.failList = failList;
    }

    public ResultMsg() {
    }

    @Override
    public String toString() {
        return "ResultMsg{" +
            "result='" + result + '\'' +
            ", successCount=" + successCount +
            ", failCount=" + failCount +
            ", successFile='" + successFile + '\'' +
            ", failFile='" + failFile + '\'' +
            ", totalCount=" + totalCount +
            ", successList="  + successList +
            ", failList=" + failList +
            '}';
    }
}
