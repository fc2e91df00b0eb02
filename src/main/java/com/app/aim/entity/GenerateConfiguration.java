/*
 * Carries the settings of one short URL request as a plain mutable bean; every setter stores its
 * argument as given, with no checks, so unset or null values reach whatever reads them.
 */
package com.app.aim.entity;

import com.alibaba.fastjson.JSONArray;

/**
 * Settings for one short URL request. list holds objects with mdn, taskId, target and params.
 */
public class GenerateConfiguration {

    private String templateId;
    /**
     * A primitive, so an unset aim type reads as 0 rather than null.
     */
    private int aimType;
    private String domain;
    private String urlCode;
    private String urlType;
    private String sign;
    /**
     * Boxed, unlike aimType, so an unset count stays null.
     */
    private Integer count;
    private JSONArray list;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public int getAimType() {
        return aimType;
    }

    public void setAimType(int aimType) {
        this.aimType = aimType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUrlCode() {
        return urlCode;
    }

    public void setUrlCode(String urlCode) {
        this.urlCode = urlCode;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public JSONArray getList() {
        return list;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getList.
     */
    public void setList(JSONArray list) {
        this.list = list;
    }
}
