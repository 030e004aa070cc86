package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * A parsed RSS or Atom feed: its title and its items in document order.
 */
public class Feed {
  private final @Nullable String title;
  private final @NonNull List<Item> items;

  Feed(@Nullable String title, @NonNull List<Item> items) {
    this.title = title;
    // Callers cannot change the list. It is a view of the given list, so the parser must not add
    // to that list after building the Feed.
    this.items = Collections.unmodifiableList(items);
  }

  public @Nullable String getTitle() {
    return title;
  }

  public @NonNull List<Item> getItems() {
    return items;
  }
}
