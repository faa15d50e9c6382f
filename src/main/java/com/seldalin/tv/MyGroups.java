package com.seldalin.tv;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// User-defined channel groups read from preferences, normalized, capped and
// matched against channels by ref or keyword.
final class MyGroups {
  static final String CATEGORY_PREFIX = "group:";
  static final int MAX_LIVE = 50, MAX_DEAD = 100, MAX_REFS = 500, MAX_KEYWORDS = 8;

  static final Pattern ID = Pattern.compile("^g-[a-z0-9]{6,24}$");
  static final Pattern REF = Pattern.compile("^(public:[1-9][0-9]{0,11}|private:[^\\s]{1,100})$");
  static final Pattern COLOR = Pattern.compile("^#[0-9a-fA-F]{6}$");

  static final class Group {
    final String id, name, emoji, color;
    final List<String> refs, keywords;
    final int order;
    final long updatedAt; // ms, for last-writer-wins merging
    final boolean deleted;
    private final Pattern pattern; // null when there is nothing to match by

    Group(String id, String name, String emoji, String color, List<String> refs,
          List<String> keywords, int order, long updatedAt, boolean deleted) {
      this.id = id; this.name = name; this.emoji = emoji; this.color = color;
      this.refs = Collections.unmodifiableList(new ArrayList<>(refs));
      this.keywords = Collections.unmodifiableList(new ArrayList<>(keywords));
      this.order = order;
      this.updatedAt = updatedAt;
      this.deleted = deleted;
      this.pattern = keywordPattern(keywords);
    }

    String label() { return emoji.isEmpty() ? name : emoji + " " + name; }
    String category() { return CATEGORY_PREFIX + id; }

    // Public refs that fit in an int.
    List<Integer> publicIds() {
      List<Integer> out = new ArrayList<>();
      for (String ref : refs) {
        if (ref.startsWith("public:")) {
          try {
            long id = Long.parseLong(ref.substring("public:".length()));
            if (id > 0 && id <= Integer.MAX_VALUE) out.add((int) id);
          } catch (NumberFormatException ignored) {
          }
        }
      }
      return out;
    }

    List<String> privateIds() {
      List<String> out = new ArrayList<>();
      for (String ref : refs) {
        if (ref.startsWith("private:")) out.add(ref.substring("private:".length()));
      }
      return out;
    }

    boolean matchesText(String text) {
      return pattern != null && text != null && pattern.matcher(text).find();
    }

    // Whether this group places a channel, given the membership ids it can use.
    // Tombstones place nothing.
    boolean has(Collection<String> memberRefs, String text) {
      if (deleted) return false;
      for (String ref : memberRefs) if (refs.contains(ref)) return true;
      return matchesText(text);
    }

    // Lowest position at which any of the given refs appears in this group.
    int rank(Collection<String> memberRefs) {
      int best = Integer.MAX_VALUE;
      for (String ref : memberRefs) {
        int at = refs.indexOf(ref);
        if (at >= 0 && at < best) best = at;
      }
      return best;
    }
  }

  static final MyGroups EMPTY = new MyGroups(Collections.emptyList());

  final Map<String, Group> all;
  final List<Group> live;

  private MyGroups(List<Group> groups) {
    Map<String, Group> map = new LinkedHashMap<>();
    for (Group group : groups) map.put(group.id, group);
    all = Collections.unmodifiableMap(map);
    List<Group> visible = new ArrayList<>();
    for (Group group : groups) if (!group.deleted) visible.add(group);
    // Order by the group's own position first, then by name using collation.
    final Collator collator = Collator.getInstance(Locale.ROOT);
    collator.setStrength(Collator.SECONDARY);
    visible.sort((Comparator<Group>) (a, b) -> a.order != b.order
      ? Integer.compare(a.order, b.order)
      : collator.compare(a.name, b.name));
    live = Collections.unmodifiableList(visible);
  }

  boolean isEmpty() { return live.isEmpty(); }

  Group get(String id) {
    Group found = id == null ? null : all.get(id);
    return found == null || found.deleted ? null : found;
  }

  // The category string a channel carries identifies its group.
  Group forCategory(String category) {
    if (category == null || !category.startsWith(CATEGORY_PREFIX)) return null;
    return get(category.substring(CATEGORY_PREFIX.length()));
  }

  boolean sameAs(MyGroups other) {
    if (other == null || other.live.size() != live.size()) return false;
    for (int i = 0; i < live.size(); i++) {
      Group x = live.get(i), y = other.live.get(i);
      if (!x.id.equals(y.id) || !x.name.equals(y.name) || !x.emoji.equals(y.emoji)
        || !x.color.equals(y.color) || !x.refs.equals(y.refs)
        || !x.keywords.equals(y.keywords) || x.order != y.order) return false;
    }
    return true;
  }

  // A copy with one channel added to or removed from a group.
  MyGroups withRef(String id, String ref, boolean include, long updatedAt) {
    Group group = get(id);
    if (group == null || ref == null || !REF.matcher(ref).matches()) return this;
    List<String> refs = new ArrayList<>(group.refs);
    refs.remove(ref);
    if (include) {
      if (refs.size() >= MAX_REFS) return this;
      refs.add(ref);
    }
    Group updated = new Group(group.id, group.name, group.emoji, group.color, refs,
      group.keywords, group.order, Math.max(updatedAt, group.updatedAt + 1), false);
    List<Group> out = new ArrayList<>();
    for (Group item : all.values()) out.add(item.id.equals(id) ? updated : item);
    return new MyGroups(out);
  }

  static MyGroups fromPreferences(String json) {
    if (json == null) return EMPTY;
    try { return fromPreferences(new JSONObject(json)); } catch (Exception e) { return EMPTY; }
  }

  static MyGroups fromPreferences(JSONObject preferences) {
    return preferences == null ? EMPTY : parse(preferences.optJSONArray("myGroups"));
  }

  static MyGroups parse(JSONArray source) {
    List<Group> groups = new ArrayList<>();
    for (int i = 0; source != null && i < source.length() && i < 1000; i++) {
      Group group = normalize(source.optJSONObject(i));
      if (group != null) groups.add(group);
    }
    return new MyGroups(limit(groups));
  }

  private static List<Group> limit(List<Group> groups) {
    Map<String, Group> byId = new LinkedHashMap<>();
    for (Group group : groups) if (!byId.containsKey(group.id)) byId.put(group.id, group);
    List<Group> active = new ArrayList<>(), deleted = new ArrayList<>();
    for (Group group : byId.values()) (group.deleted ? deleted : active).add(group);
    deleted.sort((Comparator<Group>) (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
    List<Group> result = new ArrayList<>(active.subList(0, Math.min(MAX_LIVE, active.size())));
    result.addAll(deleted.subList(0, Math.min(MAX_DEAD, deleted.size())));
    return result;
  }

  static Group normalize(JSONObject object) {
    if (object == null) return null;
    String id = String.valueOf(object.opt("id") == null ? "" : object.opt("id"));
    if (!ID.matcher(id).matches()) return null;
    long updatedAt = Math.max(0, Times.parseIso(object.optString("updatedAt", "")));
    if (truthy(object.opt("deleted")))
      return new Group(id, "", "", "", Collections.emptyList(), Collections.emptyList(), 0, updatedAt, true);
    String name = cleanText(object.opt("name"), 40);
    if (name.isEmpty()) return null;
    String emoji = firstCodePoints(cleanText(object.opt("emoji"), 16), 2);
    Object rawColor = object.opt("color");
    String color = rawColor instanceof String && COLOR.matcher((String) rawColor).matches()
      ? ((String) rawColor).toLowerCase(Locale.ROOT) : "";
    Set<String> refs = new LinkedHashSet<>();
    JSONArray rawRefs = object.optJSONArray("refs");
    for (int i = 0; rawRefs != null && i < rawRefs.length() && refs.size() < MAX_REFS; i++) {
      Object raw = rawRefs.opt(i);
      String ref = raw == null || raw == JSONObject.NULL ? "null" : String.valueOf(raw);
      if (REF.matcher(ref).matches()) refs.add(ref);
    }
    Set<String> keywords = new LinkedHashSet<>();
    JSONArray rawKeywords = object.optJSONArray("keywords");
    for (int i = 0; rawKeywords != null && i < rawKeywords.length() && keywords.size() < MAX_KEYWORDS; i++) {
      String keyword = cleanText(rawKeywords.opt(i), 30).toLowerCase(Locale.ROOT);
      if (keyword.length() > 1) keywords.add(keyword);
    }
    Object rawOrder = object.opt("order");
    double order = rawOrder instanceof Boolean ? (boolean) rawOrder ? 1 : 0
      : rawOrder instanceof Number ? ((Number) rawOrder).doubleValue()
      : rawOrder instanceof String ? parseDouble((String) rawOrder) : Double.NaN;
    int position = Double.isNaN(order) || Double.isInfinite(order) ? 0 : (int) Math.max(0, Math.min(1000, Math.round(order)));
    return new Group(id, name, emoji, color, new ArrayList<>(refs), new ArrayList<>(keywords), position, updatedAt, false);
  }

  // Overlay a remote snapshot over the cached one. Entries with a later
  // updatedAt win.
  static MyGroups merge(MyGroups base, MyGroups overlay) {
    if (overlay == null || overlay.all.isEmpty()) return base == null ? EMPTY : base;
    if (base == null || base.all.isEmpty()) return overlay;
    Map<String, Group> byId = new LinkedHashMap<>(base.all);
    for (Group remote : overlay.all.values()) {
      Group local = byId.get(remote.id);
      if (local == null || remote.updatedAt > local.updatedAt) byId.put(remote.id, remote);
    }
    return new MyGroups(limit(new ArrayList<>(byId.values())));
  }

  // Whole-word, case-insensitive match of any keyword; words inside a keyword
  // may be separated by any whitespace.
  static Pattern keywordPattern(List<String> keywords) {
    if (keywords == null || keywords.isEmpty()) return null;
    StringBuilder source = new StringBuilder("(?<![\\p{L}\\p{N}])(?:");
    for (int i = 0; i < keywords.size(); i++) {
      if (i > 0) source.append('|');
      String[] words = keywords.get(i).trim().split("\\s+");
      for (int j = 0; j < words.length; j++) {
        if (j > 0) source.append("\\s+");
        source.append(Pattern.quote(words[j]));
      }
    }
    // Also accept one trailing s/es plural.
    return Pattern.compile(source.append(")(?:e?s)?(?![\\p{L}\\p{N}])").toString(),
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  // The text a channel offers to the keyword matcher, as one string.
  static String textOf(Models.Channel channel) {
    if (channel == null) return "";
    StringBuilder text = new StringBuilder(channel.title == null ? "" : channel.title);
    if (channel.categories != null) {
      for (String category : channel.categories)
        if (category != null && !category.isEmpty()) text.append(' ').append(category);
    }
    return text.toString();
  }

  static List<String> publicRefs(int publicId) {
    List<String> refs = new ArrayList<>();
    if (publicId > 0) refs.add("public:" + publicId);
    return refs;
  }

  static String cleanText(Object value, int max) {
    String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    text = text.replaceAll("[\\u0000-\\u001f\\u007f]", " ").replaceAll("\\s+", " ").trim();
    return text.length() > max ? text.substring(0, max) : text;
  }

  static String firstCodePoints(String value, int count) {
    int end = 0, seen = 0;
    while (end < value.length() && seen < count) { end = value.offsetByCodePoints(end, 1); seen++; }
    return value.substring(0, end);
  }

  private static boolean truthy(Object value) {
    if (value == null || value == JSONObject.NULL) return false;
    if (value instanceof Boolean) return (Boolean) value;
    if (value instanceof Number) return ((Number) value).doubleValue() != 0;
    if (value instanceof String) return !((String) value).isEmpty();
    return true;
  }

  // Blank strings count as 0; unparseable ones as NaN.
  private static double parseDouble(String value) {
    try {
      if (value.trim().isEmpty()) return 0.0;
      return Double.parseDouble(value.trim());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

}
