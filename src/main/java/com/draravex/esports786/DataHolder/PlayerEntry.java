/*
 * Holds one player entry as a UID, a name, an entry time and an entry fee, each private with its
 * own getter and setter.
 */
package com.draravex.esports786.DataHolder;

public class PlayerEntry {
    private String uid;
    private String name;
    /**
     * entryTime is a plain long; the class attaches no unit or time zone to it.
     */
    private long entryTime;
    private long entryFee;

    /**
     * Leaves both strings null and both longs at 0.
     */
    public PlayerEntry() {}

    public PlayerEntry(String uid, String name, long entryTime, long entryFee) {
        this.uid = uid;
        this.name = name;
        this.entryTime = entryTime;
        this.entryFee = entryFee;
    }

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public long getEntryTime() { return entryTime; }
    public void setEntryTime(long entryTime) { this.entryTime = entryTime; }

    public long getEntryFee() { return entryFee; }
    public void setEntryFee(long entryFee) { this.entryFee = entryFee; }
}
