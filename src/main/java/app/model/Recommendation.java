package app.model;

import java.util.Objects;

/**
 * A RecommendationHistory row. type is the algorithm: 1 POI, 2 category. Two rows are the same
 * recommendation when name and category match.
 */
public final class Recommendation {
    public String poiName;
    public String category;
    public String timestamp;
    public int visitedCount;
    public int type;

    public Recommendation(String poiName, String category, String timestamp, int visitedCount, int type) {
        this.poiName = poiName;
        this.category = category;
        this.timestamp = timestamp;
        this.visitedCount = visitedCount;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Recommendation)) return false;
        Recommendation other = (Recommendation) o;
        return Objects.equals(poiName, other.poiName) && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(poiName, category);
    }
}
