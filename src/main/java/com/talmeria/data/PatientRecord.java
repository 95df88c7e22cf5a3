/*
 * Holds the connection record of one account: server and person ids, access token and secret,
 * record name, id and position, service and shell URLs, an app id, and sync and validity flags.
 * The constructor fills defaults, each setter overwrites one field and each getter returns it,
 * with no checks and no link between fields.
 */
package com.talmeria.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Server account holder: ids, recordPos and visitCount use -1 for "not set", text fields use "", and
 * flags start false.
 */
public final class PatientRecord implements Serializable {
    /**
     * serverId and serverPos are separate values: changing one never updates the other, and both
     * start at -1.
     */
    private int serverId;
    private int personId;
    private boolean active;
    /**
     * autoSync and valid are plain flags; nothing here sets them from other fields, for example
     * valid stays false after a token is set until setValid(true) is called.
     */
    private boolean autoSync;
    private boolean valid;
    private String message;
    /**
     * token and tokenSecret are stored and returned as given, as a pair of independent fields with
     * their own setters.
     */
    private String token;
    private String tokenSecret;
    private String address;
    private String middleInitial;
    private String suffix;
    private String recordName;
    private String recordId;
    /**
     * recordPos starts at -1 and is independent of recordId and recordName.
     */
    private int recordPos;
    private Calendar dateTime;
    /**
     * visitCount starts at -1, so getVisitCount returns -1 on a fresh record.
     */
    private int visitCount;
    private String appId;
    private String serviceUrl;
    private String shellUrl;
    private int serverPos;
    private String accountHolder;
    /**
     * The constructor leaves deviceId null, unlike the other String fields.
     */
    private String deviceId;

    /**
     * dateTime starts at the current time rather than null, so an unset birth date cannot be told
     * apart from one set to now.
     */
    public PatientRecord() {
        serverId = -1;
        personId = -1;
        active = false;
        autoSync = false;
        valid = false;
        message = "";
        token = "";
        tokenSecret = "";
        address = "";
        middleInitial = "";
        suffix = "";
        recordName = "";
        recordId = "";
        recordPos = -1;
        dateTime = Calendar.getInstance();
        visitCount = -1;
        appId = "";
        serviceUrl = "";
        shellUrl = "";
        serverPos = -1;
        accountHolder = "";
    }

    public final int getServerId() {
        return serverId;
    }

    /**
     * Setters store the given value without checks; null Strings and a null dateTime are accepted
     * and returned as they are.
     */
    public final void setServerId(final int serverId) {
        this.serverId = serverId;
    }

    public final void setToken(final String token) {
        this.token = token;
    }

    /**
     * Stores the caller's Calendar itself, so later changes the caller makes to it also change
     * this record's dateTime.
     */
    public final void setDateTime(final Calendar dateTime) {
        this.dateTime = dateTime;
    }

    public final void setActive(final boolean isActive) {
        this.active = isActive;
    }

    public final int getPersonId() {
        return personId;
    }

    public final void setPersonId(final int personId) {
        this.personId = personId;
    }

    public final void setTokenSecret(final String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public final void setValid(final boolean valid) {
        this.valid = valid;
    }

    public final int getServerPos() {
        return serverPos;
    }

    public final void setServerPos(final int serverPos) {
        this.serverPos = serverPos;
    }

    public final void setAddress(final String address) {
        this.address = address;
    }

    public final void setAutoSync(final boolean autoSync) {
        this.autoSync = autoSync;
    }

    public final void setRecordPos(final int recordPos) {
        this.recordPos = recordPos;
    }

    public final void setRecordName(final String recordName) {
        this.recordName = recordName;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setRecordId(final String recordId) {
        this.recordId = recordId;
    }

    public final boolean isValid() {
        return valid;
    }

    /**
     * Returns "" on a fresh record; a null passed to setToken comes back as null.
     */
    public final String getToken() {
        return token;
    }

    public final void setMessage(final String message) {
        this.message = message;
    }

    public final String getTokenSecret() {
        return tokenSecret;
    }

    public final void setAppId(final String appId) {
        this.appId = appId;
    }

    public final String getRecordName() {
        return recordName;
    }

    public final void setAccountHolder(final String accountHolder) {
        this.accountHolder = accountHolder;
    }

    public final String getRecordId() {
        return recordId;
    }

    public final void setServiceUrl(final String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public final String getMessage() {
        return message;
    }

    public final void setShellUrl(final String shellUrl) {
        this.shellUrl = shellUrl;
    }

    /**
     * Returns the stored Calendar, not a copy; calling set on it changes this record.
     */
    public final Calendar getDateTime() {
        return dateTime;
    }

    public final int getVisitCount() {
        return visitCount;
    }

    public final String getAppId() {
        return appId;
    }

    public final int getRecordPos() {
        return recordPos;
    }

    public final boolean isAutoSync() {
        return autoSync;
    }

    public final String getAccountHolder() {
        return accountHolder;
    }

    /**
     * serviceUrl and shellUrl are kept as plain Strings; nothing here checks that they are valid
     * URLs.
     */
    public final String getServiceUrl() {
        return serviceUrl;
    }

    public final String getShellUrl() {
        return shellUrl;
    }

    public final void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

}
