/*
 * Response listing ship pictures, each given only by its URL.
 */
package com.quavavel.model;

import java.util.List;

public class GetShipPicsBean {
    public List<Pic> data;

    public static class Pic {
        public String url;
    }
}
