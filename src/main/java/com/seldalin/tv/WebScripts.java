/*
 * Builds self-invoking JavaScript source strings that run inside the web page, and parses the JSON
 * they return. Most scripts read the object stored in localStorage under MY_TV_KEY, change it,
 * write it back and return true, or return false if anything throws. Request scripts return true
 * at once and deliver their outcome later through SeldaLinNative.postMessage, tagged with the
 * caller's req number. netGuard must be evaluated in a page before netKick can return a count;
 * until then netKick yields -1. orderedFavorites and recent turn the text produced by readMyTv
 * into id lists.
 */
package com.seldalin.tv;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class WebScripts {
    /**
     * Every script in this class reads and writes this one storage key, so a change here affects
     * all of them together.
     */
    static final String MY_TV_KEY = "seldalin." + "my-tv.v2";

    private WebScripts() {}

    /**
     * Missing or unparsable storage yields the text "{}", and each list is clipped, so 30000
     * stored favorites come back as the first 20000. Entries of myGroups that are not objects are
     * dropped, and deleted groups keep only id and updatedAt.
     */
    static String readMyTv() {
        return "(function(){try{"
                + "var p=JSON.parse(localStorage.getItem(" + JsCalls.quote(MY_TV_KEY) + ")||\"{}\")||{};"
                + "function a(v,n){return Array.isArray(v)?v.slice(0,n):[]}"
                + "function s(v,n){return v==null?'':String(v).slice(0,n)}"
                + "function g(v){if(!v||typeof v!=='object')return null;var o={id:s(v.id,40),updatedAt:s(v.updatedAt,40)};"
                + "if(v.deleted){o.deleted=true;return o}"
                + "o.name=s(v.name,200);o.emoji=s(v.emoji,32);o.color=s(v.color,16);"
                + "o.refs=a(v.refs,2000).map(function(r){return s(r,120)});"
                + "o.keywords=a(v.keywords,20).map(function(w){return s(w,60)});"
                + "o.order=Number(v.order);return o}"
                + "return JSON.stringify({favorites:a(p.favorites,20000),order:a(p.order,20000),"
                + "hidden:a(p.hidden,1000),recent:a(p.recent,50),"
                + "myGroups:a(p.myGroups,100).map(g).filter(function(x){return x})})"
                + "}catch(e){return \"{}\"}})()";
    }

    static String setGroupRef(String groupId, String ref, boolean add) {
        // Both values are checked against the MyGroups patterns before they are quoted into the
        // script; failing input throws instead of producing a script.
        if (groupId == null || ref == null
                || !MyGroups.ID.matcher(groupId).matches()
                || !MyGroups.REF.matcher(ref).matches()) {
            throw new IllegalArgumentException("bad group ref");
        }
        // Only the first non-deleted group whose id matches is changed, on a copy with a new
        // updatedAt. Any existing copy of ref is filtered out first, so adding never duplicates it
        // and moves it to the end. The cap is checked after that filter, so a group of 500 that
        // already holds ref becomes 499 and still accepts it. With no match, or when the cap is
        // hit, nothing is stored and the script returns false.
        return "(function(){try{"
                + "var k=" + JsCalls.quote(MY_TV_KEY) + ";"
                + "var p=JSON.parse(localStorage.getItem(k)||\"{}\")||{};"
                + "var id=" + JsCalls.quote(groupId) + ",ref=" + JsCalls.quote(ref)
                + ",hit=false,full=false;"
                + "var next=(Array.isArray(p.myGroups)?p.myGroups:[]).map(function(x){"
                + "if(!x||x.id!==id||x.deleted||hit)return x;hit=true;"
                + "var r=(Array.isArray(x.refs)?x.refs:[]).filter(function(y){return String(y)!==ref});"
                + (add
                        ? "if(r.length>=500){full=true;return x}r.push(ref);"
                        : "")
                + "var c={},q;for(q in x)c[q]=x[q];c.refs=r;"
                + "c.updatedAt=new Date().toISOString();return c});"
                + "if(!hit||full)return false;p.myGroups=next;"
                + "if(p.version===undefined)p.version=2;"
                + "localStorage.setItem(k,JSON.stringify(p));return true}catch(e){return false}})()";
    }

    /**
     * The filter compares with Number, so a stored "7" and 7 are both removed. Adding then appends
     * the id, which makes favorites keep the order in which they were added. The int goes into the
     * script as a numeric literal.
     */
    static String setFavorite(int id, boolean add) {
        return "(function(){try{"
                + "var k=" + JsCalls.quote(MY_TV_KEY) + ";"
                + "var p=JSON.parse(localStorage.getItem(k)||\"{}\")||{};"
                + "var id=" + id
                + ";var f=(Array.isArray(p.favorites)?p.favorites:[]).filter(function(x){return Number(x)!==id});"
                + (add ? "f.push(id);" : "")
                + "p.favorites=f;if(p.version===undefined)p.version=2;"
                + "localStorage.setItem(k,JSON.stringify(p));return true}catch(e){return false}})()";
    }

    /**
     * Moves the id to the front and keeps at most 50 entries: [3,5,7] with id 5 becomes [5,3,7].
     */
    static String pushRecent(int id) {
        return "(function(){try{"
                + "var k=" + JsCalls.quote(MY_TV_KEY) + ";"
                + "var p=JSON.parse(localStorage.getItem(k)||\"{}\")||{};"
                + "var id=" + id
                + ";var r=(Array.isArray(p.recent)?p.recent:[]).filter(function(x){return Number(x)!==id});"
                + "r.unshift(id);p.recent=r.slice(0,50);if(p.version===undefined)p.version=2;"
                + "localStorage.setItem(k,JSON.stringify(p));return true}catch(e){return false}})()";
    }

    /**
     * The SeldaLinNetGuard flag makes fetch get wrapped only once per page. With wait=30 in the URL
     * the timeout is 30*1000+15000 = 45000 ms, and wait is capped at 60, giving 75000 ms. Vault,
     * imports and sources calls get 120000 ms and all others 20000 ms. The caller's init is copied
     * and its abort is forwarded. Only aborts fired by the timer become TimeoutError.
     * SeldaLinNetKick aborts every tracked request and returns the count.
     */
    static String netGuard() {
        // A wait parameter is checked before the path, so a vault URL with wait=10 gets 25000 ms.
        // A record stays in live until its timer fires or a kick, even after its request has
        // settled. Kicked requests are not marked late and reject with the plain abort error.
        // Without AbortController, requests go straight to the original fetch untracked.
        return "(function(){if(window.SeldaLinNetGuard)return true;var F=window.fetch;if(typeof F!=='function')return false;"
                + "var live=[];var limit=function(u){u=String(u&&u.url||u||'');var m=/[?&]wait=(\\d+)/.exec(u);"
                + "if(m)return Math.min(60,Number(m[1]))*1000+15000;"
                + "if(/\\/v1\\/account\\/(vault|imports|tv\\/sources)/.test(u))return 120000;return 20000};"
                + "window.fetch=function(input,init){if(typeof AbortController!=='function')return F.apply(window,arguments);"
                + "init=init||{};var c=new AbortController(),outer=init.signal,o={},k;"
                + "for(k in init)o[k]=init[k];o.signal=c.signal;"
                + "if(outer){if(outer.aborted)c.abort();else outer.addEventListener('abort',function(){c.abort()})}"
                + "var rec={c:c};live.push(rec);"
                + "rec.t=setTimeout(function(){rec.late=true;c.abort();var i=live.indexOf(rec);"
                + "if(i>=0)live.splice(i,1)},limit(input));"
                + "return F.call(window,input,o).catch(function(e){if(rec.late){var t=new Error('SeldaLin request timed out');"
                + "t.name='TimeoutError';throw t}throw e})};"
                + "window.SeldaLinNetKick=function(){var l=live.slice();live.length=0;"
                + "for(var i=0;i<l.length;i++){clearTimeout(l[i].t);try{l[i].c.abort()}catch(e){}}"
                + "return l.length};window.SeldaLinNetGuard=true;return true})()";
    }

    static String netKick() {
        // Returns -1 when netGuard has not run in this page or the kick throws.
        return "(function(){try{return window.SeldaLinNetKick?window.SeldaLinNetKick():-1}catch(e){return -1}})()";
    }

    static String fetch(int req, String method, String path, String body) {
        // A null path throws NullPointerException here.
        if (!path.startsWith("/v1/")) {
            throw new IllegalArgumentException("api paths only");
        }
        // The body is quoted as a JavaScript string, so it must already be serialized JSON text;
        // null leaves the body out.
        String options = "{method:" + JsCalls.quote(method)
                + ",credentials:\"same-origin\",cache:\"no-store\","
                + "headers:{\"Accept\":\"application/json\",\"Content-Type\":\"application/json\"}"
                + (body == null ? "" : ",body:" + JsCalls.quote(body)) + "}";
        // The result carries the HTTP status and at most 20000 characters of body; a network
        // failure posts status 0 with an empty body. Errors from the bridge itself are swallowed.
        return "(function(){var post=function(s,b){try{SeldaLinNative.postMessage(JSON.stringify({type:\"result\","
                + "req:" + req + ",status:s,body:String(b).slice(0,20000)}))}catch(e){}};"
                + "fetch(" + JsCalls.quote(path) + "," + options + ")"
                + ".then(function(r){return r.text().then(function(t){post(r.status,t)})})"
                + ".catch(function(e){post(0,\"\")});return true})()";
    }

    static String remoteRegister(int req) {
        // Edits the exact text produced by fetch: a device registration is inserted first, and the
        // receiver call is chained inside its then callback. If fetch's output changes, replace
        // silently stops matching. A missing or malformed stored device id is replaced by 24
        // random bytes as 48 hex digits. A non-ok registration posts its own status and body and
        // skips the receiver call.
        return fetch(req, "POST", "/v1/account/remote/receiver", "{}")
                .replace("fetch(\"/v1/account/remote/receiver\"",
                        "var k='seldalin.device.v1',d;try{d=JSON.parse(localStorage.getItem(k)||'null')}catch(e){};"
                                + "if(!d||! /^[A-Za-z0-9_-]{16,100}$/.test(d.id)){var b=new Uint8Array(24);"
                                + "crypto.getRandomValues(b);d={id:Array.from(b,function(x){return ('0'+x.toString(16)).slice(-2)}).join(''),"
                                + "name:'SeldaLin TV app'};localStorage.setItem(k,JSON.stringify(d))};"
                                + "fetch('/v1/account/devices/current',{method:'POST',credentials:'same-origin',"
                                + "cache:'no-store',headers:{'Content-Type':'application/json'},"
                                + "body:JSON.stringify({device_id:d.id,name:'SeldaLin TV app'})}).then(function(r){"
                                + "if(!r.ok){return r.text().then(function(t){post(r.status,t)})};"
                                + "return fetch(\"/v1/account/remote/receiver\"")
                .replace(".catch(function(e){post(0,\"\")});return true",
                        "}).catch(function(e){post(0,\"\")});return true");
    }

    static String logout(int req) {
        // Prefers the page's SeldaLinVault logout. Posts 204 whenever the promise resolves, without
        // reading a response status, and 0 when it rejects.
        return "(function(){var post=function(s){try{SeldaLinNative.postMessage(JSON.stringify({type:\"result\","
                + "req:" + req + ",status:s,body:\"\"}))}catch(e){}};"
                + "var p=(window.SeldaLinVault&&window.SeldaLinVault.logout)?"
                + "window.SeldaLinVault.logout():fetch(\"/v1/account/logout\",{method:\"POST\","
                + "credentials:\"same-origin\",headers:{\"Content-Type\":\"application/json\"},body:\"{}\"});"
                + "Promise.resolve(p).then(function(){post(204)}).catch(function(){post(0)});return true})()";
    }

    static String decodeString(String json) {
        // Returns the value only when the text is a JSON string literal: "\"abc\"" gives abc,
        // while numbers, objects, null and malformed text give null.
        if (json == null || "null".equals(json)) return null;
        try {
            Object value = new JSONTokener(json).nextValue();
            return value instanceof String ? (String) value : null;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Ids listed in order come first, then the remaining favorites in stored order, with hidden
     * ids skipped. For favorites [5,3,9], order [9,4,5] and hidden [3], the result is [9,5].
     * remove drops each id once it is placed, which prevents duplicates. Malformed text returns an
     * empty list.
     */
    static List<Integer> orderedFavorites(String json) {
        List<Integer> values = new ArrayList<>();
        if (json == null) return values;
        try {
            JSONObject payload = new JSONObject(json);
            Set<Integer> favorites = ids(payload.optJSONArray("favorites"));
            Set<Integer> hidden = ids(payload.optJSONArray("hidden"));
            for (Integer id : ids(payload.optJSONArray("order"))) {
                if (favorites.remove(id) && !hidden.contains(id)) values.add(id);
            }
            for (Integer id : favorites) {
                if (!hidden.contains(id)) values.add(id);
            }
        } catch (Exception ignored) {
        }
        return values;
    }

    static List<Integer> recent(String json) {
        try {
            // Duplicates and invalid ids are dropped while first positions are kept; malformed
            // text gives an empty list.
            return new ArrayList<>(ids(new JSONObject(json).optJSONArray("recent")));
        } catch (Exception error) {
            return new ArrayList<>();
        }
    }

    private static Set<Integer> ids(JSONArray array) {
        Set<Integer> values = new LinkedHashSet<>();
        // optLong defaults to 0 and coerces numeric strings, so [4,"4",0,-2,3000000000] gives {4}.
        // Zero, negatives and values beyond int range are dropped, and LinkedHashSet keeps each id
        // at its first position.
        for (int index = 0; array != null && index < array.length(); index++) {
            long id = array.optLong(index, 0);
            if (id > 0 && id <= Integer.MAX_VALUE) values.add((int) id);
        }
        return values;
    }
}
