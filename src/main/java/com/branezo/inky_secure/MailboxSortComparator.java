/*
 * Raw Comparator that casts both arguments to map entries holding Mailbox values;
 * UserProfile.refreshMailboxes sorts its mailbox entries with it.
 */
package com.branezo.inky_secure;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders mailbox entries by ascending sort index.
 */
final class MailboxSortComparator implements Comparator
{
  @Override
  public int compare(Object first, Object second) {
    return compareByIndex((Map.Entry) first, (Map.Entry) second);
  }

  public int compareByIndex(Map.Entry<String, Mailbox> first, Map.Entry<String, Mailbox> second)
  {
    // Example: indices 10 and 15 give -5, so the first entry sorts earlier.
    return first.getValue().sortIndex - second.getValue().sortIndex;
  }
}
