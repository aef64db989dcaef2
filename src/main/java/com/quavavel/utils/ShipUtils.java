package com.quavavel.utils;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ShipUtils {

    /**
     * Size of every ship icon bitmap; overlays draw them centred, at (x-30, y-30).
     */
    public static Rect getShipRect() {
        return new Rect(0, 0, 60, 60);
    }

    /**
     * The ship triangle x0,y0,x1,y1,x2,y2 around the icon centre, bow 20 px ahead and stern
     * corners 20 px back and 12 px aside, turned to the heading (0 = up, clockwise).
     */
    public static List<Integer> getShipShape(int heading) {
        double a = Math.toRadians(heading);
        double sin = Math.sin(a);
        double cos = Math.cos(a);
        int[][] pts = {{0, -20}, {12, 20}, {-12, 20}};
        List<Integer> shape = new ArrayList<>();
        for (int[] p : pts) {
            shape.add((int) Math.round(p[0] * cos - p[1] * sin));
            shape.add((int) Math.round(p[0] * sin + p[1] * cos));
        }
        return shape;
    }
}
