/*
 * Loads the ship filter choices once, in the constructor, from the "SELECTSET" preferences file:
 * ship types, length bands, navigation state and nationality. Each flag is read under a literal
 * key spelled like its field, so the keys must match what the settings screen writes. A missing
 * key reads as false. The object is a snapshot, so later changes need a new instance.
 */
package com.quavavel.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 船舶筛选设置，读取 SelectSettingActivity 写入的 "SELECTSET"（未保存过时全为 false）。
 */
public class SelectSettingModel {
    public boolean BulkCargoShip, tanker, ContainerShip, pilotShip, FishingShip, PassengerShip, otherShip;
    public boolean L0to40, L40to80, L80to160, L160to240, L240to320, L320to;
    public boolean underway, rest;
    public boolean china, foreign;

    public SelectSettingModel(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SELECTSET", Context.MODE_PRIVATE);
        BulkCargoShip = sp.getBoolean("BulkCargoShip", false);
        tanker = sp.getBoolean("tanker", false);
        ContainerShip = sp.getBoolean("ContainerShip", false);
        pilotShip = sp.getBoolean("pilotShip", false);
        FishingShip = sp.getBoolean("FishingShip", false);
        PassengerShip = sp.getBoolean("PassengerShip", false);
        otherShip = sp.getBoolean("otherShip", false);
        L0to40 = sp.getBoolean("L0to40", false);
        L40to80 = sp.getBoolean("L40to80", false);
        L80to160 = sp.getBoolean("L80to160", false);
        L160to240 = sp.getBoolean("L160to240", false);
        L240to320 = sp.getBoolean("L240to320", false);
        L320to = sp.getBoolean("L320to", false);
        underway = sp.getBoolean("underway", false);
        rest = sp.getBoolean("rest", false);
        china = sp.getBoolean("china", false);
        foreign = sp.getBoolean("foreign", false);
    }
}
