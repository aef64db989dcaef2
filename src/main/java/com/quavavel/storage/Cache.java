package com.quavavel.storage;

import com.quavavel.model.DplusShipBean;
import com.quavavel.model.Ship;
import com.quavavel.model.ShipBean;
import com.quavavel.model.ShipGroupBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存缓存：船舶、关注分组、D+ 船。船舶在后台线程写入，写时换新的 Map，绘制线程读到的总是完整的一份。
 */
public class Cache {
    public static String Defalt_Group_Name = "未分组";
    /** shipId -> 船 */
    public static Map<String, Ship> allShip = new HashMap<>();
    public static List<String> allShipIdList = new ArrayList<>();
    /** "-1" 表示没有选中 */
    public static String selectShipId = "-1";
    /** 关注分组，第一个是默认分组（GroupName 为 ""） */
    public static List<ShipGroupBean.Data> customList = new ArrayList<>();

    private static List<DplusShipBean.DplusShip> dplusShips = new ArrayList<>();
    /** 关注船 MMSI -> shipId */
    private static Map<String, String> followMMSI2ShipID = new HashMap<>();

    public static synchronized void updateShipDetailsOpenAPI(List<ShipBean.ShipM> list) {
        if (list == null) {
            return;
        }
        Map<String, Ship> ships = new HashMap<>(allShip);
        for (ShipBean.ShipM m : list) {
            Ship ship = ships.get(m.shipid);
            if (ship == null) {
                ship = new Ship();
                ship.update(m);
                ship.isCustom = followMMSI2ShipID.containsKey(ship.mmsi);
                ship.isSelected = m.shipid.equals(selectShipId);
                ships.put(m.shipid, ship);
                allShipIdList.add(m.shipid);
            } else {
                ship.update(m);
            }
        }
        allShip = ships;
    }

    /** 以 getShips 返回的关注船重建关注表；null 即没有关注船 */
    public static synchronized void setFollowMMSI2ShipIDMap(List<ShipBean.ShipM> list) {
        Map<String, String> map = new HashMap<>();
        if (list != null) {
            for (ShipBean.ShipM m : list) {
                map.put(m.mmsi, m.shipid);
            }
        }
        followMMSI2ShipID = map;
        for (Ship ship : allShip.values()) {
            ship.isCustom = map.containsKey(ship.mmsi);
        }
    }

    public static Ship getShipById(String shipId) {
        return allShip.get(shipId);
    }

    public static synchronized void selectShip(String shipId) {
        cancelSelectShip();
        Ship ship = allShip.get(shipId);
        if (ship != null) {
            ship.isSelected = true;
        }
        selectShipId = shipId;
    }

    public static synchronized void cancelSelectShip() {
        Ship ship = allShip.get(selectShipId);
        if (ship != null) {
            ship.isSelected = false;
        }
        selectShipId = "-1";
    }

    /** 中文名优先；isEn 为 true 时英文名优先 */
    public static String getShipName(String shipId, boolean isEn) {
        Ship ship = allShip.get(shipId);
        if (ship == null) {
            return "";
        }
        String first = isEn ? ship.shipEnName : ship.shipCnName;
        return first != null && !first.isEmpty() ? first : (isEn ? ship.shipCnName : ship.shipEnName);
    }

    /** 地图标注用英文名，没有时用中文名，不返回 null */
    public static String getShipName4Label(String shipId) {
        String name = getShipName(shipId, true);
        return name == null ? "" : name;
    }

    // ---------------- 关注分组 ----------------

    public static synchronized void setCustomList(List<ShipGroupBean.Data> list) {
        customList = list;
    }

    /** 分组显示名称，默认分组为 Defalt_Group_Name */
    public static String[] getCustomNameArray() {
        if (customList.isEmpty()) {
            return new String[]{Defalt_Group_Name};
        }
        String[] names = new String[customList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = customList.get(i).getName();
        }
        return names;
    }

    /**
     * 分组 id，比名称多一个开头：[默认分组, 默认分组, 第二组, ...]。
     * 名称 i 对应 id i（ShipInfoActivity 只选默认分组）或 id i+1（ModifyCustomActivity）都能取到同一组。
     */
    public static String[] getCustomIdArray() {
        if (customList.isEmpty()) {
            return new String[]{"", ""};
        }
        String[] ids = new String[customList.size() + 1];
        ids[0] = customList.get(0).GroupID;
        for (int i = 0; i < customList.size(); i++) {
            ids[i + 1] = customList.get(i).GroupID;
        }
        return ids;
    }

    /** 名称可以是显示名（getName）或原始 GroupName */
    public static ShipGroupBean.Data getShipGroup(String name) {
        for (ShipGroupBean.Data group : customList) {
            if (group.getName().equals(name) || group.GroupName.equals(name)) {
                return group;
            }
        }
        return null;
    }

    /** 关注 id 所在的分组 */
    public static ShipGroupBean.Data getGroupByUserShipId(String userShipId) {
        for (ShipGroupBean.Data group : customList) {
            for (ShipGroupBean.Ship s : group.UserShips) {
                if (userShipId.equals(s.UserShipID)) {
                    return group;
                }
            }
        }
        return null;
    }

    /** 关注成功后记入分组（groupId 为 "" 时是默认分组） */
    public static synchronized void addCustom(String shipId, String groupId, String name, String remark, String followId) {
        Ship ship = allShip.get(shipId);
        String mmsi = ship.mmsi;
        ship.isCustom = true;
        followMMSI2ShipID.put(mmsi, shipId);
        ShipGroupBean.Ship follow = new ShipGroupBean.Ship();
        follow.UserShipID = followId;
        follow.MMSI = mmsi;
        follow.CustomName = name;
        follow.Remark = remark;
        for (ShipGroupBean.Data group : customList) {
            if (groupId.isEmpty() ? group.GroupName.isEmpty() : groupId.equals(group.GroupID)) {
                group.UserShips.add(follow);
                return;
            }
        }
    }

    /** 取消关注：key 为关注 id（UserShipID）或 MMSI */
    public static synchronized void deleteCustom(String key) {
        List<String> mmsis = new ArrayList<>();
        mmsis.add(key);
        for (ShipGroupBean.Data group : customList) {
            for (int i = group.UserShips.size() - 1; i >= 0; i--) {
                ShipGroupBean.Ship s = group.UserShips.get(i);
                if (key.equals(s.UserShipID) || key.equals(s.MMSI)) {
                    mmsis.add(s.MMSI);
                    group.UserShips.remove(i);
                }
            }
        }
        for (String mmsi : mmsis) {
            followMMSI2ShipID.remove(mmsi);
        }
        for (Ship ship : allShip.values()) {
            if (mmsis.contains(ship.mmsi)) {
                ship.isCustom = false;
            }
        }
    }

    // ---------------- D+ ----------------

    public static synchronized void addDplusShips(ArrayList<DplusShipBean.DplusShip> ships) {
        dplusShips = new ArrayList<>(ships);
    }

    public static boolean isDplusShip(String mmsi) {
        for (DplusShipBean.DplusShip d : dplusShips) {
            if (mmsi.equals(d.mmsi)) {
                return true;
            }
        }
        return false;
    }

    /** D+ 终端号，key 为 MMSI 或 shipId；不是 D+ 船时为 null */
    public static String getDPlusShipCommId(String key) {
        for (DplusShipBean.DplusShip d : dplusShips) {
            if (key.equals(d.mmsi) || key.equals(d.shipId)) {
                return d.terminalId;
            }
        }
        return null;
    }
}
