/*
 * Holds num, status and name for one entry returned by getPictureListStatus.
 */
package com.milera.hellorf.data.api.entity;

public class PictureStatus {
    public int num;
    public int status;
    public String name;
}
