/*
 * Tests how CommonAds turns config JSON into an AuxiliarApp and answers placement lookups from it.
 * The app helper builds one config object holding a Banner and an Interstitial placement, and both
 * feeds that object to readJsonAppData wrapped in an array and to fileToObject through the
 * "auxiliarApp" preference, so one assertion checks both parsers. CommonAdsRule puts CommonAds'
 * static state back to a fresh start before each test. Further tests check that broken config
 * throws, that objectToFile round-trips through fileToObject, and renewData's age check on the
 * saved "date".
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** Config parsing (server array, cached object), placement lookup and the renewal age check. */
@RunWith(RobolectricTestRunner.class)
public class AuxiliarAppTest {

    @Rule
    public CommonAdsRule ads = new CommonAdsRule();

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The tests write "auxiliarApp" and "date" into this file and expect fileToObject,
     * objectToFile and renewData to use the same one.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE);

    /** A config object: Banner "...px-50px-1" then Interstitial "...px-1" ({@code inter} adds its keys). */
    private static String app(String id, String vars, String tiempos, String inter) {
        // Both placement ids end in key "1": "7-Banner-320px-50px-1" holds "px-" twice, and
        // "7-Interstitial-720px-1" once; inter is spliced into the Interstitial object, for
        // example ",\"ignorarTiempos\":true".
        return "{\"_id\":\"" + id + "\",\"user\":\"admin\",\"id\":7,\"nombre\":\"N\",\"version\":\"3\","
                + "\"plataforma\":\"Android\",\"variables_especiales\":" + vars + ",\"tiempo_entre_inter\":60,"
                + "\"tiempo_entre_inters\":" + tiempos + ",\"categories\":[\"C\"],\"ubicaciones\":["
                + "{\"id_ubicacion\":\"7-Banner-320px-50px-1\",\"nombre_ubicacion\":\"Banner\","
                + "\"resolucion_ubicacion\":\"r\",\"orden_redes\":[\"Unity\"]},"
                + "{\"id_ubicacion\":\"7-Interstitial-720px-1\",\"nombre_ubicacion\":\"Interstitial\","
                + "\"resolucion_ubicacion\":\"r\",\"orden_redes\":[\"AdMob\",\"Nuestra\"]" + inter + "}]}";
    }

    /** The same object through both parsers: the server array and the cached preference. */
    private AuxiliarApp[] both(String json) {
        // commit() writes synchronously, so fileToObject on the next line already sees the new
        // value.
        prefs.edit().putString("auxiliarApp", json).commit();
        return new AuxiliarApp[] {CommonAds.readJsonAppData("[" + json + "]"), CommonAds.fileToObject(ctx)};
    }

    @Test
    public void placementLookupMatchesNameAndKeyAfterLastPx() {
        // This relies on Robolectric starting each test with empty preferences, so no cached
        // config exists yet.
        AuxiliarApp def = CommonAds.fileToObject(ctx); // nothing cached: defaultJson
        assertEquals(993, def.getId());
        assertEquals(Arrays.asList("AdMob", "Unity", "Nuestra"), def.getOrdenRedes("Interstitial", "1"));
        assertEquals(Collections.singletonList("Nuestra"), def.getOrdenRedes("Interstitial", "2"));
        assertEquals("993-14-Interstitial-720x1080px-2", def.getIdUbicacion("Interstitial", "2"));
        assertTrue(def.getIgnorarUbicacion("2"));
        assertFalse(def.getIgnorarUbicacion("1"));
        // Missing placement: name matches but key does not, or key matches but name does not.
        assertEquals(Collections.singletonList("Nuestra"), def.getOrdenRedes("Banner", "2"));
        assertEquals("-1", def.getIdUbicacion("Banner", "2"));
        assertEquals("-1", def.getIdUbicacion("Rewarded", "1"));
        assertFalse(def.getIgnorarUbicacion("3"));

        // Key is what follows the LAST "px-"; only Interstitial placements count for ignorarTiempos
        // (the Banner with the same key comes first).
        AuxiliarApp custom = CommonAds.readJsonAppData("[" + app("a", "null", "[]", ",\"ignorarTiempos\":true") + "]");
        assertEquals(Collections.singletonList("Unity"), custom.getOrdenRedes("Banner", "1"));
        assertEquals("7-Banner-320px-50px-1", custom.getIdUbicacion("Banner", "1"));
        assertTrue(custom.getIgnorarUbicacion("1"));

        // A lookup that throws (no placement list) falls back the same way.
        custom.setUbicaciones(null);
        assertEquals(Collections.singletonList("Nuestra"), custom.getOrdenRedes("Banner", "1"));
        assertEquals("-1", custom.getIdUbicacion("Banner", "1"));
        assertFalse(custom.getIgnorarUbicacion("1"));
    }

    @Test
    public void parsersTolerateNullVariablesAndNonNumericTimes() {
        // Here the times array holds one non-numeric entry, which comes out as an empty list, and
        // ignorarTiempos is the string "true" yet still reads as true.
        for (AuxiliarApp a : both(app("a", "null", "[\"\"]", ",\"ignorarTiempos\":\"true\""))) {
            assertEquals("", a.getVariableEspecial("k")); // null became "", no NPE
            assertTrue(a.getTiempo_entre_inters().isEmpty());
            assertTrue(a.getIgnorarUbicacion("1"));
            assertEquals(Collections.singletonList("C"), a.getCategories());
        }
        // A variable of the form "k=v" is looked up by its name, so "k" gives "v".
        for (AuxiliarApp a : both(app("b", "\"k=v\"", "[30,90]", ",\"ignorarTiempos\":false"))) {
            assertEquals("v", a.getVariableEspecial("k"));
            assertEquals(Arrays.asList(30, 90), a.getTiempo_entre_inters());
            assertEquals(60, a.getTiempo_entre_inter());
            assertFalse(a.getIgnorarUbicacion("1"));
        }
        // The server answer is an array and only its first element is read.
        String first = app("first", "null", "[]", ",\"ignorarTiempos\":true");
        assertEquals("first", CommonAds.readJsonAppData("[" + first + "," + app("second", "null", "[]", ",\"ignorarTiempos\":true") + "]").get_id());
    }

    @Test
    public void parsersRejectBrokenConfig() {
        // The first drops the ignorarTiempos key entirely; the second drops the required
        // tiempo_entre_inter.
        String noInterFlag = app("a", "null", "[]", "");
        String noRequired = app("a", "null", "[]", ",\"ignorarTiempos\":true").replace("\"tiempo_entre_inter\":60,", "");
        for (String bad : new String[] {noInterFlag, noRequired}) {
            assertThrows(RuntimeException.class, () -> CommonAds.readJsonAppData("[" + bad + "]"));
            prefs.edit().putString("auxiliarApp", bad).commit();
            assertThrows(RuntimeException.class, () -> CommonAds.fileToObject(ctx));
        }
        // Each parser expects its own shape: array from the server, single object in the cache.
        String good = app("a", "null", "[]", ",\"ignorarTiempos\":true");
        // A single object given where an array is expected, and in the next lines the reverse,
        // fails with IllegalStateException rather than being accepted.
        assertThrows(IllegalStateException.class, () -> CommonAds.readJsonAppData(good));
        prefs.edit().putString("auxiliarApp", "[" + good + "]").commit();
        assertThrows(IllegalStateException.class, () -> CommonAds.fileToObject(ctx));
    }

    @Test
    public void objectToFileRoundTripsThroughFileToObject() throws Exception {
        // The loop runs once with a special variable and once with null, since null must survive
        // the save as "".
        for (String vars : new String[] {"\"k=v\"", "null"}) {
            AuxiliarApp in = CommonAds.readJsonAppData("[" + app("rt", vars, "[30,90]", ",\"ignorarTiempos\":true") + "]");
            CommonAds.objectToFile(in, ctx);
            AuxiliarApp out = CommonAds.fileToObject(ctx);
            assertEquals("rt", out.get_id());
            assertEquals(7, out.getId());
            assertEquals("N", out.getNombre());
            assertEquals("3", out.getVersion());
            assertEquals(vars.equals("null") ? "" : "v", out.getVariableEspecial("k"));
            assertEquals(Arrays.asList(30, 90), out.getTiempo_entre_inters());
            assertEquals(Collections.singletonList("Unity"), out.getOrdenRedes("Banner", "1"));
            assertEquals("7-Interstitial-720px-1", out.getIdUbicacion("Interstitial", "1"));
            assertTrue(out.getIgnorarUbicacion("1"));
        }
        // The save date is stamped in the format renewData parses, so fresh data is not renewed.
        Date saved = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(prefs.getString("date", ""));
        assertTrue(Math.abs(System.currentTimeMillis() - saved.getTime()) < 60_000);
        assertFalse(CommonAds.renewData(ctx));
    }

    @Test
    public void renewDataAfterHalfAnHour() {
        // With no saved date renewData answers true.
        assertTrue(CommonAds.renewData(ctx)); // no saved date: old default
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // Ten minutes old is not renewed but forty-five minutes old is, so the limit lies between
        // these two ages.
        prefs.edit().putString("date", f.format(new Date(now - 10 * 60_000L))).commit();
        assertFalse(CommonAds.renewData(ctx));
        prefs.edit().putString("date", f.format(new Date(now - 45 * 60_000L))).commit();
        assertTrue(CommonAds.renewData(ctx));
        // A date that cannot be parsed leaves the data as it is, so renewData returns false.
        prefs.edit().putString("date", "yesterday").commit();
        assertFalse(CommonAds.renewData(ctx));
    }
}
