package com.selnovio.fiberizer.storage;

/**
 * The chosen distance unit, kept as its position in the unit list.
 */
public interface UnitStorage {

    int getDistancePosition();

    void saveDistancePosition(int distancePosition);

}
