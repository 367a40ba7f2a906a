package app.model;

/** One row of the full visit history (POIHistoryall), with its entry and exit times. */
public final class PoiRecord {
    public String poiName;
    public String category;
    public String timeDate;
    public String stayTime;
    public String entryTime;
    public String exitTime;
    public boolean recommended;

    public PoiRecord(String poiName, String category, String timeDate, String stayTime, String entryTime, String exitTime, boolean recommended) {
        this.poiName = poiName;
        this.category = category;
        this.timeDate = timeDate;
        this.stayTime = stayTime;
        this.entryTime = entryTime;
        this.exitTime = exitTime;
        this.recommended = recommended;
    }
}
