/*
 * Holds the column values of one call row: id, start time, direction, number, length, file
 * location and size, contact name, note and saved flag. Only the id and file name are fixed at
 * construction. The other fields have setters, so a screen can edit the record in place. Because
 * the selection flag is transient, a record that goes through JSON always arrives unselected.
 */
package com.obbevel.callrecorder.model;

/**
 * One recorded call, as stored in the call table. Serialised with Gson to pass it between screens;
 * the selection flag is transient and only lives in the list. Identity is the object itself.
 */
public class CallRecord {
    private long id;
    private long date;
    private int direction;
    private String phoneNumber;
    private long duration;
    private String filePath;
    private String fileName;
    private String contactName;
    private String note;
    private long fileSize;
    /**
     * Kept as an int to match the table column, and isSaved turns it into a boolean. Any value
     * other than 1, such as 2 or -1, reads as not saved.
     */
    private int saved;
    /**
     * Gson skips transient fields, so a deserialised copy starts with false whatever the original
     * held.
     */
    private transient boolean selected;

    public CallRecord(long id, long date, int direction, String phoneNumber, long duration, String filePath,
                      String fileName, String contactName, String note, long fileSize, int saved) {
        this.id = id;
        this.date = date;
        this.direction = direction;
        this.phoneNumber = phoneNumber;
        this.duration = duration;
        this.filePath = filePath;
        this.fileName = fileName;
        this.contactName = contactName;
        this.note = note;
        this.fileSize = fileSize;
        this.saved = saved;
    }

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The saved column holds 1 for a saved call and 0 for one in the inbox.
     */
    public boolean isSaved() {
        return saved == 1;
    }

    /**
     * Takes the raw column value rather than a boolean, so callers pass 1 or 0 directly.
     */
    public void setSaved(int saved) {
        this.saved = saved;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
