/*
 * Holds the id the server returns after storing a group's metadata.
 */
package com.milera.hellorf.data.api.entity;

public class ImageGroupInfoUploadResult {
   public int id;
}
