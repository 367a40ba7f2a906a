package app.model;

/** A POI near the device; area is the distance to it as text, such as "120 m". */
public final class ClosestPoi {
    public String poiName;
    public String category;
    public String area;

    public ClosestPoi(String poiName, String category, String area) {
        this.poiName = poiName;
        this.category = category;
        this.area = area;
    }
}
