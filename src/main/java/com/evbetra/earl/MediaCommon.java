package com.evbetra.earl;

import android.support.annotation.Nullable;

/**
 * What Media RSS lets an item, a group and a content element carry alike: a title, a description
 * and a thumbnail.
 */
public class MediaCommon {
  public final @Nullable String title;
  public final @Nullable String description;
  public final @Nullable String thumbnailUrl;

  MediaCommon(@Nullable String title, @Nullable String description, @Nullable String thumbnailUrl) {
    this.title = title;
    this.description = description;
    this.thumbnailUrl = thumbnailUrl;
  }

  /**
   * Lets MediaContent and MediaGroup take the values a MediaCommonBuilder collected.
   */
  public MediaCommon(MediaCommon other) {
    this(other.title, other.description, other.thumbnailUrl);
  }
}
