/*
 * A mutable bean for one notice, filled field by field through setters; it performs no parsing or
 * checks of its own, so dates, version target and action are kept exactly as they were set.
 */
package com.lorvavex.mybuskaki.domain;

import java.util.Date;

/**
 * One notice from the configuration. Every field is optional and stays null when absent.
 */
public class Notice {
    private String id;
    private String title;
    /**
     * HTML text.
     */
    private String message;
    /**
     * Start and end of the notice's period; nothing here checks that either is set or that the
     * start comes first.
     */
    private Date startDate;
    private Date endDate;
    private String targetedVersion;
    private Date targetedDatabaseDateBefore;
    /**
     * "update_database" or "update_app".
     */
    private String action;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The Date is stored by reference, not copied, so later changes to that object show through
     * this notice; the other date setters behave the same way.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTargetedVersion() {
        return targetedVersion;
    }

    public void setTargetedVersion(String targetedVersion) {
        this.targetedVersion = targetedVersion;
    }

    public Date getTargetedDatabaseDateBefore() {
        return targetedDatabaseDateBefore;
    }

    public void setTargetedDatabaseDateBefore(Date targetedDatabaseDateBefore) {
        this.targetedDatabaseDateBefore = targetedDatabaseDateBefore;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
