package com.quavavel.model;

public class ShipGroup {
}
