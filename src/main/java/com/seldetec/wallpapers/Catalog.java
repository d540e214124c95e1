/*
 * Lists the wallpapers: the two bundled in res/raw, then the entries of catalog.json as last kept
 * in Store.dir. update keeps a fetched catalog only when it parses and differs from the stored
 * one. Each entry's video and poster live in Store.dir as "<id>.mp4" and "<id>.poster".
 */
package com.seldetec.wallpapers;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class Catalog {
    private static final String FILE = "catalog.json";

    static final class Wall {
        final String id;
        /** Id of the wallpaper played in dark mode instead, or null. */
        final String nightId;
        final int    accent, accentLight, accentText;
        /** The video's length in bytes, which Store.download checks. */
        final long   size;
        final String videoUrl, posterUrl;
        /** Resource ids; 0 for entries from catalog.json. */
        final int    poster, raw;
        private final int    nameRes, descRes;
        private final String name, desc;

        private Wall(String id, String nightId, int accent, int accentLight, int accentText,
                     long size, String videoUrl, String posterUrl, int poster, int raw,
                     int nameRes, int descRes, String name, String desc) {
            this.id = id; this.nightId = nightId;
            this.accent = accent; this.accentLight = accentLight; this.accentText = accentText;
            this.size = size; this.videoUrl = videoUrl; this.posterUrl = posterUrl;
            this.poster = poster; this.raw = raw;
            this.nameRes = nameRes; this.descRes = descRes; this.name = name; this.desc = desc;
        }

        String name(Context c) { return nameRes != 0 ? c.getString(nameRes) : name; }
        String desc(Context c) { return descRes != 0 ? c.getString(descRes) : desc; }

        boolean bundled() { return raw != 0; }

        boolean ready(Context c) { return bundled() || video(c).isFile(); }

        File video(Context c) { return new File(Store.dir(c), id + ".mp4"); }

        File posterFile(Context c) { return new File(Store.dir(c), id + ".poster"); }
    }

    private static Wall bundled(String id, int accent, int accentLight, int accentText,
                                int poster, int raw, int nameRes, int descRes) {
        return new Wall(id, null, accent, accentLight, accentText, 0, null, null,
                poster, raw, nameRes, descRes, null, null);
    }

    private static List<Wall> bundled() {
        List<Wall> list = new ArrayList<>();
        list.add(bundled("golden_eclipse", 0xFFD4A24C, 0xFFF0CF84, 0xFF1A1206,
                R.drawable.poster_golden_eclipse, R.raw.golden_eclipse,
                R.string.ge_name, R.string.ge_desc));
        list.add(bundled("neon_hood", 0xFFE0409A, 0xFFFF8AC8, 0xFF1A0612,
                R.drawable.poster_neon_hood, R.raw.neon_hood,
                R.string.nh_name, R.string.nh_desc));
        return list;
    }

    /** {"walls":[{"id","name","desc","night"?,"accent","accentLight","accentText" as "#RRGGBB",
     *  "size","video","poster" as absolute URLs}]} */
    private static List<Wall> parse(String json) throws JSONException {
        List<Wall> list = new ArrayList<>();
        JSONArray a = new JSONObject(json).getJSONArray("walls");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            try {
                list.add(new Wall(o.getString("id"),
                        o.isNull("night") ? null : o.getString("night"),
                        Color.parseColor(o.getString("accent")),
                        Color.parseColor(o.getString("accentLight")),
                        Color.parseColor(o.getString("accentText")),
                        o.getLong("size"), o.getString("video"), o.getString("poster"), 0, 0,
                        0, 0, o.getString("name"), o.getString("desc")));
            } catch (IllegalArgumentException e) {
                throw new JSONException("bad colour in " + o);
            }
        }
        return list;
    }

    static List<Wall> all(Context c) {
        List<Wall> list = bundled();
        String json = Store.readText(new File(Store.dir(c), FILE));
        if (json != null) {
            try { list.addAll(parse(json)); } catch (JSONException ignored) { }
        }
        return list;
    }

    /** Position of that id, or 0 when it is absent. */
    static int indexOf(List<Wall> walls, String id) {
        for (int i = 0; i < walls.size(); i++) if (walls.get(i).id.equals(id)) return i;
        return 0;
    }

    static Wall night(Context c, Wall w) {
        return night(all(c), w);
    }

    private static Wall night(List<Wall> walls, Wall w) {
        if (w.nightId == null) return null;
        for (Wall x : walls) if (x.id.equals(w.nightId)) return x;
        return null;
    }

    /** The wallpaper with that id, or its night partner when dark and it has one. */
    static Wall forMode(Context c, String id, boolean dark) {
        List<Wall> walls = all(c);
        Wall w = walls.get(indexOf(walls, id));
        Wall alt = dark ? night(walls, w) : null;
        return alt != null ? alt : w;
    }

    /** Keeps a valid catalog that differs from the stored one; false when unchanged or invalid. */
    static boolean update(Context c, String json) {
        if (json == null) return false;
        try { parse(json); } catch (JSONException e) { return false; }
        File f = new File(Store.dir(c), FILE);
        if (json.equals(Store.readText(f))) return false;
        Store.writeText(f, json);
        return true;
    }

    private Catalog() {}
}
