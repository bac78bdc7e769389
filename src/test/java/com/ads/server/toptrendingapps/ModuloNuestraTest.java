/*
 * Robolectric tests for ModuloNuestra, built on the default app data with a campaign download that
 * yields no campaigns. setUp drains the looper until the module sets failMode and leaves
 * campanasNuestras null. giveCampaigns then installs three hand-built campaigns and clears
 * failMode. Tests steer rotation by writing the banner and interstitial counters directly. They
 * check the URLs and ids picked, the intents and banner WebViews produced, and the click reports
 * read through CommonAdsRule.
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The in-house network: campaigns, rotation, resource choice, default pages, masApps, RateUs counter. */
@RunWith(RobolectricTestRunner.class)
public class ModuloNuestraTest {

    @Rule
    public CommonAdsRule ads = new CommonAdsRule();

    /**
     * Prefix passed to CommonAdsRule.pedido to pick out the click report among the logged
     * requests.
     */
    private static final String CLICK = "https://metrics-host.example/analytic-click?";

    private Activity activity;
    private ModuloNuestra n;

    private static String res(String id, String tipo) {
        // Each resource URL ends in its id, so a picked URL can be matched against _idActual.
        return "{\"id\":\"" + id + "\",\"url\":\"https://ads.test/" + id + "\",\"tipo\":\"" + tipo + "\"}";
    }

    private static String camp(String id, int app, String... recursos) {
        // Campaign JSON carrying each field the tests rely on; only the id, the app number and the
        // resources vary.
        return "{\"_id\":\"" + id + "\",\"user\":\"admin\",\"id_app\":" + app + ",\"version_app\":\"2\","
                + "\"nombre\":\"n\",\"plataforma\":\"Android\",\"prioridad\":1,\"objetivo\":5,\"activa\":\"true\","
                + "\"paises\":[\"ES\"],\"idiomas\":[\"ES\",\"EN\"],\"recursos\":[" + String.join(",", recursos) + "]}";
    }

    /** A: banner a1 + inter a2; B: inter b1 only; C: banners c1, c2 only. */
    private static final String CAMPAIGNS = "[" + camp("A", 11, res("a1", "Banner"), res("a2", "Interstitial")) + ","
            + camp("B", 22, res("b1", "Interstitial")) + "," + camp("C", 33, res("c1", "Banner"), res("c2", "Banner")) + "]";

    @Before
    public void setUp() throws InterruptedException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives CommonAds the default app data before the module starts.
        CommonAds.app_data = CommonAds.fileToObject(activity); // defaultJson
        n = new ModuloNuestra();
        n.inicializarAct(activity, activity.getApplicationContext());
        // The campaign server is unreachable: the download ends in failMode once its task finishes.
        long end = System.currentTimeMillis() + 20_000;
        // Sleeping lets the download finish, and idling runs whatever it posts to the main thread;
        // the 20 s bound ends the wait if failMode never comes.
        while (!n.failMode && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(n.failMode);
        assertNull(n.campanasNuestras);
    }

    private void giveCampaigns() {
        // Bypasses the download; failMode must be cleared too, or the module keeps serving default
        // pages.
        n.campanasNuestras = n.readJsonAppData(CAMPAIGNS);
        n.failMode = false;
    }

    private Intent nextInterstitial() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(InInterstitial.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The user taps the link in the banner shown in the slot. */
    private static void click(ViewGroup slot, String enlace) {
        WebView web = bannerWeb(slot);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, enlace));
    }

    private static WebView bannerWeb(ViewGroup slot) {
        return (WebView) ((ViewGroup) slot.getChildAt(0)).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String bannerUrl(ViewGroup slot) {
        assertEquals(1, slot.getChildCount());
        return shadowOf(bannerWeb(slot)).getLastLoadedUrl();
    }

    @Test
    public void readJsonAppDataBuildsCampaignsAndRejectsMissingFields() {
        // Campaigns keep JSON order, and categorias falls back to a single "Aplicación". URLs and
        // ids are filtered per type in matching order, and a campaign without objetivo throws.
        ArrayList<AuxiliarCampana> c = n.readJsonAppData(CAMPAIGNS);
        assertEquals(3, c.size());
        assertEquals("B", c.get(1).get_id());
        assertEquals(22, c.get(1).getId_app());
        assertEquals(Arrays.asList("ES", "EN"), c.get(1).getIdiomas());
        assertEquals(Collections.singletonList("Aplicación"), c.get(1).getCategorias());
        assertEquals(Arrays.asList("https://ads.test/c1", "https://ads.test/c2"), c.get(2).getUrlsByType("Banner"));
        assertEquals(Arrays.asList("c1", "c2"), c.get(2).get_idByType("Banner"));
        assertEquals(Collections.singletonList("a2"), c.get(0).get_idByType("Interstitial"));
        assertThrows(RuntimeException.class,
                () -> n.readJsonAppData("[" + camp("X", 1).replace("\"objetivo\":5,", "") + "]"));
    }

    @Test
    public void rotationSkipsCampaignsWithoutTheTypeOnItsOwnCounter() {
        giveCampaigns();
        n.contadorDeBanners = 4; // 4 % 3 -> B, no banner -> C
        assertEquals(Arrays.asList("https://ads.test/c1", "https://ads.test/c2"), n.urlToLoad("Banner", 0));
        // Each campaign skipped moves the counter on by one, and it stops on the campaign found.
        // From 4, B has no banner, so it ends at 5 on C, and _idToLoad reads C's ids there without
        // moving it again.
        assertEquals(5, n.contadorDeBanners);
        assertEquals(Arrays.asList("c1", "c2"), n._idToLoad("Banner", 0));
        assertEquals(5, n.contadorDeBanners);

        n.contadorDeAnuncios = 2; // C, no interstitial -> A; banner counter untouched
        assertEquals(Collections.singletonList("https://ads.test/a2"), n.urlToLoad("Interstitial", 0));
        assertEquals(Collections.singletonList("a2"), n._idToLoad("Interstitial", 0));
        assertEquals(3, n.contadorDeAnuncios);
        // Each type has its own counter, so the interstitial lookup leaves the banner counter at
        // 5.
        assertEquals(5, n.contadorDeBanners);

        // No campaign has the type: empty after size + 1 tries, and the default page is chosen.
        n.campanasNuestras = n.readJsonAppData("[" + camp("B", 22, res("b1", "Interstitial")) + "]");
        n.contadorDeBanners = 0;
        n._idActual = "before";
        ArrayList<String> none = n.urlToLoad("Banner", 0);
        assertTrue(none.isEmpty());
        // With a single campaign, size + 1 = 2 fruitless tries move the counter from 0 to 2.
        assertEquals(2, n.contadorDeBanners);
        assertTrue(n._idToLoad("Banner", 0).isEmpty());
        // Empty lists send both selectors to the default pages, and _idActual keeps its earlier
        // value.
        assertEquals(n.defaultBannerWeb, n.selectorDeRecursosBanner(none, new ArrayList<>()));
        assertEquals(n.defaultInterWeb, n.selectorDeRecursosInterstitial(none, new ArrayList<>()));
        assertEquals("before", n._idActual);
    }

    @Test
    public void selectorsPickAnyResourceWithItsOwnId() {
        // Sixty picks from two resources: each pick sets _idActual and urlActual to the same
        // resource, and both resources come up for each selector.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("https://ads.test/r1", "https://ads.test/r2"));
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("r1", "r2"));
        Set<String> banners = new HashSet<>();
        Set<String> inters = new HashSet<>();
        for (int k = 0; k < 60; k++) {
            String b = n.selectorDeRecursosBanner(urls, ids);
            assertEquals("https://ads.test/" + n._idActual, b);
            assertEquals(b, n.urlActual);
            banners.add(b);
            String i = n.selectorDeRecursosInterstitial(urls, ids);
            assertEquals("https://ads.test/" + n._idActual, i);
            assertEquals(i, n.urlActual);
            inters.add(i);
        }
        assertEquals(new HashSet<>(urls), banners);
        assertEquals(new HashSet<>(urls), inters);
    }

    @Test
    public void mostrarInterstitialDefaultPageOnFailureElseCampaign() {
        // failMode, an empty list and a null list each produce the default page with campaign id
        // "default", app 0 and the SDK's version and app number.
        n.mostrarInterstitial(0, "1", false, activity); // failMode
        n.failMode = false;
        n.campanasNuestras = new ArrayList<>();
        n.mostrarInterstitial(0, "1", false, activity); // empty list
        n.campanasNuestras = null;
        n.mostrarInterstitial(0, "1", false, activity); // still downloading
        for (int k = 0; k < 3; k++) {
            Intent i = nextInterstitial();
            assertEquals(n.defaultInterWeb, i.getStringExtra("url"));
            assertEquals("default", i.getStringExtra("id_camp"));
            assertEquals(0, i.getIntExtra("id_app", -9));
            assertEquals(CommonAds.version_app, i.getIntExtra("version", -9));
            assertEquals(CommonAds.id_app, i.getIntExtra("app", -9));
        }

        // Counter 1 selects B, whose only interstitial b1 is sent with its campaign id, app
        // number, the placement's block id and ignorarTiempos.
        giveCampaigns();
        n.contadorDeAnuncios = 1; // B
        n.mostrarInterstitial(0, "2", true, activity);
        Intent i = nextInterstitial();
        assertEquals("https://ads.test/b1", i.getStringExtra("url"));
        assertEquals("B", i.getStringExtra("id_camp"));
        assertEquals("b1", i.getStringExtra("id_res"));
        assertEquals(22, i.getIntExtra("id_app", -9));
        assertEquals("993-14-Interstitial-720x1080px-2", i.getStringExtra("id_block"));
        assertTrue(i.getBooleanExtra("ignorarTiempos", false));
    }

    @Test
    public void mostrarBannerDefaultPageOnFailureElseCampaign() {
        FrameLayout slot = new FrameLayout(activity);
        // The old child must be replaced, since bannerUrl requires exactly one child in the slot.
        slot.addView(new FrameLayout(activity)); // an old banner is replaced
        n.mostrarBanner(slot, 0, "1"); // failMode
        assertEquals(n.defaultBannerWeb, bannerUrl(slot));

        n.failMode = false;
        n.campanasNuestras = new ArrayList<>();
        n.mostrarBanner(slot, 0, "1");
        assertEquals(n.defaultBannerWeb, bannerUrl(slot));

        giveCampaigns();
        n.contadorDeBanners = 1; // B has no banner -> C
        n.mostrarBanner(slot, 0, "1");
        String url = bannerUrl(slot);
        assertEquals("https://ads.test/" + n._idActual, url);
        // Either C banner may be picked, but the loaded URL must match the recorded id.
        assertTrue(url.endsWith("/c1") || url.endsWith("/c2"));
    }

    @Test
    public void bannerClicksAreReportedForTheCampaignShownElseAsDefault() throws Exception {
        String enlace = "https://store.example/app?id=7&ref=banner";
        FrameLayout slot = new FrameLayout(activity);
        // Without campaigns, the click report gives "default" as campaign_id.
        n.mostrarBanner(slot, 0, "1"); // failMode, no campaigns
        click(slot, enlace);
        Uri informe = Uri.parse(CommonAdsRule.pedido(CLICK));
        assertEquals("default", informe.getQueryParameter("campaign_id"));

        giveCampaigns();
        n.contadorDeBanners = 1; // B has no banner -> C
        n.mostrarBanner(slot, 0, "1");
        // The impression moves the counter on before the user taps.
        for (int i = 0; i < 500 && n.contadorDeBanners == 2; i++) {
            Thread.sleep(20);
            idle();
        }
        // Clears earlier logged requests so pedido finds the campaign banner's click, not the
        // first one.
        CommonAdsRule.pedidos.clear();
        click(slot, enlace);
        informe = Uri.parse(CommonAdsRule.pedido(CLICK));
        assertEquals("C", informe.getQueryParameter("campaign_id"));
        // app_r carries the clicked campaign's app number, 33 for C.
        assertEquals("33", informe.getQueryParameter("app_r"));
    }

    @Test
    public void aCampaignWithoutAFieldFailsTheDownloadLikeNoAnswer() throws Exception {
        // The canned server reply holds a campaign without objetivo. Parsing it fails, and the
        // module ends in failMode with no campaigns, the same as an unanswered download.
        CommonAdsRule.respuestas.put("https://campaign-host.example/", "[" + camp("X", 1).replace("\"objetivo\":5,", "") + "]");
        ModuloNuestra m = new ModuloNuestra();
        m.inicializarAct(activity, activity.getApplicationContext());
        for (int i = 0; i < 500 && !m.failMode; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(m.failMode);
        assertNull(m.campanasNuestras);
    }

    @Test
    public void masAppsDefaultWithoutCampaignsElseCampaign() {
        // With null campaigns, masApps opens the default page with version and app set to -1.
        n.masApps("2"); // campanasNuestras null
        Intent i = nextInterstitial();
        assertEquals(n.defaultInterWeb, i.getStringExtra("url"));
        assertEquals("default", i.getStringExtra("id_camp"));
        assertEquals(-1, i.getIntExtra("version", 0));
        assertEquals(-1, i.getIntExtra("app", 0));

        n.campanasNuestras = n.readJsonAppData(CAMPAIGNS);
        n.failMode = true; // masApps starts over without the old failure
        // Counter 0 picks A, whose interstitial a2 is shown with A's id and app number 11.
        n.contadorDeAnuncios = 0;
        n.masApps("2");
        i = nextInterstitial();
        assertEquals("https://ads.test/a2", i.getStringExtra("url"));
        assertEquals("A", i.getStringExtra("id_camp"));
        assertEquals(11, i.getIntExtra("id_app", -9));
    }

    @Test
    public void pastTheRateUsCallOnlyInterstitialsAndTheCounterStops() {
        // CommonAdsTest walks the counter up to RateUs; past it only interstitials come.
        CommonAds.nuestra = n;
        // With the counter already at 3, the call opens an interstitial and creates no RateUs. It
        // also leaves the counter at 3 and writes nothing to preferences.
        CommonAds.inicializado = true;
        CommonAds.contador_de_anuncios_rateus = 3;
        CommonAds.showRateUsOrShowInterstitial("2", activity); // "2": only Nuestra, no time cap
        nextInterstitial();
        assertNull(CommonAds.rateUs);
        assertEquals(3, CommonAds.contador_de_anuncios_rateus);
        assertEquals(-1, activity.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE)
                .getInt("contador_de_anuncios_rateus", -1));
    }
}
