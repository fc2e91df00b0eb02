/*
 * Holds the account, password, base URL, worker thread count, short URL request path and template
 * ID used when calling the remote API. AimApiSender reads the account and password to sign each
 * request, and the sender runner sends the template ID as tplId. Every field is mutable through
 * setters, and no constructor sets shortUrlRequestPath.
 */
package com.app.aim.entity;

public class AimConfiguration {

    private String aimAccount;
    private String aimPassword;
    private String baseUrl;
    private int threadCount;

    public String getShortUrlRequestPath() {
        return shortUrlRequestPath;
    }

    public void setShortUrlRequestPath(String shortUrlRequestPath) {
        this.shortUrlRequestPath = shortUrlRequestPath;
    }

    private String shortUrlRequestPath;
    private String templateId;

    /**
     * Defaults threadCount to 10; the no-argument constructor instead leaves it at 0 and every
     * string field null.
     */
    public AimConfiguration(String aimAccount, String aimPassword, String baseUrl, String templateId) {
        this.aimAccount = aimAccount;
        this.aimPassword = aimPassword;
        this.baseUrl = baseUrl;
        this.threadCount = 10;
        this.templateId = templateId;
    }
    /**
     * Keeps threadCount as given with no range check, so zero or negative values are stored
     * unchanged.
     */
    public AimConfiguration(String aimAccount, String aimPassword, String baseUrl, int threadCount,String templateId) {
        this.aimAccount = aimAccount;
        this.aimPassword = aimPassword;
        this.baseUrl = baseUrl;
        this.threadCount = threadCount;
        this.templateId=templateId;
    }

    /**
     * Sent as the tplId field of the capability query in AimPoint2PointSenderRunner.
     */
    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public AimConfiguration() {
    }

    public String getAimAccount() {
        return aimAccount;
    }

    public void setAimAccount(String aimAccount) {
        this.aimAccount = aimAccount;
    }

    public String getAimPassword() {
        return aimPassword;
    }

    public void setAimPassword(String aimPassword) {
        this.aimPassword = aimPassword;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String toString() {
        return "AimConfiguration{" +
            "aimAccount='" + aimAccount + '\'' +
            ", aimPassword='" + aimPassword + '\'' +
            ", baseUrl='" + baseUrl + '\'' +
            ", threadCount=" + threadCount +
            ", shortUrlRequestPath='" + shortUrlRequestPath + '\'' +
            ", templateId='" + templateId + '\'' +
            '}';
    }
}
