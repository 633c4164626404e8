package com.draravex.esports786.DataHolder;

/**
 * One draw under LuckyDraws/{id}. The id is the node key, set by the caller after mapping; dates
 * are "dd MMM yyyy" text.
 */
public class LuckyDrawDataHolder {
    private String id;
    private String title;
    private String imageUrl;
    private String startDate;
    private String endDate;
    private String status;
    /**
     * These are primitive ints, so a missing child reads as 0, not null.
     */
    private int entryAmount;
    private int winningAmount;
    private int totalSlots;

    public LuckyDrawDataHolder() {}

    public String getId() { return id; }
    /**
     * The only setter, because the id comes from the snapshot key and not from the stored fields.
     */
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public String getImageUrl() { return imageUrl; }
    public String getStartDate() { return startDate; }
    public String getEndDate() { return endDate; }
    public String getStatus() { return status; }
    public int getEntryAmount() { return entryAmount; }
    public int getWinningAmount() { return winningAmount; }
    public int getTotalSlots() { return totalSlots; }
}
