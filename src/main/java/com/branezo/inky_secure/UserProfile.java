/*
 * Keeps app-wide profile state in static fields: mailboxes, mail accounts, color and icon lookup
 * tables and one-time tip flags. Constructing it stores the context, loads the color and icon
 * tables from assets and builds the fixed drafts and outbox mailboxes; static methods that reach
 * appContext or those tables need that to have happened first. Server JSON flows in through
 * updateMailboxes, refreshMailboxes and updateAccount, which create, update and prune entries in
 * place. New mailboxes come from createMailbox or copyMailbox as the pending mailbox and enter
 * mailboxesByUuid only through commitPendingMailbox, which broadcasts SETTINGS_CHANGED.
 */
package com.branezo.inky_secure;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.branezo.inky_secure.calendar.Appointment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserProfile
{
  public static Intent settingsIntent;

  /**
   * Returns null when no account with that uuid is known; otherwise the account's own getFolder
   * decides the result.
   */
  public static FolderItem getFolder(String accountUuid, String folderId)
  {
    return !accountsByUuid.containsKey(accountUuid) ? null : accountsByUuid.get(accountUuid).getFolder(folderId);
  }

  /**
   * Merges the array into sortedMailboxes through updateMailboxes, then rebuilds that map ordered
   * by sortIndex. Collections.sort is stable, so mailboxes with equal indices keep their previous
   * map order. A null or empty array leaves the contents unchanged, but they are still re-sorted.
   */
  public static void refreshMailboxes(JSONArray mailboxes)
  {
    updateMailboxes(mailboxes, sortedMailboxes);
    List<Map.Entry<String, Mailbox>> entries = new LinkedList<>(sortedMailboxes.entrySet());
    Collections.sort(entries, new MailboxSortComparator());
    LinkedHashMap<String, Mailbox> sorted = new LinkedHashMap<>();
    // Mailboxes not derived from a pinned source come first, the pinned ones after them
    for (Map.Entry<String, Mailbox> entry : entries)
    {
      if (!pinnedUuids.contains(entry.getValue().sourceUuid))
        sorted.put(entry.getKey(), entry.getValue());
    }
    // Example: mailbox A at index 10 derived from a pinned uuid and B at index 20 with no pinned
    // source come out as B then A, despite A's lower index.
    for (Map.Entry<String, Mailbox> entry : entries)
    {
      if (pinnedUuids.contains(entry.getValue().sourceUuid))
        sorted.put(entry.getKey(), entry.getValue());
    }
    // sortedMailboxes is replaced by a new map, so a reference taken earlier from
    // getSortedMailboxes keeps the old order, while sortedMailboxList is refilled in place and
    // stays current for anyone holding it.
    sortedMailboxes = sorted;
    sortedMailboxList.clear();
    sortedMailboxList.addAll(sortedMailboxes.values());
  }

  /**
   * Copies a stored mailbox into a fresh one made by createMailbox, so the copy gets a new
   * time-based uuid, becomes the pending mailbox and is absent from mailboxesByUuid until
   * commitPendingMailbox runs. sourceUuid links it back to the original; limit is not copied and
   * stays 0.
   */
  public static Mailbox copyMailbox(String uuid)
  {
    // Checked before getMailbox, which would otherwise insert an empty mailbox for an unknown
    // uuid.
    if (!mailboxesByUuid.containsKey(uuid))
    {
      Log.e("copyMailbox", "Invalid Input mailbox UUID: " + uuid);
      return null;
    }
    Mailbox source = getMailbox(uuid);
    Mailbox copy = createMailbox();
    copy.viewLabel = source.viewLabel;
    copy.sourceUuid = source.uuid;
    copy.enabled = true;
    copy.basis = source.basis;
    copy.position = source.position;
    copy.colorName = source.colorName;
    copy.criterion = source.criterion;
    copy.description = source.description;
    copy.viewType = source.viewType;
    copy.iconId = source.iconId;
    copy.notify = source.notify;
    copy.presentation = source.presentation;
    copy.sortIndex = source.sortIndex;
    // Each search token is cloned so edits to the copy's filters do not touch the source's
    // ExpressionField objects; if a clone is refused, the loop stops and the copy keeps only the
    // tokens cloned so far.
    try
    {
      for (int index = 0; index < source.searchTokens.size(); index++)
        copy.searchTokens.add((ExpressionField) source.searchTokens.get(index).clone());
    }
    catch (CloneNotSupportedException ignored)
    {
    }
    return copy;
  }

  /**
   * Builds a mailbox with default values and records it as pendingMailbox without adding it to
   * mailboxesByUuid. Its uuid is "mailbox:" plus the current time in milliseconds, so two calls
   * within the same millisecond produce the same uuid.
   */
  public static Mailbox createMailbox()
  {
    Mailbox mailbox = new Mailbox("mailbox:" + Calendar.getInstance().getTimeInMillis());
    pendingMailbox = mailbox;
    mailbox.enabled = true;
    mailbox.viewLabel = "";
    mailbox.limit = 0;
    mailbox.sortIndex = 10;   // shown scale: the core gets 0
    mailbox.basis = "$conversation";
    mailbox.criterion = "$time";
    mailbox.colorName = "default";
    mailbox.iconId = "misc-all-messages";
    // position holds the gray color as an int, the same value importColorData stores for
    // "default-dock-list-item".
    mailbox.position = ContextCompat.getColor(appContext, R.color.Gray);
    mailbox.viewType = R.drawable.ic_misc_all_messages_icon;
    return mailbox;
  }

  public static Hashtable<String, FolderManager> getAccounts()
  {
    return accountsByUuid;
  }

  public static HashMap<String, Integer> getColorMap()
  {
    return colorByName;
  }

  /**
   * Unknown icon ids fall back to the white inbox icon instead of failing.
   */
  public static int getIconResource(String iconId)
  {
    return iconIdByName.containsKey(iconId) ? iconIdByName.get(iconId).intValue() : R.drawable.ic_inbox_white_24dp;
  }

  public static LinkedHashMap<String, Integer> getIconIds()
  {
    return iconIdByName;
  }

  /**
   * Looks a mailbox up by uuid and, on a miss, creates and stores an empty Mailbox for it, so the
   * result is never null but an unknown uuid adds an entry to mailboxesByUuid.
   */
  public static Mailbox getMailbox(String uuid)
  {
    if (!mailboxesByUuid.containsKey(uuid))
    {
      Mailbox mailbox = new Mailbox(uuid);
      mailboxesByUuid.put(uuid, mailbox);
    }
    return mailboxesByUuid.get(uuid);
  }

  public static LinkedHashMap<String, Mailbox> getMailboxes()
  {
    return mailboxesByUuid;
  }

  public static Mailbox getPendingMailbox()
  {
    return pendingMailbox;
  }

  /**
   * Precondition: createMailbox or copyMailbox has run, since pendingMailbox starts null. An
   * existing mailbox with the same uuid is replaced, and pendingMailbox is not cleared, so a
   * second call stores the same object again.
   */
  public static String commitPendingMailbox()
  {
    mailboxesByUuid.put(pendingMailbox.uuid, pendingMailbox);
    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.branezo.inky_secure.SETTINGS_CHANGED"));
    return pendingMailbox.uuid;
  }

  public static ArrayList<Mailbox> getSortedMailboxList()
  {
    return sortedMailboxList;
  }

  public static LinkedHashMap<String, Mailbox> getSortedMailboxes()
  {
    return sortedMailboxes;
  }

  /**
   * Reads the palette asset as a stream of key and string elements: each key's text is remembered
   * and the next string text is parsed as that key's color. "default-dock-list-item" is put first
   * so the fallback lookups in updateMailboxes and updateAccount find an entry even if the asset
   * fails to load.
   */
  public static void importColorData()
  {
    colorByName.put("default-dock-list-item", ContextCompat.getColor(appContext, R.color.Gray));
    InputStream input = null;
    try
    {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setValidating(false);
      XmlPullParser parser = factory.newPullParser();
      input = appContext.getAssets().open("palette-inky.xml");
      parser.setInput(input, null);
      boolean inString = false;
      String key = "";
      boolean inKey = false;
      // Both flags are cleared on every end tag, so only text directly inside a key or string
      // element is used, and whitespace between elements is ignored.
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        if (eventType == XmlPullParser.START_TAG)
        {
          if ("key".equals(parser.getName()))
            inKey = true;
          else if ("string".equals(parser.getName()))
            inString = true;
        }
        else if (eventType == XmlPullParser.TEXT)
        {
          if (inKey)
          {
            key = parser.getText();
          }
          else if (inString)
          {
            // Colors are stored as "#RRGGBB"; values without alpha get a fully opaque alpha
            long color = Long.parseLong(parser.getText().substring(1), 16);
            // Worked example: "#FF0000" parses to 16711680, below 16777216, so -16777216 is added,
            // giving -65536, the int whose alpha byte is full. An eight-digit value such as
            // "#80FF0000" is at least 16777216, is kept as is, and the int cast keeps its low 32
            // bits with the given alpha.
            if (color < 16777216L)
              color += -16777216L;
            colorByName.put(key, (int) color);
          }
        }
        else if (eventType == XmlPullParser.END_TAG)
        {
          inString = false;
          inKey = false;
        }
      }
    }
    catch (IOException exception)
    {
      // On an I/O or parser error the error is logged, and colors read before it stay in
      // colorByName.
      Log.e("UserProfile::importColorData", exception.toString());
    }
    catch (XmlPullParserException exception)
    {
      Log.e("UserProfile::importColorData", exception.toString());
    }
    finally
    {
      closeQuietly(input);
    }
  }

  /**
   * Closes the stream only if one was opened; a close error is swallowed so it cannot replace the
   * outcome of the parse.
   */
  private static void closeQuietly(InputStream input)
  {
    if (input == null)
      return;
    try
    {
      input.close();
    }
    catch (IOException ignored)
    {
    }
  }

  /**
   * Uses reflection over R.drawable to register each drawable whose field name starts with prefix
   * under a shortened id. Example: "ic_misc_all_messages_icon" loses "ic_" and "_icon" and has
   * underscores turned into dashes, becoming "misc-all-messages", the id createMailbox assigns.
   * Fields that cannot be read are skipped.
   */
  private static void importSmartIconData(String prefix)
  {
    for (Field field : R.drawable.class.getFields())
    {
      try
      {
        String name = field.getName();
        if (name.startsWith(prefix))
        {
          name = name.replace("ic_", "").replace("_icon", "").replace("_", "-");
          iconIdByName.put(name, field.getInt(null));
        }
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Fills iconIdByName from drawables with the three prefixes, then reads the icon asset. The text
   * of a section element picks the current section; in "ProviderIconMapping" each string text is
   * stored in providerIcons under the last key, and in "CharacterIconIds" an empty true or false
   * element records a flag for the last key in characterIconFlags.
   */
  private static void importIconData()
  {
    importSmartIconData("ic_provider_");
    importSmartIconData("ic_character_");
    importSmartIconData("ic_misc_");
    InputStream input = null;
    try
    {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setValidating(false);
      XmlPullParser parser = factory.newPullParser();
      input = appContext.getAssets().open("icon-inky.xml");
      parser.setInput(input, null);
      boolean inProviderSection = false;
      boolean inSection = false;
      boolean inString = false;
      String key = "";
      boolean inKey = false;
      boolean inCharacterSection = false;
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        if (eventType == XmlPullParser.START_TAG)
        {
          if ("section".equals(parser.getName()))
            inSection = true;
          else if ("key".equals(parser.getName()))
            inKey = true;
          else if ("string".equals(parser.getName()))
            inString = true;
          else if (inCharacterSection && "true".equals(parser.getName()))
            characterIconFlags.put(key, true);
          else if (inCharacterSection && "false".equals(parser.getName()))
            characterIconFlags.put(key, false);
        }
        else if (eventType == XmlPullParser.TEXT)
        {
          if (inKey)
          {
            key = parser.getText();
          }
          else if (inString && inProviderSection)
          {
            providerIcons.put(key, parser.getText());
          }
          else if (inSection)
          {
            inProviderSection = "ProviderIconMapping".equals(parser.getText());
            inCharacterSection = "CharacterIconIds".equals(parser.getText());
          }
        }
        else if (eventType == XmlPullParser.END_TAG)
        {
          // The chosen section survives end tags; only the text of the next section element
          // changes it.
          inSection = false;
          inString = false;
          inKey = false;
        }
      }
    }
    catch (IOException exception)
    {
      Log.e("UserProfile::importColorData", exception.toString());
    }
    catch (XmlPullParserException exception)
    {
      Log.e("UserProfile::importColorData", exception.toString());
    }
    finally
    {
      closeQuietly(input);
    }
  }

  /**
   * Fills an identity from one server JSON object. The identity is cast to ProfileState for the
   * shared fields, so it must be one at runtime. Any exception is logged and ends parsing, leaving
   * the fields set before it in place.
   */
  private void parseOutgoingServer(AccountIdentity identity, JSONObject json)
  {
    try
    {
      parseServerBase((ProfileState) identity, json);
      if (!json.isNull("name"))
        identity.name = json.getString("name");
      else
        identity.name = null;
      // Aliases are replaced as a whole only when the key is present; a missing key keeps the
      // current list, and absent alias fields become null.
      if (!json.isNull("aliases"))
      {
        identity.aliases.clear();
        JSONArray aliases = json.getJSONArray("aliases");
        for (int index = 0; index < aliases.length(); index++)
        {
          JSONObject alias = aliases.getJSONObject(index);
          String friendlyName = alias.isNull("friendlyName") ? null : alias.getString("friendlyName");
          String address = alias.isNull("address") ? null : alias.getString("address");
          String signature = alias.isNull("signature") ? null : alias.getString("signature");
          identity.aliases.add(new AliasAddressInfo(friendlyName, address, signature));
        }
      }
      // Only the html of the first predefined signature is used; an empty array or missing html
      // keeps the current signature.
      if (!json.isNull("signature"))
      {
        JSONObject signature = json.getJSONObject("signature");
        if (!signature.isNull("predefined"))
        {
          JSONArray predefined = signature.getJSONArray("predefined");
          if ((predefined != null) && (predefined.length() > 0) && (!predefined.getJSONObject(0).isNull("html")))
            identity.signature = predefined.getJSONObject(0).getString("html");
        }
      }
      // Each flag is true only when its key is present and true. Without an "smime" object the
      // previous flag values stay.
      if (!json.isNull("smime"))
      {
        JSONObject smime = json.getJSONObject("smime");
        identity.hasKeys = (!smime.isNull("enabled")) && (smime.getBoolean("enabled"));
        identity.signByDefault = (!smime.isNull("sign_by_default")) && (smime.getBoolean("sign_by_default"));
        identity.encryptByDefault = (!smime.isNull("encrypt_by_default")) && (smime.getBoolean("encrypt_by_default"));
        identity.syncEnabled = (!smime.isNull("sign_by_default_initialized")) && (smime.getBoolean("sign_by_default_initialized"));
      }
    }
    catch (Exception exception)
    {
      Log.e("getOutgoingServerSettings", exception.toString());
    }
  }

  /**
   * Copies the base server values: missing booleans become false and missing strings become empty.
   * isEnabled changes only when "capabilities" is present, and is then true only when its
   * "folders" value equals 1.
   */
  private void parseServerBase(ProfileState state, JSONObject json)
    throws JSONException
  {
    state.isLocked = (!json.isNull("disabled")) && (json.getBoolean("disabled"));
    state.isDefault = (!json.isNull("deferred")) && (json.getBoolean("deferred"));
    state.hostName = json.isNull("user") ? "" : json.getString("user");
    state.userName = json.isNull("port") ? "" : json.getString("port");
    state.token = json.isNull("server") ? "" : json.getString("server");
    if (!json.isNull("capabilities"))
    {
      JSONObject capabilities = json.getJSONObject("capabilities");
      state.isEnabled = (capabilities != null) && (!capabilities.isNull("folders")) && (capabilities.getInt("folders") == 1);
    }
    // isVisible is true when either folder name is a non-empty string; both missing or empty give
    // false.
    state.isVisible = (!json.isNull("archive_folder")) && (!json.getString("archive_folder").isEmpty());
    state.isVisible |= (!json.isNull("allmail_folder")) && (!json.getString("allmail_folder").isEmpty());
  }

  /**
   * Replaces the mailbox's tokens with those in the array, keeping only the first token for each
   * expression; a missing expression counts as "", so at most one such token survives. Tokens
   * without a ui_label get numbered default names in the order of the kept unnamed tokens, so the
   * second one gets 2.
   */
  private static void parseSearchTokens(Mailbox mailbox, JSONArray tokens)
    throws JSONException
  {
    mailbox.searchTokens.clear();
    HashSet<String> seenExpressions = new HashSet<>();
    int unnamedCount = 0;
    for (int index = 0; index < tokens.length(); index++)
    {
      JSONObject token = tokens.getJSONObject(index);
      if (token == null)
        continue;
      String expression;
      if (token.isNull("expression"))
        expression = "";
      else
        expression = token.getString("expression");
      if (seenExpressions.contains(expression))
        continue;
      seenExpressions.add(expression);
      ExpressionField field = new ExpressionField();
      String label;
      if (token.isNull("ui_label"))
      {
        Object[] formatArgs = new Object[1];
        unnamedCount++;
        formatArgs[0] = unnamedCount;
        label = appContext.getString(R.string.filter_default_name, formatArgs);
      }
      else
      {
        label = token.getString("ui_label");
      }
      field.uiLabel = label;
      field.expression = expression;
      // readonly is false when the key is absent.
      field.readonly = token.has("readonly") && token.getBoolean("readonly");
      mailbox.searchTokens.add(field);
    }
  }

  /**
   * Collects the names to drop first and removes them after the loop, since removing from
   * accountsByUuid while iterating its values would break the iteration. Each FolderManager whose
   * accountName is not in keptAccounts leads to removing the key equal to that name.
   */
  public void pruneAccounts(ArrayList<String> keptAccounts)
  {
    ArrayList<String> removed = new ArrayList<>();
    for (FolderManager account : accountsByUuid.values())
    {
      if (!keptAccounts.contains(account.accountName))
        removed.add(account.accountName);
    }
    for (String uuid : removed)
      accountsByUuid.remove(uuid);
  }

  /**
   * Broadcasts SETTINGS_CHANGED only when a mailbox was actually removed.
   */
  public static void removeMailbox(String uuid)
  {
    if (mailboxesByUuid.containsKey(uuid))
    {
      mailboxesByUuid.remove(uuid);
      LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.branezo.inky_secure.SETTINGS_CHANGED"));
    }
  }

  /**
   * Replaces the shared collections and settings with empty ones. colorByName and iconIdByName
   * start empty afterwards, so the color fallbacks in updateMailboxes and updateAccount find
   * nothing until the tables are loaded again, which happens when a new UserProfile is
   * constructed.
   */
  public static void reset()
  {
    settings = new AccountSettings();
    addressBook = new ViewSettings();
    settingsLoaded = false;
    colorByName = new HashMap<>();
    iconIdByName = new LinkedHashMap<>();
    inboxMailbox = null;
    sentMailbox = null;
    archiveMailbox = null;
    trashMailbox = null;
    avatarLoader = null;
    folderList = new ArrayList<>();
    accountsByUuid = new Hashtable<>();
    mailboxesByUuid = new LinkedHashMap<>();
    providerIcons = new HashMap<>();
    characterIconFlags = new HashMap<>();
    providers = new ArrayList<>();
    characterIds = new ArrayList<>();
  }

  /**
   * Each setter writes one boolean to the app's private preferences file with apply(), which
   * updates memory at once and saves to disk asynchronously.
   */
  public static void setArchiveTipDisabled(boolean disabled)
  {
    SharedPreferences.Editor editor = appContext.getSharedPreferences(Constants.preferencesName, 0).edit();
    editor.putBoolean("ArchiveTipDisabled", disabled);
    editor.apply();
  }

  public static void setBlockedAppTipDisabled(boolean disabled)
  {
    SharedPreferences.Editor editor = appContext.getSharedPreferences(Constants.preferencesName, 0).edit();
    editor.putBoolean("BlockedAppTipDisabled", disabled);
    editor.apply();
  }

  public static void setGotItTipDisabled(boolean disabled)
  {
    SharedPreferences.Editor editor = appContext.getSharedPreferences(Constants.preferencesName, 0).edit();
    editor.putBoolean("GotItTipDisabled", disabled);
    editor.apply();
  }

  /**
   * A tip shows when its key was never written or holds false; the default passed to getBoolean is
   * never used because contains is checked first.
   */
  public static boolean shouldShowArchiveTip()
  {
    SharedPreferences preferences = appContext.getSharedPreferences(Constants.preferencesName, 0);
    return (!preferences.contains("ArchiveTipDisabled")) || (!preferences.getBoolean("ArchiveTipDisabled", true));
  }

  public static boolean shouldShowBlockedAppTip()
  {
    SharedPreferences preferences = appContext.getSharedPreferences(Constants.preferencesName, 0);
    return (!preferences.contains("BlockedAppTipDisabled")) || (!preferences.getBoolean("BlockedAppTipDisabled", true));
  }

  public static boolean shouldShowGotItTip()
  {
    SharedPreferences preferences = appContext.getSharedPreferences(Constants.preferencesName, 0);
    return (!preferences.contains("GotItTipDisabled")) || (!preferences.getBoolean("GotItTipDisabled", true));
  }

  /**
   * Merges into mailboxesByUuid with the same rules as updateMailboxes, including removal of
   * mailboxes absent from the array.
   */
  public static void updateAccountMailboxes(JSONArray mailboxes)
  {
    updateMailboxes(mailboxes, mailboxesByUuid);
  }

  /**
   * Merges the array into target: each entry's mailbox is found or created by "UUID" and
   * overwritten field by field, and afterwards every target key not seen in the array is removed.
   * A null or empty array returns before anything changes, so it never clears target. Entries for
   * "photos", "daybook" and "socialgraph" are skipped and so are also pruned from target.
   */
  public static void updateMailboxes(JSONArray mailboxes, LinkedHashMap<String, Mailbox> target)
  {
    if (mailboxes == null)
    {
      Log.e("UserProfile:updateMailboxes", "Invalid mailboxes message (NULL)");
      return;
    }
    if (mailboxes.length() == 0)
    {
      Log.e("UserProfile:updateMailboxes", "Empty mailbox set");
      return;
    }
    HashSet<String> receivedUuids = new HashSet<>();
    int unnamedCount = 0;
    for (int index = 0; index < mailboxes.length(); index++)
    {
      // An exception abandons only its own entry. If it occurs after the uuid was recorded, that
      // mailbox stays partly updated and is kept; if reading "UUID" itself fails, nothing is
      // recorded for the entry.
      try
      {
        JSONObject json = mailboxes.getJSONObject(index);
        if (json == null)
          continue;
        boolean enabled = (!json.isNull("enabled")) && (json.getBoolean("enabled"));
        String uuid = json.getString("UUID");
        if (("photos".equals(uuid)) || ("daybook".equals(uuid)) || ("socialgraph".equals(uuid)))
          continue;
        Mailbox mailbox = target.get(uuid);
        if (mailbox == null)
        {
          mailbox = new Mailbox(uuid);
          target.put(uuid, mailbox);
        }
        receivedUuids.add(uuid);
        mailbox.uuid = uuid;
        mailbox.enabled = enabled;
        String label;
        // Unnamed mailboxes are numbered by their order among the unnamed entries of this array,
        // so the third unnamed entry gets 3.
        if (json.isNull("label"))
        {
          Object[] formatArgs = new Object[1];
          unnamedCount++;
          formatArgs[0] = unnamedCount;
          label = appContext.getString(R.string.mailbox_default_name, formatArgs);
        }
        else
        {
          label = json.getString("label");
        }
        mailbox.viewLabel = label;
        mailbox.description = json.isNull("description") ? appContext.getString(R.string.mailbox_default_description)
            : json.getString("description");
        mailbox.iconId = json.getString("icon_id");
        mailbox.viewType = getIconResource(mailbox.iconId);
        String colorName = json.getString("color_name");
        if (colorName.isEmpty())
          colorName = "default";
        String colorKey = colorName + "-dock-list-item";
        // The key is the name plus "-dock-list-item", e.g. "blue" becomes "blue-dock-list-item".
        // On a hit colorName holds the name as the core sends it back; on a miss it holds "default".
        if (colorByName.containsKey(colorKey))
        {
          mailbox.position = colorByName.get(colorKey).intValue();
          mailbox.colorName = colorName;
        }
        else
        {
          mailbox.position = colorByName.get("default-dock-list-item").intValue();
          mailbox.colorName = "default";
          Log.e("UserProfile::updateSmartViews", "Invalid Color: " + colorKey);
        }
        parseSearchTokens(mailbox, json.getJSONArray("search_tokens"));
        // Server indices are shifted by 10, so 0 becomes 10 and a missing index also gives 10;
        // drafts and outbox use 0 and so sort ahead of them.
        mailbox.sortIndex = json.isNull("sort_index") ? 10 : json.getInt("sort_index") + 10;
        mailbox.sourceUuid = json.isNull("source_UUID") ? null : json.getString("source_UUID");
        mailbox.basis = json.getString("basis");
        mailbox.criterion = json.getString("criterion");
        mailbox.presentation = json.getString("presentation");
        mailbox.limit = json.isNull("limit") ? 0 : json.getInt("limit");
        mailbox.notify = (!json.isNull("notify")) && (json.getBoolean("notify"));
        // sourceName is chosen from the exact English label text; any other label, including a
        // generated default name, yields "unknown".
        if ("Filtered Inbox".equals(mailbox.viewLabel))
          mailbox.sourceName = "personal";
        else if ("Personal".equals(mailbox.viewLabel))
          mailbox.sourceName = "personal";
        else if ("Subscriptions".equals(mailbox.viewLabel))
          mailbox.sourceName = "subscription";
        else if ("Social".equals(mailbox.viewLabel))
          mailbox.sourceName = "social";
        else if ("Daily Deals".equals(mailbox.viewLabel))
          mailbox.sourceName = "deal";
        else if ("Notes".equals(mailbox.viewLabel))
          mailbox.sourceName = "note";
        else if ("Blocked".equals(mailbox.viewLabel))
          mailbox.sourceName = "blocked";
        else
          mailbox.sourceName = "unknown";
      }
      catch (Exception exception)
      {
        Log.e("UserProfile:updateMailboxes", "Index: " + index + ", Err: " + exception.toString());
      }
    }
    // Stale keys are collected first and removed afterwards, because removing from the map while
    // iterating its key set would throw ConcurrentModificationException.
    ArrayList<String> staleUuids = new ArrayList<>();
    for (String uuid : target.keySet())
    {
      if (!receivedUuids.contains(uuid))
      {
        Log.e("Mailbox does not contain", "key: " + uuid);
        staleUuids.add(uuid);
      }
    }
    for (String uuid : staleUuids)
      target.remove(uuid);
  }

  /**
   * Concatenates idPrefix, prefix and the current time in milliseconds; for example idPrefix "u1"
   * and prefix "msg" at 1700 give "u1msg1700". Two calls in the same millisecond return the same
   * id.
   */
  public String generateId(String prefix)
  {
    return idPrefix + prefix + Long.toString(Calendar.getInstance().getTimeInMillis());
  }

  /**
   * Creates or updates the FolderManager for the account's "UUID" from one JSON object. An
   * exception is logged and stops the update, so a missing "outgoing" object, for example, leaves
   * the icon and color fields unchanged.
   */
  public void updateAccount(JSONObject json)
  {
    try
    {
      String uuid = json.getString("UUID");
      FolderManager account;
      if (!accountsByUuid.containsKey(uuid))
      {
        account = new FolderManager(this, uuid);
        accountsByUuid.put(uuid, account);
      }
      else
      {
        account = accountsByUuid.get(uuid);
      }
      account.sortPriority = json.isNull("sort_index") ? 0 : json.getInt("sort_index");
      account.label = json.getString("email_address");
      if (!json.isNull("sent_processing"))
      {
        // Entries with both text and count become a count per name, and a repeated text keeps its
        // last count; folderNames is replaced by the names ordered with sortKeysByValue only when
        // at least one entry qualified.
        JSONObject sentProcessing = json.getJSONObject("sent_processing");
        if ((sentProcessing != null) && (!sentProcessing.isNull("friendly_name_stats")))
        {
          JSONArray stats = sentProcessing.getJSONArray("friendly_name_stats");
          if (stats != null)
          {
            HashMap<String, Long> countsByName = new HashMap<>();
            for (int index = 0; index < stats.length(); index++)
            {
              JSONObject stat = stats.getJSONObject(index);
              if ((stat != null) && (!stat.isNull("text")) && (!stat.isNull("count")))
                countsByName.put(stat.getString("text"), stat.getLong("count"));
            }
            if (countsByName.size() > 0)
              account.folderNames = account.sortKeysByValue(countsByName);
          }
        }
      }
      parseOutgoingServer(account.primaryIdentity, json.getJSONObject("incoming"));
      parseOutgoingServer(account.secondaryIdentity, json.getJSONObject("outgoing"));
      String iconId = json.getString("icon_id");
      account.totalCount = getIconResource(iconId);
      account.selectable = (!json.isNull("online")) && (json.getBoolean("online"));
      account.expanded = (!json.isNull("disabled")) && (json.getBoolean("disabled"));
      account.visible = (!json.isNull("include_in_unified")) && (json.getBoolean("include_in_unified"));
      String colorName = json.getString("color_name");
      // An empty color name falls back to "default" before "-dock-list-item" is appended, as in
      // updateMailboxes; a key missing from the table uses the default entry and logs a warning.
      String colorKey = (colorName.isEmpty() ? "default" : colorName) + "-dock-list-item";
      if (colorByName.containsKey(colorKey))
      {
        account.sortOrder = colorByName.get(colorKey).intValue();
      }
      else
      {
        account.sortOrder = colorByName.get("default-dock-list-item").intValue();
        Log.w("Color name for ", "this: " + colorKey + " does not exist");
      }
      Log.d("UserProfile::updateEmailAcct",
          "Settings-Account: " + uuid + ", email: " + account.label + ", color: " + account.sortOrder + ", icon: " + iconId);
    }
    catch (Exception exception)
    {
      Log.e("UserProfile::updateEmailAcct", exception.toString());
    }
  }

  public static HashMap<String, Boolean> characterIconFlags = new HashMap<>();
  public static ArrayList<String> characterIds = new ArrayList<>();
  public static ArrayList<ContactInfo> contacts = new ArrayList<>();
  public static ArrayList<ContactTags> contactTags = new ArrayList<>();
  /**
   * Colors keyed by palette name such as "blue-dock-list-item", filled by importColorData.
   */
  private static HashMap<String, Integer> colorByName = new HashMap<>();
  public static String currentAccountEmail;
  public static String defaultSignature = "";
  public static String displayName;
  /**
   * Fixed uuid the constructor gives the built-in drafts mailbox; outboxMailboxId plays the same
   * role for the outbox.
   */
  public static String draftsMailboxId = "__INKY__SETTINGS_DRAFTS_MB__";
  public static Mailbox draftsMailbox;
  public static boolean dirty;
  public static boolean forceReload;
  public static ArrayList<NameValuePair> folderList = new ArrayList<>();
  public static boolean hasPendingSync;
  static Mailbox inboxMailbox;
  /**
   * Drawable resource ids keyed by short icon id, in the order importIconData registers them.
   */
  private static LinkedHashMap<String, Integer> iconIdByName = new LinkedHashMap<>();
  public static String idPrefix;
  public static HashMap<String, InviteAddressInfo> inviteAddresses = new HashMap<>();
  public static boolean isTablet = false;
  public static long lastSyncTime;
  public static long lastUpdateTime;
  public static boolean mailboxesLoaded;
  static Mailbox archiveMailbox;
  static Mailbox trashMailbox;
  public static String outboxMailboxId = "__INKY__SETTINGS_OUTBOX_MB__";
  public static Mailbox outboxMailbox;
  public static HashMap<String, String> providerIcons = new HashMap<>();
  public static ArrayList<ActionAdapter> providers = new ArrayList<>();
  public static int syncIntervalMinutes;
  public static ArrayList<String> accountUuids = new ArrayList<>();
  /**
   * Accounts keyed by uuid, filled by updateAccount and read through getAccounts and getFolder.
   */
  private static Hashtable<String, FolderManager> accountsByUuid = new Hashtable<>();
  public static AccountSettings settings = new AccountSettings();
  public static boolean notificationsEnabled;
  /**
   * Set by createMailbox, and so also by copyMailbox, and stored by commitPendingMailbox; it stays
   * set after a commit.
   */
  private static Mailbox pendingMailbox;
  /**
   * Values of sortedMailboxes in order, refilled in place on each refreshMailboxes call.
   */
  private static ArrayList<Mailbox> sortedMailboxList = new ArrayList<>();
  public static boolean settingsLoaded;
  private static LinkedHashMap<String, Mailbox> sortedMailboxes = new LinkedHashMap<>();
  public static UrlCache avatarLoader;
  static Mailbox sentMailbox;
  public static boolean signedIn;
  public static boolean accountsLoaded;
  public static boolean messageSendRequested;
  public static ArrayList<ContactInfo> identities = new ArrayList<>();
  public static NameValuePair folderInfo = new NameValuePair();
  public static String sourceUuid = "";
  public static Appointment pendingAppointment;
  public static int maxAttachmentSize;
  public static HashSet<String> seenAddresses = new HashSet<>();
  public static ViewSettings addressBook = new ViewSettings();
  /**
   * Account mailboxes by uuid in insertion order; getMailbox inserts an empty mailbox on a miss.
   */
  static LinkedHashMap<String, Mailbox> mailboxesByUuid = new LinkedHashMap<>();
  public static String accountUuid = "";
  public static boolean multiAccount = false;
  public static String selectedUuid = "";
  public static ContactSettings contactSettings = new ContactSettings();
  public static String defaultAccountName = "";
  /**
   * Source uuids whose derived mailboxes refreshMailboxes places after all the others.
   */
  public static ArrayList<String> pinnedUuids = new ArrayList<>();
  public static String lastError = "";
  public static boolean offlineMode = false;
  public static int unreadTotal;
  /**
   * Set only by the constructor; every method that reads resources, assets, strings or preferences
   * depends on it.
   */
  static Context appContext;

  /**
   * Must run before any static helper that uses appContext or the lookup tables. Drafts and outbox
   * get sortIndex 0, so in an index sort they come ahead of server mailboxes, whose indices start
   * at 10.
   */
  public UserProfile(Context context)
  {
    appContext = context;
    importColorData();
    importIconData();
    draftsMailbox = new Mailbox(draftsMailboxId);
    draftsMailbox.uuid = draftsMailboxId;
    draftsMailbox.viewLabel = appContext.getString(R.string.drafts);
    draftsMailbox.sortIndex = 0;
    draftsMailbox.viewType = R.drawable.ic_drafts_white_24dp;
    draftsMailbox.messageCount = 0;
    draftsMailbox.enabled = true;
    draftsMailbox.position = appContext.getResources().getColor(R.color.Gray);
    outboxMailbox = new Mailbox(outboxMailboxId);
    outboxMailbox.uuid = outboxMailboxId;
    outboxMailbox.viewLabel = appContext.getString(R.string.outbox);
    outboxMailbox.sortIndex = 0;
    outboxMailbox.viewType = R.drawable.ic_outbox_white_24dp;
    outboxMailbox.messageCount = 0;
    outboxMailbox.enabled = true;
    outboxMailbox.position = appContext.getResources().getColor(R.color.Gray);
    avatarLoader = new UrlCache(appContext, "avatar");
  }
}
