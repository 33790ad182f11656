/*
 * Runs the store upgrade flow and an article's recommendation widget in Robolectric the way a user
 * would. The upgrade test binds IMarketBillingService.Stub to the app, resets BillingManager's
 * singleton, and moves the app forward with settle(). settle() idles the main looper, then builds
 * and runs a ProSportsBillingManager for each start command the app queued, because Robolectric
 * records service starts without running them. broadcastState stands in for the billing layer's
 * purchase result, and the upgrade counts as in effect only when Const.IS_LICENSED and
 * licensedInPrefs() are both true. The recommendations test opens the first article, finds the
 * recommendations container on its pager page, and checks that paid rows and same-source rows open
 * in different ways.
 */
package com.pelvedor.prosportsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.fentario.OBSDK.Entities.OBRecommendation;
import com.pelvedor.inappbilling.BillingConst;
import com.pelvedor.inappbilling.BillingManager;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.billing.ProSportsBillingManager;
import com.pelvedor.prosportsframework.fragments.BasicContentFragment;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.Utils;
import com.pelvedor.prosportsframework.view.ProgressWebView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Buying the upgrade and recommendations under an article, each run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpgradeAndRecommendationsJobsTest {
	/**
	 * Unlicensed, tapping this entry shows billing_dialog; licensed, it loads pages/gametime.html.
	 */
	static final int GAME_TIME = 4;	// the licensable navigation entry
	/**
	 * Replaced on each launch, including the second start in the upgrade test.
	 */
	MainFragmentActivity a;
	Application app;

	@ClassRule
	public static final ExternalResource SERVERS = AppRun.servers();
	@Rule
	public final ExternalResource SETTLE = AppRun.settle();

	void tapNav(int position) {
		ListView nav = (ListView) a.findViewById(R.id.nav_listview);
		// getChildAt counts only the rows laid out, so position is relative to the first visible
		// row.
		nav.performItemClick(nav.getChildAt(position), position, 0);
	}

	/** Delivers what is posted and runs the app's billing service for each command started, as Android does. */
	void settle() {
		// The first idle runs posted work and broadcasts that may queue service starts. The loop
		// then drains every queued start, including ones added while it runs.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
			// Starts for other components are taken off the queue and not run.
			if (command.getComponent() != null && ProSportsBillingManager.class.getName().equals(command.getComponent().getClassName())) {
				// Each command gets a new service instance, always with flags 0 and startId 1,
				// followed by an idle for whatever it posted.
				Robolectric.buildService(ProSportsBillingManager.class, command).create().startCommand(0, 1);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	DialogFragment dialog(final String tag) throws Exception {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getSupportFragmentManager().findFragmentByTag(tag) != null;
			}
		}, 10000);
		// The cast throws if the tag belongs to a fragment that is not a DialogFragment.
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The purchase-state broadcast, as BillingManager sends it after a verified purchase. */
	void broadcastState(BillingConst.PurchaseState state, String productId) {
		Intent intent = new Intent(BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED);
		// The state travels as its enum ordinal, for example PurchaseState.PENDING.ordinal(), read
		// back with getIntExtra.
		intent.putExtra("purchase_state", state.ordinal());
		intent.putExtra("product_id", productId);
		a.sendBroadcast(intent);
		// Settling lets receivers and any billing command they start finish before the caller
		// asserts.
		settle();
	}

	boolean licensedInPrefs() {
		// The licence flag the app stores in prefs.dat. It reads false if never written.
		return a.getSharedPreferences("prefs.dat", 0).getBoolean("prefs_key_licensed", false);
	}

	@Test
	public void upgradeIsUnpaidAtTheStoreAndLicensedOnlyByAPurchasedState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Binding to the store's billing intent yields the stub. It reports billing as supported,
		// and its purchase intent answers response code 1 (canceled).
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub(app));
		// a fresh process: no billing service made yet
		Field instance = BillingManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the singleton and status forces BillingManager to set up again against the
		// stub, so READY below shows that setup went through.
		instance.set(null, null);
		BillingManager.setStatus(BillingManager.BillingStatus.STATUS_UNINTIALIZED);
		a = AppRun.launch();
		settle();
		assertEquals(BillingManager.BillingStatus.STATUS_READY, BillingManager.getStatus());

		tapNav(GAME_TIME);
		// Unlicensed, game time shows billing_dialog, and its yes button sends the purchase
		// request.
		dialog("billing_dialog").getDialog().findViewById(R.id.yes_button).performClick();
		settle();
		// the store got the upgrade's purchase request (now pending) and answered that the user canceled
		Intent pending = null;
		// The last purchase-state broadcast is kept. If none was sent, pending stays null and the
		// next line throws.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (BillingConst.INTENT_ACTION_PURCHASE_STATE_CHANGED.equals(sent.getAction()))
				pending = sent;
		assertEquals(Const.PRODUCT_ID_UPGRADE_ALL_DEVICES, pending.getStringExtra("product_id"));
		assertEquals(BillingConst.PurchaseState.PENDING.ordinal(), pending.getIntExtra("purchase_state", -1));
		// The || means neither the static flag nor the stored flag may be set.
		assertFalse(Const.IS_LICENSED || licensedInPrefs());

		// the next start: still locked
		AppRun.started.pause().stop().destroy();
		a = AppRun.launch();
		settle();
		tapNav(GAME_TIME);
		dialog("billing_dialog").dismiss();

		// another product bought grants nothing; the upgrade bought does
		broadcastState(BillingConst.PurchaseState.PURCHASED, "prosports_other_product");
		assertFalse(Const.IS_LICENSED || licensedInPrefs());
		broadcastState(BillingConst.PurchaseState.PURCHASED, Const.PRODUCT_ID_UPGRADE_ALL_DEVICES);
		assertTrue(Const.IS_LICENSED && licensedInPrefs());
		DialogFragment upgraded = dialog("upgrade_purchased_dialog");
		assertTrue(AppRun.texts(upgraded.getDialog().getWindow().getDecorView()).contains("Thank you! ProSports is now upgraded."));
		upgraded.dismiss();
		tapNav(GAME_TIME);
		// Once licensed, game time loads SERVER_URL plus "pages/gametime.html" instead of the
		// dialog.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ProgressWebView web = (ProgressWebView) a.findViewById(R.id.webview);
				return web != null && (Const.SERVER_URL + "pages/gametime.html").equals(shadowOf(web).getLastLoadedUrl());
			}
		}, 10000);

		// the user changed: reset takes it away; bought again, the message does not come twice; canceled takes it away
		Intent reset = new Intent(BillingConst.INTENT_ACTION_CLEAR_TRANSACTIONS);
		// CLEAR_TRANSACTIONS must drop the licence. Buying again must license without a second
		// thank-you dialog, and CANCELED for the upgrade must remove the licence, after which game
		// time asks to buy again.
		a.sendBroadcast(reset);
		settle();
		assertFalse(Const.IS_LICENSED || licensedInPrefs());
		broadcastState(BillingConst.PurchaseState.PURCHASED, Const.PRODUCT_ID_UPGRADE_ALL_DEVICES);
		assertTrue(Const.IS_LICENSED);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("upgrade_purchased_dialog"));
		broadcastState(BillingConst.PurchaseState.CANCELED, Const.PRODUCT_ID_UPGRADE_ALL_DEVICES);
		assertFalse(Const.IS_LICENSED || licensedInPrefs());
		tapNav(GAME_TIME);
		dialog("billing_dialog");
	}

	@Test
	public void articleShowsItsRecommendationsAndOpensThem() throws Exception {
		a = AppRun.launch();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) a.findViewById(android.R.id.list)).getChildCount() > 0;
			}
		}, 10000);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// A one-element array lets the anonymous Callable hand the container back, since captured
		// locals must be effectively final.
		final ViewGroup[] recs = new ViewGroup[1];
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
				// The page is picked by the article's headline rather than the current item.
				View page = pager == null ? null : JobsTest.page(pager, "Hawks rally late to beat Rivermouth 4-3");
				recs[0] = page == null ? null : (ViewGroup) page.findViewWithTag("recommendationsContainer_tag");
				// Child 0 is skipped by the loop below, so more than one child means at least one
				// recommendation row.
				return recs[0] != null && recs[0].getChildCount() > 1;
			}
		}, 10000);
		View paid = null, sameSource = null;
		// Each row's tag is its OBRecommendation, and none may point back at the open article. The
		// last paid row and the last same-source row are kept, and a missing one makes its click
		// below throw.
		for (int i = 1; i < recs[0].getChildCount(); i++) {
			View row = recs[0].getChildAt(i).findViewById(R.id.outbrain_classic_recommendation_view_container);
			OBRecommendation rec = (OBRecommendation) row.getTag();
			assertFalse(rec.getContent().equals("Hawks rally late to beat Rivermouth 4-3"));
			if (rec.isSameSource())
				sameSource = row;
			else
				paid = row;
		}
		String article = Const.SERVER_URL + "story/1004.html";

		// another source: its address opens, and the click is reported
		paid.performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		String doc = view.getDataString().substring(view.getDataString().indexOf("doc="));
		assertTrue(view.getDataString(), view.getDataString().startsWith("http://127.0.0.1:18303/redirect?doc=p"));
		String clicks = "";
		// Polls up to 100 times, 20 ms apart, since the click report may arrive after performClick
		// returns.
		for (int i = 0; i < 100 && !clicks.contains(doc); i++, Thread.sleep(20))
			clicks = Utils.downloadUrl(a, "http://127.0.0.1:18303/clicks");
		assertTrue(clicks, clicks.contains(doc + " widgetId=APP_1 url=" + article));

		// the same source: the article opens in the app
		final String title = ((OBRecommendation) sameSource.getTag()).getContent();
		// The current content fragment is kept so the wait can tell a newly opened fragment from
		// it.
		final Fragment pages = a.getSupportFragmentManager().findFragmentByTag("content");
		sameSource.performClick();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = a.getSupportFragmentManager().findFragmentByTag("content");
				// Done only when a different fragment under the tag content is a
				// BasicContentFragment whose headline equals the recommendation's text.
				View headline = f == pages || f.getView() == null ? null : f.getView().findViewById(R.id.title);
				return f instanceof BasicContentFragment && headline != null && ((TextView) headline).getText().toString().equals(title);
			}
		}, 10000);
	}
}
