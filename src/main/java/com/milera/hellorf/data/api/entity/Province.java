/*
 * Plain data holder for one province: numeric id and display name.
 */
package com.milera.hellorf.data.api.entity;

public class Province {
    public int id;
    public String name;
}
