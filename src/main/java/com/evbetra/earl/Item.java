package com.evbetra.earl;

import android.support.annotation.Nullable;

/**
 * One RSS item or Atom entry. The image link comes from an image enclosure, or else from the
 * item's media thumbnail or media content.
 */
public class Item {
  /**
   * Package-private, so only this package sets them. Each stays null when the item did not carry
   * it.
   */
  String title;
  String link;
  String description;
  String imageLink;

  public @Nullable String getTitle() {
    return title;
  }

  public @Nullable String getLink() {
    return link;
  }

  public @Nullable String getDescription() {
    return description;
  }

  public @Nullable String getImageLink() {
    return imageLink;
  }
}
