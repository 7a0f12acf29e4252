/*
 * Serves a read-only cursor built from the manager's cached roster map rather than from the live
 * connection. Each map entry gives one row with account, name, phone numbers, a ready-made group
 * string, pinyin spellings of the name and the top flag. The write methods do nothing, and the
 * cursor is empty when there is no manager or no map. Rows come out in the map's iteration order.
 */
package com.em.mobile.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

import org.jivesoftware.smack.packet.RosterPacket;

public class EmContactContentProviderForGetRoster extends ContentProvider {

  private static UriMatcher uriMatcher;
  private static final String AUTHORITY = "com.em.mobile.service.EmContactContentProviderForGetRoster";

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
    String[] columns = new String[] { "user", // 联系人帐号
        "name", // 联系人姓名
        "mobile", // 联系人手机号码
        "telephone", // 联系人固定电话
        "groupnames", // 联系人所在的组
        "pinyin", // 联系人姓名拼音
        "headerpinyin", // 联系人姓名拼音首字
        "itemtop"
    };
    MatrixCursor mc = new MatrixCursor(columns);
    if (EmNetManager.getNetManagerInstance() != null && EmNetManager.getNetManagerInstance().mapRoster != null) {
      // Iterates the shared map directly, so the rows reflect whatever the map holds at the moment
      // of the query.
      for (Map.Entry<String, RosterPacket.Item> entry : EmNetManager.getNetManagerInstance().mapRoster.entrySet()) {
        RosterPacket.Item item = entry.getValue();
        // The group text comes ready-made from getTmpGroup instead of being joined here.
        String[] Values = { item.getUser(), // 此列为联系人的帐号(即JID)
            item.getName(), // 联系人显示名称
            item.getMobile(), // 手机号码
            item.getTelephone(), // 固定电话
            item.getTmpGroup(), // 此列为联系人所在的组
            item.getPinYin(), // 姓名拼音
            item.getHeadPinYin(), // 姓名拼音首字
            item.getItemTop()
        };
        Values[3] = item.getTelephone();
        mc.addRow(Values);
      }
    }

    return mc;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

}
