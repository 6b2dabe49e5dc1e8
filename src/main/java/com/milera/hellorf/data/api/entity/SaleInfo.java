/*
 * One SaleInfo entry per sale in a page; sale_income and sale_time stay strings as sent by the
 * server.
 */
package com.milera.hellorf.data.api.entity;

public class SaleInfo {
    public String pid;
    public String sale_income;
    public String sale_time;
    public String thumb_url;
}
