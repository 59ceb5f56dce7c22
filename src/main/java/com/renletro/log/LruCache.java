/*
 * LinkedHashMap in access order that keeps at most maxSize entries, evicting the least recently
 * used one and releasing evicted Releasable values.
 */
package com.renletro.log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.renletro.resource.Releasable;

public class LruCache extends LinkedHashMap {
  public final int maxSize;

  public LruCache(int maxSize) {
    // Capacity maxSize/0.75 + 1 avoids rehashing below maxSize, so 3 gives 5; true selects access
    // order, so get also refreshes an entry.
    super((int) Math.ceil((double) maxSize / 0.75D) + 1, 0.75F, true);
    this.maxSize = maxSize;
  }

  @Override
  public boolean removeEldestEntry(Map.Entry eldest) {
    if (this.size() > this.maxSize && eldest.getValue() instanceof Releasable) {
      Releasable r = (Releasable) eldest.getValue();
      r.release();
    }

    return this.size() > this.maxSize;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    Set<Map.Entry<String, Object>> entrySet = entrySet();

    for (Map.Entry e : entrySet) {
      sb.append(String.format("%s:%s ", e.getKey(), e.getValue()));
    }
    return sb.toString();
  }

}
