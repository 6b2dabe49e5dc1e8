/*
 * One page of the user's pictures with per_page and total. Its validateOrThrow is empty, so any
 * payload passes.
 */
package com.milera.hellorf.data.api.entity;

import com.milera.hellorf.lang.Validator;

import java.util.List;

public class PagePictureResult implements Validator {
    public int per_page;
    public int total;
    public List<PictureInfo> list;

    @Override
    public void validateOrThrow() {

    }
}
