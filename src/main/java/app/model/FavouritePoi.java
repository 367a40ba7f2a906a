package app.model;

import java.util.Objects;

/**
 * A stored recommendation. recommendationType is 1 for a POI recommendation and 2 for one drawn
 * from a category. Two entries are the same when name and category match.
 */
public final class FavouritePoi {
    public int recommendationType;
    public String poiName;
    public String category;

    public FavouritePoi(int recommendationType, String poiName, String category) {
        this.recommendationType = recommendationType;
        this.poiName = poiName;
        this.category = category;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FavouritePoi)) return false;
        FavouritePoi other = (FavouritePoi) o;
        return Objects.equals(poiName, other.poiName) && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(poiName, category);
    }
}
