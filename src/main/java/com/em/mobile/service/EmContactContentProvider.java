/*
 * Exposes the live roster of the current connection as a read-only cursor, with one row for each
 * roster item; the write methods do nothing and return 0 or null. query walks the connection's
 * roster items and copies the account, name, phone numbers, top flag and subscription into a
 * MatrixCursor. It also flattens each item's groups into one '|'-joined string. When there is no
 * manager, connection or roster, or the roster holds no item collection, the cursor has its
 * columns but no rows.
 */
package com.em.mobile.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Collection;

import org.jivesoftware.smack.packet.RosterPacket;

public class EmContactContentProvider extends ContentProvider {

  private static UriMatcher uriMatcher;
  private static final String AUTHORITY = "com.em.mobile.service.EmContactContentProvider";

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(AUTHORITY, null, 1);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String[] columns = new String[] { "user", "name", // 联系人姓名
        "mobile", // 联系人手机号码
        "telephone", // 联系人固定电话
        "groupnames", // 联系人所在的组
        "itemtop",
        "subscription"
    };
    MatrixCursor mc = new MatrixCursor(columns);
    if (EmNetManager.getNetManagerInstance() != null && EmNetManager.getNetManagerInstance().getConnection() != null
        && EmNetManager.getNetManagerInstance().getConnection().getRoster() != null) {
      Collection<RosterPacket.Item> rosteritems = EmNetManager.getNetManagerInstance().getConnection().getRoster().rosteritems;
      if (rosteritems == null) {
        return mc;
      }

      for (RosterPacket.Item item : rosteritems) {
        String[] Values = { item.getUser(), // 此列为联系人的帐号(即JID)
            item.getName(), // 联系人显示名称
            item.getMobile(), // 手机号码
            item.getTelephone(), // 固定电话
            null, // 此列为联系人所在的组
            item.getItemTop(),
            item.getSubscription()
        };
        // group names joined with '|'
        String gnames = null;
        // Appends each group with a trailing separator and then drops the last character: groups A
        // and B give "A|B", a single group A gives "A", and with no groups the column stays null.
        for (String gname : item.getGroupNames()) {
          if (gnames == null) {
            gnames = gname + "|";
          } else {
            gnames += gname + "|";
          }
        }
        if (gnames != null) {
          gnames = gnames.substring(0, gnames.length() - 1);
        }
        // Index 4 is the groupnames column, which the array literal above leaves null.
        Values[4] = gnames;
        mc.addRow(Values);
      }
    }

    // Returned even when nothing was added, so callers always get a cursor with these columns.
    return mc;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

}
