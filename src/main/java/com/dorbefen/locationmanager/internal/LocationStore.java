/*
 * Declares the operations a store of recorded locations offers: unlock, close and clear, counting
 * and reading the first, all or most recent entries, inserting one or many LocationModel or
 * TSLocation entries, deleting, exporting to JSON driven by a config object, and trimming to a
 * maximum count.
 */
package com.dorbefen.locationmanager.internal;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * Store of recorded locations.
 */
public interface LocationStore {
    public boolean unlock();
    public void close();
    public boolean clear();
    public int count();
    public LocationModel first();
    public boolean insert(LocationModel location);
    public boolean insertLocation(TSLocation tsLocation);

    public void insertAll(List<LocationModel> locations);
    public boolean delete(LocationModel location);
    public boolean deleteAll(List<LocationModel> locations);
    public List<LocationModel> getAll();
    public List<LocationModel> getRecent(Integer max);
    public String exportJson(JSONObject config);
    public void trimTo(int max);
}
