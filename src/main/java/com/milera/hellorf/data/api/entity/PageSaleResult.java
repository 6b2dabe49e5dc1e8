/*
 * One page of sales with per_page, total and total_price. Its validateOrThrow is empty, so any
 * payload passes.
 */
package com.milera.hellorf.data.api.entity;

import com.milera.hellorf.lang.Validator;

import java.util.List;

public class PageSaleResult implements Validator {
    public int per_page;
    public int total;
    public float total_price;
    public List<SaleInfo> list;

    @Override
    public void validateOrThrow() {

    }
}
