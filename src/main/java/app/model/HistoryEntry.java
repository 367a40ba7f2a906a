package app.model;

/** One row of the visit history page: timeDate is "yyyyMMdd_HHmmss", stayTime "N mins". */
public final class HistoryEntry {
    public String poiName;
    public String timeDate;
    public String category;
    public String stayTime;
    public boolean recommended;

    public HistoryEntry(String poiName, String timeDate, String category, String stayTime, boolean recommended) {
        this.poiName = poiName;
        this.timeDate = timeDate;
        this.category = category;
        this.stayTime = stayTime;
        this.recommended = recommended;
    }
}
