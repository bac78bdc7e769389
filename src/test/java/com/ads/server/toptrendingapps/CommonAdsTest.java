/*
 * Robolectric tests that drive the ad SDK's static CommonAds calls from a plain Activity and check
 * the views, started intents, toasts, dialogs and static fields that result. Two shadows replace
 * AdMob interstitial loading and Unity Ads. The first keeps the last AdRequest. The second reports
 * placements ready only when a test sets its flag, records shown placements and keeps registered
 * listeners, so a test can fire Unity callbacks by hand. Most tests begin with iniciada, which
 * initialises the SDK and drains the main looper before any ad call. Timing rules are tested by
 * writing tiempo_ultimo_anuncio and tiempo_bloqueo directly instead of waiting.
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.quavotix.paintingphoto.Splash;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The ad SDK driven from an Activity as the app calls it. AdMob and Unity never fill here, so
 * Nuestra ends each waterfall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CommonAdsTest.ShadowInterstitialAd.class, CommonAdsTest.ShadowUnityAds.class})
public class CommonAdsTest {

    // Tests call its desconectar() before offline checks, and read requests the SDK made through
    // its static pedido(prefix).
    @Rule
    public CommonAdsRule ads = new CommonAdsRule();

    /** Keeps the request AdMob is last asked to load an interstitial with, to read its "npa" extra. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * Static, so tests null it before an action to tell a fresh load from one left by earlier
         * code.
         */
        static AdRequest ultima;

        @Implementation
        protected void loadAd(AdRequest request) {
            // Each call overwrites the previous request, so only the latest load is visible to
            // assertions.
            ultima = request;
        }
    }

    /**
     * Unity Ads as it is with every placement filled, once a test sets lleno: show only records the
     * placement, and the listeners are kept for the test to call.
     */
    @Implements(UnityAds.class)
    public static class ShadowUnityAds {
        static boolean lleno;
        /**
         * Static lists shared by all tests in the class; sinUnity empties them before each one.
         */
        static final List<String> mostrados = new ArrayList<>();
        static final List<IUnityAdsListener> oyentes = new ArrayList<>();

        @Implementation
        protected static boolean isInitialized() {
            return lleno;
        }

        @Implementation
        protected static boolean isReady(String placementId) {
            // Readiness ignores the placement id, so the one flag fills interstitial and rewarded
            // placements alike.
            return lleno;
        }

        @Implementation
        protected static void show(Activity activity, String placementId) {
            // Nothing is displayed and no listener is called; a test fires finish or error itself
            // through oyentes.
            mostrados.add(placementId);
        }

        @Implementation
        protected static void addListener(IUnityAdsListener listener) {
            // Every registration is kept, repeats included, so a test that fires all listeners can
            // count how often a reward reaches the user.
            oyentes.add(listener);
        }
    }

    // Static shadow state outlives a test method, so it is reset here before each test.
    @Before
    public void sinUnity() {
        ShadowUnityAds.lleno = false;
        ShadowUnityAds.mostrados.clear();
        ShadowUnityAds.oyentes.clear();
    }

    // ---- 16: inicializar / inicializarTest

    @Test
    public void inicializarOnlineSetsUpNetworksAndNotifiesListenerAfter2s() {
        // inicializar calls onStart at once but holds onInicialize back for exactly 2000 ms of
        // looper time: idling 1999 ms leaves one event, and one more millisecond delivers the
        // second.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> eventos = new ArrayList<>();
        CommonAds.inicializar(a, listener(eventos));

        assertEquals(List.of("onStart"), eventos);
        assertTrue(CommonAds.isInicialized());
        assertTrue(CommonAds.admob instanceof ModuloAdmob);
        assertTrue(CommonAds.unity instanceof ModuloUnity);
        assertTrue(CommonAds.nuestra instanceof ModuloNuestra);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(List.of("onStart"), eventos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("onStart", "onInicialize"), eventos);
    }

    @Test
    public void inicializarTestWarnsAndGivesAdMobTheTestUnits() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The test variant shows a reminder toast and makes AdMob use the test ad unit ids,
        // checked here through the banner's AdView.
        CommonAds.inicializarTest(a);

        assertTrue(CommonAds.isInicialized());
        assertEquals("El modo test esta activado. Recuerda desactivarlo antes de subir tu app.",
                ShadowToast.getTextOfLatestToast());
        FrameLayout slot = new FrameLayout(a);
        // mostrarBanner puts an AdView in the slot before anything else runs, so child 0 carries
        // the AdMob unit id in use.
        CommonAds.mostrarBanner(slot, "1", a, a);
        assertEquals(CommonAds.admob_banner_id_test, ((AdView) slot.getChildAt(0)).getAdUnitId());
    }

    @Test
    public void inicializarOfflineSetsNothingUpButListenerStillHearsAfterTimeToDraw() throws Exception {
        // With the network probe failing, inicializar sets nothing up: no app data is read and
        // isInicialized stays false.
        ads.desconectar();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> eventos = new ArrayList<>();
        // The third argument sets the delay; offline, the listener still hears onStart and
        // onInicialize once 500 ms of looper time have passed.
        CommonAds.inicializar(a, listener(eventos), 500);

        assertFalse(CommonAds.isInicialized());
        assertNull(CommonAds.app_data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("onStart", "onInicialize"), eventos);
    }

    // ---- 17: banners

    @Test
    public void bannerFallsThroughAdMobAndUnityToNuestraDefaultPageAndHides() {
        // The default banner order is AdMob, Unity, Nuestra, and neither shadowed network fills.
        // After the looper drains, the slot holds Nuestra's FrameLayout with a WebView on the
        // default banner page.
        Activity a = iniciada();
        FrameLayout slot = new FrameLayout(a);
        a.setContentView(slot);

        CommonAds.mostrarBanner(slot, "1", a, a);
        // The AdView is already in the slot before any looper work runs; after idle it has been
        // replaced rather than stacked, as the child count of 1 shows.
        assertTrue(slot.getChildAt(0) instanceof AdView);
        idle();
        assertEquals(1, slot.getChildCount());
        ViewGroup nuestro = (ViewGroup) slot.getChildAt(0);
        // Exact class match: Nuestra's container is a plain FrameLayout, not a subclass such as
        // AdView.
        assertSame(FrameLayout.class, nuestro.getClass());
        WebView web = (WebView) nuestro.getChildAt(0);
        assertEquals(((ModuloNuestra) CommonAds.nuestra).defaultBannerWeb, shadowOf(web).getLastLoadedUrl());

        // ocultarBanner removes every child from the slot, not only the WebView.
        CommonAds.ocultarBanner(slot);
        assertEquals(0, slot.getChildCount());
    }

    @Test
    public void bannerOrderOfOnlyAdMobEndsQuietlyWhenAdMobFails() {
        Activity a = iniciada();
        // Cuts the banner placement's order down to AdMob alone, leaving no network to fall to.
        config("\"orden_redes\":[\"AdMob\",\"Unity\",\"Nuestra\"],\"descripcion\":\"Banner\"",
                "\"orden_redes\":[\"AdMob\"],\"descripcion\":\"Banner\"");
        FrameLayout slot = new FrameLayout(a);
        a.setContentView(slot);

        CommonAds.mostrarBanner(slot, "1", a, a);
        idle();
        // With nothing after AdMob, its unfilled AdView stays in the slot instead of being
        // swapped.
        assertEquals(1, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof AdView);
    }

    // ---- 18: interstitials

    @Test
    public void interstitialEndsInNuestraScreenWhoseLinksOpenOutsideAndCloseStampsTime() throws Exception {
        // Only Nuestra can fill here, so placement 1 opens InInterstitial with the default page
        // URL and ignorarTiempos false. The SDK reports the interstitial as unfinished until that
        // screen closes.
        Activity a = iniciada();
        CommonAds.mostrarInterstitial("1", a);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(InInterstitial.class.getName(), intent.getComponent().getClassName());
        String defaultInterWeb = ((ModuloNuestra) CommonAds.nuestra).defaultInterWeb;
        assertEquals(defaultInterWeb, intent.getStringExtra("url"));
        assertFalse(intent.getBooleanExtra("ignorarTiempos", true));
        assertFalse(CommonAds.isInterstitialFinished());

        InInterstitial inter = Robolectric.buildActivity(InInterstitial.class, intent).setup().get();
        WebView web = inter.findViewById(R.id.wb);
        assertEquals(defaultInterWeb, shadowOf(web).getLastLoadedUrl());
        String link = "https://store.example/app?id=7&ref=inter";
        // Returning true keeps the WebView from navigating; the link leaves the app as an
        // ACTION_VIEW intent instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent enlace = shadowOf(inter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, enlace.getAction());
        assertEquals(link, enlace.getDataString());
        // The click report carries the link whole.
        Uri informe = Uri.parse(CommonAdsRule.pedido("https://stats.example/analytic-click?"));
        // The link has its own query string with an ampersand, so reading url_link back intact
        // shows it was encoded as a single parameter.
        assertEquals(link, informe.getQueryParameter("url_link"));

        // Taken before the close, so a stamp at or after it proves the close wrote
        // tiempo_ultimo_anuncio.
        long antes = System.currentTimeMillis();
        inter.findViewById(R.id.cerrar).performClick();
        assertTrue(inter.isFinishing());
        assertTrue(CommonAds.isInterstitialFinished());
        assertTrue(CommonAds.tiempo_ultimo_anuncio >= antes);
    }

    @Test
    public void moreAppsPlacementSkipsTheCapAndClosingKeepsLastAdTime() {
        // Placement 1 is shown and closed first, so tiempo_ultimo_anuncio holds a real stamp to
        // compare against.
        Activity a = iniciada();
        assertTrue(muestra("1", a));
        long ultimo = CommonAds.tiempo_ultimo_anuncio;

        // Placement 2 opens right after placement 1 closed, with ignorarTiempos true, and closing
        // it leaves the stamp unchanged.
        CommonAds.mostrarInterstitial("2", a);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("ignorarTiempos", false));
        InInterstitial inter = Robolectric.buildActivity(InInterstitial.class, intent).setup().get();
        inter.findViewById(R.id.cerrar).performClick();
        assertTrue(inter.isFinishing());
        assertTrue(CommonAds.isInterstitialFinished());
        assertEquals(ultimo, CommonAds.tiempo_ultimo_anuncio);
    }

    @Test
    public void unityInterstitialShownFirstIsFollowedAndKeepsTheTimeItIgnores() {
        Activity a = iniciada();
        // Puts Unity before Nuestra in placement 2's order and keeps its description.
        config("\"orden_redes\":[\"Nuestra\"],\"descripcion\":\"More Apps\"",
                "\"orden_redes\":[\"Unity\",\"Nuestra\"],\"descripcion\":\"More Apps\"");
        // Unity now reports ready, so it is asked first and shows its interstitial placement id.
        ShadowUnityAds.lleno = true;
        CommonAds.mostrarInterstitial("2", a);
        assertEquals(List.of(CommonAds.unity_interstitial_id), ShadowUnityAds.mostrados);
        // Still 0 after the Unity show: this placement does not stamp the last-ad time.
        assertEquals(0, CommonAds.tiempo_ultimo_anuncio);

        // It fails while showing: the waterfall goes on to Nuestra, still ignoring the time.
        assertEquals(1, ShadowUnityAds.oyentes.size());
        // Firing the kept listener stands for a failure during the show. The SDK then continues to
        // Nuestra's screen with ignorarTiempos still true.
        ShadowUnityAds.oyentes.get(0).onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "error");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(InInterstitial.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("ignorarTiempos", false));
    }

    // ---- 20: rate-us

    @Test
    public void rateUsReplacesThirdInterstitialAndHighRatingOpensStore() {
        // Placement 2 skips the time cap, so repeated calls are not blocked. The first two calls
        // each open and close an interstitial, and the third shows RateUs.
        Activity a = iniciada();
        for (int i = 0; i < 2; i++) {
            CommonAds.showRateUsOrShowInterstitial("2", a);
            assertTrue(cerrarAbierta(a));
        }
        CommonAds.showRateUsOrShowInterstitial("2", a);
        // The third call starts no activity; RateUs is added over the activity's content view
        // instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        RateUs rate = CommonAds.rateUs;
        assertSame(a.findViewById(android.R.id.content), rate.getParent());
        assertEquals(View.VISIBLE, rate.getVisibility());

        // Tapping the fifth star (index 4) opens this package's store page, hides RateUs and
        // leaves the stored counter at 21.
        rate.estrellas[4].performClick();
        Intent tienda = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=" + a.getPackageName(), tienda.getDataString());
        assertEquals(View.GONE, rate.getVisibility());
        assertEquals(21, a.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE)
                .getInt("contador_de_anuncios_rateus", 0));
    }

    @Test
    public void lowRatingHidesRateUsAndShowsClosableThanks() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The previous test reached RateUs after two interstitials, so seeding the stored counter
        // at 2 makes the very first call show it.
        a.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE).edit()
                .putInt("contador_de_anuncios_rateus", 2).commit();
        CommonAds.inicializar(a);
        idle();

        CommonAds.showRateUsOrShowInterstitial("1", a);
        RateUs rate = CommonAds.rateUs;
        // The third star (index 2) opens no store. RateUs hides, and ThanksForRate appears over
        // the content view until its close button is tapped.
        rate.estrellas[2].performClick();
        assertEquals(View.GONE, rate.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        ThanksForRate gracias = CommonAds.thanksForRate;
        assertSame(a.findViewById(android.R.id.content), gracias.getParent());
        assertEquals(View.VISIBLE, gracias.getVisibility());
        gracias.cerrar.performClick();
        assertEquals(View.GONE, gracias.getVisibility());
    }

    // ---- 21: rewarded

    @Test
    public void rewardedAsksAdMobWithRewardedUnitThenNothingShowsAndOfflineToasts() throws Exception {
        Activity a = iniciada();
        // Any reward call fails the test, since no rewarded ad ever fills here.
        AuxiliarIncentivado recompensa = () -> fail("no reward without an ad");
        CommonAds.mostrarIncentivado("1", a, recompensa);
        idle();
        // Reads AdMob's pending rewarded object and, by reflection, its adUnitId, to check the
        // rewarded unit was requested.
        Object pedido = ((ModuloAdmob) CommonAds.admob).mIncentivadoAd;
        assertEquals(CommonAds.admob_incentivado_id, ReflectionHelpers.getField(pedido, "adUnitId"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Online but unfilled, the user gets neither a screen nor a toast; offline, the same call
        // toasts at once.
        assertNull(ShadowToast.getTextOfLatestToast());

        ads.desconectar();
        CommonAds.mostrarIncentivado("1", a, recompensa);
        assertEquals("No internet connection or ads available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unityRewardedRewardsOnceAndItsErrorGoesToTheNextRewardedNetwork() {
        Activity a = iniciada();
        // Replaces the closing of the placement list, so a rewarded placement ordered Unity then
        // AdMob is appended to defaultJson.
        config("],\"state\":true}", ",{\"id_ubicacion\":\"993-14-Incentivado-720x1080px-1\",\"nombre_ubicacion\":\"Incentivado\","
                + "\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"Unity\",\"AdMob\"],\"descripcion\":\"R\"}],\"state\":true}");
        ShadowUnityAds.lleno = true;
        ModuloUnity unity = (ModuloUnity) CommonAds.unity;
        int[] premios = {0};
        // Two calls register listeners, yet firing COMPLETED on every kept listener pays the
        // reward only once.
        unity.mostrarIncentivado(0, "1", a, () -> premios[0]++);
        unity.mostrarIncentivado(0, "1", a, () -> premios[0]++);
        for (IUnityAdsListener oyente : ShadowUnityAds.oyentes) {
            oyente.onUnityAdsFinish(CommonAds.unity_incentivado_id, UnityAds.FinishState.COMPLETED);
        }
        assertEquals(1, premios[0]);

        // AdMob has no rewarded request yet, so the one present after the Unity error comes from
        // falling through to the next network.
        assertNull(((ModuloAdmob) CommonAds.admob).mIncentivadoAd);
        for (IUnityAdsListener oyente : ShadowUnityAds.oyentes) {
            oyente.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "error");
        }
        assertNotNull(((ModuloAdmob) CommonAds.admob).mIncentivadoAd);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ---- 22: consent

    @Test
    public void firstRunConsentFormAndAdsSettingsChoiceDecideNpaOfAdMobRequests() {
        // On first run Splash shows a consent form. The negative answer turns consent off, and the
        // next AdMob interstitial request carries npa=1.
        Splash s = Robolectric.buildActivity(Splash.class).setup().get();
        idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Cleared so the npa check below reads a request made after the answer.
        ShadowInterstitialAd.ultima = null;
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(form.isShowing());
        assertFalse(((ModuloAdmob) CommonAds.admob).consent);
        assertEquals("1", ShadowInterstitialAd.ultima.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // The ads-settings button opens a second dialog. Choosing Personalized ads turns consent
        // on, and the next request has no AdMob extras bundle at all.
        s.findViewById(R.id.ajustes_anuncios).performClick();
        idle();
        AlertDialog ajustes = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(form, ajustes);
        assertTrue(ajustes.isShowing());
        assertEquals("Personalized ads", ajustes.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ajustes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((ModuloAdmob) CommonAds.admob).consent);
        assertNull(ShadowInterstitialAd.ultima.getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void adsSettingsRefusedBeforeConsentInfoAndOffline() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CommonAds.inicializar(a);
        // Called right after inicializar, before consent info is available, loadConsent refuses
        // with a connection toast.
        CommonAds.loadConsent(a, a);
        assertEquals("Error trying to connect with Google servers, please try again later.",
                ShadowToast.getTextOfLatestToast());
        idle();
        AlertDialog primera = ShadowAlertDialog.getLatestAlertDialog();

        // Offline, loadConsent only toasts; the latest dialog is still the one from before, so no
        // new dialog opened.
        ads.desconectar();
        CommonAds.loadConsent(a, a);
        idle();
        assertEquals("No internet access to change your Ads Settings", ShadowToast.getTextOfLatestToast());
        assertSame(primera, ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- 23: privacy

    @Test
    public void privacyPageLoadsPolicyOnlineAndAssetCopyOfflineAndCloses() throws Exception {
        // The privacy button starts Privacity. Online its WebView loads CommonAds.privacy, and
        // offline it loads the asset file named by urlPrivacyAssets.
        Splash s = Robolectric.buildActivity(Splash.class).setup().get();
        s.findViewById(R.id.privacidad).performClick();
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(Privacity.class.getName(), intent.getComponent().getClassName());
        // Set before the activities are built; the finally block resets it to null so later tests
        // start without it.
        CommonAds.urlPrivacyAssets = "privacy.html";
        try {
            Privacity enLinea = Robolectric.buildActivity(Privacity.class, intent).setup().get();
            assertEquals(CommonAds.privacy, shadowOf((WebView) enLinea.findViewById(R.id.wv)).getLastLoadedUrl());
            enLinea.findViewById(R.id.cerrar).performClick();
            assertTrue(enLinea.isFinishing());

            ads.desconectar();
            Privacity sinRed = Robolectric.buildActivity(Privacity.class, intent).setup().get();
            assertEquals("file:///android_asset/privacy.html",
                    shadowOf((WebView) sinRed.findViewById(R.id.wv)).getLastLoadedUrl());
        } finally {
            CommonAds.urlPrivacyAssets = null;
        }
    }

    // ---- 24: special variables, network probe

    @Test
    public void specialVariableIsEmptyAndStartsSdkBeforeConfigThenReadsCachedConfig() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Stores a cached config whose special variables are key=value pairs joined by ***, along
        // with a current date in the format the test writes.
        a.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE).edit()
                .putString("auxiliarApp", CommonAds.defaultJson.replace("\"variables_especiales\":null",
                        "\"variables_especiales\":\"clave1=valor1***clave2=valor2\""))
                .putString("date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()))
                .commit();

        // The first call finds the SDK uninitialised, returns an empty string and starts it; later
        // calls read values from the stored config.
        assertEquals("", CommonAds.getVariableEspecial("clave1", a));
        assertTrue(CommonAds.isInicialized());
        assertEquals("valor1", CommonAds.getVariableEspecial("clave1", a));
        assertEquals("valor2", CommonAds.getVariableEspecial("clave2", a));
    }

    @Test
    public void onlineFollowsTheProbeAndLocationCountsAsEurope() throws Exception {
        // imInEurope is true in this test environment, while isOnline follows the rule's probe and
        // turns false after desconectar.
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(CommonAds.isOnline(c));
        assertTrue(CommonAds.imInEurope(c));
        ads.desconectar();
        assertFalse(CommonAds.isOnline(c));
    }

    // ---- rules under mostrarInterstitial

    @Test
    public void frequencyCapFirstFreeThenListedGapsThenDefaultGap() {
        Activity a = iniciada();
        // The gap list becomes a single 30 s entry.
        config("\"tiempo_entre_inters\":[\"\"]", "\"tiempo_entre_inters\":[30]");

        // The first show is free, and an immediate second is blocked. At 31 s the listed 30 s gap
        // is met. Past the list the default gap applies: 31 s is then too short, and 61 s clears
        // it.
        assertTrue(muestra("1", a));
        assertFalse(muestra("1", a));
        CommonAds.tiempo_ultimo_anuncio = System.currentTimeMillis() - 31_000;
        assertTrue(muestra("1", a));
        CommonAds.tiempo_ultimo_anuncio = System.currentTimeMillis() - 31_000;
        assertFalse(muestra("1", a));
        CommonAds.tiempo_ultimo_anuncio = System.currentTimeMillis() - 61_000;
        assertTrue(muestra("1", a));
    }

    @Test
    public void stuckInterstitialHardUnblocksAfter5sAndItsNetworkIsSkippedOnce() {
        Activity a = iniciada();
        // The first call opens an InInterstitial that is never built. The SDK stays blocked, so a
        // second call starts nothing.
        CommonAds.mostrarInterstitial("2", a);
        assertNotNull(shadowOf(a).getNextStartedActivity());
        CommonAds.mostrarInterstitial("2", a);
        assertNull(shadowOf(a).getNextStartedActivity());

        // A block 4 s old still counts as live, and at 6 s isInterstitialBlocked reports it stuck,
        // which places the limit between them.
        CommonAds.tiempo_bloqueo = System.currentTimeMillis() - 4000;
        assertFalse(CommonAds.isInterstitialBlocked());
        CommonAds.tiempo_bloqueo = System.currentTimeMillis() - 6000;
        assertTrue(CommonAds.isInterstitialBlocked());

        // Placement 2's only network is Nuestra, so skipping the stuck network once opens nothing
        // but marks the interstitial finished. The following call shows again.
        CommonAds.mostrarInterstitial("2", a);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(CommonAds.isInterstitialFinished());
        CommonAds.mostrarInterstitial("2", a);
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void openInterstitialIsNotHardBlockedButSoftUnblocksAfter2s() {
        Activity a = iniciada();
        CommonAds.mostrarInterstitial("2", a);
        // Building the InInterstitial puts it among the open ads, which keeps the 6 s-old block
        // below from counting as stuck.
        Robolectric.buildActivity(InInterstitial.class, shadowOf(a).getNextStartedActivity()).setup();

        CommonAds.tiempo_bloqueo = System.currentTimeMillis() - 6000;
        assertFalse(CommonAds.isInterstitialBlocked());
        // A 1 s-old block still holds the open interstitial. At 3 s the next call releases it and
        // empties openAdsList.
        CommonAds.tiempo_bloqueo = System.currentTimeMillis() - 1000;
        CommonAds.mostrarInterstitial("2", a);
        assertFalse(CommonAds.isInterstitialFinished());
        CommonAds.tiempo_bloqueo = System.currentTimeMillis() - 3000;
        CommonAds.mostrarInterstitial("2", a);
        assertTrue(CommonAds.isInterstitialFinished());
        assertTrue(CommonAds.openAdsList.isEmpty());
    }

    // ---- helpers

    private static Activity iniciada() {
        // Online initialisation plus a full looper drain, so delayed setup work has run before a
        // test asks for ads.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CommonAds.inicializar(a);
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ICommonAdsListener listener(List<String> eventos) {
        // Records callback names in call order, so tests compare whole sequences.
        return new ICommonAdsListener() {
            @Override
            public void onInicialize() {
                eventos.add("onInicialize");
            }

            @Override
            public void onStart() {
                eventos.add("onStart");
            }
        };
    }

    /** Gives the SDK defaultJson with one part replaced. */
    private static void config(String parte, String nueva) {
        // assertNotEquals catches a replace that matched nothing and would leave the config
        // unchanged.
        String json = CommonAds.defaultJson.replace(parte, nueva);
        assertNotEquals(CommonAds.defaultJson, json);
        // readJsonAppData is given a one-element JSON array wrapping the edited object.
        CommonAds.app_data = CommonAds.readJsonAppData("[" + json + "]");
    }

    /** Whether the activity opened Nuestra's interstitial screen; if so, the user closes it. */
    private static boolean cerrarAbierta(Activity a) {
        // Consumes the next started intent, so each call inspects a new one or finds null.
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        assertEquals(InInterstitial.class.getName(), intent.getComponent().getClassName());
        // Closing through the real button runs the screen's own close path, so the SDK sees the
        // interstitial finish before the next call.
        Robolectric.buildActivity(InInterstitial.class, intent).setup().get().findViewById(R.id.cerrar).performClick();
        return true;
    }

    private static boolean muestra(String ubicacion, Activity a) {
        // True when the interstitial reached Nuestra's screen, false when the SDK started nothing.
        CommonAds.mostrarInterstitial(ubicacion, a);
        return cerrarAbierta(a);
    }
}
