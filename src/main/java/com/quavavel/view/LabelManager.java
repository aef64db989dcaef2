/*
 * Keeps a registry of screen rectangles that are already taken, each stored under a string id, and
 * uses it to place ship name labels where they overlap nothing. askLabelSpace tries the eight
 * positions from getLabelBound around a point, in order 0 to 7, and takes the first rectangle that
 * hits no registered rectangle. getLabelAnchor gives the matching point on the label's edge that
 * faces that point. updateShipOptionByShipArr first drops each listed ship's old rectangles, then
 * reserves a square around every valid ship, and only then places labels. Instance hands out one
 * shared object, and clear resets both the registry and the id counter.
 */
package com.quavavel.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.quavavel.model.Ship;
import com.quavavel.utils.UnitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LabelManager
{

    /**
     * One id can hold several rectangles. A ship's body square and its label both sit under the
     * ship id, so removing that id frees both at once.
     */
    private HashMap<String, ArrayList<Rect>> spaceList = new HashMap<>();
    /**
     * Supplies ids for rectangles added without one. It counts up from 0, and clear sets it back
     * to 0.
     */
    private int mySpaceId;//以序号为主键的
    private static LabelManager instance = null;

    /**
     * Used only to measure text width, with the text size set once in the constructor.
     */
    private Paint paint = new Paint();
    private int textSize;
    private int border;


    /**
     * Converts the 10 sp text size and the 8 sp border to pixels once, using the density of the
     * given context.
     */
    public LabelManager(Context context){
        textSize = UnitUtils.sp2px(context,10);
        border = UnitUtils.sp2px(context,8);
        paint.setTextSize(textSize);
    }

    /**
     * Creates the instance on the first call. Later calls ignore their context, so the pixel sizes
     * stay those worked out from the first context.
     */
    public static LabelManager Instance(Context context) {
        if (instance == null) {
            instance = new LabelManager(context);
        }

        return instance;
    }

    /**
     * Returns the label width: the measured text width cut to an int, plus the border. For
     * example, text measuring 52.7 px with a 16 px border gives 68.
     */
    public int getStrLength(String str){
        return (int)paint.measureText(str)+border;
    }

    /**
     * Adds to any rectangles already under the id rather than replacing them. No overlap check is
     * made here, so callers must test with hasSpace first.
     */
    public void addSpace(Rect space, String spaceId) //添加一个已占有的区域,并将区域放在list中，用hash来代替
    {
        if (spaceId == "")//如果没有指定ID，就用系统序号
        {
            mySpaceId++; //mySpaceId是作为序号的整形变量
            spaceId = mySpaceId + "";//把这个序列号变成一个字符
        }

        //如果该ID在已占用列表中已存在
        if (spaceList.get(spaceId) != null) {
            ArrayList<Rect> list = spaceList.get(spaceId);//如果在已占用列表中，且存在，就取出该列表
            list.add(space);//将space添加到list列表中，到最后返回到spaceList【】数组中
        } else//否则新建列表
        {
            ArrayList<Rect> list = new ArrayList<Rect>();
            list.add(space);
            spaceList.put(spaceId, list);
        }
    }

    /**
     * Returns true only when the candidate overlaps no rectangle under any id, so its cost grows
     * with the total number of rectangles. Rect.intersect counts only real overlap, so rectangles
     * that just touch at an edge count as free. On a hit, intersect also shrinks space1 to the
     * overlap, but askLabelSpace then throws that candidate away.
     */
    private boolean hasSpace(Rect space1) {
        Iterator itr = spaceList.keySet().iterator();//遍历spaceList目录列表，itr为枚举量
        while (itr.hasNext())//如果有下一个项
        {
            String key = itr.next() + "";//获取出来返回的key值
            ArrayList list = spaceList.get(key);//在spaceList中取出，key对应的项的list列表，list是一个Rect容器
            if (list != null && list.size() > 0) //如果list不为空且大于0
            {
                for (int i = 0; i < list.size(); i++)//遍历，list数组
                {
                    Rect space2 = (Rect) list.get(i);//获得Rect空间对象
                    boolean result = space1.intersect(space2); //space1若是与sapce2相交，则返回true，不相交返回false
                    if (result)//如果是相交，就返回false，都不相交的话，才会返回true
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Drops every rectangle under the id. An unknown id leaves the map unchanged.
     */
    public void deleteSpaceById(String spaceId)//从已占用列表中移除一个区域
    {
        spaceList.remove(spaceId);
    }

    /**
     * Returns {position index as Integer, rectangle} for the first free position, so lower indices
     * win: 0 (above right) is preferred over 1 (right), and so on. Returns null when all eight
     * overlap. The rectangle is not registered here, so the caller must addSpace it, or a later
     * request may take the same spot.
     */
    public Object[] askLabelSpace(Point center, int w, int h, int space) {
        Object[] obj = new Object[2];//Object为object的类型，参数作用是一个int，一个是Rect

        for (int i = 0; i < 8; i++)//依次尝试8个方位
        {
            Rect bound = getLabelBound(center, i, w, h, space);
            if (hasSpace(bound)) {
                obj[0] = i;
                obj[1] = bound;
                return obj;
            }
        }
        return null;
    }

    /**
     * The space argument is the gap between the centre and the label. Example with centre
     * (100,100), w 60, h 20, space 40: position 0 gives left 100, top 40, right 160, bottom 60.
     * Position 1 gives left 140, top 90, right 200, bottom 110, centred on y 100. An index outside
     * 0..7 leaves an empty rectangle at the origin.
     */
    public Rect getLabelBound(Point center, int i, int w, int h, int space) {
        Rect bound = new Rect(0, 0, 0, 0);
        int cx = center.x;
        int cy = center.y;
        switch (i) {
            case 0://右上方
                bound.left = cx;
                bound.right = bound.left + w;
                bound.bottom = cy - space;
                bound.top = bound.bottom - h;
                break;
            case 1://右方
                bound.left = cx + space;
                bound.right = bound.left + w;
                bound.bottom = cy + h / 2;
                bound.top = bound.bottom - h;
                break;
            case 2://右下方
                bound.left = cx;
                bound.right = bound.left + w;
                bound.bottom = cy + space + h;
                bound.top = bound.bottom - h;
                break;
            case 3://下方
                bound.left = cx - w / 2;
                bound.right = bound.left + w;
                bound.bottom = cy + space + h;
                bound.top = bound.bottom - h;
                break;
            case 4://左下方
                bound.right = cx;
                bound.left = bound.right - w;
                bound.bottom = cy + space + h;
                bound.top = bound.bottom - h;
                break;
            case 5://左方
                bound.right = cx - space;
                bound.left = bound.right - w;
                bound.bottom = cy + h / 2;
                bound.top = bound.bottom - h;
                break;
            case 6://左上方
                bound.right = cx;
                bound.left = bound.right - w;
                bound.bottom = cy - space;
                bound.top = bound.bottom - h;
                break;
            case 7://上方
                bound.left = cx - w / 2;
                bound.right = bound.left + w;
                bound.bottom = cy - space;
                bound.top = bound.bottom - h;
                break;
        }
        return bound;
    }

    /**
     * For the corner positions, x is clamped so the point stays on the label. With centre
     * (100,100), w 60 and space 40, position 0 gives x = min(140, 130) = 130 and y 60, which lies
     * on the bottom edge of the rectangle from getLabelBound. An out-of-range index gives (0,0).
     */
    public Point getLabelAnchor(Point center, int i, int w, int h, int space) {
        Point anchor = new Point(0, 0);
        switch (i) {
            case 0:
                anchor.x = Math.min(center.x + space, center.x + w / 2);
                anchor.y = center.y - space;
                break;
            case 1:
                anchor.x = center.x + space;
                anchor.y = center.y;
                break;
            case 2:
                anchor.x = Math.min(center.x + space, center.x + w / 2);
                anchor.y = center.y + space;
                break;
            case 3:
                anchor.x = center.x;
                anchor.y = center.y + space;
                break;
            case 4:
                anchor.x = Math.max(center.x - space, center.x - w / 2);
                anchor.y = center.y + space;
                break;
            case 5:
                anchor.x = center.x - space;
                anchor.y = center.y;
                break;
            case 6:
                anchor.x = Math.max(center.x - space, center.x - w / 2);
                anchor.y = center.y - space;
                break;
            case 7:
                anchor.x = center.x;
                anchor.y = center.y - space;
                break;
        }
        return anchor;
    }

    /**
     * Makes a new map rather than emptying the old one, so a map taken earlier from getSpaceList
     * keeps its old entries.
     */
    public void clear(){
        spaceList = new HashMap<>();
        mySpaceId = 0;
    }

    /**
     * Returns the live map, so any change made by the caller changes the registry too.
     */
    public HashMap<String, ArrayList<Rect>> getSpaceList(){
        return spaceList;
    }

    /**
     * The three passes must run in this order. Every listed ship's old rectangles go first, then
     * every valid ship body is reserved, and only then are labels placed. This way no label lands
     * on a ship that comes later in the list. Null ships are skipped throughout. Invalid ships
     * still lose their old space and still pass through setLabelByShip.
     */
    public void updateShipOptionByShipArr(ArrayList<Ship> ships)//更新船的信息通过船的数组(将ArrayList<Ship> ships中的信息)
    {
        for (int i = 0; i < ships.size(); i++)
        {
            Ship ship = ships.get(i);
            if(ship != null){
                deleteSpaceById(ship.shipId + "");
            }
        }

        for (Ship ship : ships)
        {
            if(ship == null || !ship.isValid() ) continue;
            if (isShowLabel(ship))//如果现在标签是显示的
            {
                setLabelPositionForShip(ship); //给船标签的新位置
            }
        }
        for (Ship ship : ships) {
            setLabelByShip(ship, ship != null ? ship.shipEnName : null);
        }
    }


    private boolean isShowLabel(Ship ship) {
        if(ship == null || !ship.isValid()) return false;
        return true;
    }

    /**
     * Reserves a 60 by 60 pixel square centred on the ship, under the ship's id, so labels keep
     * clear of the ship itself.
     */
    private void setLabelPositionForShip(Ship ship) {

        addSpace(new Rect(ship.getCenter().x - 30, ship.getCenter().y - 30, ship.getCenter().x + 30, ship.getCenter().y + 30), ship.shipId + "");

    }

    /**
     * Registers a free-standing label under its own text, so equal texts share one entry. Returns
     * every rectangle under that text, which may include earlier ones, or null if none was ever
     * placed.
     */
    public ArrayList<Rect> getValidLabel(Point position,String label,int dashLength){
        int labelLength = getStrLength(label);
        // The height is the text size plus 8 px of padding.
        Point size = new Point(labelLength,textSize+8);
        Object[] objs = askLabelSpace(position, size.x, size.y, dashLength);
        if(objs != null) {
            addSpace((Rect) objs[1], "" + label);
        }
        return getSpaceList().get("" + label);
    }

    /**
     * Uses a fixed gap of 40 around the ship centre. On success the label rectangle joins the
     * ship's body square under the ship id, and the ship stores its position, size, gap and
     * anchor. On failure the ship gets position -1 and gap 0, and keeps its older size and anchor.
     * A null centre counts as failure.
     */
    public void setLabelByShip(Ship ship, String label) {


        if (ship == null) return;
        int labelLength = getStrLength(label);
        Point size = new Point(labelLength,textSize+8);

        Object[] objs = null;
        Point center = ship.getCenter();
        if (center != null) {
            objs = askLabelSpace(center, size.x, size.y, 40);
        }

        if (objs != null) {
            addSpace((Rect) objs[1], "" + ship.shipId);
            ship.setHasSpaceShow(true);
            ship.setLabelSize(size);
            ship.setLabelPosition((Integer) objs[0]);
            ship.setLabelSpace(40);
            Point point = getLabelAnchor(center, ship.getLabelPosition(), size.x, size.y, 40);
            ship.setAnchor(new Point(point.x, point.y));
        } else {
            ship.setHasSpaceShow(false);
            ship.setLabelPosition(-1);
            ship.setLabelSpace(0);
        }

    }

    public void removeShipSpace(String shipKey){
        deleteSpaceById(shipKey);
    }

}
