/*
 * One picture entry of a PagePictureResult page, with its status code and created_at kept as a
 * string.
 */
package com.milera.hellorf.data.api.entity;

public class PictureInfo {
    public String pid;
    public int status;
    public String thumb_url;
    public String created_at;
}
